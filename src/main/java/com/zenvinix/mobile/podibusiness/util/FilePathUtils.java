/*
 * Resolves a picked Uri to a file system path. A file Uri answers directly from its own path; any
 * other scheme is queried through the activity's content resolver for the MediaStore DATA column
 * of the first row. getFilePath and getRealPath run the same lookup under other names.
 */
package com.zenvinix.mobile.podibusiness.util;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * File system path of a picked image: a file Uri gives its path, a content Uri the MediaStore
 * DATA column (null when the provider has none).
 */
public final class FilePathUtils {

    private FilePathUtils() {
    }

    public static String getPath(Activity activity, Uri uri) {
        // equalsIgnoreCase also accepts "FILE". A Uri with no scheme gives null from getScheme and
        // takes the query path.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            // An empty cursor leaves the path null.
            if (cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws IllegalArgumentException when the provider's result
                // lacks the DATA column.
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    public static String getFilePath(Activity activity, Uri uri) {
        return getPath(activity, uri);
    }

    public static String getRealPath(Activity activity, Uri uri) {
        return getPath(activity, uri);
    }
}
