package foundation.activeandroid.query;

import foundation.activeandroid.Database;
import foundation.activeandroid.Model;

/**
 * Deletes rows of a model's table: {@code new Delete().from(C.class).execute()} deletes them all.
 */
public class Delete {

    public From from(Class<? extends Model> type) {
        return new From(type);
    }

    public static class From {

        private final Class<? extends Model> mType;

        From(Class<? extends Model> type) {
            mType = type;
        }

        public void execute() {
            Database.open(mType).delete(Database.getTableName(mType), null, null);
        }
    }
}
