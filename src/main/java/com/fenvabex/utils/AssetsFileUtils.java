/*
 * Checks for files in the app's assets and reads them as UTF-8 text through the context's
 * AssetManager.
 */
package com.fenvabex.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Files in the app's assets.
 */
public final class AssetsFileUtils {

    private AssetsFileUtils() {
    }

    public static boolean assetsFileExists(Context context, String path) {
        // Opening the asset is the test, and try-with-resources closes the stream again without
        // reading it.
        try (InputStream ignored = context.getAssets().open(path)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The file's text (UTF-8); "" when it is missing or unreadable. */
    public static String readFiles(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read returns -1, so the whole file is held in memory.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding only after all bytes are collected keeps a multi-byte character that spans
            // two chunks intact.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtils.W("asset " + path + " not read: " + e.getMessage());
            // An empty asset and a failed read both give "", and only the log tells them apart.
            return "";
        }
    }
}
