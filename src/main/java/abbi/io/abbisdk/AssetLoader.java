/*
 * Reads one bundled asset, named with a .js suffix, into a String; on any failure it logs and
 * returns null.
 */
package abbi.io.abbisdk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AssetLoader {

    // reads the bundled script src/main/assets/<name>.js; null when it can't be read
    public static String loadText(Context context, String name) {
        try (InputStream in = context.getAssets().open(name + ".js")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decoding happens once, after all chunks are collected, so a multi-byte UTF-8
            // character split across two 4096-byte reads still comes out whole.
            return out.toString("UTF-8");
        } catch (Exception e) {
            AbbiLog.error("loadText() failed for %s: %s", name, e.getMessage());
            return null;
        }
    }
}
