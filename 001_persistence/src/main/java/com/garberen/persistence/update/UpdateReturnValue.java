/*
 * Chooses what an update returns: null, the updated new values, or all new values.
 */
package com.garberen.persistence.update;

public enum UpdateReturnValue
{
    RETURN_NULL,
    RETURN_UPDATED_NEW,
    RETURN_ALL_NEW;
}
