/*
 * Plain data holder for one SMS send record: an id, a message id, the phone number, a chunk total,
 * sent and delivered counters and a status code. Three constructors cover records whose ids are
 * not yet known, and each field has a getter and a setter with no checks.
 */
package com.calvatro.allsmsgateway.helper;

public class SmsHelper {

    /**
     * Package-private, so classes in this package can also read and write the fields directly.
     */
    int _id;
    int _message_id;
    String _phone_number;
    int _total_chunk;
    int _sent_counter;
    int _delivered_counter;
    int _status;

    /**
     * Leaves every int at 0 and the phone number null, for filling through setters.
     */
    public SmsHelper() {

    }

    public SmsHelper(int id, int message_id, String phone_number, int total_chunk, int sent_counter, int delivered_counter, int status) {
        this._id = id;
        this._message_id = message_id;
        this._phone_number = phone_number;
        this._total_chunk = total_chunk;
        this._sent_counter = sent_counter;
        this._delivered_counter = delivered_counter;
        this._status = status;
    }

    /**
     * Same as the full constructor but leaves _id at 0.
     */
    public SmsHelper(int message_id, String phone_number, int total_chunk, int sent_counter, int delivered_counter, int status) {
        this._message_id = message_id;
        this._phone_number = phone_number;
        this._total_chunk = total_chunk;
        this._sent_counter = sent_counter;
        this._delivered_counter = delivered_counter;
        this._status = status;
    }

    /**
     * Leaves both _id and _message_id at 0.
     */
    public SmsHelper(String phone_number, int total_chunk, int sent_counter, int delivered_counter, int status) {
        this._phone_number = phone_number;
        this._total_chunk = total_chunk;
        this._sent_counter = sent_counter;
        this._delivered_counter = delivered_counter;
        this._status = status;
    }

    public int getID() {
        return this._id;
    }

    public void setID(int id) {
        this._id = id;
    }

    public int getMessageId() {
        return this._message_id;
    }

    public void setMessageId(int message_id) {
        this._message_id = message_id;
    }

    public String getPhoneNumber() {
        return this._phone_number;
    }

    public void setPhoneNumber(String phone_number) {
        this._phone_number = phone_number;
    }

    public int getTotalChunk() {
        return this._total_chunk;
    }

    public void setTotalChunk(int total_chunk) {
        this._total_chunk = total_chunk;
    }

    public int getSentCounter() {
        return this._sent_counter;
    }

    /**
     * Stores any int as given; nothing ties the counters to _total_chunk.
     */
    public void setSentCounter(int sent_counter) {
        this._sent_counter = sent_counter;
    }
    public int getDeliveredCounter() {
        return this._delivered_counter;
    }

    public void setDeliveredCounter(int delivered_counter) {
        this._delivered_counter = delivered_counter;
    }

    public int getStatus() {
        return this._status;
    }

    /**
     * The status is a bare int; no values are defined or checked here.
     */
    public void setStatus(int status) {
        this._status = status;
    }
}
