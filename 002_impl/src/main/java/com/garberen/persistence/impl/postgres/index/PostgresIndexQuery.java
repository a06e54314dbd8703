/*
 * Builds SQL text and its positional parameters for a Postgres table keyed by a hash-key column
 * and an optional range-key column, with each item's data held in one data column. Each public
 * factory returns a QueryExpression lambda that, when run, appends to a shared SQL builder and
 * parameter list, adding each parameter in the same order as its "?" placeholder. Larger
 * statements are built by running smaller expressions in sequence: putItems runs insertInto and
 * then an ON CONFLICT clause, and the key-based reads, delete and update reuse where. listItems
 * hands off to pageExpression, which joins the filter, a not-null guard and page-marker conditions
 * and then appends orderByClause. A null range-key name means a hash-key-only table, and every
 * builder then leaves out the range column and its parameter.
 */
package com.garberen.persistence.impl.postgres.index;

import com.garberen.persistence.Attribute;
import com.garberen.persistence.ConvertMarker;
import com.garberen.persistence.IndexKey;
import com.garberen.persistence.IndexType;
import com.garberen.persistence.PageIterator;
import com.garberen.persistence.impl.postgres.filter.PostgresPostgresFilterConditionBuilder;
import com.garberen.persistence.impl.postgres.filter.PostgresPostgresFilterConditionKeyBuilder;
import com.garberen.persistence.impl.postgres.utility.PostgresDataSelector;
import com.garberen.persistence.impl.query.PageIteratorExpression;
import com.garberen.persistence.impl.utility.IndexConverter;
import com.garberen.persistence.query.QueryBuilder;
import com.garberen.persistence.query.QueryExpression;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

public class PostgresIndexQuery {
    public static QueryExpression putItems(
        Collection<Map<String, Object>> data,
        boolean overwrite, boolean insertOnly,
        String tableName, String hkName, String rkName) {
        // insertOnly is tested first, so when both flags are true conflicts are ignored rather
        // than overwritten; when neither is set no ON CONFLICT clause is added and a key clash is
        // left for the database to report.
        return (sql, sqlParams) -> {
            insertInto(data, tableName, hkName, rkName).append(sql, sqlParams);
            // insertInto ends each row with ") ", so the ON CONFLICT text can be appended directly
            // without its own leading space.
            if (insertOnly) onConflictDoNothing().append(sql, sqlParams);
            else if (overwrite) onConflict(hkName, rkName).append(sql, sqlParams);
        };
    }

    public static QueryExpression getItems(
        Collection<IndexKey> keys,
        String tableName, String hkName, String rkName) {
        return (sql, sqlParams) -> {
            // The key columns are returned next to the data column, so each row carries the key it
            // was matched on.
            sql.append("SELECT ")
                .append(PostgresDataSelector.getDataColumn())
                .append(",").append(hkName);
            if (null != rkName)
                sql.append(",").append(rkName);
            sql.append(" FROM ").append(tableName);
            where(keys, hkName, rkName).append(sql, sqlParams);
        };
    }

    public static QueryExpression getKeys(
        Collection<IndexKey> keys,
        String tableName, String hkName, String rkName) {
        return (sql, sqlParams) -> {
            sql.append("SELECT ")
                .append(hkName);
            if (null != rkName)
                sql.append(",").append(rkName);
            sql.append(" FROM ").append(tableName);
            where(keys, hkName, rkName).append(sql, sqlParams);
        };
    }


    /**
     * The optional condition is ANDed after the grouped key clause, giving e.g. "WHERE ((h = ?))
     * AND cond", so it must hold for whichever key a row matches; its parameters follow all key
     * parameters.
     */
    public static QueryExpression deleteItems(
        Collection<IndexKey> keys, QueryExpression conditionExpression,
        String tableName, String hkName, String rkName) {
        return (sql, sqlParams) -> {
            sql.append("DELETE FROM ").append(tableName);
            where(keys, hkName, rkName).append(sql, sqlParams);
            if (conditionExpression != null) {
                sql.append(" AND ");
                conditionExpression.append(sql, sqlParams);
            }
        };
    }

    /**
     * Writes a multi-row VALUES list, one row per map, with parameters per row in the order hash
     * key, range key, JSON data.
     */
    public static QueryExpression insertInto(
        Collection<Map<String, Object>> data,
        String tableName, String hkName, String rkName) {
        return (sql, sqlParams) -> {
            sql.append("INSERT INTO ").append(tableName)
                .append(" (").append(hkName);
            if (null != rkName)
                sql.append(",").append(rkName);
            sql.append(",").append(PostgresDataSelector.getDataColumn())
                .append(") VALUES ");
            int index = 0;
            for (Map<String, Object> dataEntry : data) {
                // A comma goes before every row except the first: two maps with a range key give
                // "(?,?,?) ,(?,?,?) " with six parameters.
                if (index++ >= 1) {
                    sql.append(",");
                }
                sql.append("(");
                sql.append("?");
                // The key values come from the same map that is then serialized whole, so the JSON
                // data also contains the key entries.
                sqlParams.add(dataEntry.get(hkName));
                if (null != rkName) {
                    sql.append(",").append("?");
                    sqlParams.add(dataEntry.get(rkName));
                }
                sql.append(",").append("?");
                sqlParams.add(IndexConverter.toJson(dataEntry));
                // Whatever getTypeIndicator returns is placed directly after the data placeholder,
                // inside the row's parentheses.
                sql.append(PostgresDataSelector.getTypeIndicator());
                sql.append(") ");
            }
        };
    }
    /**
     * Produces "UPDATE t SET data = <update sql> WHERE <key> AND <conditional> AND <condition>",
     * with parameters added in that same left-to-right order.
     */
    public static QueryExpression update(
        IndexKey indexKey,
        QueryBuilder updateExpression,
        QueryExpression conditionExpression,
        String tableName, String hkName, String rkName) {
        return (sql, sqlParams) -> {

            sql.append("UPDATE ").append(tableName)
                .append(" SET ")
                .append(PostgresDataSelector.getDataColumn())
                .append(" = ");

            // The update expression's parameters are added before the key parameters because its
            // SQL appears before the WHERE clause.
            if (updateExpression != null) {
                sql.append(updateExpression.getSql());
                sqlParams.addAll(updateExpression.getSqlParams());
            }

            where(ImmutableList.of(indexKey), hkName, rkName)
                .append(sql, sqlParams);

            // The update builder's own conditional is appended before the caller's
            // conditionExpression; swapping these two blocks would misalign their parameters.
            if (updateExpression != null
                && !Strings.isNullOrEmpty(updateExpression.getConditional())) {
                sql.append(" AND ").append(updateExpression.getConditional());
                sqlParams.addAll(updateExpression.getConditionalParams());
            }

            if (conditionExpression != null) {
                sql.append(" AND ");
                conditionExpression.append(sql, sqlParams);
            }
        };
    }

    public static QueryExpression onConflictDoNothing() {
        return (sql, sqlParams) -> {
            sql.append("ON CONFLICT DO NOTHING");
        };
    }

    /**
     * Builds an upsert: on a clash on the key columns only the data column is replaced with the
     * incoming row's data, taken from Postgres's excluded pseudo-row.
     */
    public static QueryExpression onConflict(String hkName, String rkName) {
        return (sql, sqlParams) -> {
            sql.append("ON CONFLICT (").append(hkName);
            if (null != rkName)
                sql.append(",").append(rkName);
            sql.append(") DO ")
                .append("UPDATE ")
                .append("SET ")
                .append(PostgresDataSelector.getDataColumn())
                .append(" = excluded.")
                .append(PostgresDataSelector.getDataColumn());
        };
    }

    /**
     * Produces one keyClause per key, joined by OR and grouped, so that a condition ANDed after it
     * holds for every key. For two keys with a range key this gives "((h = ? AND r = ?) OR (h = ?
     * AND r = ?))", with parameters h1, r1, h2, r2 in that order.
     */
    public static QueryExpression where(
        Collection<IndexKey> indexKeys,
        String hkName, String rkName) {
        return (sql, sqlParams) -> {
            sql.append(" WHERE ");
            // The same placeholder clause is repeated once per key; the values are supplied
            // separately below.
            String keys = keyClause(hkName, rkName);
            sql.append(
                Collections.nCopies(indexKeys.size(), keys).stream()
                    .collect(Collectors.joining(" OR ", "(", ")"))
                );
            // Parameters are pushed per key as hash then range, matching the order of placeholders
            // produced by the repeated clause.
            indexKeys.stream().forEach(indexKey -> {
                sqlParams.add(indexKey.getHashKey());
                if (null != rkName)
                    sqlParams.add(indexKey.getRangeKey());
            });
        };
    }

    /**
     * Gives "(h = ?)" for a hash-only table or "(h = ? AND r = ?)" when a range key name is given.
     */
    public static String keyClause(String hkName, String rkName) {
        StringBuilder sql = new StringBuilder("(")
            .append(hkName).append(" = ?");
        if (null != rkName)
            sql.append(" AND ").append(rkName).append(" = ?");
        sql.append(")");
        return sql.toString();
    }

    /**
     * On the main index the key columns are sorted by name directly; on other indexes each key is
     * sorted by the expression getAttributeElement builds for it.
     */
    public static String orderByClause(IndexType indexType, PageIterator pageIterator,
            String hkName, String rkName, String[] otherKeyNames) {
        StringBuilder sql = new StringBuilder();
        sql.append(" ORDER BY ");
        if(indexType.equals(IndexType.MAIN_INDEX) ) {
            sql.append(hkName);
        }
        else {
            sql.append(PostgresDataSelector.getAttributeElement(hkName));
        }
        // A backward iterator adds DESC to each sort column, so hash, range and extra keys all
        // reverse together.
        if ( pageIterator != null && ! pageIterator.isForward() ) {
            sql.append(" DESC");
        }

        if ( null != rkName ) {
            sql.append(",");
            if(indexType.equals(IndexType.MAIN_INDEX) ) {
                sql.append(rkName);
            }
            else {
                sql.append(PostgresDataSelector.getAttributeElement(rkName));
            }
            if ( pageIterator != null && ! pageIterator.isForward() ) {
                sql.append(" DESC");
            }
        }

        // Extra key names act as further tie-breakers after the hash and range keys; null entries
        // are skipped and these always go through getAttributeElement, whatever the index type.
        if ( null != otherKeyNames ) {
            for ( String otherKeyName : otherKeyNames ) {
                if ( null != otherKeyName ) {
                    sql.append(",").append(PostgresDataSelector.getAttributeElement(otherKeyName));
                    if ( pageIterator != null && ! pageIterator.isForward() ) {
                        sql.append(" DESC");
                    }
                }
            }
        }

        // Math.min keeps the addition from overflowing: a page size of 20 gives LIMIT 21, while
        // Integer.MAX_VALUE is capped at MAX_VALUE - 1 and so gives LIMIT Integer.MAX_VALUE.
        if ( pageIterator != null ) {
            // limit = page size + 1
            sql.append(" LIMIT ").append(1 + Math.min(pageIterator.getPageSize(), Integer.MAX_VALUE-1));
        }

        return sql.toString();
    }

    /**
     * Only the data column is selected; the WHERE, ORDER BY and LIMIT parts all come from
     * pageExpression.
     */
    public static QueryExpression listItems(
        IndexType indexType,
        Object hk,
        QueryExpression expression,
        PageIterator pageIterator,
        ConvertMarker convertMarker,
        String tableName, String hkName, String rkName,
        String[] otherKeyNames) {
        return (sql, sqlParams) -> {
            sql.append("SELECT ")
                .append(PostgresDataSelector.getDataColumn())
                .append(" FROM ")
                .append(tableName);
            pageExpression(indexType, hk, expression, pageIterator, convertMarker,
                           hkName, rkName, otherKeyNames)
                .append(sql, sqlParams);
        };
    }

    public static QueryExpression pageExpression(
        IndexType indexType, Object hk,
        QueryExpression filter,
        PageIterator pageIterator,
        ConvertMarker convertMarker,
        String hkName, String rkName, String[] otherKeyNames) {
        return (sql, sqlParams) -> {
            // The marker is resolved each time the expression runs; the attributes stay null when
            // there is no iterator or it has no marker.
            Attribute[] markerAttributes = getMarkerAttributes(
                hk, pageIterator, convertMarker);
            PostgresPostgresFilterConditionBuilder conditionBuilder =
                new PostgresPostgresFilterConditionBuilder();
            PostgresPostgresFilterConditionKeyBuilder conditionKeyBuilder =
                new PostgresPostgresFilterConditionKeyBuilder();
            QueryExpression expression = filterOutNullKeys(
                indexType, filter, conditionBuilder, hkName, rkName);
            // The result can be null when there is no filter, no hash condition and no marker, in
            // which case no WHERE is written at all.
            QueryExpression queryExpression = PageIteratorExpression.addPageIteratorExpr(
                conditionBuilder, conditionKeyBuilder, expression, indexType,
                pageIterator, markerAttributes, hkName, rkName);
            if (queryExpression != null) {
                sql.append(" WHERE ");
                queryExpression.append(sql, sqlParams);
            }
            // ORDER BY is always appended; without an iterator it sorts ascending and adds no
            // LIMIT.
            sql.append(orderByClause(indexType, pageIterator, hkName, rkName, otherKeyNames));
        };
    }

    // When querying an index, we always want to filter out any indexed keys with null values.
    private static QueryExpression filterOutNullKeys(
        IndexType indexType, QueryExpression filter, PostgresPostgresFilterConditionBuilder conditionBuilder,
        String hkName, String rkName) {
        QueryExpression expression = filter;
        // The main index is left as is; for other indexes "hash IS NOT NULL", plus the range key
        // when there is one, is built through the shared condition builder.
        if (indexType != IndexType.MAIN_INDEX) {
            QueryExpression notNullPK = conditionBuilder.notNull(hkName);
            if (null != rkName) {
                notNullPK = conditionBuilder.and(notNullPK, conditionBuilder.notNull(rkName));
            }
            // A caller's filter is kept and ANDed with the not-null guard; with no filter the
            // guard alone becomes the expression.
            if(expression != null) {
                expression = conditionBuilder.and(expression, notNullPK);
            }
            else {
                expression = notNullPK;
            }
        }
        return expression;
    }

    /**
     * convertMarker is only called when a marker is present, so it is not touched for a first page
     * or when no iterator is given.
     */
    private static Attribute[] getMarkerAttributes(
        Object hk, PageIterator pageIterator, ConvertMarker convertMarker) {
        Attribute[] attributes = null;
        if ( pageIterator != null ) {
            String marker = pageIterator.getMarker();
            if ( marker != null ) {
                attributes = convertMarker.fromMarker(hk, marker);
            }
        }
        return attributes;
    }
}
