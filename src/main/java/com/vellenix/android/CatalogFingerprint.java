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
    private final long countRows(SQLiteDatabase database, String table) {
        try {
            // table is inserted into the SQL unquoted, so it must be a plain table name. Any error
            // counts as no rows.
            Cursor cursor = database.rawQuery("SELECT 1 FROM " + table + " LIMIT 1", null);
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
    public final boolean isCacheFresh(Context context, String host, String user, String pass, boolean sameServer) {
        SharedPreferences preferences = context.getSharedPreferences("iptv", Context.MODE_PRIVATE);
        long lastUpdate = preferences.getLong("last_cache_update", 0L);
        // The cache counts as fresh for 6 hours
        if (lastUpdate <= 0 || System.currentTimeMillis() - lastUpdate > 21600000 || !hasCachedContent(context)) return false;
        String fingerprint = buildFingerprint(host, user, pass);
        String storedFingerprint = preferences.getString("catalog_fingerprint", "");
        if (storedFingerprint == null) {
            storedFingerprint = "";
        }
        // A stored fingerprint decides alone. Raw host, user and pass are compared only when none
        // is stored and sameServer allows it.
        if (!StringsKt.isBlank(storedFingerprint)) {
            return storedFingerprint.equals(fingerprint);
        }
        if (!sameServer) return false;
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
        return normalizeHost(storedHost).equals(normalizeHost(host)) && StringsKt.trim(storedUser).toString().equals(StringsKt.trim(user).toString()) && StringsKt.trim(storedPass).toString().equals(StringsKt.trim(pass).toString());
    }

    public final boolean hasCachedContent(Context context) {
        try {
            SQLiteDatabase database = new CacheDatabase(context.getApplicationContext()).getReadableDatabase();
            return countRows(database, "live") > 0 || countRows(database, "movies") > 0 || countRows(database, "series") > 0;
        } catch (Throwable unused) {
            return false;
        }
    }

    public final String buildCacheKey(String host, String user, String pass) {
        // The key depends only on the fingerprint, so identical credentials always map to the same
        // cache key.
        return "srv_" + StringsKt.take(buildFingerprint(host, user, pass), 24);
    }

    // SHA-256 hex of host|user|pass; falls back to the unsigned hex hash code
    public final String buildFingerprint(String host, String user, String pass) {
        // Fields are joined with '|' after the same preparation that isCacheFresh applies.
        String joined = normalizeHost(host) + '|' + StringsKt.trim(user).toString() + '|' + StringsKt.trim(pass).toString();
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = joined.getBytes(Charsets.UTF_8);
            // 32 digest bytes become two hex characters each, giving a 64-character string.
            return ArraysKt.joinToString(messageDigest.digest(bytes), "", "", "", -1, "...", HexFormatter.INSTANCE);
        } catch (Throwable unused) {
            return Integer.toUnsignedString(joined.hashCode(), 16);
        }
    }

    public final String normalizeHost(String host) {
        // Locale.US keeps lowercasing independent of the device locale, such as the Turkish
        // dotless i.
        return StringsKt.trimEnd(StringsKt.trim(host).toString(), '/').toLowerCase(Locale.US);
    }
}
