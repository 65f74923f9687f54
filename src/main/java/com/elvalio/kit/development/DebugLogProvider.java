package com.elvalio.kit.development;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the debug log file to the mail app as a content Uri, read only, since Android 7 no
 * longer lets a file Uri leave the app. It serves that one file whatever the Uri's path.
 */
public class DebugLogProvider extends ContentProvider {

    public static Uri getUri(Context context) {
        // The authority, the package name plus ".debuglog", must match this provider's entry in
        // the manifest.
        return Uri.parse("content://" + context.getPackageName() + ".debuglog/" + DebugLog.getLogFile().getName());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // mode is ignored; the file is always opened read only.
        return ParcelFileDescriptor.open(DebugLog.getLogFile(), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = DebugLog.getLogFile();
        // projection is ignored. One row with the name and size is always returned.
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        cursor.addRow(new Object[] { file.getName(), file.length() });
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "text/plain";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are refused: insert returns null, and delete and update change nothing.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
