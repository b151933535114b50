/*
 * Stores catalog text files in the app cache under catalog/<namespace>, with one subfolder per
 * namespace. Each namespace goes through sanitizeNamespace, so any value that is not 1 to 80
 * letters, digits, underscores or hyphens becomes default. When the default-argument wrapper gets
 * no namespace, the active one is read from the iptv preferences. Reads and writes both go through
 * getFile, which creates the folder first, and both treat blank content as the text [].
 */
package com.vellenix.android;

import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import kotlin.io.FilesKt;

public final class CacheStorage {

    public static final CacheStorage INSTANCE = new CacheStorage();

    private CacheStorage() {
    }

    /**
     * A missing key gives "default", and a stored value that fails the pattern also becomes
     * "default".
     */
    private final String getActiveNamespace(Context context) {
        return sanitizeNamespace(context.getSharedPreferences("iptv", 0).getString("active_server_namespace", "default"));
    }

    private final File getCatalogDir(Context context, String namespace) {
        // Sanitizing here keeps every path inside catalog/, because slashes and dots fail the
        // pattern: "../x" becomes "default".
        File dir = new File(context.getCacheDir(), "catalog/" + sanitizeNamespace(namespace));
        if (!dir.exists()) {
            // Creating the folder on each lookup lets getFile callers write without preparing it
            // first.
            dir.mkdirs();
        }
        return dir;
    }

    // Aceita só nomes simples; qualquer outro valor vira "default".
    private final String sanitizeNamespace(String namespace) {
        // Trimming happens before matching, so " main " is used as "main", and null gives
        // "default".
        String trimmed = namespace != null ? StringsKt.trim(namespace).toString() : null;
        if (trimmed != null && new Regex("[A-Za-z0-9_-]{1,80}").matches(trimmed)) {
            return trimmed;
        }
        return "default";
    }

    public final void clearCatalog(Context context, String namespace) {
        try {
            // Only the folder's contents are deleted, not the folder itself. The null check covers
            // listFiles failing, and any exception is swallowed, so clearing is best-effort.
            File[] files = getCatalogDir(context, namespace).listFiles();
            if (files != null) {
                int length = files.length;
                for (int i = 0; i < length; i++) {
                    FilesKt.deleteRecursively(files[i]);
                }
            }
        } catch (Exception e) {
        }
    }

    public static void clearCatalog$default(CacheStorage cacheStorage, Context context, String namespace, int mask, Object marker) {
        // Bit 2 means the namespace argument was omitted, so the active namespace is used instead.
        if ((mask & 2) != 0) {
            namespace = cacheStorage.getActiveNamespace(context);
        }
        cacheStorage.clearCatalog(context, namespace);
    }

    public final File getFile(Context context, String fileName, String namespace) {
        return new File(getCatalogDir(context, namespace), fileName);
    }

    public final String readCatalog(Context context, String fileName, String namespace) throws IOException {
        File file = getFile(context, fileName, namespace);
        String fallback = "[]";
        // A missing or blank file gives "[]", so callers always get non-blank text. A read error
        // still throws IOException.
        if (file.exists()) {
            String content = FilesKt.readText(file, Charsets.UTF_8);
            if (!StringsKt.isBlank(content)) {
                return content;
            }
        }
        return fallback;
    }

    public final void writeCatalog(Context context, String fileName, String content, String namespace) throws IOException {
        File file = getFile(context, fileName, namespace);
        String text = content;
        // Blank content is stored as "[]", which matches what readCatalog returns for blank files.
        if (StringsKt.isBlank(content)) {
            text = "[]";
        }
        FilesKt.writeText(file, text, Charsets.UTF_8);
    }
}
