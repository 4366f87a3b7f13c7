package com.fenvabex.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Serves the app's own files to other apps (mail attachments, the camera's output) as
 * content://AUTHORITY/ROOT/relative/path, where ROOT names one of the app's file folders.
 */
public class GameFileProvider extends ContentProvider {

    private static final String TAG = "GameFileProvider";

    /**
     * A content uri for file, or null when the file lies outside the app's file folders.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        String path = canonical(file);
        for (Map.Entry<String, File> root : roots(context).entrySet()) {
            String rootPath = canonical(root.getValue());
            // The trailing "/" stops /data/app/files from matching /data/app/files2/a.png, and it
            // also means the root folder itself never matches.
            if (path.startsWith(rootPath + "/")) {
                // Uri.encode with "/" allowed escapes other characters but keeps the separators,
                // so "saves/my game.png" becomes "saves/my%20game.png" under the "files" segment.
                return new Uri.Builder().scheme("content").authority(authority)
                        .appendPath(root.getKey())
                        .appendEncodedPath(Uri.encode(path.substring(rootPath.length() + 1), "/"))
                        .build();
            }
        }
        Log.w(TAG, "not in the app's file folders: " + file);
        return null;
    }

    /**
     * Insertion order decides which root getUriForFile tries first. The external keys exist only
     * while external storage is available, so their uris stop resolving when it is not.
     */
    private static Map<String, File> roots(Context context) {
        Map<String, File> roots = new LinkedHashMap<>();
        roots.put("files", context.getFilesDir());
        roots.put("cache", context.getCacheDir());
        File externalFiles = context.getExternalFilesDir(null);
        if (externalFiles != null) {
            roots.put("external_files", externalFiles);
        }
        File externalCache = context.getExternalCacheDir();
        if (externalCache != null) {
            roots.put("external_cache", externalCache);
        }
        return roots;
    }

    /**
     * If canonicalizing fails, the absolute path is used, and then symlinks and ".." are left
     * unresolved.
     */
    private static String canonical(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    private File fileForUri(Uri uri) throws FileNotFoundException {
        if (uri.getPathSegments().isEmpty()) {
            throw new FileNotFoundException(uri.toString());
        }
        File root = roots(getContext()).get(uri.getPathSegments().get(0));
        if (root == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // getPath() is decoded and starts with "/key/", so the code skips the key's length plus
        // two. For "/files/saves/a.png", key "files" has length 5 and substring(7) gives
        // "saves/a.png".
        String relative = uri.getPath().substring(uri.getPathSegments().get(0).length() + 2);
        File file = new File(root, relative);
        // A path that climbs out of its folder ("..") is refused.
        if (!canonical(file).startsWith(canonical(root) + "/")) {
            throw new FileNotFoundException(uri.toString());
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns modes such as "r", "w" or "rw" into flags and throws
        // IllegalArgumentException for a mode it does not know.
        return ParcelFileDescriptor.open(fileForUri(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        // getLastPathSegment is null for a uri with no path, so dot stays -1 and the generic type
        // is returned.
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot >= 0) {
            // Lowercasing lets "A.PNG" match the "png" entry.
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
            if (type != null) {
                return type;
            }
        }
        return "application/octet-stream";
    }

    /**
     * Answers the display name and size columns that receiving apps ask for.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = fileForUri(uri);
        } catch (FileNotFoundException e) {
            // An unknown root or a path that escapes its root gives a null cursor instead of an
            // exception.
            return null;
        }
        String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        // Requested columns other than name and size stay null in the row. length() is 0 for a
        // file that does not exist.
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(columns[i])) {
                row[i] = file.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No deletes");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No updates");
    }
}
