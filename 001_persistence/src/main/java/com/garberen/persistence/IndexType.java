/*
 * Kinds of index; paging after a marker compares key columns only for MAIN_INDEX.
 */
package com.garberen.persistence;

public enum IndexType
{
    MAIN_INDEX,
    /**
     * Paging past a marker compares item attributes here.
     */
    GLOBAL_SECONDARY_INDEX;
}
