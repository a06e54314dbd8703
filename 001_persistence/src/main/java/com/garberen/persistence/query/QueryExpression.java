/*
 * Query expressions write themselves into text and gather the parameters they need.
 */
package com.garberen.persistence.query;

import com.garberen.persistence.FilterCondExpr;

import java.util.List;

public interface QueryExpression
    extends FilterCondExpr
{
    void append(StringBuilder sb, List<Object> params);
}
