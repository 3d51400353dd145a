/*
 * greenDAO entity for one bookmark row: an auto-incremented id, a title, a category string and the
 * bookmarked object stored as a blob. ObjectConverter turns the object into Java-serialized bytes
 * when it is written and back when it is read. Only Serializable objects can be stored, and their
 * class must still be loadable when the row is read back.
 */
package com.drarimex.onesource.android.db;

import org.greenrobot.greendao.annotation.Convert;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.converter.PropertyConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A bookmarked item (App, Contact, Document, Report, SmallNews or Carousel) of a category.
 */
@Entity
public class Bookmark {

    /**
     * A null id on a new Bookmark lets the database assign the next one on insert.
     */
    @Id(autoincrement = true)
    private Long id;

    private String title;

    private String category;

    @Convert(converter = ObjectConverter.class, columnType = byte[].class)
    private Object obj;

    /**
     * For new rows: the id stays null until BookmarkDao writes the inserted row id back.
     */
    public Bookmark(String title, String category, Object obj) {
        this.title = title;
        this.category = category;
        this.obj = obj;
    }

    /**
     * Used by BookmarkDao.readEntity to rebuild a stored row with its id.
     */
    public Bookmark(Long id, String title, String category, Object obj) {
        this.id = id;
        this.title = title;
        this.category = category;
        this.obj = obj;
    }

    public Bookmark() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCategory() {
        return this.category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Object getObj() {
        return this.obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }

    /**
     * Stores the bookmarked object (a Serializable model) as its Java serialized bytes.
     */
    public static class ObjectConverter implements PropertyConverter<Object, byte[]> {

        @Override
        public Object convertToEntityProperty(byte[] databaseValue) {
            // A NULL column becomes a null object, matching the null handling on the way in.
            if (databaseValue == null) {
                return null;
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(databaseValue))) {
                return in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                // A blob that cannot be read back, or whose class cannot be found, surfaces as an
                // unchecked exception from the query that loads the row.
                throw new RuntimeException(e);
            }
        }

        @Override
        public byte[] convertToDatabaseValue(Object entityProperty) {
            if (entityProperty == null) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(entityProperty);
            } catch (IOException e) {
                // An object that cannot be serialized throws here, so the insert or update fails
                // instead of storing a partial blob.
                throw new RuntimeException(e);
            }
            // The bytes are taken after try-with-resources has closed the stream, so everything it
            // buffered is included.
            return bytes.toByteArray();
        }
    }
}
