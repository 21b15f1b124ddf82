/*
 * Builds and runs reads of a model's table. from fixes the type, where and orderBy store SQL
 * pieces on the builder, and execute or executeSingle passes them to SQLiteDatabase.query, where
 * Database.open first makes the table if needed and Database.load turns the cursor into models.
 */
package foundation.activeandroid.query;

import foundation.activeandroid.Database;
import foundation.activeandroid.Model;

import java.util.List;

/**
 * Reads rows of a model's table: {@code new Select().from(C.class).where(sql, args...).orderBy(s).execute()}.
 */
public class Select {

    public <T extends Model> From<T> from(Class<T> type) {
        return new From<T>(type);
    }

    public static class From<T extends Model> {

        private final Class<T> mType;
        private String mWhere;
        private String[] mArgs;
        private String mOrderBy;

        From(Class<T> type) {
            mType = type;
        }

        public From<T> where(String clause, Object... args) {
            mWhere = clause;
            mArgs = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                // String.valueOf turns every argument into text: 5 binds as "5", true as "true"
                // and null as "null".
                mArgs[i] = String.valueOf(args[i]);
            }
            return this;
        }

        public From<T> orderBy(String orderBy) {
            mOrderBy = orderBy;
            return this;
        }

        public List<T> execute() {
            return query(null);
        }

        public T executeSingle() {
            // A limit of "1" asks SQLite for at most one row; null when none match.
            List<T> list = query("1");
            return list.isEmpty() ? null : list.get(0);
        }

        private List<T> query(String limit) {
            String table = Database.getTableName(mType);
            // Null columns select all of them, and a null where or orderBy leaves that clause out.
            return Database.load(mType, Database.open(mType).query(table, null, mWhere, mArgs, null, null, mOrderBy, limit));
        }
    }
}
