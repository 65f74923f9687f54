/*
 * Writes and reads whole text files in the app's private storage, encoded as UTF-8. writeToFile
 * replaces the file's content, and when it fails it logs the error rather than throwing.
 * readFromFile reads to the end and returns null for a missing or unreadable file, so callers must
 * handle null.
 */
package com.elvalio.kit.filestorage;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Text kept in the app's private files.
 */
public class FileUtil {

    private static final String TAG = "FileUtil";

    public static void writeToFile(Context context, String name, String text) {
        try {
            // MODE_PRIVATE truncates an existing file, so each write replaces the content rather
            // than appending to it.
            FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            } finally {
                // The stream is closed even when write fails. An IOException from either write or
                // close is caught below and only logged.
                out.close();
            }
        } catch (IOException e) {
            DebugLog.e(TAG, "writeToFile(" + name + "): " + e);
        }
    }

    /**
     * Returns the file's text, or null when the file does not exist or cannot be read.
     */
    public static String readFromFile(Context context, String name) {
        try {
            FileInputStream in = context.openFileInput(name);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // Reads in 4096-byte chunks until read returns -1. For example, a 10000-byte file
                // takes reads of 4096, 4096 and 1808 bytes.
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // A missing file is an expected case and returns null without logging.
            return null;
        } catch (IOException e) {
            DebugLog.e(TAG, "readFromFile(" + name + "): " + e);
            return null;
        }
    }
}
