package com.garberen.cred;

/**
 * A key id, such as a user name, and its secret, such as a password.
 */
public class CredPair
{
    private String _keyId;
    private String _secret;

    public CredPair(String keyId, String secret) {
        _keyId = keyId;
        _secret = secret;
    }

    public String getKeyId() {
        return _keyId;
    }

    public String getSecret() {
        return _secret;
    }
}
