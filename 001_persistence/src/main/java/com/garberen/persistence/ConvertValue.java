package com.garberen.persistence;

/**
 * Converts an item to another type, such as a Map of its attributes, and back.
 */
public interface ConvertValue
{
    <T> T convertValue(Object from, Class<T> type) throws Exception;
}
