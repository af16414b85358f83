/*
 * STAND-IN for the BLOB locator of an Oracle database server, which cannot run here (see Driver).
 * Not Oracle's code: it extends oracle.sql.BLOB only so that code casting to that class runs.
 * Bytes written through getBinaryOutputStream() are stored in the locator's row and column when
 * the stream is closed.
 */
package oraclestandin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class LocatorBlob extends oracle.sql.BLOB {

  private final Connection h2;
  private final String table;
  private final String column;
  private final Object rowId;
  private Blob current;

  LocatorBlob(Connection h2, String table, String column, Object rowId, Blob current)
      throws SQLException {
    this.h2 = h2;
    this.table = table;
    this.column = column;
    this.rowId = rowId;
    this.current = current;
  }

  public long length() throws SQLException {
    return current.length();
  }

  public InputStream getBinaryStream() throws SQLException {
    return current.getBinaryStream();
  }

  public int getChunkSize() {
    return 8132;
  }

  /**
   * Oracle's stream writes to the stored LOB, but here nothing reaches the row until close().
   */
  public OutputStream getBinaryOutputStream() {
    return new ByteArrayOutputStream() {
      public void close() throws IOException {
        try {
          PreparedStatement ps = h2.prepareStatement(
              "UPDATE " + table + " SET " + column + " = ? WHERE _ROWID_ = ?");
          ps.setBytes(1, toByteArray());
          ps.setObject(2, rowId);
          ps.executeUpdate();
          ps.close();
          current = h2.createBlob();
          current.setBytes(1, toByteArray());
        } catch (SQLException e) {
          throw new IOException(e.toString());
        }
      }
    };
  }
}
