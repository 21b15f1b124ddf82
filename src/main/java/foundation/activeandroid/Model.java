package foundation.activeandroid;

import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

/**
 * A row of the table named after the subclass. Its public non-static fields are the columns.
 * Serializable so that the id travels with a subclass passed as an intent extra.
 */
public abstract class Model implements Serializable {

    Long mId;

    public Long getId() {
        return mId;
    }

    /**
     * Inserts the row when it has no id yet, else updates the row with that id.
     */
    public void save() {
        SQLiteDatabase db = Database.open(getClass());
        String table = Database.getTableName(getClass());
        if (mId == null) {
            mId = db.insert(table, null, Database.toValues(this));
        } else {
            db.update(table, Database.toValues(this), "Id = ?", new String[]{String.valueOf(mId)});
        }
    }
}
