/*
 * Mutable bean holding a session's expiry date, server URL and three credential strings; Url reads
 * the last four to build request addresses.
 */
package com.calvatro.allsmsgateway.helper;

import java.util.Date;

public class User {
    /**
     * Fields stay null until their setters run; Url calls isEmpty on getServerUrl() and
     * URL-encodes the credentials, so a logged-in user needs them set.
     */
    Date expiryDate;

    String serverUrl;
    String signature;
    String secretHash;
    String hash;

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setSecretHash(String secretHash) {
        this.secretHash = secretHash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getSignature() {
        return signature;
    }

    public String getSecretHash() {
        return secretHash;
    }

    public String getHash() {
        return hash;
    }
}
