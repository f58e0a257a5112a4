// Stand-in of the host platform's database access: ids from the stand-in store, SQL on the in-memory H2 database.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import standin.Store;

public class DB {
    public static long genLongId(String entity) {
        return Store.genId();
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        try (PreparedStatement st = Store.h2().prepareStatement(sql.getSql())) {
            List<Object> params = sql.getParams();
            for (int i = 0; i < params.size(); i++) {
                Object p = params.get(i);
                st.setObject(i + 1, p instanceof Date ? new Timestamp(((Date) p).getTime()) : p);
            }
            return st.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
