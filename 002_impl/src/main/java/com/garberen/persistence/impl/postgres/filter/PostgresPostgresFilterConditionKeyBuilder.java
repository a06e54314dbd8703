/*
 * Builds comparisons on key attributes, each binding its constant through compare. For the main
 * index the attribute name is written directly as the column. For any other index type the name
 * goes through the data column selector together with the constant. keyBetween and keyBeginsWith
 * are built from the same single comparisons.
 */
package com.garberen.persistence.impl.postgres.filter;

import com.garberen.persistence.IndexType;
import com.garberen.persistence.impl.postgres.utility.PostgresDataSelector;
import com.garberen.persistence.query.FilterConditionKeyBuilder;
import com.garberen.persistence.query.QueryExpression;

public class PostgresPostgresFilterConditionKeyBuilder extends PostgresFilterCondition
    implements FilterConditionKeyBuilder {

    public <V> QueryExpression keyEq(IndexType indexType, String attrName, V constant) {
        // Gives "name = ?" with the constant converted by toDb.
        return compare(getAttributeName(indexType, attrName, constant), constant, "=");
    }

    @Override
    public <V> QueryExpression keyNe(IndexType indexType, String attrName, V constant) {
        return compare(getAttributeName(indexType, attrName, constant), constant, "!=");
    }

    @Override
    public <V> QueryExpression keyLt(IndexType indexType, String attrName, V constant) {
        return compare(getAttributeName(indexType, attrName, constant), constant, "<");
    }

    @Override
    public <V> QueryExpression keyLe(IndexType indexType, String attrName, V constant) {
        return compare(getAttributeName(indexType, attrName, constant), constant, "<=");
    }

    @Override
    public <V> QueryExpression keyGt(IndexType indexType, String attrName, V constant) {
        return compare(getAttributeName(indexType, attrName, constant), constant, ">");
    }

    @Override
    public <V> QueryExpression keyGe(IndexType indexType, String attrName, V constant) {
        return compare(getAttributeName(indexType, attrName, constant), constant, ">=");
    }

    public <V> QueryExpression keyBetween(
        IndexType indexType,
        String attrName,
        V from,
        V to) {
        // For example, keyBetween(MAIN_INDEX, "id", 1, 5) appends "(id >= ? AND id <= ?)" and
        // binds 1, then 5.
        return combine(keyGe(indexType, attrName, from), keyLe(indexType, attrName, to),
                       "AND");
    }

    public QueryExpression keyBeginsWith(IndexType indexType, String attrName, String beginsWith) {
        // For example, "ab" binds "ab%". Any % or _ in beginsWith is escaped, so it matches only
        // itself.
        String comparison = escapeLike(beginsWith) + "%";
        // The column selector is given the pattern string rather than beginsWith, so for other
        // index types it sees a String.
        return compare(getAttributeName(indexType, attrName, comparison),
                       comparison,
                       "LIKE");
    }

    private <V> String getAttributeName(IndexType indexType, String attrName, V constant) {

        // equals is called on indexType, so a null index type throws NullPointerException.
        if(indexType.equals(IndexType.MAIN_INDEX)) {
            return attrName;
        } else {
            return PostgresDataSelector.getDataColumnSelector(attrName, constant);
        }
    }
}
