package com.garberen.cred;

/**
 * A client certificate login: the secret is the client key file, beside the certificate file and
 * the CA certificate file that the server's certificate is checked against.
 */
public class SslCredPair extends CredPair
{
    private String _cert;
    private String _caCert;

    public SslCredPair(String keyId, String keyFile, String cert, String caCert) {
        super(keyId, keyFile);
        _cert = cert;
        _caCert = caCert;
    }

    public String getCert() {
        return _cert;
    }

    public String getCaCert() {
        return _caCert;
    }
}
