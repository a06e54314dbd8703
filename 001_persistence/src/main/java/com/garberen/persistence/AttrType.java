package com.garberen.persistence;

/**
 * The type of an attribute's value.
 */
public enum AttrType
{
    NUM,
    STR,
    STR_SET,
    LIST;
}
