/*
 * Gathers the settings for one index over items of type T, then passes itself to
 * PostgresIndex.Factory.create, which reads the settings back through the getters.
 * IndexBuilder.Factory is set up with an endpoint and a credential provider and creates builders
 * with those two already applied. withTableDescription fills in the table name, index name and key
 * names from a TableDescription, and for a secondary index it also works out the other key names.
 * Markers default to DefaultConvertMarker, and setters may be called in any order before build().
 */
package com.garberen.persistence.impl;

import com.garberen.cred.CredProvider;
import com.garberen.crypto.KeyProvider;
import com.garberen.persistence.Attribute;
import com.garberen.persistence.ConvertMarker;
import com.garberen.persistence.ConvertValue;
import com.garberen.persistence.Index;
import com.garberen.persistence.TableDescription;
import com.garberen.persistence.impl.postgres.index.PostgresIndex;
import com.garberen.persistence.impl.utility.IndexConverter;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Collects what a PostgresIndex is made of; build() hands it to PostgresIndex.Factory.
 */
public class IndexBuilder<T> implements Index.Builder<T> {
    /**
     * Creates builders preset with the endpoint and credentials the wiring was given.
     */
    public static class Factory implements Index.Factory {
        /**
         * This field is filled by injection. PersistenceModule creates this Factory with new and
         * binds it as an instance, and Guice injects the members of such instances when the
         * injector is created.
         */
        @Inject
        private PostgresIndex.Factory _postgresIndexFactory;

        private URI _endpoint;
        private CredProvider _credProvider;

        public Factory(URI endpoint, CredProvider credProvider) {
            _endpoint = endpoint;
            _credProvider = credProvider;
        }

        @Override
        public <T> Index.Builder<T> create(Class<T> clazz) {
            // Each call returns a fresh builder, so settings on one do not carry over to another;
            // the preset endpoint and credentials can still be replaced with the with methods.
            return new IndexBuilder<>(clazz, _postgresIndexFactory)
                .withEndpoint(_endpoint)
                .withCredProvider(_credProvider);
        }
    }

    /**
     * A marker is the key attributes of the last item served, as URL-safe Base64 of their JSON.
     * It holds the hash key too, so hk and hasHashKey are not needed to read it back.
     */
    public static class DefaultConvertMarker implements ConvertMarker {
        @Override
        public String toMarker(Map<String, Object> attributes, boolean hasHashKey) {
            // Entries with a null name or null value are dropped. The LinkedHashMap keeps the
            // caller's order, so the same attributes given in the same order always produce the
            // same marker.
            Map<String, Object> keys = new LinkedHashMap<>();
            attributes.forEach((name, value) -> {
                    if ( null != name && null != value ) keys.put(name, value);
                });
            // The URL-safe alphabet uses - and _ in place of + and /, so the marker can be placed
            // in a URL without escaping.
            return Base64.getUrlEncoder().encodeToString(
                IndexConverter.toJson(keys).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public Attribute[] fromMarker(Object hk, String marker) {
            // The decoder throws IllegalArgumentException for text that is not valid URL-safe
            // Base64. The hk argument goes unused because the decoded JSON already holds the hash
            // key.
            String json = new String(Base64.getUrlDecoder().decode(marker), StandardCharsets.UTF_8);
            return IndexConverter.fromJson(json).entrySet().stream()
                .map(entry -> new Attribute(entry.getKey(), entry.getValue()))
                .toArray(Attribute[]::new);
        }
    }

    private PostgresIndex.Factory _postgresIndexFactory;
    private Class<T> _type;
    private String _tableName;
    private String _indexName;
    private String _hashKeyName;
    private String _rangeKeyName;
    private String[] _otherKeyNames;
    private URI _endpoint;
    private CredProvider _credProvider;
    private URI _proxyEndpoint;
    private KeyProvider _keyProvider;
    private ConvertValue _convertValue;
    /**
     * Every builder starts with this codec, and withConvertMarker replaces it.
     */
    private ConvertMarker _convertMarker = new DefaultConvertMarker();
    /**
     * Names accumulate across withNoEncrypt calls, and nothing here removes them.
     */
    private Set<String> _noEncrypt = new HashSet<>();
    private boolean _infiniteRetry;

    /**
     * Builders are created with new in Factory.create, which passes its injected
     * PostgresIndex.Factory in here.
     */
    public IndexBuilder(Class<T> type, PostgresIndex.Factory postgresIndexFactory) {
        _type = type;
        _postgresIndexFactory = postgresIndexFactory;
    }

    @Override
    public Index.Builder<T> withTableDescription(TableDescription tableDescription) {
        return withTableDescription(tableDescription, null);
    }

    /**
     * For a secondary index, the main index's keys that it does not use are its other key names,
     * which make its page order unique.
     */
    @Override
    public Index.Builder<T> withTableDescription(TableDescription tableDescription, String indexName) {
        // getIndex throws for an unknown index name before this builder is changed, so a failed
        // call leaves the earlier settings in place.
        TableDescription.IndexDescription index = tableDescription.getIndex(indexName);
        withIndexName(tableDescription.getTableName(), indexName);
        withHashKeyName(index.getHashKeyName());
        withRangeKeyName(index.getRangeKeyName());
        // This is reset first so that a builder reused for the main index does not keep other key
        // names left over from an earlier secondary index.
        _otherKeyNames = null;
        if ( null != indexName ) {
            // Example: the main index is keyed (userId, createdAt) and the secondary index is
            // keyed (email, createdAt). createdAt is already one of the secondary index's keys, so
            // the other key names are [userId]. A null main range key is skipped.
            TableDescription.IndexDescription main = tableDescription.getIndex(null);
            List<String> otherKeyNames = new ArrayList<>();
            for ( String name : new String[] {main.getHashKeyName(), main.getRangeKeyName()} ) {
                // The comparison is against the key names just set by withHashKeyName and
                // withRangeKeyName, so those two calls must come before this loop.
                if ( null != name && !name.equals(_hashKeyName) && !name.equals(_rangeKeyName) ) {
                    otherKeyNames.add(name);
                }
            }
            // The result is an empty array, not null, when the secondary index already uses every
            // main key; null is left only for the main index.
            _otherKeyNames = otherKeyNames.toArray(new String[otherKeyNames.size()]);
        }
        return this;
    }

    /**
     * Sets the other key names that withTableDescription gives a secondary index; clone hands them on.
     */
    public IndexBuilder<T> withOtherKeyNames(String[] otherKeyNames) {
        _otherKeyNames = otherKeyNames;
        return this;
    }

    @Override
    public Index.Builder<T> withIndexName(String tableName, String indexName) {
        _tableName = tableName;
        _indexName = indexName;
        return this;
    }

    @Override
    public Index.Builder<T> withHashKeyName(String hashKeyName) {
        _hashKeyName = hashKeyName;
        return this;
    }

    @Override
    public Index.Builder<T> withRangeKeyName(String rangeKeyName) {
        _rangeKeyName = rangeKeyName;
        return this;
    }

    @Override
    public Index.Builder<T> withEndpoint(URI endpoint) {
        _endpoint = endpoint;
        return this;
    }

    @Override
    public Index.Builder<T> withCredProvider(CredProvider credProvider) {
        _credProvider = credProvider;
        return this;
    }

    @Override
    public Index.Builder<T> withProxy(URI proxyEndpoint) {
        _proxyEndpoint = proxyEndpoint;
        return this;
    }

    @Override
    public Index.Builder<T> withKeyProvider(KeyProvider keyProvider) {
        _keyProvider = keyProvider;
        return this;
    }

    @Override
    public Index.Builder<T> withConvertValue(ConvertValue convertValue) {
        _convertValue = convertValue;
        return this;
    }

    @Override
    public Index.Builder<T> withConvertMarker(ConvertMarker convertMarker) {
        _convertMarker = convertMarker;
        return this;
    }

    @Override
    public Index.Builder<T> withNoEncrypt(String... attrNames) {
        _noEncrypt.addAll(Arrays.asList(attrNames));
        return this;
    }

    @Override
    public Index.Builder<T> withInfiniteRetry() {
        _infiniteRetry = true;
        return this;
    }

    @Override
    public Index<T> build() {
        // The factory receives this builder itself and takes its settings from the getters below.
        return _postgresIndexFactory.create(this);
    }

    public Class<T> getType() {
        return _type;
    }

    public String getTableName() {
        return _tableName;
    }

    public String getIndexName() {
        return _indexName;
    }

    public String getHashKeyName() {
        return _hashKeyName;
    }

    public String getRangeKeyName() {
        return _rangeKeyName;
    }

    /**
     * This is null for the main index or when never set, and an array, possibly empty, for a
     * secondary index set by withTableDescription.
     */
    public String[] getOtherKeyNames() {
        return _otherKeyNames;
    }

    public URI getEndpoint() {
        return _endpoint;
    }

    public CredProvider getCredProvider() {
        return _credProvider;
    }

    public URI getProxyEndpoint() {
        return _proxyEndpoint;
    }

    public KeyProvider getKeyProvider() {
        return _keyProvider;
    }

    public ConvertValue getConvertValue() {
        return _convertValue;
    }

    public ConvertMarker getConvertMarker() {
        return _convertMarker;
    }

    /**
     * Returns the builder's own set rather than a copy, so changes to the returned set change the
     * builder.
     */
    public Set<String> getNoEncrypt() {
        return _noEncrypt;
    }

    public boolean hasInfiniteRetry() {
        return _infiniteRetry;
    }
}
