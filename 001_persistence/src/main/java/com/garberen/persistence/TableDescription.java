/*
 * Describes a table by its name and an ordered list of index descriptions, each with an optional
 * name and hash and range key names. Nested builders assemble both parts.
 * TableDescription.Builder.index applies a function to a fresh IndexDescription.Builder and
 * appends what the function returns, so indexes keep the order they were added in. getIndex finds
 * an index by name, and null matches the index built without a name.
 * IndexBuilder.withTableDescription uses this lookup to find both the index it was asked for and
 * the main index.
 */
package com.garberen.persistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * A table and its indexes: the main index, which has no name, and named secondary indexes.
 */
public class TableDescription
{
    public static class IndexDescription {
        private String _indexName;
        private String _hashKeyName;
        private String _rangeKeyName;

        public String getIndexName() {
            return _indexName;
        }

        public String getHashKeyName() {
            return _hashKeyName;
        }

        public String getRangeKeyName() {
            return _rangeKeyName;
        }

        public static class Builder {
            /**
             * build() hands out this same object, not a copy, so a builder call made after build()
             * changes the description already returned.
             */
            private IndexDescription _index = new IndexDescription();

            public Builder indexName(String indexName) {
                _index._indexName = indexName;
                return this;
            }

            /**
             * The key types go unused here: the table's columns hold them.
             */
            public Builder hashKey(String name, AttrType type) {
                _index._hashKeyName = name;
                return this;
            }

            public Builder rangeKey(String name, AttrType type) {
                _index._rangeKeyName = name;
                return this;
            }

            public IndexDescription build() {
                return _index;
            }
        }
    }

    public static class Builder {
        /**
         * As with the index builder, build() returns the instance being filled, so later calls
         * still change it.
         */
        private TableDescription _table = new TableDescription();

        public Builder tableName(String tableName) {
            _table._tableName = tableName;
            return this;
        }

        public Builder index(Function<IndexDescription.Builder, IndexDescription> fn) {
            // Whatever the function returns is appended as it is, so a function that forgets to
            // call build() adds null to the list.
            _table._indexes.add(fn.apply(new IndexDescription.Builder()));
            return this;
        }

        public TableDescription build() {
            return _table;
        }
    }

    private String _tableName;
    private List<IndexDescription> _indexes = new ArrayList<>();

    public static Builder builder() {
        return new Builder();
    }

    public String getTableName() {
        return _tableName;
    }

    /**
     * A null name gives the main index; an unknown name throws IllegalArgumentException.
     */
    public IndexDescription getIndex(String indexName) {
        // This is a linear scan in insertion order, so if two indexes share a name, the one added
        // first is found.
        for ( IndexDescription index : _indexes ) {
            if ( Objects.equals(index.getIndexName(), indexName) ) return index;
        }
        throw new IllegalArgumentException("Table '"+_tableName+"' has no index '"+indexName+"'");
    }
}
