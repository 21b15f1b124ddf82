/*
 * Opens one SQLite file for the app and maps Model subclasses onto tables by reflection. Each
 * public non-static field becomes a column of the same name, typed TEXT, REAL or INTEGER, beside
 * an autoincrement Id key. open creates a model's table on first use under the current context,
 * load builds instances from a cursor, and toValues flattens an instance for insert or update. The
 * helper, its context and the set of created tables are static and are changed only inside
 * synchronized open.
 */
package foundation.activeandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import bootstrap.appContainer.App;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The one database file of the app, and the mapping between Model fields and table columns.
 */
public final class Database {

    private static final String DB_NAME = "app.db";

    private static Context sContext;
    private static SQLiteOpenHelper sHelper;
    /**
     * Tables already created through the current helper; cleared whenever the helper is replaced,
     * so they are created again in the new file.
     */
    private static final Set<String> sTables = new HashSet<String>();

    private Database() {
    }

    /**
     * Returns the database, with the table of this model created on first use.
     */
    public static synchronized SQLiteDatabase open(Class<?> type) {
        Context context = App.getContext();
        // A new application context (each test run makes one) gets its own database file.
        if (sHelper == null || sContext != context) {
            if (sHelper != null) {
                sHelper.close();
            }
            sContext = context;
            sTables.clear();
            // Version 1 with empty callbacks: the schema comes only from the CREATE TABLE IF NOT
            // EXISTS below, so a table already in the file keeps its columns when a field is added
            // later.
            sHelper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        SQLiteDatabase db = sHelper.getWritableDatabase();
        String table = getTableName(type);
        // Set.add is true only the first time, so the statement runs once per table per helper.
        if (sTables.add(table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                    .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : getColumns(type)) {
                // Example: String cameraUUID gives "cameraUUID TEXT", and long size and boolean
                // isStitched give INTEGER columns.
                sql.append(", ").append(field.getName()).append(' ').append(getColumnType(field.getType()));
            }
            db.execSQL(sql.append(')').toString());
        }
        return db;
    }

    public static String getTableName(Class<?> type) {
        // Only the simple name, so models with the same simple name in different packages share
        // one table.
        return type.getSimpleName();
    }

    /**
     * Reads each row of the cursor into a new instance made by the no-arg constructor, then closes it.
     */
    public static <T extends Model> List<T> load(Class<T> type, Cursor cursor) {
        List<T> list = new ArrayList<T>();
        try {
            while (cursor.moveToNext()) {
                // Needs a no-argument constructor that reflection can reach; a failure is rethrown
                // as RuntimeException.
                T item = type.getDeclaredConstructor().newInstance();
                item.mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
                for (Field field : getColumns(type)) {
                    // Every column field must be in the cursor, or getColumnIndexOrThrow throws.
                    field.set(item, getValue(cursor, cursor.getColumnIndexOrThrow(field.getName()), field.getType()));
                }
                list.add(item);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return list;
    }

    static ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : getColumns(model.getClass())) {
                String name = field.getName();
                Object value = field.get(model);
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof String) {
                    values.put(name, (String) value);
                } else if (value instanceof Boolean) {
                    // Stored as 1 or 0; getValue reads any non-zero value as true.
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Float || value instanceof Double) {
                    values.put(name, ((Number) value).doubleValue());
                } else {
                    values.put(name, ((Number) value).longValue());
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    private static List<Field> getColumns(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        // getFields returns public fields, inherited ones included; Model's package-private mId is
        // not one of them, so it never becomes a column.
        for (Field field : type.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static String getColumnType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        return "INTEGER";
    }

    private static Object getValue(Cursor cursor, int index, Class<?> type) {
        // SQL NULL becomes null for String and boxed fields; a primitive field takes whatever the
        // cursor's getter returns instead.
        if (cursor.isNull(index) && !type.isPrimitive()) {
            return null;
        }
        if (type == String.class) {
            return cursor.getString(index);
        }
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        }
        if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        }
        if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        }
        if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        }
        return cursor.getDouble(index);
    }
}
