package com.garberen.persistence;

import java.util.Collection;
import java.util.List;

/**
 * A query on one hash key: at most one range condition, a filter, then list() or count().
 */
public interface QueryItemsBuilder<T>
{
    <V> QueryItemsBuilder<T> eq(V value);
    <V> QueryItemsBuilder<T> lt(V value);
    <V> QueryItemsBuilder<T> le(V value);
    <V> QueryItemsBuilder<T> gt(V value);
    <V> QueryItemsBuilder<T> ge(V value);
    <V> QueryItemsBuilder<T> between(V value1, V value2);
    QueryItemsBuilder<T> beginsWith(String value);
    QueryItemsBuilder<T> filter(FilterCondFn filterCondFn);
    int count();
    List<T> list(Collection<String> attrNames);
    <V> List<V> list(Collection<String> attrNames, Class<V> type);

    default List<T> list() {
        return list(null);
    }
}
