package com.garberen.cred;

/**
 * Hands out the credentials to log in with.
 */
public interface CredProvider
{
    CredPair getCredPair();
}
