/*
 * Runs caller code against a connection borrowed from a DataSource and binds Java values to
 * PreparedStatement parameters. Both callback methods open a connection, hand it to the callback,
 * close it when the callback finishes, and turn checked exceptions into unchecked ones, so
 * subclasses can write JDBC code inside lambdas. The static binders walk a parameter list in order
 * and pick a typed setter from each value's runtime class.
 */
package com.garberen.persistence.impl.datasource;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceConnectionBaseHandler {
    private static final Logger LOG = LoggerFactory.getLogger(DataSourceConnectionBaseHandler.class);

    public interface UsingConnection {
        void usingConnection(Connection conn) throws Exception;
    }

    /**
     * The connection is closed by try-with-resources before any exception reaches the catch
     * blocks; a RuntimeException passes through unchanged, while a checked one, including an
     * SQLException from getConnection or close, is wrapped in a RuntimeException with the original
     * as its cause.
     */
    public void usingConnection(DataSource dataSource, UsingConnection fn) {
        try {
            try ( Connection conn = dataSource.getConnection(); ) {
                fn.usingConnection(conn);
            }
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public interface WithResult<V> {
        V withResult(Connection conn) throws Exception;
    }

    /**
     * Handles the connection the same way as usingConnection but returns the callback's value; the
     * connection is already closed when the caller receives it, so the value must not depend on
     * live JDBC objects.
     */
    public <V> V withResult(DataSource dataSource, WithResult<V> fn) {
        try {
            try ( Connection conn = dataSource.getConnection(); ) {
                return fn.withResult(conn);
            }
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * JDBC parameters are numbered from 1, so the list element at position 0 binds to parameter 1;
     * a null list binds nothing.
     */
    public static void setObjects(PreparedStatement statement, List<Object> sqlParams) throws SQLException {
        if ( null != sqlParams ) {
            int idx = 1;
            for ( Object param : sqlParams ) {
                setObject(statement, idx++, param);
            }
        }
    }

    public static void setObject(PreparedStatement stmt, int idx, Object val) throws SQLException {
        if ( null == val ) {
            // A null value of any intended type is bound with the generic Types.NULL code.
            stmt.setNull(idx, Types.NULL);
        } else if ( val instanceof String ) {
            stmt.setString(idx, (String)val);
        } else if ( val instanceof ByteBuffer ) {
            // Copy the remaining bytes and restore the buffer's position
            ByteBuffer bb = (ByteBuffer)val;
            byte[] bytes = new byte[bb.remaining()];
            bb.get(bytes);
            bb.position(bb.position()-bytes.length);
            stmt.setBytes(idx, bytes);
        } else if ( val instanceof byte[] ) {
            stmt.setBytes(idx, (byte[])val);
        } else if ( val instanceof Byte ) {
            stmt.setByte(idx, ((Number)val).byteValue());
        } else if ( val instanceof Short ) {
            stmt.setShort(idx, ((Number)val).shortValue());
        } else if ( val instanceof Character ) {
            // A Character is bound as its numeric char code, so 'A' binds 65.
            stmt.setInt(idx, (Character)val);
        } else if ( val instanceof Integer ) {
            stmt.setInt(idx, ((Number)val).intValue());
        } else if ( val instanceof Long ) {
            stmt.setLong(idx, ((Number)val).longValue());
        } else if ( val instanceof Float ) {
            stmt.setFloat(idx, ((Number)val).floatValue());
        } else if ( val instanceof Double ) {
            // A Double is bound as a decimal built from its shortest string form with trailing
            // zeros stripped: 2.50 becomes 2.5 and 100.0 becomes 1E+2. NaN and infinities make
            // BigDecimal.valueOf throw NumberFormatException.
            stmt.setBigDecimal(idx, BigDecimal.valueOf((Double)val).stripTrailingZeros());
        } else if ( val instanceof BigDecimal ) {
            stmt.setBigDecimal(idx, (BigDecimal)val);
        } else if ( val instanceof BigInteger ) {
            // A BigInteger becomes a scale-zero BigDecimal, so very large integers keep all their
            // digits.
            stmt.setBigDecimal(idx, new BigDecimal((BigInteger)val));
        } else {
            // Any other class, such as Boolean or a date type, ends here.
            throw new UnsupportedOperationException("Attribute of type '"+val.getClass()+"' is not supported");
        }
    }
}
