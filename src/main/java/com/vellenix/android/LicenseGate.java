/*
 * Keeps a locally signed record that the app holds a license for one host, and checks that record
 * later. saveLicense normalizes the host, stores only a SHA-256 of the trimmed key and signs five
 * fields with SHA-256 plus a built-in secret. isLicensed reloads the record and accepts it only
 * within 12 hours of saving. The package name and current signing certificate must match, the host
 * must match unless none is given, and the recomputed signature must equal the stored one. The
 * record lives in the preferences file license_runtime_gate, and clearStore wipes it.
 */
package com.vellenix.android;

import kotlin.collections.CollectionsKt;
import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

import kotlin.text.Charsets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.util.Base64;

import java.io.IOException;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;


import kotlin.jvm.internal.Intrinsics;

public final class LicenseGate {
    public static final LicenseGate INSTANCE = new LicenseGate();
    /**
     * The three parts are joined in this order and Base64-decoded into the secret added to each
     * signature; changing any part makes every stored record fail.
     */
    private static final String keyPart1 = "VGhFRnVsbA==";
    private static final String keyPart2 = "X0xpY2Vuc2VHYXRl";
    private static final String keyPart3 = "XzIwMjY=";

    /**
     * Snapshot of one stored record; nothing changes it after construction.
     */
    private static final class LicenseState {
        private final String host;
        private final String licenseHash;
        private final String packageName;
        private final String signature;
        private final String signing;
        private final long timestamp;

        public LicenseState(String host, String licenseHash, String packageName, String signing, String signature, long timestamp) {
            this.host = host;
            this.licenseHash = licenseHash;
            this.packageName = packageName;
            this.signing = signing;
            this.signature = signature;
            this.timestamp = timestamp;
        }

        public final String getHost() {
            return this.host;
        }

        /**
         * Checks run in this order, and any miss returns false: no field blank, timestamp positive
         * and recent, same package, same live certificate hash ignoring case, same host, then the
         * signature. For example, a record saved at ts 1,000 fails once the clock passes
         * 43,201,000.
         */
        public final boolean isValid(Context context, String str) {
            // Stored state expires after 12 hours
            if (StringsKt.isBlank(this.host) || StringsKt.isBlank(this.licenseHash) || StringsKt.isBlank(this.packageName) || StringsKt.isBlank(this.signing) || StringsKt.isBlank(this.signature) || this.timestamp <= 0 || System.currentTimeMillis() - this.timestamp > 43200000) {
                return false;
            }
            String packageName = context.getPackageName();
            if (!Intrinsics.areEqual(this.packageName, packageName)) {
                return false;
            }
            // The certificate is read on every check, so a record moved into an app signed with
            // another key fails here.
            String signingHashOf = LicenseGate.signingHashOf(LicenseGate.INSTANCE, context);
            if (StringsKt.isBlank(signingHashOf) || !StringsKt.equals(signingHashOf, this.signing, true)) {
                return false;
            }
            String normalizeHost = LicenseGate.normalizeHost(LicenseGate.INSTANCE, str);
            // A blank argument skips this test, so isLicensed(context, null) still checks every
            // other field.
            if (!StringsKt.isBlank(normalizeHost) && !Intrinsics.areEqual(normalizeHost, this.host)) {
                return false;
            }
            // packageName is the live value, already shown equal to the stored one, so either
            // could be used.
            return Intrinsics.areEqual(LicenseGate.computeSignature(LicenseGate.INSTANCE, this.host, this.licenseHash, packageName, this.signing, this.timestamp), this.signature);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof LicenseState) || !Intrinsics.areEqual(this.host, ((LicenseState) other).host) || !Intrinsics.areEqual(this.licenseHash, ((LicenseState) other).licenseHash) || !Intrinsics.areEqual(this.packageName, ((LicenseState) other).packageName) || !Intrinsics.areEqual(this.signing, ((LicenseState) other).signing) || !Intrinsics.areEqual(this.signature, ((LicenseState) other).signature) || this.timestamp != ((LicenseState) other).timestamp) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Needs non-null strings; loadState turns missing preference values into empty strings
            // before building the record.
            return (((((((((this.host.hashCode() * 31) + this.licenseHash.hashCode()) * 31) + this.packageName.hashCode()) * 31) + this.signing.hashCode()) * 31) + this.signature.hashCode()) * 31) + Long.hashCode(this.timestamp);
        }

        @Override
        public String toString() {
            return "State(host=" + this.host + ", licenseHash=" + this.licenseHash + ", pkg=" + this.packageName + ", signing=" + this.signing + ", sig=" + this.signature + ", ts=" + this.timestamp + ')';
        }
    }

    private LicenseGate() {
    }

    /**
     * Static bridges that take the instance explicitly; LicenseState reaches the private helpers
     * through them.
     */
    public static final String computeSignature(LicenseGate licenseGate, String host, String licenseHash, String pkg, String signingHash, long timestamp) {
        return licenseGate.buildSignature(host, licenseHash, pkg, signingHash, timestamp);
    }

    public static final String normalizeHost(LicenseGate licenseGate, String host) {
        return licenseGate.extractHost(host);
    }

    public static final String signingHashOf(LicenseGate licenseGate, Context context) {
        return licenseGate.readSigningHash(context);
    }

    /**
     * Hashes the UTF-8 bytes and writes each digest byte as two hex digits with no separator,
     * giving 64 characters; limit -1 means no truncation. Any failure is rethrown unchecked.
     */
    private final String sha256Hex(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = str.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            return ArraysKt.joinToString(digest.digest(bytes), "", "", "", -1, "...", HexByteFormatter.instance);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    private final String sha256HexBytes(byte[] bytes) throws IOException, NoSuchAlgorithmException {
        // The same 64-character hex form, taken over raw certificate bytes.
        return ArraysKt.joinToString(MessageDigest.getInstance("SHA-256").digest(bytes), "", "", "", -1, "...", HexDigestFormatter.INSTANCE);
    }

    /**
     * Uses SigningInfo on API 28 and later and the older signatures field below that; only the
     * first signer counts. Any exception or missing signer returns an empty string. saveLicense
     * then stores a blank signing hash, which fails isValid's blank check later.
     */
    private final String readSigningHash(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            byte[] signerBytes = null;
            if (Build.VERSION.SDK_INT >= 28) {
                // 134217728 requests the signing certificates
                SigningInfo signingInfo = packageManager.getPackageInfo(context.getPackageName(), 134217728).signingInfo;
                Signature[] apkContentsSigners = signingInfo != null ? signingInfo.getApkContentsSigners() : null;
                Signature firstSigner = apkContentsSigners != null ? (Signature) ArraysKt.firstOrNull(apkContentsSigners) : null;
                if (firstSigner != null) {
                    signerBytes = firstSigner.toByteArray();
                }
                if (signerBytes != null) {
                    return sha256HexBytes(signerBytes);
                }
                return "";
            }
            // 64 requests the legacy signatures
            Signature[] signatures = packageManager.getPackageInfo(context.getPackageName(), 64).signatures;
            Signature firstSignature = signatures != null ? (Signature) ArraysKt.firstOrNull(signatures) : null;
            if (firstSignature != null) {
                signerBytes = firstSignature.toByteArray();
            }
            if (signerBytes != null) {
                return sha256HexBytes(signerBytes);
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    private final String secretKey() {
        // Base64 flag 0 is the default mode; the bytes are read as UTF-8 on each call.
        return new String(Base64.decode(keyPart1 + keyPart2 + keyPart3, 0), Charsets.UTF_8);
    }

    private final String buildSignature(String host, String licenseHash, String pkg, String signingHash, long ts) {
        // The five fields are joined with '|' and the secret follows the timestamp with no
        // separator. Host a.com and ts 5 give "a.com|<hash>|<pkg>|<signing>|5" plus the secret.
        // Save and check must keep this field order.
        return sha256Hex(CollectionsKt.joinToString(CollectionsKt.listOf(new String[]{host, licenseHash, pkg, signingHash, String.valueOf(ts)}), "|", "", "", -1, "...", null) + secretKey());
    }

    private final String extractHost(String str) {
        String hostName;
        String trimmed = str != null ? StringsKt.trim(str).toString() : "";
        String lowerCase = StringsKt.trimEnd(trimmed, '/').toLowerCase(Locale.US);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        if (StringsKt.isBlank(lowerCase)) {
            return "";
        }
        try {
            String uri = StringsKt.contains(lowerCase, "://", false) ? lowerCase : "https://" + lowerCase;
            String host = new URI(uri).getHost();
            if (host != null) {
                String lowerHost = StringsKt.trim(host).toString().toLowerCase(Locale.US);
                Intrinsics.checkNotNullExpressionValue(lowerHost, "toLowerCase(...)");
                hostName = lowerHost;
            } else {
                hostName = null;
            }
            return StringsKt.removePrefix(hostName == null ? "" : hostName, "www.");
        } catch (Exception e) {
            return StringsKt.substringBefore(StringsKt.substringBefore(StringsKt.removePrefix(lowerCase, "www."), '/', StringsKt.removePrefix(lowerCase, "www.")), ':', StringsKt.substringBefore(StringsKt.removePrefix(lowerCase, "www."), '/', StringsKt.removePrefix(lowerCase, "www.")));
        }
    }

    /**
     * Missing keys read as empty strings or 0. A blank host means no record and gives null; other
     * blank fields are left for isValid to reject.
     */
    private final LicenseState loadState(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("license_runtime_gate", 0);
        String host = preferences.getString("host", "");
        String licenseHash = preferences.getString("license_hash", "");
        String pkg = preferences.getString("pkg", "");
        String signing = preferences.getString("signing", "");
        String sig = preferences.getString("sig", "");
        LicenseState licenseState = new LicenseState(host == null ? "" : host, licenseHash == null ? "" : licenseHash, pkg == null ? "" : pkg, signing == null ? "" : signing, sig == null ? "" : sig, preferences.getLong("ts", 0L));
        if (StringsKt.isBlank(licenseState.getHost())) {
            return null;
        }
        return licenseState;
    }

    public static final boolean isLicensed(Context context, String str) {
        LicenseState state = INSTANCE.loadState(context);
        // str is normalized here and again inside isValid; a bare host such as example.com
        // normalizes to itself, so both passes agree.
        return state != null && state.isValid(context, INSTANCE.extractHost(str));
    }

    /**
     * A blank host or key wipes the whole store instead of saving. The raw key is not written,
     * only its SHA-256 hex. The time taken here starts the 12-hour window and is part of the
     * signature.
     */
    public static final void saveLicense(Context context, String str, String licenseKey) {
        LicenseGate gate = INSTANCE;
        String host = gate.extractHost(str);
        String license = StringsKt.trim(licenseKey).toString();
        if (StringsKt.isBlank(host) || StringsKt.isBlank(license)) {
            clearStore(context);
            return;
        }
        String packageName = context.getPackageName();
        String signingHash = gate.readSigningHash(context);
        String licenseHash = gate.sha256Hex(license);
        long now = System.currentTimeMillis();
        String signature = gate.buildSignature(host, licenseHash, packageName, signingHash, now);
        // apply writes to disk in the background, but later reads in this process see the new
        // values at once.
        context.getSharedPreferences("license_runtime_gate", 0).edit().putString("host", host).putString("license_hash", licenseHash).putString("pkg", packageName).putString("signing", signingHash).putString("sig", signature).putLong("ts", now).apply();
    }

    public static final void clearStore(Context context) {
        // clear removes every key in this preferences file.
        context.getSharedPreferences("license_runtime_gate", 0).edit().clear().apply();
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable leaves unchanged; the
        // return type only lets callers write throw in front of the call.
        throw (T) thrown;
    }
}
