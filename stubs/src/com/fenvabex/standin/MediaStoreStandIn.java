/*
 * Stand-in for the device's media store (the system's provider of MediaStore.AUTHORITY): not the
 * system's service, one plain provider that a run registers in its place. Like a device's, it takes
 * any image type, keeps each inserted entry's values (and updates to them), and writes the entry's
 * bytes to a file of its own, Pictures/ID-DISPLAY_NAME in the shared storage, which it gives as the
 * entry's _data. A query gives every entry, whatever the uri and selection; a delete removes the
 * entry of its uri.
 */
package com.fenvabex.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaStoreStandIn extends ContentProvider {

    private final Map<Long, ContentValues> entries = new LinkedHashMap<>();
    private long lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = ++lastId;
        ContentValues entry = new ContentValues(values);
        entry.put(MediaStore.MediaColumns._ID, id);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        entry.put(MediaStore.MediaColumns.DATA,
                new File(pictures, id + "-" + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
        entries.put(id, entry);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues entry = entries.get(ContentUris.parseId(uri));
        if (entry == null) {
            return 0;
        }
        entry.putAll(values);
        return 1;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues entry = entries.get(ContentUris.parseId(uri));
        if (entry == null) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(entry.getAsString(MediaStore.MediaColumns.DATA));
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Set<String> columns = new LinkedHashSet<>();
        for (ContentValues entry : entries.values()) {
            columns.addAll(entry.keySet());
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        for (ContentValues entry : entries.values()) {
            List<Object> row = new ArrayList<>();
            for (String column : columns) {
                row.add(entry.get(column));
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // This always returns null, unlike Android's media provider, which gives an entry's MIME
        // type.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return entries.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
    }
}
