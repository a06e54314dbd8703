package com.garberen.persistence.query;

import java.util.List;

/**
 * One update statement's parts: the SQL of the new data column value, and a conditional that the
 * row must also meet, each with its parameters in placeholder order.
 */
public class QueryBuilder
{
    private String _sql;
    private List<Object> _sqlParams;
    private String _conditional;
    private List<Object> _conditionalParams;

    public QueryBuilder(String sql, List<Object> sqlParams, String conditional, List<Object> conditionalParams) {
        _sql = sql;
        _sqlParams = sqlParams;
        _conditional = conditional;
        _conditionalParams = conditionalParams;
    }

    public String getSql() {
        return _sql;
    }

    public List<Object> getSqlParams() {
        return _sqlParams;
    }

    public String getConditional() {
        return _conditional;
    }

    public List<Object> getConditionalParams() {
        return _conditionalParams;
    }
}
