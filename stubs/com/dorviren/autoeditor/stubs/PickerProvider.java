/*
 * Stand-in for the device's documents provider, which the system picker's content:// Uris come
 * from and which Robolectric does not have. It serves the files of one folder as
 * content://picker/<file name>, answers OpenableColumns.DISPLAY_NAME and opens a file read-only.
 */
package com.dorviren.autoeditor.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class PickerProvider extends ContentProvider {
    public static final String AUTHORITY = "picker";
    public static final File FOLDER = new File("src/test/resources/videos");

    public static Uri uri(String fileName) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(fileName).build();
    }

    private static File file(Uri uri) {
        return new File(FOLDER, uri.getLastPathSegment());
    }

    @Override public boolean onCreate() { return true; }

    /**
     * Ignores projection, selection and order and gives only DISPLAY_NAME, where a device
     * documents provider also answers columns such as OpenableColumns.SIZE.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
        if (file(uri).isFile()) cursor.addRow(new Object[] {file(uri).getName()});
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Always null here, whereas a device documents provider reports the document's MIME type.
     */
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
