// Stand-in for the platform's raw SQL access (the real platform is not here): one in-process SQL database for every route.
package kd.bos.db;

import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.orm.impl.TableSync;

public final class DB {

    private static final String URL = "jdbc:h2:mem:pdm;DB_CLOSE_DELAY=-1;MODE=MySQL;DATABASE_TO_LOWER=TRUE";

    private static final Object LOCK = new Object();
    private static Connection connection;

    private DB() {
    }

    private static Connection connection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection(URL, "sa", "");
            // With autocommit on, each statement commits as soon as it runs; on the platform,
            // statements inside a transaction scope commit or roll back together.
            connection.setAutoCommit(true);
        }
        return connection;
    }

    /** The platform's SQL may start with a dialect marker comment; the in-process database takes the rest as it is. */
    private static String clean(String sql) {
        String s = sql.trim();
        if (s.startsWith("/*dialect*/")) {
            s = s.substring("/*dialect*/".length());
        }
        return s;
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(clean(sql));
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof java.util.Date && !(p instanceof java.sql.Date) && !(p instanceof Timestamp)
                    && !(p instanceof java.sql.Time)) {
                p = new Timestamp(((java.util.Date) p).getTime());
            } else if (p instanceof Character) {
                p = p.toString();
            }
            ps.setObject(i + 1, p);
        }
    }

    private static RuntimeException fail(String sql, SQLException e) {
        return new RuntimeException("SQL failed: " + e.getMessage() + " -- " + sql, e);
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        boolean result;
        // Every call holds one JVM-wide lock over one shared connection, so statements from all
        // threads run one at a time; the platform instead takes connections per route and does not
        // serialize all callers this way.
        synchronized (LOCK) {
            try (PreparedStatement ps = prepare(sql, params)) {
                result = ps.execute();
            } catch (SQLException e) {
                throw fail(sql, e);
            }
        }
        TableSync.afterWrite(sql);
        return result;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        synchronized (LOCK) {
            try (PreparedStatement ps = connection().prepareStatement(clean(sql))) {
                if (paramsList == null || paramsList.isEmpty()) {
                    return new int[0];
                }
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                int[] counts = ps.executeBatch();
                TableSync.afterWrite(sql);
                return counts;
            } catch (SQLException e) {
                throw fail(sql, e);
            }
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSQL(), sql.getParams(), handler);
    }

    private static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        synchronized (LOCK) {
            try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            } catch (SQLException e) {
                throw fail(sql, e);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /** Reads the whole result into an in-memory data set; field names are the column labels in upper case. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            Field[] fields = new Field[n];
            for (int i = 0; i < n; i++) {
                fields[i] = new Field(md.getColumnLabel(i + 1).toUpperCase(Locale.ROOT),
                        DataType.ofSqlType(md.getColumnType(i + 1)));
            }
            RowMeta meta = new RowMeta(fields);
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] values = new Object[n];
                for (int i = 0; i < n; i++) {
                    Object v = rs.getObject(i + 1);
                    if (v instanceof Clob) {
                        v = readClob((Clob) v);
                    }
                    values[i] = fields[i].getDataType().convert(v);
                }
                rows.add(values);
            }
            return AbstractDataSet.of(meta, rows);
        });
    }

    private static String readClob(Clob clob) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Reader r = clob.getCharacterStream()) {
            char[] buf = new char[4096];
            int len;
            while ((len = r.read(buf)) > 0) {
                sb.append(buf, 0, len);
            }
        }
        return sb.toString();
    }
}
