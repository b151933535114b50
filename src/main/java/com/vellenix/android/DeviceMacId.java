/*
 * Produces a device identifier shaped like a MAC address. getDeviceId first tries the mac field of
 * the user saved by UserDatabase, then the hardware address of a wlan0 or eth0 interface, then the
 * secure android_id setting. Each source is normalized, and the first non-blank result is
 * returned. normalizeMac keeps only hex digits and, when at least 12 remain, formats the first 12
 * as colon-separated pairs; shorter input is returned unformatted.
 */
package com.vellenix.android;

import android.content.Context;
import android.provider.Settings;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import kotlin.text.Regex;
import kotlin.text.StringsKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

public final class DeviceMacId {

    public static final DeviceMacId INSTANCE = new DeviceMacId();

    private DeviceMacId() {
    }

    // Ordem: MAC salvo do usuário, MAC da interface de rede, ANDROID_ID.
    public static final String getDeviceId(Context context) {
        String raw;
        try {
            // Any exception while loading or reading the saved user, including a mac value that is
            // not a String, counts as having no saved MAC.
            Map user = new UserDatabase(context).loadUser();
            raw = user != null ? (String) user.get("mac") : null;
            raw = raw != null ? StringsKt.trim(raw).toString() : null;
            if (raw == null) {
                raw = "";
            }
        } catch (Exception ignored) {
            raw = "";
        }
        // Example: "aa-bb-cc-dd-ee-ff" becomes "AA:BB:CC:DD:EE:FF". A saved value with fewer than
        // 12 hex digits comes back as just those digits, and because that is not blank it is
        // returned ahead of the other sources.
        String mac = normalizeMac(raw);
        if (StringsKt.isBlank(mac)) {
            mac = normalizeMac(INSTANCE.getWifiMacAddress());
        }
        if (StringsKt.isBlank(mac)) {
            // A null setting normalizes to "". If all three sources are blank, the result is an
            // empty string.
            mac = normalizeMac(Settings.Secure.getString(context.getContentResolver(), "android_id"));
        }
        return mac;
    }

    private final String getWifiMacAddress() {
        try {
            // Interfaces are scanned in enumeration order, and the first wlan0 or eth0 with a
            // usable address wins. Names are compared after lowercasing, and any error ends with
            // "".
            Iterator it = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator();
            while (it.hasNext()) {
                NetworkInterface ni = (NetworkInterface) it.next();
                String name = ni.getName();
                String lowerCase = name != null ? name.toLowerCase(Locale.US) : null;
                String interfaceName = lowerCase != null ? lowerCase : "";
                if (Intrinsics.areEqual(interfaceName, "wlan0") || Intrinsics.areEqual(interfaceName, "eth0")) {
                    byte[] hardwareAddress = ni.getHardwareAddress();
                    if (hardwareAddress != null && (hardwareAddress.length == 0 ? 1 : 0) == 0) {
                        int length = hardwareAddress.length;
                        for (int i = 0; i < length; i++) {
                            // The byte loop only looks for a non-zero byte. At the first one, the
                            // whole address is formatted and checked, and then break moves on to
                            // the next interface, so all-zero addresses are skipped without
                            // formatting.
                            if (hardwareAddress[i] != 0) {
                                String address = ArraysKt.joinToString(hardwareAddress, ":", "", "", -1, "...", HexUpperFormatter.INSTANCE);
                                // Ignora os MACs genéricos devolvidos quando o real está oculto.
                                if (!Intrinsics.areEqual(address, "02:00:00:00:00:00") && !Intrinsics.areEqual(address, "00:00:00:00:00:00")) {
                                    return address;
                                }
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    // Mantém só dígitos hexadecimais e formata os 12 primeiros como XX:XX:XX:XX:XX:XX.
    public static final String normalizeMac(String raw) {
        String trimmed = raw != null ? StringsKt.trim(raw).toString() : null;
        // Example: " 0a:1b-2c 3d4e5f99 " becomes "0A1B2C3D4E5F99", is cut to "0A1B2C3D4E5F", and
        // is returned as "0A:1B:2C:3D:4E:5F".
        String clean = new Regex("[^A-Fa-f0-9]").replace(trimmed == null ? "" : trimmed, "").toUpperCase(Locale.US);
        if (clean.length() < 12) {
            return clean;
        }
        return CollectionsKt.joinToString(StringsKt.chunked(StringsKt.take(clean, 12), 2), ":", "", "", -1, "...", null);
    }
}
