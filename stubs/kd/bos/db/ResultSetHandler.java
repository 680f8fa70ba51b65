// Stand-in for the platform's JDBC result reader callback (the real platform is not here).
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
