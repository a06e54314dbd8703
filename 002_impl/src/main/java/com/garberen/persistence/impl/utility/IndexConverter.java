/*
 * Converts between Java objects and the JSON text of the data column with one shared Jackson
 * mapper, reading JSON back as a string-keyed map.
 */
package com.garberen.persistence.impl.utility;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * Items and values to and from the JSON text kept in the data column.
 */
public class IndexConverter {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The anonymous subclass keeps the generic Map<String, Object> type available to readValue at
     * runtime.
     */
    private static final TypeReference<Map<String, Object>> MAP_TYPE =
        new TypeReference<Map<String, Object>>() {};

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException ex) {
            // Jackson's checked exception is wrapped as an unchecked one, so callers need no
            // throws clause; the original stays reachable as the cause.
            throw new IllegalArgumentException(ex);
        }
    }

    public static Map<String, Object> fromJson(String json) {
        try {
            return MAPPER.readValue(json, MAP_TYPE);
        } catch (JsonProcessingException ex) {
            throw new IllegalArgumentException(ex);
        }
    }
}
