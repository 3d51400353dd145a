/*
 * Maps Bookmark objects to the BOOKMARK table for greenDAO. Writes go through bindValues into
 * insert or update statements, and reads rebuild entities from cursor rows. All of it depends on
 * one fixed column order: id, title, category, obj. That order gives cursor offsets 0 to 3 and
 * statement indexes 1 to 4. The obj column passes through Bookmark.ObjectConverter in both
 * directions, and the row id assigned on insert is written back into the entity.
 */
package com.drarimex.onesource.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "BOOKMARK" (in the form greenDAO's generator writes it).
 */
public class BookmarkDao extends AbstractDao<Bookmark, Long> {

    public static final String TABLENAME = "BOOKMARK";

    /**
     * Properties of entity Bookmark.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinals must match the column order in createTable and the offsets used in
         * readEntity; "_id" is the primary key column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property Category = new Property(2, String.class, "category", false, "CATEGORY");
        public final static Property Obj = new Property(3, byte[].class, "obj", false, "OBJ");
    }

    /**
     * One converter instance serves all reads and writes of this DAO.
     */
    private final Bookmark.ObjectConverter objConverter = new Bookmark.ObjectConverter();

    public BookmarkDao(DaoConfig config) {
        super(config);
    }

    public BookmarkDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // For example, ifNotExists true gives CREATE TABLE IF NOT EXISTS "BOOKMARK" (...), which
        // does nothing when the table is already there.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"BOOKMARK\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TITLE\" TEXT," + // 1: title
                "\"CATEGORY\" TEXT," + // 2: category
                "\"OBJ\" BLOB);"); // 3: obj
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BOOKMARK\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Bookmark entity) {
        // Clearing first matters because statements are reused: a field that is null now would
        // otherwise keep the previous entity's value, whereas an unbound parameter is written as
        // NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id is left unbound, so the insert stores NULL and SQLite's AUTOINCREMENT
            // assigns the key.
            stmt.bindLong(1, id);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }

        String category = entity.getCategory();
        if (category != null) {
            stmt.bindString(3, category);
        }

        Object obj = entity.getObj();
        if (obj != null) {
            // The object is serialized to bytes here, so a non-serializable object makes the whole
            // write fail.
            stmt.bindBlob(4, objConverter.convertToDatabaseValue(obj));
        }
    }

    /**
     * Same binding for Android's own statement type; it must stay in step with the
     * DatabaseStatement version above.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Bookmark entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }

        String category = entity.getCategory();
        if (category != null) {
            stmt.bindString(3, category);
        }

        Object obj = entity.getObj();
        if (obj != null) {
            stmt.bindBlob(4, objConverter.convertToDatabaseValue(obj));
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets a row be read when this entity's columns do not start at 0; with offset
        // 4, for example, the id comes from column 4.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Bookmark readEntity(Cursor cursor, int offset) {
        // Each NULL column becomes null, and the obj blob is deserialized before the Bookmark is
        // built.
        Bookmark entity = new Bookmark( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // category
                cursor.isNull(offset + 3) ? null : objConverter.convertToEntityProperty(cursor.getBlob(offset + 3)) // obj
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Bookmark entity, int offset) {
        // Refills an existing Bookmark in place, in the same column order as the constructor-based
        // read.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCategory(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setObj(cursor.isNull(offset + 3) ? null : objConverter.convertToEntityProperty(cursor.getBlob(offset + 3)));
    }

    @Override
    protected final Long updateKeyAfterInsert(Bookmark entity, long rowId) {
        // Stores the row id SQLite assigned into the entity and returns it; that value is what
        // insert hands back to callers such as ContactActivity.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Bookmark entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Bookmark entity) {
        // An entity with no id is treated as not yet stored.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
