/*
 * A plain bean with no logic of its own: every field stays null until set. The tests show which
 * fields the data access layer changes itself: priorVersion, version and timestamp on seed and
 * update, and data, names and values as the values passed in.
 */
package com.garberen.persistence.test.configuration;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

/**
 * One configuration item, keyed by id and key.
 */
public class Configuration
{
    /**
     * _id and _key together identify an item. The tests refuse an item whose key is missing.
     */
    private Long _id;
    /**
     * A BigDecimal, so it carries the NUMERIC range key without loss.
     */
    private BigDecimal _key;
    private String _description;
    /**
     * The tests expect update to copy the old version into this field.
     */
    private Long _priorVersion;
    private Long _version;
    private Long _timestamp;
    private String _data;
    /**
     * A Set keeps each name once. _values is a List, so it keeps order and duplicates, which the
     * list index operations rely on.
     */
    private Set<String> _names;
    private List<Long> _values;

    public Long getId() {
        return _id;
    }

    public void setId(Long id) {
        _id = id;
    }

    public BigDecimal getKey() {
        return _key;
    }

    public void setKey(BigDecimal key) {
        _key = key;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public Long getPriorVersion() {
        return _priorVersion;
    }

    public void setPriorVersion(Long priorVersion) {
        _priorVersion = priorVersion;
    }

    public Long getVersion() {
        return _version;
    }

    public void setVersion(Long version) {
        _version = version;
    }

    public Long getTimestamp() {
        return _timestamp;
    }

    public void setTimestamp(Long timestamp) {
        _timestamp = timestamp;
    }

    public String getData() {
        return _data;
    }

    public void setData(String data) {
        _data = data;
    }

    public Set<String> getNames() {
        return _names;
    }

    public void setNames(Set<String> names) {
        _names = names;
    }

    public List<Long> getValues() {
        return _values;
    }

    public void setValues(List<Long> values) {
        _values = values;
    }
}
