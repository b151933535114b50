/*
 * Keeps one JSON record per downloaded file in the "download_tracker" preferences, keyed by file
 * name. saveEntry writes a record, getEntry and removeEntry address one by file name, and
 * getAllEntries parses every stored string and sorts newest first. Errors are swallowed: writes
 * become no-ops, getEntry returns null and getAllEntries returns an empty list.
 */
package com.vellenix.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class DownloadTracker {
   public static final DownloadTracker INSTANCE = new DownloadTracker();

   private DownloadTracker() {}

   private final SharedPreferences getPrefs(Context context) {
      return context.getSharedPreferences("download_tracker", Context.MODE_PRIVATE);
   }

   /**
    * Saving the same fileName again replaces the earlier record; apply() writes asynchronously.
    */
   public final void saveEntry(Context context, long downloadId, String fileName, String title, String poster, String sourceUrl, String mediaType) {
      try {
         JSONObject data = new JSONObject();
         data.put("downloadId", downloadId);
         data.put("fileName", fileName);
         data.put("title", title);
         data.put("poster", poster);
         data.put("sourceUrl", sourceUrl);
         data.put("mediaType", mediaType);
         this.getPrefs(context).edit().putString(fileName, data.toString()).apply();
      } catch (Exception e) {
      }

   }

   public final DownloadTracker.DownloadEntry getEntry(Context context, String fileName) {
      DownloadTracker.DownloadEntry entry = null;

      try {
         // A missing key returns null without parsing.
         String json = this.getPrefs(context).getString(fileName, null);
         if (json == null) {
            return null;
         }

         JSONObject obj = new JSONObject(json);
         // Missing fields default to id 0, empty strings and mediaType "movie"; malformed JSON
         // returns null.
         entry = new DownloadTracker.DownloadEntry(obj.optLong("downloadId", 0L), obj.optString("fileName", ""), obj.optString("title", ""), obj.optString("poster", ""), obj.optString("sourceUrl", ""), obj.optString("mediaType", "movie"));
      } catch (Exception e) {
         entry = null;
      }

      return entry;
   }

   public final void removeEntry(Context context, String fileName) {
      try {
         this.getPrefs(context).edit().remove(fileName).apply();
      } catch (Exception e) {
      }

   }

   public final List getAllEntries(Context context) {
      try {
         // Every value in the file is a candidate, but only String values are parsed; others are
         // skipped.
         Iterable values = this.getPrefs(context).getAll().values();
         Collection entries = new ArrayList();

         for (Object value : values) {
            String json = null;
            if (value instanceof String) {
               json = (String)value;
            } else {
               json = null;
            }
            DownloadTracker.DownloadEntry entry = null;
            if (json != null) {
               // A single unparseable value throws into the catch below, so the whole call returns
               // an empty list.
               JSONObject obj = new JSONObject(json);
               entry = new DownloadTracker.DownloadEntry(obj.optLong("downloadId", 0L), obj.optString("fileName", ""), obj.optString("title", ""), obj.optString("poster", ""), obj.optString("sourceUrl", ""), obj.optString("mediaType", "movie"));
            }

            if (entry != null) {
               entries.add(entry);
            }
         }

         // Newest downloads first
         return CollectionsKt.sortedWith(entries, new DownloadEntryComparator());
      } catch (Exception e) {
         return CollectionsKt.emptyList();
      }
   }

   /**
    * Immutable value type for one tracked download; equality and hashing cover all six fields.
    */
   public static final class DownloadEntry {
      private final long downloadId;
      private final String fileName;
      private final String title;
      private final String poster;
      private final String sourceUrl;
      private final String mediaType;

      public DownloadEntry(long downloadId, String fileName, String title, String poster, String sourceUrl, String mediaType) {
         this.downloadId = downloadId;
         this.fileName = fileName;
         this.title = title;
         this.poster = poster;
         this.sourceUrl = sourceUrl;
         this.mediaType = mediaType;
      }

      public final long getDownloadId() {
         return this.downloadId;
      }

      public final String getFileName() {
         return this.fileName;
      }

      public final String getTitle() {
         return this.title;
      }

      public final String getPoster() {
         return this.poster;
      }

      @Override
      public String toString() {
         return "Entry(downloadId=" + this.downloadId + ", fileName=" + this.fileName + ", title=" + this.title + ", poster=" + this.poster + ", sourceUrl=" + this.sourceUrl + ", mediaType=" + this.mediaType + ")";
      }

      @Override
      public int hashCode() {
         // Standard 31-multiplier combination of all fields, consistent with equals; entries built
         // by this tracker get non-null strings from optString defaults.
         return ((((Long.hashCode(this.downloadId) * 31 + this.fileName.hashCode()) * 31 + this.title.hashCode()) * 31 + this.poster.hashCode()) * 31
                 + this.sourceUrl.hashCode()) * 31 + this.mediaType.hashCode();
      }

      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         } else if (!(other instanceof DownloadTracker.DownloadEntry)) {
            return false;
         } else {
            DownloadTracker.DownloadEntry entry = (DownloadTracker.DownloadEntry)other;
            // Compares the cheap id first, then each string field in declaration order, returning
            // false at the first difference.
            if (this.downloadId != entry.downloadId) {
               return false;
            } else if (!Intrinsics.areEqual(this.fileName, entry.fileName)) {
               return false;
            } else if (!Intrinsics.areEqual(this.title, entry.title)) {
               return false;
            } else if (!Intrinsics.areEqual(this.poster, entry.poster)) {
               return false;
            } else if (!Intrinsics.areEqual(this.sourceUrl, entry.sourceUrl)) {
               return false;
            } else {
               return Intrinsics.areEqual(this.mediaType, entry.mediaType);
            }
         }
      }
   }
}
