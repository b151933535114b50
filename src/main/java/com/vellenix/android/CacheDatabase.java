package com.vellenix.android;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

/**
 * Thin handle over the process-wide helper; any number of these objects may exist, and all made
 * after the helper is set share it.
 */
public final class CacheDatabase {
    /**
     * Volatile so that the unlocked first read in getOrCreate sees a fully constructed helper that
     * another thread published.
     */
    private static volatile CacheOpenHelper instance;
    public static final Companion companion = new Companion(null);
    /**
     * Captured once at construction; a later setInstance call does not change the helper already
     * held here.
     */
    private final CacheOpenHelper helper;

    public CacheDatabase(Context context) {
        // Passes the application context, so the static helper does not keep a reference to the
        // short-lived component that constructed this object.
        this.helper = Companion.forContext(companion, context.getApplicationContext());
    }

    public static final CacheOpenHelper getInstance() {
        return instance;
    }

    /**
     * Replaces the shared helper only for objects constructed afterwards; existing CacheDatabase
     * objects keep the helper they already captured.
     */
    public static final void setInstance(CacheOpenHelper helper) {
        CacheDatabase.instance = helper;
    }

    public final SQLiteDatabase getReadableDatabase() {
        // The first call on a helper opens the file and may run onCreate or onUpgrade, and then
        // onOpen, before it returns.
        return helper.getReadableDatabase();
    }

    public final SQLiteDatabase getWritableDatabase() {
        return helper.getWritableDatabase();
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Static bridge that exists only to reach the private getOrCreate on the given companion.
         */
        public static final CacheOpenHelper forContext(Companion companion, Context context) {
            return companion.getOrCreate(context);
        }

        // Lazily creates the shared helper with double-checked locking.
        private final CacheOpenHelper getOrCreate(Context context) {
            // Fast path: once the helper exists, callers return here without taking the lock.
            CacheDatabase.CacheOpenHelper existing = CacheDatabase.getInstance();
            if (existing == null) {
                synchronized (this) {
                    // Read again under the lock, because another thread may have created and
                    // stored the helper after the unlocked check.
                    existing = CacheDatabase.getInstance();
                    if (existing == null) {
                        existing = new CacheOpenHelper(context.getApplicationContext());
                        CacheDatabase.setInstance(existing);
                    }
                }
            }
            return existing;
        }
    }

    private static final class CacheOpenHelper extends SQLiteOpenHelper {
        public CacheOpenHelper(Context context) {
            // File name, no cursor factory, schema version 23; onUpgrade runs when the stored
            // version is lower than 23.
            super(context, "iptv_cache.db", null, 23);
        }

        /**
         * Pairs each media table with its category order table and counts table; only onUpgrade
         * calls this, after createTables has made sure all nine tables exist.
         */
        private final void rebuildCategoryCounts(SQLiteDatabase database) {
            rebuildCategoryTable(database, "live", "live_categories_order", "live_category_counts");
            rebuildCategoryTable(database, "movies", "movie_categories_order", "movie_category_counts");
            rebuildCategoryTable(database, "series", "series_categories_order", "series_category_counts");
        }

        /**
         * Each media type is rebuilt on its own, so an exception in one stops only that type's
         * remaining statements and the next type still runs.
         */
        private final void rebuildCategoryTable(SQLiteDatabase database, String tableName, String orderTable, String countsTable) {
            try {
                // Renames categories from the order table: a row with a non-blank category_id gets
                // the nome of the first order row with the same category_id and a non-blank nome.
                // For example, a live row with category_id '7' and category 'Old', plus an order
                // row ('Sports', '7'), ends with category 'Sports'. Rows with a blank id, or with
                // no matching named order row, keep their category.
                database.execSQL(StringsKt.trimIndent("\n                    UPDATE " + tableName + "\n                    SET category = (\n                        SELECT " + "nome" + " FROM " + orderTable + "\n                        WHERE " + orderTable + "." + "category_id" + " = " + tableName + "." + "category_id" + "\n                        LIMIT 1\n                    )\n                    WHERE TRIM(COALESCE(" + "category_id" + ", '')) <> ''\n                      AND EXISTS (\n                        SELECT 1 FROM " + orderTable + "\n                        WHERE " + orderTable + "." + "category_id" + " = " + tableName + "." + "category_id" + "\n                          AND TRIM(COALESCE(" + "nome" + ", '')) <> ''\n                      )\n                    "));
                // Clears all old totals first, because the INSERT below only adds or replaces rows
                // and would leave behind categories that no longer occur.
                database.execSQL("DELETE FROM " + countsTable);
                // Groups on the trimmed name, so ' News ' at posicao 3 and 'News' at posicao 1
                // become one row ('News', total 2, posicao 1). A null posicao counts as 0 and so
                // wins MIN. category_id is not aggregated, so SQLite takes it from one row of the
                // group. If this step fails after the DELETE, the counts table stays empty until
                // populateCountsIfEmpty refills it on a later open.
                database.execSQL(StringsKt.trimIndent("\n                    INSERT OR REPLACE INTO " + countsTable + "(category, category_id, total, posicao)\n                    SELECT TRIM(COALESCE(category, '')) AS category,\n                           COALESCE(NULLIF(category_id, ''), '') AS category_id,\n                           COUNT(1) AS total,\n                           MIN(COALESCE(posicao, 0)) AS posicao\n                    FROM " + tableName + "\n                    WHERE TRIM(COALESCE(category, '')) <> ''\n                    GROUP BY TRIM(COALESCE(category, ''))\n                    HAVING total > 0\n                    "));
            } catch (Exception e) {
            }
        }

        /**
         * Returns 0 both for an empty table and when the query fails, for example because the
         * table does not exist.
         */
        private final long countRows(SQLiteDatabase database, String tableName) {
            try {
                Cursor cursor = database.rawQuery("SELECT COUNT(1) FROM " + tableName, (String[]) null);
                long count;
                try {
                    // COUNT always returns one row, so the 0L branch only covers an unexpected
                    // empty cursor.
                    count = cursor.moveToFirst() ? cursor.getLong(0) : 0L;
                } catch (Throwable e) {
                    try {
                        // Rethrows the original error so that closeFinally can close the cursor
                        // and attach any close failure as suppressed before the error moves on;
                        // the outer catch then turns an Exception into a 0 result.
                        throw e;
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(cursor, e);
                        throw th;
                    }
                }
                // Normal path: the cursor is closed before the count is returned.
                CloseableKt.closeFinally(cursor, null);
                return count;
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * Runs on every open through createTables. It fills a counts table only when that table is
         * empty and its source table has rows. Once any count row exists it does nothing, so it
         * does not follow later changes to the source table.
         */
        private final void populateCountsIfEmpty(SQLiteDatabase database, String sourceTable, String countsTable) {
            try {
                if (countRows(database, countsTable) <= 0 && countRows(database, sourceTable) > 0) {
                    // Same aggregation as rebuildCategoryTable, but with no category rename and no
                    // prior DELETE, because the table is known to be empty here.
                    database.execSQL(StringsKt.trimIndent("\n                    INSERT OR REPLACE INTO " + countsTable + "(category, category_id, total, posicao)\n                    SELECT TRIM(COALESCE(category, '')) AS category,\n                           COALESCE(NULLIF(category_id, ''), '') AS category_id,\n                           COUNT(1) AS total,\n                           MIN(COALESCE(posicao, 0)) AS posicao\n                    FROM " + sourceTable + "\n                    WHERE TRIM(COALESCE(category, '')) <> ''\n                    GROUP BY TRIM(COALESCE(category, ''))\n                    HAVING total > 0\n                    "));
                }
            } catch (Exception e) {
            }
        }

        private final void createCategoryOrderTable(SQLiteDatabase database, String tableName) {
            // IF NOT EXISTS leaves an older existing table as it is, so the following call adds
            // category_id to tables that were created before that column existed.
            database.execSQL(StringsKt.trimIndent("\n                CREATE TABLE IF NOT EXISTS " + tableName + " (\n                    " + "nome" + " TEXT PRIMARY KEY,\n                    " + "category_id" + " TEXT DEFAULT '',\n                    " + "posicao" + " INTEGER\n                )\n                "));
            addColumnIfMissing(database, tableName, "category_id", "TEXT DEFAULT ''");
        }

        private final void createCategoryCountsTable(SQLiteDatabase database, String tableName) {
            // Category name is the primary key, so INSERT OR REPLACE writes at most one row per
            // trimmed category.
            database.execSQL(StringsKt.trimIndent("\n                CREATE TABLE IF NOT EXISTS " + tableName + " (\n                    category TEXT PRIMARY KEY,\n                    category_id TEXT DEFAULT '',\n                    total INTEGER NOT NULL DEFAULT 0,\n                    posicao INTEGER NOT NULL DEFAULT 0\n                )\n                "));
            addColumnIfMissing(database, tableName, "category_id", "TEXT DEFAULT ''");
            addColumnIfMissing(database, tableName, "total", "INTEGER NOT NULL DEFAULT 0");
            addColumnIfMissing(database, tableName, "posicao", "INTEGER NOT NULL DEFAULT 0");
        }

        // Recreates an order table with an outdated layout, copying rows from the known older column names.
        private final void migrateCategoryOrderTable(SQLiteDatabase database, String tableName) {
            Set columns = getColumnNames(database, tableName);
            if (columns.isEmpty()) {
                createCategoryOrderTable(database, tableName);
            } else if (columns.contains("nome") && columns.contains("posicao")) {
                addColumnIfMissing(database, tableName, "category_id", "TEXT DEFAULT ''");
            } else {
                String legacyTable = tableName + "_legacy";
                try {
                    // Removes a copy left behind by an earlier run that stopped partway, so the
                    // RENAME below does not collide with it.
                    database.execSQL("DROP TABLE IF EXISTS " + legacyTable);
                } catch (Exception e) {
                }
                try {
                    try {
                        // Rename first, then create the current layout under the original name, so
                        // old rows stay readable while they are copied.
                        database.execSQL("ALTER TABLE " + tableName + " RENAME TO " + legacyTable);
                        createCategoryOrderTable(database, tableName);
                        Set legacyColumns = getColumnNames(database, legacyTable);
                        if (legacyColumns.contains("nome") && legacyColumns.contains("posicao")) {
                            // Copies only the name and position; category_id keeps its default ''
                            // in every migrated row. If no known column pair matches, no rows are
                            // copied.
                            database.execSQL("INSERT OR REPLACE INTO " + tableName + "(nome, posicao) SELECT nome, posicao FROM " + legacyTable);
                        } else if (legacyColumns.contains("name") && legacyColumns.contains("order_index")) {
                            database.execSQL("INSERT OR REPLACE INTO " + tableName + "(nome, posicao) SELECT name, order_index FROM " + legacyTable);
                        } else if (legacyColumns.contains("name") && legacyColumns.contains("posicao")) {
                            database.execSQL("INSERT OR REPLACE INTO " + tableName + "(nome, posicao) SELECT name, posicao FROM " + legacyTable);
                        } else if (legacyColumns.contains("nome") && legacyColumns.contains("order_index")) {
                            database.execSQL("INSERT OR REPLACE INTO " + tableName + "(nome, posicao) SELECT nome, order_index FROM " + legacyTable);
                        }
                    } catch (Exception e) {
                        // Ensures the table exists after any failure. If the RENAME itself failed,
                        // the old table is still in place, this CREATE does nothing, and only
                        // category_id is added.
                        createCategoryOrderTable(database, tableName);
                    }
                } finally {
                    try {
                        // Always drops the copy, so any old rows that the INSERT did not move are
                        // discarded.
                        database.execSQL("DROP TABLE IF EXISTS " + legacyTable);
                    } catch (Exception e) {
                    }
                }
            }
        }

        private final void addColumnIfMissing(SQLiteDatabase database, String tableName, String columnName, String columnDefinition) {
            // When the table is missing, getColumnNames returns an empty set, the ALTER is
            // attempted, and its failure is swallowed.
            if (!getColumnNames(database, tableName).contains(columnName)) {
                try {
                    database.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnDefinition);
                } catch (Exception e) {
                }
            }
        }

        /**
         * Safe to repeat because every CREATE uses IF NOT EXISTS and every ALTER is guarded. It
         * runs from onCreate, from every onOpen and at the end of onUpgrade.
         */
        private final void createTables(SQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS live(\n  id INTEGER PRIMARY KEY AUTOINCREMENT,\n  name TEXT,\n  logo TEXT,\n  url TEXT,\n  category TEXT,\n  title TEXT DEFAULT '' ,\n  epg TEXT,\n  stream_id INTEGER DEFAULT 0,\n  category_id TEXT DEFAULT '',\n  category_ids TEXT DEFAULT '',\n  epg_channel_id TEXT DEFAULT '',\n  direct_source TEXT DEFAULT '',\n  posicao INTEGER DEFAULT 0\n)");
            database.execSQL("CREATE TABLE IF NOT EXISTS movies(\n  id INTEGER PRIMARY KEY AUTOINCREMENT,\n  name TEXT,\n  logo TEXT,\n  url TEXT,\n  category TEXT,\n  movie_id TEXT DEFAULT '',\n  stream_id INTEGER DEFAULT 0,\n  category_id TEXT DEFAULT '',\n  category_ids TEXT DEFAULT '',\n  container_extension TEXT DEFAULT '',\n  direct_source TEXT DEFAULT '',\n  posicao INTEGER DEFAULT 0,\n  rating TEXT DEFAULT '',\n  backdrop TEXT DEFAULT '',\n  plot TEXT DEFAULT '',\n  overview TEXT DEFAULT '',\n  title TEXT DEFAULT '',\n  year TEXT DEFAULT '',\n  poster TEXT DEFAULT ''\n)");
            database.execSQL("CREATE TABLE IF NOT EXISTS series(\n  id INTEGER PRIMARY KEY AUTOINCREMENT,\n  serie TEXT,\n  logo TEXT,\n  category TEXT,\n  poster TEXT DEFAULT '',\n  rating TEXT DEFAULT '',\n  plot TEXT DEFAULT '',\n  backdrop TEXT DEFAULT '',\n  year TEXT DEFAULT '',\n  tmdb_id INTEGER DEFAULT 0,\n  series_id TEXT DEFAULT '',\n  category_id TEXT DEFAULT '',\n  category_ids TEXT DEFAULT '',\n  direct_source TEXT DEFAULT '',\n  posicao INTEGER DEFAULT 0,\n  title TEXT DEFAULT '',\n  overview TEXT DEFAULT ''\n)");
            database.execSQL("CREATE TABLE IF NOT EXISTS episodes(\n  id INTEGER PRIMARY KEY AUTOINCREMENT,\n  serie TEXT,\n  season INTEGER,\n  episode INTEGER,\n  logo TEXT,\n  url TEXT,\n  category TEXT,\n  title TEXT DEFAULT '' \n)");
            database.execSQL("CREATE TABLE IF NOT EXISTS favorites(\n  id INTEGER PRIMARY KEY AUTOINCREMENT,\n  tipo TEXT NOT NULL,\n  nome TEXT NOT NULL,\n  logo TEXT NOT NULL,\n  url TEXT NOT NULL UNIQUE,\n  category TEXT,\n  criado_em INTEGER\n)");
            database.execSQL("CREATE TABLE IF NOT EXISTS continue_watching(\n  id INTEGER PRIMARY KEY AUTOINCREMENT,\n  tipo TEXT NOT NULL,\n  nome TEXT NOT NULL,\n  logo TEXT NOT NULL,\n  url TEXT NOT NULL UNIQUE,\n  category TEXT,\n  position INTEGER DEFAULT 0,\n  last_watched INTEGER\n)");
            database.execSQL("CREATE TABLE IF NOT EXISTS epg(\n  id INTEGER PRIMARY KEY AUTOINCREMENT,\n  channel_name TEXT,\n  start_time INTEGER,\n  end_time INTEGER,\n  title TEXT,\n  description TEXT,\n  logo TEXT\n)");
            database.execSQL("CREATE TABLE IF NOT EXISTS jogos_cache(\n  id INTEGER PRIMARY KEY AUTOINCREMENT,\n  data TEXT,\n  json TEXT,\n  atualizado_em INTEGER\n)");
            database.execSQL("CREATE TABLE IF NOT EXISTS epg_agendamentos(\n  id INTEGER PRIMARY KEY AUTOINCREMENT,\n  canal_nome TEXT NOT NULL,\n  canal_logo TEXT,\n  canal_url TEXT NOT NULL,\n  epg_title TEXT,\n  epg_start INTEGER NOT NULL,\n  epg_end INTEGER,\n  status TEXT DEFAULT 'AGENDADO',\n  criado_em INTEGER\n)");
            database.execSQL("CREATE TABLE IF NOT EXISTS hero_cache(\n  title TEXT PRIMARY KEY,\n  backdrop_path TEXT,\n  logo_path TEXT,\n  updated_at INTEGER\n)");
            // The UNIQUE triple allows at most one watched row per series, season and episode.
            database.execSQL("CREATE TABLE IF NOT EXISTS episodes_watched (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    serie TEXT NOT NULL,\n    season INTEGER NOT NULL,\n    episode INTEGER NOT NULL,\n    watched_at INTEGER NOT NULL DEFAULT 0,\n    UNIQUE(serie, season, episode)\n)");
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_epswatched_serie ON episodes_watched(serie)");
            // On fresh installs the CREATE statements above already include these columns, so
            // these calls change only databases built with older layouts.
            addColumnIfMissing(database, "live", "epg", "TEXT");
            addColumnIfMissing(database, "live", "stream_id", "INTEGER DEFAULT 0");
            addColumnIfMissing(database, "live", "category_id", "TEXT DEFAULT ''");
            addColumnIfMissing(database, "live", "category_ids", "TEXT DEFAULT ''");
            addColumnIfMissing(database, "live", "epg_channel_id", "TEXT DEFAULT ''");
            addColumnIfMissing(database, "live", "direct_source", "TEXT DEFAULT ''");
            addColumnIfMissing(database, "live", "posicao", "INTEGER DEFAULT 0");
            addColumnIfMissing(database, "movies", "movie_id", "TEXT DEFAULT ''");
            addColumnIfMissing(database, "movies", "stream_id", "INTEGER DEFAULT 0");
            addColumnIfMissing(database, "movies", "category_id", "TEXT DEFAULT ''");
            addColumnIfMissing(database, "movies", "category_ids", "TEXT DEFAULT ''");
            addColumnIfMissing(database, "movies", "container_extension", "TEXT DEFAULT ''");
            addColumnIfMissing(database, "movies", "direct_source", "TEXT DEFAULT ''");
            addColumnIfMissing(database, "movies", "posicao", "INTEGER DEFAULT 0");
            addColumnIfMissing(database, "movies", "rating", "TEXT DEFAULT ''");
            addColumnIfMissing(database, "movies", "backdrop", "TEXT DEFAULT ''");
            addColumnIfMissing(database, "movies", "plot", "TEXT DEFAULT ''");
            addColumnIfMissing(database, "movies", "overview", "TEXT DEFAULT ''");
            addColumnIfMissing(database, "movies", "title", "TEXT DEFAULT ''");
            addColumnIfMissing(database, "movies", "year", "TEXT DEFAULT ''");
            addColumnIfMissing(database, "movies", "poster", "TEXT DEFAULT ''");
            addColumnIfMissing(database, "series", "poster", "TEXT DEFAULT ''");
            addColumnIfMissing(database, "series", "rating", "TEXT DEFAULT ''");
            addColumnIfMissing(database, "series", "plot", "TEXT DEFAULT ''");
            addColumnIfMissing(database, "series", "backdrop", "TEXT DEFAULT ''");
            addColumnIfMissing(database, "series", "year", "TEXT DEFAULT ''");
            addColumnIfMissing(database, "series", "tmdb_id", "INTEGER DEFAULT 0");
            addColumnIfMissing(database, "series", "series_id", "TEXT DEFAULT ''");
            addColumnIfMissing(database, "series", "category_id", "TEXT DEFAULT ''");
            addColumnIfMissing(database, "series", "category_ids", "TEXT DEFAULT ''");
            addColumnIfMissing(database, "series", "direct_source", "TEXT DEFAULT ''");
            addColumnIfMissing(database, "series", "posicao", "INTEGER DEFAULT 0");
            addColumnIfMissing(database, "series", "title", "TEXT DEFAULT ''");
            addColumnIfMissing(database, "series", "overview", "TEXT DEFAULT ''");
            addColumnIfMissing(database, "episodes", "title", "TEXT DEFAULT ''");
            // Order tables are migrated before the counts work, and the media columns are added
            // above before populateCountsIfEmpty reads category_id and posicao from the source
            // tables.
            migrateCategoryOrderTable(database, "live_categories_order");
            migrateCategoryOrderTable(database, "movie_categories_order");
            migrateCategoryOrderTable(database, "series_categories_order");
            createCategoryCountsTable(database, "live_category_counts");
            createCategoryCountsTable(database, "movie_category_counts");
            createCategoryCountsTable(database, "series_category_counts");
            // Must follow the counts-table creation, otherwise countRows returns 0 for a missing
            // table and the INSERT fails silently.
            populateCountsIfEmpty(database, "live", "live_category_counts");
            populateCountsIfEmpty(database, "movies", "movie_category_counts");
            populateCountsIfEmpty(database, "series", "series_category_counts");
        }

        private final Set getColumnNames(SQLiteDatabase database, String tableName) {
            Set columns = new LinkedHashSet();
            try {
                Cursor cursor = database.rawQuery("PRAGMA table_info(" + tableName + ")", (String[]) null);
                try {
                    while (cursor.moveToNext()) {
                        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                        if (name != null) {
                            columns.add(name);
                        }
                    }
                } catch (Throwable e) {
                    try {
                        throw e;
                    } catch (Throwable th) {
                        // Closes the cursor with the original error attached as suppressed, then
                        // rethrows; an Exception is swallowed by the outer catch and the columns
                        // collected so far are returned.
                        CloseableKt.closeFinally(cursor, e);
                        throw th;
                    }
                }
                CloseableKt.closeFinally(cursor, null);
            } catch (Exception e) {
            }
            return columns;
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // Builds the full schema on a new file; onOpen then runs the same idempotent pass
            // again.
            createTables(database);
        }

        @Override
        public void onOpen(SQLiteDatabase database) {
            super.onOpen(database);
            // Running the schema pass on every open repairs missing tables or columns even when
            // the stored version already equals 23.
            createTables(database);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Each gate stands alone and the gates are not in numeric order, so a given old
            // version runs every step whose bound exceeds it. ALTERs are wrapped because the
            // column may already exist.
            if (oldVersion < 6) {
                try {
                    database.execSQL("ALTER TABLE live ADD COLUMN epg TEXT");
                } catch (Exception e) {
                }
            }
            if (oldVersion < 19) {
                try {
                    database.execSQL("ALTER TABLE live ADD COLUMN stream_id INTEGER DEFAULT 0");
                } catch (Exception e) {
                }
            }
            if (oldVersion < 7) {
                database.execSQL("CREATE TABLE IF NOT EXISTS epg(\n  id INTEGER PRIMARY KEY AUTOINCREMENT,\n  channel_name TEXT,\n  start_time INTEGER,\n  end_time INTEGER,\n  title TEXT,\n  description TEXT,\n  logo TEXT\n)");
            }
            if (oldVersion < 9) {
                try {
                    // Below version 9 the favorites table is dropped and recreated, so its rows
                    // are not kept.
                    database.execSQL("DROP TABLE IF EXISTS favorites");
                } catch (Exception e) {
                }
                database.execSQL("CREATE TABLE IF NOT EXISTS favorites(\n  id INTEGER PRIMARY KEY AUTOINCREMENT,\n  tipo TEXT NOT NULL,\n  nome TEXT NOT NULL,\n  logo TEXT NOT NULL,\n  url TEXT NOT NULL UNIQUE,\n  category TEXT,\n  criado_em INTEGER\n)");
            }
            if (oldVersion < 10) {
                database.execSQL("CREATE TABLE IF NOT EXISTS jogos_cache(\n  id INTEGER PRIMARY KEY AUTOINCREMENT,\n  data TEXT,\n  json TEXT,\n  atualizado_em INTEGER\n)");
            }
            if (oldVersion < 11) {
                try {
                    database.execSQL("ALTER TABLE series ADD COLUMN poster TEXT DEFAULT ''");
                } catch (Exception e) {
                }
                try {
                    database.execSQL("ALTER TABLE series ADD COLUMN rating TEXT DEFAULT ''");
                } catch (Exception e) {
                }
                try {
                    database.execSQL("ALTER TABLE series ADD COLUMN tmdb_id INTEGER DEFAULT 0");
                } catch (Exception e) {
                }
            }
            if (oldVersion < 12) {
                try {
                    // Below version 12 continue_watching is likewise dropped, so saved playback
                    // positions are lost.
                    database.execSQL("DROP TABLE IF EXISTS continue_watching");
                } catch (Exception e) {
                }
                database.execSQL("CREATE TABLE IF NOT EXISTS continue_watching(\n  id INTEGER PRIMARY KEY AUTOINCREMENT,\n  tipo TEXT NOT NULL,\n  nome TEXT NOT NULL,\n  logo TEXT NOT NULL,\n  url TEXT NOT NULL UNIQUE,\n  category TEXT,\n  position INTEGER DEFAULT 0,\n  last_watched INTEGER\n)");
            }
            if (oldVersion < 13) {
                database.execSQL("CREATE TABLE IF NOT EXISTS epg_agendamentos(\n  id INTEGER PRIMARY KEY AUTOINCREMENT,\n  canal_nome TEXT NOT NULL,\n  canal_logo TEXT,\n  canal_url TEXT NOT NULL,\n  epg_title TEXT,\n  epg_start INTEGER NOT NULL,\n  epg_end INTEGER,\n  status TEXT DEFAULT 'AGENDADO',\n  criado_em INTEGER\n)");
            }
            if (oldVersion < 14) {
                try {
                    database.execSQL("ALTER TABLE series ADD COLUMN plot TEXT DEFAULT ''");
                } catch (Exception e) {
                }
                try {
                    database.execSQL("ALTER TABLE series ADD COLUMN backdrop TEXT DEFAULT ''");
                } catch (Exception e) {
                }
                try {
                    database.execSQL("ALTER TABLE series ADD COLUMN year TEXT DEFAULT ''");
                } catch (Exception e) {
                }
            }
            if (oldVersion < 15) {
                try {
                    database.execSQL("ALTER TABLE series ADD COLUMN series_id TEXT DEFAULT ''");
                } catch (Exception e) {
                }
            }
            if (oldVersion < 16) {
                try {
                    database.execSQL("ALTER TABLE movies ADD COLUMN movie_id TEXT DEFAULT ''");
                } catch (Exception e) {
                }
            }
            if (oldVersion < 17) {
                database.execSQL("CREATE TABLE IF NOT EXISTS hero_cache(\n  title TEXT PRIMARY KEY,\n  backdrop_path TEXT,\n  logo_path TEXT,\n  updated_at INTEGER\n)");
            }
            // Adds every table and column that the gates above do not cover; versions 18 and 20 to
            // 22 have no step of their own and rely on this pass.
            createTables(database);
            // Must run after createTables, which guarantees that the order and counts tables this
            // rebuild reads and writes exist.
            rebuildCategoryCounts(database);
        }
    }
}
