package com.garberen.persistence;

import java.util.Objects;

/**
 * The hash key and, where the index has one, the range key of one item. Two keys are equal when
 * both parts are.
 */
public class IndexKey
{
    private Object _hashKey;
    private Object _rangeKey;

    public IndexKey withHashKey(Object hashKey) {
        _hashKey = hashKey;
        return this;
    }

    public IndexKey withRangeKey(Object rangeKey) {
        _rangeKey = rangeKey;
        return this;
    }

    public Object getHashKey() {
        return _hashKey;
    }

    public Object getRangeKey() {
        return _rangeKey;
    }

    @Override
    public boolean equals(Object obj) {
        if ( !(obj instanceof IndexKey) ) return false;
        IndexKey other = (IndexKey) obj;
        return Objects.equals(_hashKey, other._hashKey)
            && Objects.equals(_rangeKey, other._rangeKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_hashKey, _rangeKey);
    }

    @Override
    public String toString() {
        return "IndexKey{" + _hashKey + ", " + _rangeKey + "}";
    }
}
