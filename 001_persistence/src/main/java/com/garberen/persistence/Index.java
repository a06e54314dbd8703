/*
 * Declares the operations on one table of items of type T, each addressed by a hash key and an
 * optional range key. Index.Factory.create gives a Builder. The builder is set up with the table,
 * the key names, the connection and the conversion settings, and build() then returns the Index;
 * IndexBuilder is the builder implementation shown. Listing calls take a PageIterator, whose
 * marker carries the position from one call to the next, and toMarker makes such a marker from an
 * item.
 */
package com.garberen.persistence;

import com.garberen.cred.CredProvider;
import com.garberen.crypto.KeyProvider;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityExistsException;
import javax.persistence.RollbackException;

/**
 * Items of type T kept in one table, read through its main index or a named secondary index.
 */
public interface Index<T>
{
    /**
     * IndexBuilder.Factory implements this and presets the endpoint and credentials on each
     * builder it creates.
     */
    static interface Factory {
        <T> Builder<T> create(Class<T> clazz);
    }

    static interface Builder<T> {
        Builder<T> withTableDescription(TableDescription tableDescription);
        Builder<T> withTableDescription(TableDescription tableDescription, String indexName);
        Builder<T> withIndexName(String tableName, String indexName);
        Builder<T> withHashKeyName(String hashKeyName);
        Builder<T> withRangeKeyName(String rangeKeyName);
        Builder<T> withEndpoint(URI endpoint);
        Builder<T> withCredProvider(CredProvider credProvider);
        Builder<T> withProxy(URI proxyEndpoint);
        Builder<T> withKeyProvider(KeyProvider keyProvider);
        Builder<T> withConvertValue(ConvertValue convertValue);
        Builder<T> withConvertMarker(ConvertMarker convertMarker);
        Builder<T> withNoEncrypt(String... attrNames);
        Builder<T> withInfiniteRetry();
        Index<T> build();
    }

    <N> Builder<N> clone(Class<N> clazz);

    QueryItemsBuilder<T> queryItems(Object hk, PageIterator pageIterator);

    List<T> scanItems(PageIterator pageIterator);

    int countItems(PageIterator pageIterator);

    /**
     * For an index without a range key, this passes null as the range key.
     */
    default T getItem(Object hk) {
        return getItem(hk, null);
    }

    T getItem(Object hk, Object rk);

    <V> V getItem(Object hk, Object rk, Collection<String> attributes, Class<V> type);

    Map<IndexKey, T> getItems(IndexKey... keys);

    Set<IndexKey> itemsExist(IndexKey... keys);

    T putItem(T item);

    void putItemOrThrow(T item) throws EntityExistsException;

    @SuppressWarnings("unchecked")
    void putItems(T... items);

    UpdateItemBuilder<T> updateItem(Object hk, Object rk);

    void deleteItem(Object hk, Object rk, FilterCondFn filterCondFn) throws RollbackException;

    void deleteItems(IndexKey... keys);

    String getHashKeyName();

    String getRangeKeyName();

    String getTableName();

    /**
     * Gives the marker that PageIterator carries so that the next page starts after item.
     */
    String toMarker(T item, boolean hasHashKey);
}
