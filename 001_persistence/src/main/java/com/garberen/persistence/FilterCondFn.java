package com.garberen.persistence;

import com.garberen.persistence.query.QueryExpression;

/**
 * Builds a condition with the builder it is given.
 */
public interface FilterCondFn
{
    QueryExpression run(FilterCondBuilder builder);
}
