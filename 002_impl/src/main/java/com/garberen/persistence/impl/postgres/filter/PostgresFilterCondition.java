/*
 * Produces fragments of a Postgres WHERE clause as QueryExpression lambdas. Nothing is written
 * when a method is called; appending the lambda later writes SQL text to the builder and adds bind
 * values to the parameter list in the same order as its ? marks. combine and exclude wrap other
 * expressions, so whole condition trees are appended recursively. Bound values pass through toDb,
 * which turns binary into Base64 text and maps, sets and lists into JSON.
 */
package com.garberen.persistence.impl.postgres.filter;

import com.garberen.persistence.FilterCondExpr;
import com.garberen.persistence.impl.postgres.utility.PostgresDataSelector;
import com.garberen.persistence.impl.postgres.utility.PostgresSyntaxUtility;
import com.garberen.persistence.impl.utility.IndexConverter;
import com.garberen.persistence.query.QueryExpression;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

public class PostgresFilterCondition {

    /**
     * A FilterCondExpr that is not a QueryExpression fails with ClassCastException when the tree
     * is appended, not when it is built.
     */
    private static QueryExpression cast(FilterCondExpr expr) {
        return (QueryExpression) expr;
    }

    protected <V> QueryExpression compareData(
        String attrName,
        V constant,
        String operator) {
        // A null constant gives "selector IS NULL" and binds nothing, whatever the operator. The
        // operator has no spaces around it, for example "selector=?".
        return (sql, sqlParams) -> {
            sql.append(PostgresDataSelector.getDataColumnSelector(attrName, constant));
            if (constant != null) {
                sql.append(operator);
                sql.append("?");
                sqlParams.add(toDb(constant));
            } else {
                sql.append(" ");
                sql.append("IS NULL");
            }
        };
    }

    protected <V> QueryExpression compare(
        String attrName,
        V constant,
        String operator) {
        // Unlike compareData, the name goes in unchanged and the constant is bound even when it is
        // null, giving for example "id = ?".
        return (sql, sqlParams) -> {
            sql.append(attrName);
            sql.append(" ");
            sql.append(operator);
            sql.append(" ?");
            sqlParams.add(toDb(constant));
        };
    }

    protected QueryExpression combine(
        FilterCondExpr a, FilterCondExpr b, String operator) {
        // The parentheses keep precedence when trees nest: and(or(p, q), r) appends "((p OR q) AND
        // r)", with p's, q's and r's parameters added in that order.
        return (sql, sqlParams) -> {
            sql.append("(");
            cast(a).append(sql, sqlParams);
            sql.append(" ");
            sql.append(operator);
            sql.append(" ");
            cast(b).append(sql, sqlParams);
            sql.append(")");
        };
    }

    protected QueryExpression exclude(FilterCondExpr a,
                                      String operator) {
        return (sql, sqlParams) -> {
            sql.append("(");
            sql.append(operator);
            sql.append(" ");
            cast(a).append(sql, sqlParams);
            sql.append(")");
        };
    }

    protected QueryExpression exists(
            String attrName,
            String columnName,
            String function,
            String operator) {
        // Gives, for example, "jsonb_extract_path(data, ?) IS NOT NULL", with the attribute name
        // bound instead of written into the SQL.
        return (sql, sqlParams) -> {
            sql.append(function);
            sql.append("(");
            sql.append(columnName);
            sql.append(", ?) ");
            sqlParams.add(attrName);
            sql.append(operator);
        };
    }

    protected QueryExpression includes(String attrName, String search) {
        // The pattern is written as a quoted literal, so sqlParams is left unchanged. Because the
        // search text is escaped, "a_b" becomes '%a\_b%'.
        return (sql, sqlParams) -> {
            sql.append(attrName);
            sql.append(" ");
            sql.append("LIKE");
            sql.append(" ");
            sql.append(PostgresSyntaxUtility.quote("%" + escapeLike(search) + "%"));
        };
    }

    protected QueryExpression includesFromTheBeginning(String attrName, String search) {
        return (sql, sqlParams) -> {
            sql.append(attrName);
            sql.append(" ");
            sql.append("LIKE");
            sql.append(" ");
            // The search text is written without escapeLike, followed by a single %.
            sql.append(PostgresSyntaxUtility.quote(search + "%"));
        };
    }

    /**
     * Any % or _ inside the search text is escaped, so it matches only itself.
     */
    protected QueryExpression startsWith(String attrName, String search) {
        return search(attrName, escapeLike(search) + "%");
    }

    protected QueryExpression search(String attrName, String search) {
        // The pattern is bound exactly as given, so any % or _ in it keeps its wildcard meaning.
        return (sql, sqlParams) -> {
            sql.append(attrName);
            sql.append(" ");
            sql.append("LIKE");
            sql.append(" ");
            sql.append("?");
            sqlParams.add(search);
        };
    }

    protected QueryExpression isNotNull(String attrName) {
        return (sql, sqlParams) -> {
            sql.append(attrName);
            sql.append(" ");
            sql.append("IS NOT NULL");
            sql.append(" ");
        };
    }

    /**
     * The cases are tried in order: byte[] and ByteBuffer become Base64 strings, and maps, sets
     * and lists become JSON. Anything else is returned unchanged, null included.
     */
    protected static Object toDb(Object constant) {
        if (constant instanceof byte[]) {
            return DatatypeConverter.printBase64Binary((byte[]) constant);
        }

        if (constant instanceof ByteBuffer) {
            ByteBuffer bb = (ByteBuffer) constant;
            byte[] bytes = new byte[bb.remaining()];
            bb.get(bytes);

            // Reading moved the position forward by the bytes read, and stepping back restores it.
            // For example, at position 2 with limit 10, eight bytes are read and the position
            // returns to 2.
            bb.position(bb.position() - bytes.length); // to not change state.
            return DatatypeConverter.printBase64Binary(bytes);
        }

        if (isJson(constant)) {
            return IndexConverter.toJson(constant);
        }

        return constant;
    }

    /**
     * The text as a LIKE pattern that matches only itself: a backslash, % and _ each get LIKE's
     * default escape, a backslash.
     */
    protected static String escapeLike(String text) {
        // Backslashes are doubled first, so the backslashes added for % and _ are not doubled as
        // well. For example, "50%_x" becomes "50\%\_x".
        return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    private static boolean isJson(Object constant) {
        // No other collection type counts here, so arrays other than byte[] are returned by toDb
        // unchanged.
        return constant instanceof Map
            || constant instanceof Set
            || constant instanceof List;
    }
}
