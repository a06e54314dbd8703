package com.garberen.persistence;

import java.util.Map;

/**
 * Turns the key attributes of the last item served into a page marker, and a marker back into
 * those attributes.
 */
public interface ConvertMarker
{
    String toMarker(Map<String, Object> attributes, boolean hasHashKey);
    Attribute[] fromMarker(Object hk, String marker);
}
