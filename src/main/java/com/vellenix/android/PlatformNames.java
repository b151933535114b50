/*
 * Maps free-form platform names to one of four canonical ids and derives slugs and display names
 * from them. It also tells whether a ROM server URL points at the backend that RetroTokenProvider
 * supplies. normalizePlatform does all alias matching, and platformSlug and platformDisplayName
 * build on its result.
 */
package com.vellenix.android;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import kotlin.collections.SetsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PlatformNames {
    public static final PlatformNames INSTANCE = new PlatformNames();
    @NotNull
    private static final Set<String> supportedPlatforms = SetsKt.linkedSetOf(new String[]{"ps1", "snes", "megadrive", "gba"});

    private PlatformNames() {
    }

    /**
     * Gives the standard port for http or https, ignoring case, and -1 for any other scheme.
     */
    private final int defaultPort(String scheme) {
        return (StringsKt.equals(scheme, "https", true)) ? 443 : ((StringsKt.equals(scheme, "http", true)) ? 80 : -1);
    }

    @NotNull
    public final String platformSlug(@Nullable String url, @Nullable String platformId) {
        // Only megadrive gets a different slug. Other ids pass through unchanged, and an
        // unrecognized name gives "".
        return Intrinsics.areEqual(normalizePlatform(url, platformId), "megadrive") ? "mega-drive" : normalizePlatform(url, platformId);
    }

    @NotNull
    public final String getDeviceName() {
        return RetroTokenProvider.INSTANCE.getToken();
    }

    @NotNull
    public final Set<String> getSupportedPlatforms() {
        return supportedPlatforms;
    }

    @NotNull
    public final String getServerUrl() {
        return RetroTokenProvider.INSTANCE.getBackendToken();
    }

    /**
     * Scheme and host are compared ignoring case, and ports after filling in defaults. The path is
     * ignored. For example, an http URL with no port matches the same host given with port 80. A
     * URI without a host, or any exception such as a malformed or null URL, gives false.
     */
    public final boolean isSameServer(@Nullable String romServerUrl) {
        try {
            URI rom = new URI(StringsKt.trim(romServerUrl).toString());
            URI configured = new URI(StringsKt.trim(this.getServerUrl()).toString());
            int romPort = rom.getPort() == -1 ? this.defaultPort(rom.getScheme()) : rom.getPort();
            int configuredPort = configured.getPort() == -1 ? this.defaultPort(configured.getScheme()) : configured.getPort();

            boolean isMatch = StringsKt.equals(rom.getScheme(), configured.getScheme(), true)
                && rom.getHost() != null
                && StringsKt.equals(rom.getHost(), configured.getHost(), true)
                && romPort == configuredPort;

            return isMatch;
        } catch (Throwable e) {
            return false;
        }
    }

    @NotNull
    public final String normalizePlatform(@Nullable String url, @Nullable String platformId) {
        // platformId wins. url is used only when the id is blank, and it is matched as a whole
        // string.
        String normalized = (platformId == null ? "" : StringsKt.trim(platformId).toString()).toLowerCase(Locale.ROOT);
        normalized = StringsKt.isBlank(normalized) ? (url == null ? "" : StringsKt.trim(url).toString()).toLowerCase(Locale.ROOT) : normalized;
        // Underscores become hyphens and runs of whitespace become one space. Example: "  Super
        // Nintendo " gives "super nintendo", which maps to snes, and "GAME_BOY_ADVANCE" gives
        // "game-boy-advance", which maps to gba.
        String value = StringsKt.trim((new Regex("\\s+")).replace(StringsKt.replace(normalized, '_', '-', false), " ")).toString();
        String platform = "ps1";
        // Aliases are tried in the order ps1, snes, megadrive, gba. A value matching none of them
        // gives "".
        if (!SetsKt.setOf(new String[]{"ps1", "playstation", "playstation 1", "sony playstation", "psx"}).contains(value)) {
            platform = "snes";
            if (!SetsKt.setOf(new String[]{"snes", "super nintendo", "super nintendo entertainment system", "super-nintendo",
                    "super famicom"}).contains(value)) {
                if (SetsKt.setOf(new String[]{"megadrive", "mega-drive", "mega drive", "mega driver", "mega-driver",
                        "genesis", "sega genesis", "sega mega drive"}).contains(value)) {
                    platform = "megadrive";
                } else {
                    platform = "gba";
                    if (!SetsKt.setOf(new String[]{"gba", "game boy advance", "gameboy advance", "game-boy-advance"})
                            .contains(value)) {
                        platform = "";
                    }
                }
            }
        }
        return platform;
    }

    @NotNull
    public final String platformDisplayName(@Nullable final String platformId) {
        String displayName;
        // An empty url means only platformId is considered. Example: "psx" gives "PlayStation 1".
        // An unrecognized id is returned as given, even when it is null.
        switch (this.normalizePlatform("", platformId)) {
            case "gba":
                displayName = "Game Boy Advance";
                break;
            case "megadrive":
                displayName = "Mega Drive";
                break;
            case "snes":
                displayName = "Super Nintendo";
                break;
            case "ps1":
                displayName = "PlayStation 1";
                break;
            default:
                displayName = platformId;
        }
        return displayName;
    }
}
