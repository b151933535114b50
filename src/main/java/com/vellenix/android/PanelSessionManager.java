/*
 * Tracks the panel login session in the "panel_session_state" preferences of the application
 * context: a trimmed token, an epoch that grows by one on every save or clear, and the time of the
 * last save. currentSnapshot reads token and epoch together with a SHA-256 signature of the saved
 * dns, username and password, and isSameSnapshot lets a caller check later that token and epoch
 * have not moved since it took a snapshot. A process-wide AtomicBoolean lets one caller at a time
 * claim authentication through tryAcquireAuthLock; only saveSession resets it.
 */
package com.vellenix.android;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Intrinsics;

public final class PanelSessionManager {
   public static final PanelSessionManager instance = new PanelSessionManager();
   /**
    * Shared by every caller in the process; true from a successful tryAcquireAuthLock until the
    * next saveSession.
    */
   private static final AtomicBoolean authInProgress = new AtomicBoolean(false);

   private PanelSessionManager() {
   }

   public final boolean tryAcquireAuthLock() {
      // Only the caller that flips the flag from false to true gets true; later callers get false
      // until saveSession resets it.
      return authInProgress.compareAndSet(false, true);
   }

   public final boolean isSameSnapshot(Context context, PanelSessionManager.Snapshot expected) {
      // Only epoch and token are compared, so two snapshots with different credential signatures
      // still count as the same.
      PanelSessionManager.Snapshot expectedLocal = this.currentSnapshot(context);
      return expectedLocal.getEpoch() == expected.getEpoch() && Intrinsics.areEqual(expectedLocal.getToken(), expected.getToken());
   }

   public final boolean isSessionFresh(Context context, long maxAgeMillis) {
      SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("panel_session_state", 0);
      long authenticatedAt = prefs.getLong("authenticated_at", 0L);
      // A stored 0 is always stale; otherwise, for example, a save 5000 ms ago with maxAgeMillis
      // 60000 is fresh and one 60000 ms ago is not.
      return authenticatedAt > 0L && System.currentTimeMillis() - authenticatedAt < maxAgeMillis;
   }

   public final void saveSession(Context context, String token) {
      SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("panel_session_state", 0);
      // Raising the epoch makes every snapshot taken before this save fail isSameSnapshot, even
      // when the new token text equals the old one.
      long nextEpoch = prefs.getLong("session_epoch", 0L) + 1L;
      // apply updates the in-memory preferences at once and writes to disk in the background, so a
      // currentSnapshot right after sees the new values.
      prefs.edit().putString("session_token", StringsKt.trim(token).toString()).putLong("session_epoch", nextEpoch).putLong("authenticated_at", System.currentTimeMillis()).apply();
      authInProgress.set(false);
   }

   public final void clearSession(Context context) {
      SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("panel_session_state", 0);
      // Also raises the epoch so earlier snapshots stop matching, and authenticated_at 0 makes
      // isSessionFresh false for any age.
      long nextEpoch = prefs.getLong("session_epoch", 0L) + 1L;
      prefs.edit().remove("session_token").putLong("session_epoch", nextEpoch).putLong("authenticated_at", 0L).apply();
   }

   public final String generateUuid() {
      return UUID.randomUUID().toString();
   }

   public final PanelSessionManager.Snapshot currentSnapshot(Context context) {
      Context appContext = context.getApplicationContext();
      SharedPreferences prefs = appContext.getSharedPreferences("panel_session_state", 0);
      String storedToken = prefs.getString("session_token", "");
      // Replacing null with "" keeps the token non-null, which Snapshot.hashCode needs.
      if (storedToken == null) {
         storedToken = "";
      }

      // The signature is rebuilt on every call, costing a database read and, when credentials are
      // saved, a SHA-256 hash.
      return new PanelSessionManager.Snapshot(StringsKt.trim(storedToken).toString(), prefs.getLong("session_epoch", 0L), this.buildCredentialsSignature(appContext));
   }

   public final void updateSessionToken(Context context, String token) {
      String normalized = StringsKt.trim(token).toString();
      // The write happens only when StringsKt.isBlank is false for the normalized token. Unlike saveSession,
      // the epoch and timestamp are left alone, so earlier snapshots still match in
      // isSameSnapshot.
      if (!StringsKt.isBlank(normalized)) {
         SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("panel_session_state", 0);
         prefs.edit().putString("session_token", normalized).apply();
      }
   }

   /**
    * Returns "" when no user is saved, loadUser throws, any field fails the StringsKt.isBlank checks, or
    * hashing throws. Otherwise it returns 64 lowercase hex characters.
    */
   private final String buildCredentialsSignature(Context context) {
      Map savedUser;

      try {
         savedUser = new UserDatabase(context).loadUser();
      } catch (Exception e) {
         savedUser = null;
      }

      if (savedUser == null) {
         return "";
      } else {
         String value = (String)savedUser.get("dns");
         if (value == null) {
            value = "";
         }

         // Trims spaces and then every trailing slash, so " abc// " becomes "abc".
         String normalizedDns = StringsKt.trimEnd(StringsKt.trim(value).toString(), '/');
         value = (String)savedUser.get("username");
         if (value == null) {
            value = "";
         }

         String normalizedUser = StringsKt.trim(value).toString();
         value = (String)savedUser.get("password");
         if (value == null) {
            value = "";
         }

         String normalizedPass = StringsKt.trim(value).toString();
         if (!StringsKt.isBlank(normalizedDns) && !StringsKt.isBlank(normalizedUser) && !StringsKt.isBlank(normalizedPass)) {
            if (!StringsKt.startsWith(normalizedDns, "http://", true) && !StringsKt.startsWith(normalizedDns, "https://", true)) {
               normalizedDns = "http://" + normalizedDns;
            }

            Charset charset = Charsets.UTF_8;
            // Each part is prefixed with its byte length so different splits cannot produce the same payload
            String payload = normalizedDns.getBytes(charset).length + ":" + normalizedDns + "|" + normalizedUser.getBytes(charset).length + ":" + normalizedUser + "|" + normalizedPass.getBytes(charset).length + ":" + normalizedPass;

            try {
               MessageDigest digest = MessageDigest.getInstance("SHA-256");
               byte[] hashBytes = digest.digest(payload.getBytes(charset));
               StringBuilder stringBuilder = new StringBuilder();

               // SHA-256 gives 32 bytes, two hex digits each, hence the 64-character result.
               for(int index = 0; index < hashBytes.length; ++index) {
                  byte b = hashBytes[index];
                  stringBuilder.append(HexByteFormatter.instance.toHex(b));
               }

               return stringBuilder.toString();
            } catch (Exception e) {
               return "";
            }
         } else {
            return "";
         }
      }
   }

   /**
    * Value object from currentSnapshot; its equals and hashCode cover all three fields, while
    * isSameSnapshot ignores the signature.
    */
   public static final class Snapshot {
      private final String token;
      private final long epoch;
      private final String credentialsSignature;

      public Snapshot(String token, long epoch, String credentialsSignature) {
         this.token = token;
         this.epoch = epoch;
         this.credentialsSignature = credentialsSignature;
      }

      public final String getCredentialsSignature() {
         return this.credentialsSignature;
      }

      public final long getEpoch() {
         return this.epoch;
      }

      public final String getToken() {
         return this.token;
      }

      @Override
      public String toString() {
         return "Snapshot(token=" + this.token + ", epoch=" + this.epoch + ", credentialsSignature=" + this.credentialsSignature + ")";
      }

      @Override
      public int hashCode() {
         // Calls hashCode on token and signature directly, so both must be non-null;
         // currentSnapshot always supplies non-null values.
         int result = this.token.hashCode();
         result = result * 31 + Long.hashCode(this.epoch);
         result = result * 31 + this.credentialsSignature.hashCode();
         return result;
      }

      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         } else if (!(other instanceof PanelSessionManager.Snapshot)) {
            return false;
         } else {
            PanelSessionManager.Snapshot snapshot = (PanelSessionManager.Snapshot)other;
            if (!Intrinsics.areEqual(this.token, snapshot.token)) {
               return false;
            } else if (this.epoch != snapshot.epoch) {
               return false;
            } else {
               return Intrinsics.areEqual(this.credentialsSignature, snapshot.credentialsSignature);
            }
         }
      }
   }
}
