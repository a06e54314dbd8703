/*
 * Builds comparison expressions on an index key, with one method for each operator: equal, not
 * equal, the four orderings, a low-to-high range and a string prefix.
 */
package com.garberen.persistence.query;

import com.garberen.persistence.IndexType;

public interface FilterConditionKeyBuilder
{
    <V> QueryExpression keyEq(IndexType type, String key, V value);
    <V> QueryExpression keyNe(IndexType type, String key, V value);
    <V> QueryExpression keyLt(IndexType type, String key, V value);
    <V> QueryExpression keyLe(IndexType type, String key, V value);
    <V> QueryExpression keyGt(IndexType type, String key, V value);
    <V> QueryExpression keyGe(IndexType type, String key, V value);
    <V> QueryExpression keyBetween(IndexType type, String key, V low, V high);
    /**
     * The prefix match takes only a String, while the comparisons above take a value of any type.
     */
    QueryExpression keyBeginsWith(IndexType type, String key, String prefix);
}
