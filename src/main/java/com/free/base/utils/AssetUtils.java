/*
 * Reads a bundled asset fully into memory through a 4 KB buffer and returns it as UTF-8 text, or
 * null after any read error.
 */
package com.free.base.utils;

import com.blankj.utilcode.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's bundled assets.
 */
public class AssetUtils {

    /**
     * The asset's whole text (UTF-8), or null if it cannot be read.
     */
    public static String readString(String name) {
        InputStream in = null;
        try {
            in = Utils.getApp().getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 only at end of stream, and a pass may fill less than the buffer, so
            // only n bytes are copied.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // in stays null when open threw, so there is nothing to close. A failing close is
            // ignored because the result is already decided.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
