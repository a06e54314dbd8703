package com.garberen.crypto;

/**
 * Provides the keys that item attributes are encrypted with; indexes carry it along.
 */
public interface KeyProvider
{
}
