package com.garberen.persistence;

/**
 * A condition made by a FilterCondBuilder.
 */
public interface FilterCondExpr
{
}
