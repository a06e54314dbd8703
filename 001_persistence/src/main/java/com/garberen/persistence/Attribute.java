/*
 * Holds one attribute's name and value, fixed at construction since there are no setters;
 * DefaultConvertMarker.fromMarker returns these.
 */
package com.garberen.persistence;

/**
 * One named attribute value.
 */
public class Attribute
{
    private String _name;
    private Object _value;

    public Attribute(String name, Object value) {
        _name = name;
        _value = value;
    }

    public String getName() {
        return _name;
    }

    public Object getValue() {
        return _value;
    }
}
