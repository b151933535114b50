package com.vellenix.android;

import G1.d_2;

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

import l1.m_2;

import z1.k_2;

public final class LicenseGate {
    public static final LicenseGate INSTANCE = new LicenseGate();
    private static final String keyPart1 = "VGhFRnVsbA==";
    private static final String keyPart2 = "X0xpY2Vuc2VHYXRl";
    private static final String keyPart3 = "XzIwMjY=";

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

        public final boolean isValid(Context context, String str) {
            // Stored state expires after 12 hours
            if (G1.n_2.u(this.host) || G1.n_2.u(this.licenseHash) || G1.n_2.u(this.packageName) || G1.n_2.u(this.signing) || G1.n_2.u(this.signature) || this.timestamp <= 0 || System.currentTimeMillis() - this.timestamp > 43200000) {
                return false;
            }
            String packageName = context.getPackageName();
            if (!k_2.a(this.packageName, packageName)) {
                return false;
            }
            String signingHashOf = LicenseGate.signingHashOf(LicenseGate.INSTANCE, context);
            if (G1.n_2.u(signingHashOf) || !G1.n_2.s(signingHashOf, this.signing, true)) {
                return false;
            }
            String normalizeHost = LicenseGate.normalizeHost(LicenseGate.INSTANCE, str);
            if (!G1.n_2.u(normalizeHost) && !k_2.a(normalizeHost, this.host)) {
                return false;
            }
            return k_2.a(LicenseGate.computeSignature(LicenseGate.INSTANCE, this.host, this.licenseHash, packageName, this.signing, this.timestamp), this.signature);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof LicenseState) || !k_2.a(this.host, ((LicenseState) other).host) || !k_2.a(this.licenseHash, ((LicenseState) other).licenseHash) || !k_2.a(this.packageName, ((LicenseState) other).packageName) || !k_2.a(this.signing, ((LicenseState) other).signing) || !k_2.a(this.signature, ((LicenseState) other).signature) || this.timestamp != ((LicenseState) other).timestamp) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return (((((((((this.host.hashCode() * 31) + this.licenseHash.hashCode()) * 31) + this.packageName.hashCode()) * 31) + this.signing.hashCode()) * 31) + this.signature.hashCode()) * 31) + Long.hashCode(this.timestamp);
        }

        @Override
        public String toString() {
            return "State(host=" + this.host + ", licenseHash=" + this.licenseHash + ", pkg=" + this.packageName + ", signing=" + this.signing + ", sig=" + this.signature + ", ts=" + this.timestamp + ')';
        }
    }

    private LicenseGate() {
    }

    public static final String computeSignature(LicenseGate licenseGate, String host, String licenseHash, String pkg, String signingHash, long timestamp) {
        return licenseGate.buildSignature(host, licenseHash, pkg, signingHash, timestamp);
    }

    public static final String normalizeHost(LicenseGate licenseGate, String host) {
        return licenseGate.extractHost(host);
    }

    public static final String signingHashOf(LicenseGate licenseGate, Context context) {
        return licenseGate.readSigningHash(context);
    }

    private final String sha256Hex(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = str.getBytes(d_2.b);
            k_2.d(bytes, "getBytes(...)");
            return l1.g_2.D(digest.digest(bytes), "", null, null, 0, null, HexByteFormatter.instance, 30, null);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    private final String sha256HexBytes(byte[] bytes) throws IOException, NoSuchAlgorithmException {
        return l1.g_2.D(MessageDigest.getInstance("SHA-256").digest(bytes), "", null, null, 0, null, HexDigestFormatter.INSTANCE, 30, null);
    }

    private final String readSigningHash(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            byte[] signerBytes = null;
            if (Build.VERSION.SDK_INT >= 28) {
                // 134217728 requests the signing certificates
                SigningInfo signingInfo = packageManager.getPackageInfo(context.getPackageName(), 134217728).signingInfo;
                Signature[] apkContentsSigners = signingInfo != null ? signingInfo.getApkContentsSigners() : null;
                Signature firstSigner = apkContentsSigners != null ? (Signature) l1.g_2.ab(apkContentsSigners) : null;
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
            Signature firstSignature = signatures != null ? (Signature) l1.g_2.ab(signatures) : null;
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
        return new String(Base64.decode(keyPart1 + keyPart2 + keyPart3, 0), d_2.b);
    }

    private final String buildSignature(String host, String licenseHash, String pkg, String signingHash, long ts) {
        return sha256Hex(m_2.O(m_2.n(new String[]{host, licenseHash, pkg, signingHash, String.valueOf(ts)}), "|", null, null, 0, null, null, 62, null) + secretKey());
    }

    private final String extractHost(String str) {
        String hostName;
        String trimmed = str != null ? G1.n_2.G0(str).toString() : "";
        String lowerCase = G1.n_2.I0(trimmed, '/').toLowerCase(Locale.US);
        k_2.d(lowerCase, "toLowerCase(...)");
        if (G1.n_2.u(lowerCase)) {
            return "";
        }
        try {
            String uri = G1.n_2.A(lowerCase, "://", false, 2, null) ? lowerCase : "https://" + lowerCase;
            String host = new URI(uri).getHost();
            if (host != null) {
                String lowerHost = G1.n_2.G0(host).toString().toLowerCase(Locale.US);
                k_2.d(lowerHost, "toLowerCase(...)");
                hostName = lowerHost;
            } else {
                hostName = null;
            }
            return G1.n_2.b0(hostName == null ? "" : hostName, "www.");
        } catch (Exception e) {
            return G1.n_2.A0(G1.n_2.A0(G1.n_2.b0(lowerCase, "www."), '/', null, 2, null), ':', null, 2, null);
        }
    }

    private final LicenseState loadState(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("license_runtime_gate", 0);
        String host = preferences.getString("host", "");
        String licenseHash = preferences.getString("license_hash", "");
        String pkg = preferences.getString("pkg", "");
        String signing = preferences.getString("signing", "");
        String sig = preferences.getString("sig", "");
        LicenseState licenseState = new LicenseState(host == null ? "" : host, licenseHash == null ? "" : licenseHash, pkg == null ? "" : pkg, signing == null ? "" : signing, sig == null ? "" : sig, preferences.getLong("ts", 0L));
        if (G1.n_2.u(licenseState.getHost())) {
            return null;
        }
        return licenseState;
    }

    public static final boolean isLicensed(Context context, String str) {
        LicenseState state = INSTANCE.loadState(context);
        return state != null && state.isValid(context, INSTANCE.extractHost(str));
    }

    public static final void saveLicense(Context context, String str, String licenseKey) {
        LicenseGate gate = INSTANCE;
        String host = gate.extractHost(str);
        String license = G1.n_2.G0(licenseKey).toString();
        if (G1.n_2.u(host) || G1.n_2.u(license)) {
            clearStore(context);
            return;
        }
        String packageName = context.getPackageName();
        String signingHash = gate.readSigningHash(context);
        String licenseHash = gate.sha256Hex(license);
        long now = System.currentTimeMillis();
        String signature = gate.buildSignature(host, licenseHash, packageName, signingHash, now);
        context.getSharedPreferences("license_runtime_gate", 0).edit().putString("host", host).putString("license_hash", licenseHash).putString("pkg", packageName).putString("signing", signingHash).putString("sig", signature).putLong("ts", now).apply();
    }

    public static final void clearStore(Context context) {
        context.getSharedPreferences("license_runtime_gate", 0).edit().clear().apply();
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
