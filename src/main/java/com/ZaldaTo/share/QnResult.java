/*
 * Holds the hash, key and persistentId of the upload server's reply, readable only through
 * getters.
 */
package com.ZaldaTo.share;

/**
 * The upload server's reply to mkfile.
 */
public class QnResult {
    private String hash;
    private String key;
    private String persistentId;

    public String getHash() {
        return hash;
    }

    public String getKey() {
        return key;
    }

    public String getPersistentId() {
        return persistentId;
    }
}
