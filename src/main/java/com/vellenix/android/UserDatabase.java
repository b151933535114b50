/*
 * Keeps a single user record in a one-table SQLite database, user.db. The record holds connection
 * fields, credentials, vencimento and contact details. Every UserDatabase instance gets its helper
 * through the companion's double-checked creation, so all instances share one SQLiteOpenHelper
 * built on the application context. saveUser replaces the table contents inside a transaction.
 * loadUser reads the first row into a map, or returns null when there is none. updateContact
 * rewrites the contact columns, clearUser empties the table and hasUser reports whether any row
 * exists.
 */
package com.vellenix.android;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class UserDatabase {
    /**
     * volatile lets a thread that skips the lock in createHelper see a fully built helper.
     */
    private static volatile UserDbHelper instance;
    public static final UserDatabaseCompanion companion = new UserDatabaseCompanion(null);
    private final UserDbHelper helper;

    public UserDatabase(Context context) {
        // Passes the application context, so the shared helper never holds on to an Activity.
        this.helper = UserDatabaseCompanion.getDatabase(companion, context.getApplicationContext());
    }

    public static final UserDbHelper getInstance() {
        return instance;
    }

    public static final void setInstance(UserDbHelper helper) {
        instance = helper;
    }

    public final void updateContact(String clientName, String whatsapp) {
        // The statement has no WHERE clause, so every row is updated. After saveUser that is the
        // single stored row.
        this.helper.getWritableDatabase().execSQL("UPDATE user SET nome_cliente = ?, whatsapp = ?", new String[]{clientName, whatsapp});
    }

    public final Map loadUser() {
        SQLiteDatabase database = this.helper.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM user LIMIT 1", null);
        Throwable throwable = null;
        HashMap object;

        try {
            // An empty table returns null rather than a map of empty values, so callers must check
            // for null.
            if (cursor.moveToFirst()) {
                // Missing column values are stored as empty strings
                String mac = cursor.getString(cursor.getColumnIndexOrThrow("mac"));
                String dns = cursor.getString(cursor.getColumnIndexOrThrow("dns"));
                String username = cursor.getString(cursor.getColumnIndexOrThrow("username"));
                String password = cursor.getString(cursor.getColumnIndexOrThrow("password"));
                String vencimento = cursor.getString(cursor.getColumnIndexOrThrow("vencimento"));
                String clientName = cursor.getString(cursor.getColumnIndexOrThrow("nome_cliente"));
                String whatsapp = cursor.getString(cursor.getColumnIndexOrThrow("whatsapp"));
                // The map keys match the column names, including vencimento and nome_cliente.
                object = MapsKt.hashMapOf(TuplesKt.to("mac", mac == null ? "" : mac), TuplesKt.to("dns", dns == null ? "" : dns), TuplesKt.to("username", username == null ? "" : username), TuplesKt.to("password", password == null ? "" : password), TuplesKt.to("vencimento", vencimento == null ? "" : vencimento), TuplesKt.to("nome_cliente", clientName == null ? "" : clientName), TuplesKt.to("whatsapp", whatsapp == null ? "" : whatsapp));
            } else {
                object = null;
            }
        } catch (Throwable t) {
            throwable = t;
            throw t;
        } finally {
            // Closes the cursor in every case; an exception thrown inside the block remains the
            // one that propagates.
            CloseableKt.closeFinally(cursor, throwable);
        }

        return object;
    }

    public final void clearUser() {
        this.helper.getWritableDatabase().execSQL("DELETE FROM user");
    }

    public final void saveUser(String mac, String dns, String username, String password, String vencimento, String clientName, String whatsapp) {
        SQLiteDatabase database = this.helper.getWritableDatabase();
        // If the insert fails, endTransaction runs without success and rolls back the delete, so
        // the previous record survives.
        database.beginTransaction();

        try {
            database.execSQL("DELETE FROM user");
            database.execSQL("INSERT INTO user\n(mac, dns, username, password, vencimento, nome_cliente, whatsapp)\nVALUES (?, ?, ?, ?, ?, ?, ?)", new String[]{mac, dns, username, password, vencimento, clientName, whatsapp});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

    }

    public final boolean hasUser() {
        SQLiteDatabase database = this.helper.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT 1 FROM user LIMIT 1", null);
        Throwable throwable = null;

        boolean moveToFirst;
        try {
            // True when at least one row exists, without reading any column.
            moveToFirst = cursor.moveToFirst();
        } catch (Throwable t) {
            throwable = t;
            throw t;
        } finally {
            CloseableKt.closeFinally(cursor, throwable);
        }

        return moveToFirst;
    }

    private static final class UserDbHelper extends SQLiteOpenHelper {
        public static final UserDbHelperCompanion companion = new UserDbHelperCompanion(null);

        public UserDbHelper(Context context) {
            // Schema version 1. Raising it makes onUpgrade run on existing installs.
            super(context, "user.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS user (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    mac TEXT,\n    dns TEXT,\n    username TEXT,\n    password TEXT,\n    vencimento TEXT,\n    nome_cliente TEXT,\n    whatsapp TEXT\n)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade discards the stored user entirely and recreates an empty table.
            db.execSQL("DROP TABLE IF EXISTS user");
            this.onCreate(db);
        }

        public static final class UserDbHelperCompanion {
            private UserDbHelperCompanion() {
            }

            public UserDbHelperCompanion(DefaultConstructorMarker marker) {
                this();
            }
        }
    }

    public static final class UserDatabaseCompanion {
        private UserDatabaseCompanion() {
        }

        public UserDatabaseCompanion(DefaultConstructorMarker marker) {
            this();
        }

        public static final UserDbHelper getDatabase(UserDatabaseCompanion databaseCompanion, Context context) {
            return databaseCompanion.createHelper(context);
        }

        // Double-checked creation of the shared helper
        private final UserDbHelper createHelper(Context context) {
            UserDbHelper helper = UserDatabase.getInstance();
            if (helper == null) {
                synchronized (this) {
                    // Checks again inside the lock, so two threads that both saw null still create
                    // only one helper.
                    helper = UserDatabase.getInstance();
                    if (helper == null) {
                        // Builds the helper on the application context even if the caller passed
                        // something narrower.
                        helper = new UserDbHelper(context.getApplicationContext());
                        UserDatabase.setInstance(helper);
                    }
                }
            }

            return helper;
        }
    }
}
