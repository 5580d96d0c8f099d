// Stands in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase, on the sqlite-jdbc (SQLite3MC) driver.
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.sqlite.SQLiteConfig;

public class SQLiteDatabase {
    public static final int OPEN_READWRITE = 0;
    public static final int OPEN_READONLY = 1;

    public interface CursorFactory {
    }

    private final Connection con;

    private SQLiteDatabase(Connection con) {
        this.con = con;
    }

    /**
     * Empty; SQLCipher loads its native libraries here, which this stub needs none of.
     */
    public static void loadLibs(Context context) {
    }

    /**
     * The factory is ignored, while SQLCipher uses a non-null factory to create query cursors.
     */
    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        try {
            String url = "jdbc:sqlite:file:" + path;
            if (!password.isEmpty()) {
                url += "?cipher=sqlcipher&legacy=4&key=" + URLEncoder.encode(password, "UTF-8");
            }
            SQLiteConfig config = new SQLiteConfig();
            config.setReadOnly(flags == OPEN_READONLY);
            Connection con = DriverManager.getConnection(url, config.toProperties());
            try (Statement st = con.createStatement()) {
                // Reads the schema now, so a wrong key fails here as in SQLCipher.
                st.executeQuery("SELECT count(*) FROM sqlite_master").close();
            } catch (SQLException e) {
                con.close();
                throw e;
            }
            return new SQLiteDatabase(con);
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        String sql = "SELECT " + (columns == null ? "*" : String.join(", ", columns)) + " FROM " + table
                + (selection == null ? "" : " WHERE " + selection)
                + (groupBy == null ? "" : " GROUP BY " + groupBy)
                + (having == null ? "" : " HAVING " + having)
                + (orderBy == null ? "" : " ORDER BY " + orderBy);
        try (PreparedStatement st = con.prepareStatement(sql)) {
            for (int i = 0; selectionArgs != null && i < selectionArgs.length; i++) {
                st.setString(i + 1, selectionArgs[i]);
            }
            ResultSet rs = st.executeQuery();
            int n = rs.getMetaData().getColumnCount();
            String[] names = new String[n];
            for (int i = 0; i < n; i++) {
                names[i] = rs.getMetaData().getColumnName(i + 1);
            }
            // Copies every row into memory before returning, unlike SQLCipher's cursor, which
            // reads rows in windows as it moves.
            MatrixCursor cursor = new MatrixCursor(names);
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    Object v = rs.getObject(i + 1);
                    row[i] = v instanceof Integer ? Long.valueOf((Integer) v) : v;
                }
                cursor.addRow(row);
            }
            return cursor;
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public void rawExecSQL(String sql) {
        try (Statement st = con.createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public void close() {
        try {
            con.close();
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
    }
}
