/*
 * A plain bean keyed by id. The tests put userId under a user index, and the two binary fields
 * hold key material in two different Java forms.
 */
package com.garberen.persistence.test.setting;

import java.nio.ByteBuffer;

/**
 * One user's setting, keyed by id.
 */
public class Setting
{
    private Long _id;
    private Long _userId;
    private Long _key;
    /**
     * The getters return the stored buffer and array themselves. A caller that changes them
     * changes this setting's contents too.
     */
    private ByteBuffer _masterKey;
    private byte[] _publicKey;

    public Long getId() {
        return _id;
    }

    public void setId(Long id) {
        _id = id;
    }

    public Long getUserId() {
        return _userId;
    }

    public void setUserId(Long userId) {
        _userId = userId;
    }

    public Long getKey() {
        return _key;
    }

    public void setKey(Long key) {
        _key = key;
    }

    public ByteBuffer getMasterKey() {
        return _masterKey;
    }

    public void setMasterKey(ByteBuffer masterKey) {
        _masterKey = masterKey;
    }

    public byte[] getPublicKey() {
        return _publicKey;
    }

    public void setPublicKey(byte[] publicKey) {
        _publicKey = publicKey;
    }
}
