package com.garberen.persistence.impl.postgres.filter;

import com.garberen.persistence.AttrType;
import com.garberen.persistence.FilterCondBuilder;
import com.garberen.persistence.FilterCondExpr;
import com.garberen.persistence.impl.postgres.utility.PostgresDataSelector;
import com.garberen.persistence.impl.postgres.utility.PostgresTypeConversion;
import com.garberen.persistence.query.QueryExpression;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * These filter conditions test attributes inside the JSON data column.
 */
public class PostgresPostgresFilterConditionBuilder extends PostgresFilterCondition
    implements FilterCondBuilder{

    @Override
    public QueryExpression and(FilterCondExpr a, FilterCondExpr b) {
        return combine(a, b, "AND");
    }

    @Override
    public QueryExpression or(FilterCondExpr a, FilterCondExpr b) {
        return combine(a, b, "OR");
    }

    @Override
    public QueryExpression not(FilterCondExpr a) {
        return exclude(a, "NOT");
    }

    @Override
    public <V> QueryExpression eq(String attrName, V constant) {
        return compareData(attrName, constant, "=");
    }

    @Override
    public <V> QueryExpression lt(String attrName, V constant) {
        return compareData(attrName, constant, "<");
    }

    @Override
    public <V> QueryExpression le(String attrName, V constant) {
        return compareData(attrName, constant, "<=");
    }

    @Override
    public <V> QueryExpression gt(String attrName, V constant) {
        return compareData(attrName, constant, ">");
    }

    @Override
    public <V> QueryExpression ge(String attrName, V constant) {
        return compareData(attrName, constant, ">=");
    }

    @Override
    public QueryExpression exists(String attrName) {
        // jsonb_extract_path gives NULL for a missing key, so this is true only when the attribute
        // is present.
        return exists(attrName, PostgresDataSelector.getDataColumn(), "jsonb_extract_path", "IS NOT NULL");
    }

    /**
     * Only strings and binary are accepted. The field text is matched with LIKE %…% against the
     * constant's text, Base64 for binary, inlined into the SQL.
     */
    @Override
    public <V> QueryExpression contains(String attrName, V constant) {
        // if is number or boolean content will be a different type object
        if (null != constant && stringContent(constant)) {
            return includes(PostgresDataSelector.getAttributeField(attrName),
                            (String) toDb(constant));
        }
        throw new UnsupportedOperationException(
            "contains(attrName, constant) only supported for constant of type "
            + "String or Binary, got " + (null == constant ? null : constant.getClass()));
    }

    @Override
    public <V> QueryExpression in(String attrName, Collection<V> constants) {
        // There is one "= ?" per element, joined by OR, the field typed and the value bound as eq
        // does it. For example, three values give (f = ? OR f = ? OR f = ?), and an empty
        // collection gives (FALSE), which matches nothing.
        return (sql, sqlParams) -> {
            sql.append("(")
                .append(constants.isEmpty() ? "FALSE" : constants.stream()
                .map(constant -> PostgresDataSelector.getDataColumnSelector(attrName, constant) + " = ?")
                .collect(Collectors.joining(" OR ")))
                .append(")");

            for(V constant : constants) {
                sqlParams.add(toDb(constant));
            }
        };
    }

    @Override
    public <V> QueryExpression between(String attrName, V from, V to) {
        // Both ends are inclusive.
        return and(ge(attrName, from), le(attrName, to));
    }

    @Override
    public QueryExpression beginsWith(String attrName, String beginsWith) {
        return startsWith(PostgresDataSelector.getAttributeField(attrName), beginsWith);
    }

    @Override
    public QueryExpression beginsWith(String attrName, byte[] beginsWith) {
        // The binary prefix is matched on its Base64 text, inlined as a LIKE pattern rather than
        // bound. That text is a prefix of the stored one when the prefix is a multiple of 3 bytes.
        return includesFromTheBeginning(PostgresDataSelector.getAttributeField(attrName), (String) toDb(beginsWith));
    }

    @Override
    public QueryExpression isType(String attrName, final AttrType attrType) {
        // The type name from PostgresTypeConversion is inlined in single quotes and compared with
        // jsonb_typeof of the element.
        return (sql, sqlParams) -> {
            sql.append("jsonb_typeof");
            sql.append("(");
            sql.append(PostgresDataSelector.getAttributeElement(attrName));
            sql.append(")");
            sql.append(" = ");
            sql.append("'");
            sql.append(PostgresTypeConversion.typeOf(attrType));
            sql.append("'");
        };
    }

    public QueryExpression notNull(String attrName) {
        return isNotNull(PostgresDataSelector.getAttributeField(attrName));
    }

    private static boolean stringContent(Object constant) {
        return constant instanceof String
            || constant instanceof byte[]
            || constant instanceof ByteBuffer;
    }
}
