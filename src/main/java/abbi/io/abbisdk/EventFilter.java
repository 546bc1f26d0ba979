/*
 * Builds a map from font name to font description, caches it, and turns font names into Typeface
 * objects. The map is filled once: from a JSON string kept in Storage or, when none is stored, by
 * recursively scanning the app's assets for otf and ttf files and caching the result. refresh puts
 * the app version into the storage key and runs that initialization. getFontNames calls refresh
 * when the map is still null, while getTypeface only reads whatever map is already loaded. Names
 * and typefaces also come from R$font classes and from font resources looked up by name.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Build;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventFilter {

    /**
     * Single shared instance, created lazily by the synchronized getInstance.
     */
    private static volatile EventFilter instance = null;
    /**
     * Storage key for the cached JSON. It starts without a version suffix and refresh replaces it
     * with one ending in the app version, so each app version reads and writes its own cache.
     */
    private String fontsCacheName = Storage.appPrefsName + ".fonts.cache";
    /**
     * Maps font name to an object holding name, path and type. It stays null until storeFonts
     * runs.
     */
    private JSONObject fontsMap = null;

    /**
     * The in-memory map is set before the write, so it is updated even when writing the cache
     * fails.
     */
    private void storeFonts(JSONObject fonts) {
        try {
            fontsMap = fonts;
            Storage.getInstance().putValue(fontsCacheName, "fonts.key", JSONObjectInstrumentation.toString(fonts));
        } catch (Exception e) {
            AbbiLog.error("===ERR Failed storeFonts :" + e.toString());
        }
    }

    /**
     * Depth-first walk of the asset tree from folderPath that adds an entry to fontsList for every
     * file whose extension is in extensions. It returns false on a repeated path, on an empty path
     * below the root, when any sub path fails, or on any exception. Entries added before a failure
     * stay in fontsList.
     */
    private boolean scanFontAssets(Context context, JSONObject fontsList, String folderPath, Set<String> extensions, Set<String> visitedPaths, int level) {

        boolean result = false;
        try {
            // The root is the empty path at level 0. An empty path deeper down, or a path seen
            // before, would recurse without end, so either one stops the scan.
            if (visitedPaths.contains(folderPath) || ("".equals(folderPath) && level > 0)) {
                // stack overflow validation
                AbbiLog.debug("stackoverflow validation failed " + folderPath, 3);
                result = false;
            } else {
                visitedPaths.add(folderPath);
                AssetManager assetManager = context.getAssets();
                // A plain file lists no children, so recursing into it returns true and adds
                // nothing.
                String[] fileNames = assetManager.list(folderPath);
                if (fileNames.length > 0) {
                    String prefix = "";
                    if (!"".equals(folderPath)) {
                        prefix = folderPath + "/";
                    }
                    for (String fileName : fileNames) {
                        String filePath = prefix + fileName;
                        // Every entry, folder or file, is recursed into first. The entry itself is
                        // checked as a font only if that recursion succeeds.
                        if ("".equals(filePath) || !scanFontAssets(context, fontsList, filePath, extensions, visitedPaths, level + 1)) {
                            // abort the scan if a sub path fails validation
                            return false;
                        } else {
                            // Only the text between the first and second dot is taken as the
                            // extension: fonts/Roboto-Bold.ttf gives name Roboto-Bold and
                            // extension ttf.
                            String[] parts = fileName.split("\\.");
                            if (parts.length > 1) {
                                if (extensions.contains(parts[1])) {//file is font
                                    JSONObject item = new JSONObject();
                                    item.put("name", parts[0]);
                                    item.put("path", filePath);
                                    item.put("type", "resource");
                                    // Keyed by bare file name, so when two fonts share a name in
                                    // different folders, only the one scanned last is kept.
                                    fontsList.put(item.optString("name"), item);
                                } else {
                                    AbbiLog.debug("not ttf file", 3);
                                }
                            }
                        }
                    }
                }
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static synchronized EventFilter getInstance() {
        if (instance == null) {
            instance = new EventFilter();
        }
        return instance;
    }

    /**
     * Fills fontsMap once. A non-empty map is kept; otherwise the cached JSON under fontsCacheName
     * is parsed, and only when that is missing or empty are the assets scanned and the result
     * cached.
     */
    private void initFontsCache() {
        // An empty map counts as not initialized, so an app without font assets repeats this
        // lookup on each call.
        if (fontsMap != null && fontsMap.length() > 0) {
            AbbiLog.debug("initFontsCache already done");
        } else {
            try {
                AbbiLog.debug("initFontsCache");
                Set<String> extensions = new HashSet<>();
                extensions.add("otf");
                extensions.add("ttf");

                String list = Storage.getInstance().getUserString(fontsCacheName, "fonts.key");
                if (list != null && !"".equals(list)) {
                    storeFonts(JSONObjectInstrumentation.init(list));
                    AbbiLog.debug("Fonts cache was Found");
                } else {
                    try {
                        final JSONObject fontsList = new JSONObject();
                        Set<String> visitedPaths = new HashSet<>();
                        // The scan starts at the asset root, the empty path, at level 0. Its
                        // boolean result is ignored, so a partial map from an aborted scan is
                        // still cached.
                        scanFontAssets(ABBI.getApp().getApplicationContext(), fontsList, "", extensions, visitedPaths, 0);
                        AbbiLog.debug(JSONObjectInstrumentation.toString(fontsList));
                        storeFonts(fontsList);
                    } catch (Exception e) {
                        AbbiLog.logException(e);
                    }
                }
            } catch (Exception e) {
                AbbiLog.debug("===== ERR initFontsCache  , err " + e.toString());
            }
        }
    }

    /**
     * Resolves fontFamily to a Typeface. It first tries the map entry's path as a file path and
     * then as an asset path, then, on API levels above 26, a font resource of that name. Returns
     * null when every step fails.
     */
    public Typeface getTypeface(Context context, String fontFamily) {
        Typeface tf = null;
        try {
            JSONObject font = null;
            if (fontsMap != null) {
                font = (JSONObject) fontsMap.opt(fontFamily);
            }
            if (font != null) {
                String path = font.optString("path");
                try {//Fontfamily is path
                    tf = Typeface.createFromFile(path);
                } catch (Exception ignored) {
                }
                if (tf == null) {// try the path as an asset
                    try {
                        tf = Typeface.createFromAsset(context.getAssets(), path);
                    } catch (Exception e) {
                        AbbiLog.debug("Err getFontTypeFace :" + e.toString());
                    }
                }
            } else {
                AbbiLog.debug("mFontsMap not in cache ");
            }
        } catch (Exception e) {
            AbbiLog.debug("Err getFontTypeFace :" + e.toString());
        }
        try {
            if (tf == null && Build.VERSION.SDK_INT > 26) {// fall back to a font resource of that name
                // getIdentifier returns 0 for an unknown name, and getFont(0) throws, which leaves
                // tf null.
                int id = context.getResources().getIdentifier(fontFamily, "font", context.getPackageName());
                tf = context.getResources().getFont(id);
            }
        } catch (Exception ignored) {
        }
        return tf;
    }

    /**
     * Lists the map keys, then every field of R$font classes not already listed. Loads the map
     * through refresh if it was never loaded.
     */
    public synchronized JSONArray getFontNames(Application app) {
        JSONArray res = new JSONArray();
        try {
            if (fontsMap == null) {
                AbbiLog.debug("mFontsMap not in cache");
                this.refresh();
            }
            Iterator<String> keys = fontsMap.keys();
            while (keys.hasNext()) {
                res.put(keys.next());
            }
            try {// add font resources from R$font of the package and its parent packages
                String packageName = app.getPackageName();
                String[] parts = packageName.split("\\.");
                // Tries the package and then each shorter parent, dropping the last segment on
                // each pass. For com.example.app it tries com.example.app.R$font, then
                // com.example.R$font, and never the one-segment name.
                for (int i = parts.length - 1; i > 0; i--) {
                    try {
                        Class<?> clazz = Class.forName(packageName + ".R$font");
                        Field[] fields = clazz.getDeclaredFields();
                        for (Field field : fields) {
                            // skip names already in the list
                            boolean isOriginal = false;
                            // Linear scan of the names collected so far, so each resource name is
                            // added at most once.
                            for (int j = 0; j < res.length(); j++) {
                                String value = res.getString(j);
                                if (value.equals(field.getName())) {
                                    isOriginal = true;
                                }
                            }
                            if (!isOriginal) {
                                res.put(field.getName());
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                    // Strips the last segment so the next pass tries the parent package.
                    packageName = packageName.replace("." + parts[i], "");
                }
            } catch (Throwable e) {
                AbbiLog.error("getting fonts from resources: " + e.getMessage());
            }
        } catch (Exception e) {
            AbbiLog.debug("===ERR Failed getFontsNames :" + e.toString());
        }
        return res;
    }

    /**
     * Puts the app version into the cache key before initializing, so a cache written by another
     * version is not read.
     */
    public void refresh() {
        fontsCacheName = Storage.appPrefsName + ".fonts.cache_" + UserData.getInstance().getAppVersion();
        this.initFontsCache();
    }
}
