/*
 * Runs one parameterised update statement on a fresh connection and reports duplicate-key failures
 * as EntityExistsException. It recognises them either by the PostgreSQL driver's message text or
 * by a vendor error code; other SQL errors are rethrown and then wrapped unchecked by withResult.
 */
package com.garberen.persistence.impl.datasource;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import javax.persistence.EntityExistsException;
import javax.sql.DataSource;

import org.postgresql.util.PSQLException;

public class DataSourceConnectionHandler extends DataSourceConnectionBaseHandler {
    private static final String DUPLICATE_KEY_VALUE_VIOLATES_UNIQUE_CONSTRAINT =
        "duplicate key value violates unique constraint";

    /**
     * Returns the affected-row count from executeUpdate.
     */
    public int executeUpdate(DataSource dataSource, String sql, List<Object> sqlParams) {
      return withResult(dataSource, conn -> {
          try ( PreparedStatement statement = conn.prepareStatement(sql); ) {
              setObjects(statement, sqlParams);
              return statement.executeUpdate();
          } catch(PSQLException ex) {
            if(ex.getMessage().contains(
                DUPLICATE_KEY_VALUE_VIOLATES_UNIQUE_CONSTRAINT)) {
              // EntityExistsException is unchecked, so withResult passes it through without
              // wrapping.
              throw new EntityExistsException(ex);
            }
            throw ex;
          } catch(SQLException ex) {
            // Error code 1062 signals a duplicate key
            if(ex.getErrorCode() == 1062) {
              throw new EntityExistsException(ex);
            }
            throw ex;
          }
      });
    }
}
