package com.vellenix.android;

import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

import kotlin.text.Charsets;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.security.MessageDigest;
import java.util.Locale;


public final class CatalogFingerprint {
    public static final CatalogFingerprint INSTANCE = new CatalogFingerprint();

    private CatalogFingerprint() {
    }

    // Returns 1 when the table has at least one row, 0 otherwise or on error
    private final long countRows(SQLiteDatabase database, String str) {
        try {
            // str is inserted into the SQL unquoted, so it must be a plain table name. Any error
            // counts as no rows.
            Cursor cursor = database.rawQuery("SELECT 1 FROM " + str + " LIMIT 1", null);
            try {
                return cursor.moveToFirst() ? 1L : 0L;
            } finally {
                cursor.close();
            }
        } catch (Throwable unused) {
            return 0L;
        }
    }

    /**
     * Fresh only when updated within 6 hours, holding rows, and tied to the same server
     * credentials.
     */
    public final boolean isCacheFresh(Context context, String str, String str2, String str3, boolean z) {
        SharedPreferences preferences = context.getSharedPreferences("iptv", 0);
        long lastUpdate = preferences.getLong("last_cache_update", 0L);
        // The cache counts as fresh for 6 hours
        if (lastUpdate <= 0 || System.currentTimeMillis() - lastUpdate > 21600000 || !hasCachedContent(context)) return false;
        String strBuildFingerprint = buildFingerprint(str, str2, str3);
        String storedFingerprint = preferences.getString("catalog_fingerprint", "");
        if (storedFingerprint == null) {
            storedFingerprint = "";
        }
        // A stored fingerprint decides alone. Raw host, user and pass are compared only when none
        // is stored and z allows it.
        if (!StringsKt.isBlank(storedFingerprint)) {
            return storedFingerprint.equals(strBuildFingerprint);
        }
        if (!z) return false;
        String storedHost = preferences.getString("host", "");
        if (storedHost == null) {
            storedHost = "";
        }
        String storedUser = preferences.getString("user", "");
        if (storedUser == null) {
            storedUser = "";
        }
        String storedPass = preferences.getString("pass", "");
        if (storedPass == null) {
            storedPass = "";
        }
        // Host is compared after normalizeHost and user and pass after trim, matching how
        // buildFingerprint prepares them.
        return normalizeHost(storedHost).equals(normalizeHost(str)) && StringsKt.trim(storedUser).toString().equals(StringsKt.trim(str2).toString()) && StringsKt.trim(storedPass).toString().equals(StringsKt.trim(str3).toString());
    }

    public final boolean hasCachedContent(Context context) {
        try {
            SQLiteDatabase database = new CacheDatabase(context.getApplicationContext()).getReadableDatabase();
            return countRows(database, "live") > 0 || countRows(database, "movies") > 0 || countRows(database, "series") > 0;
        } catch (Throwable unused) {
            return false;
        }
    }

    public final String buildCacheKey(String str, String str2, String str3) {
        // The key depends only on the fingerprint, so identical credentials always map to the same
        // cache key.
        return "srv_" + StringsKt.take(buildFingerprint(str, str2, str3), 24);
    }

    // SHA-256 hex of host|user|pass; falls back to the unsigned hex hash code
    public final String buildFingerprint(String str, String str2, String str3) {
        // Fields are joined with '|' after the same preparation that isCacheFresh applies.
        String str4 = normalizeHost(str) + '|' + StringsKt.trim(str2).toString() + '|' + StringsKt.trim(str3).toString();
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = str4.getBytes(Charsets.UTF_8);
            // 32 digest bytes become two hex characters each, giving a 64-character string.
            return ArraysKt.joinToString(messageDigest.digest(bytes), "", "", "", -1, "...", HexFormatter.INSTANCE);
        } catch (Throwable unused) {
            return Integer.toUnsignedString(str4.hashCode(), 16);
        }
    }

    public final String normalizeHost(String str) {
        // Locale.US keeps lowercasing independent of the device locale, such as the Turkish
        // dotless i.
        return StringsKt.trimEnd(StringsKt.trim(str).toString(), '/').toLowerCase(Locale.US);
    }
}
