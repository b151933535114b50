/*
 * Resolves the app's color theme from one of three sources: a remote endpoint, a JSON copy cached
 * in shared preferences, or a built-in table of named palettes. fetchRemoteTheme tries two URLs in
 * order and stores the first body that parses. resolveTheme later reads the stored mode and, in
 * AUTO, uses that cached JSON, falling back to the manually chosen name. parseThemeJson fills any
 * missing or malformed color from the built-in palette of the payload's own name, so every payload
 * it returns has all five colors. All stored values share one preferences file, written by the
 * save methods and read by the getters.
 */
package com.vellenix.android;

import android.content.Context;
import android.graphics.Color;

import java.util.Locale;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public final class ThemeStore {
    /**
     * Shared instance; fetchRemoteTheme reaches parseThemeJson and saveCachedTheme through it.
     */
    public static final ThemeStore instance = new ThemeStore();

    private ThemeStore() {
    }

    /**
     * Color.parseColor throws IllegalArgumentException on a string it cannot read, so this is only
     * called with the fixed literals in themeForName.
     */
    private final int parseColor(String value) {
        return Color.parseColor(value);
    }

    /**
     * Returns the parsed color of raw, or fallback when raw is null, blank or unparsable. A
     * leading '#' is added when missing, so "FF0000" and "#FF0000" give the same color, while "zz"
     * becomes "#zz", throws, and yields fallback.
     */
    private final int parseColorOr(String raw, int fallback) {
        String color;
        if (raw != null) {
            color = StringsKt.trim(raw).toString();
        } else {
            color = null;
        }

        if (color == null) {
            color = "";
        }

        // Blank input returns early, because prefixing it would produce a bare "#" that parseColor
        // rejects.
        if (StringsKt.isBlank(color)) {
            return fallback;
        }

        try {
            // fallback is only overwritten when parseColor returns normally; if it throws, the
            // catch leaves the caller's fallback in place.
            fallback = Color.parseColor(!StringsKt.startsWith(color, "#", false) ? "#" + color : color);
        } catch (Exception e) {
            // malformed color: keep the fallback
        }
        return fallback;
    }

    /**
     * Uses OkHttp's blocking execute(), so on Android it must not be called on the main thread. It
     * returns null when every URL fails to connect, answers with a non-2xx status, sends a blank
     * body, or sends text that is not a JSON object. Any JSON object is accepted, even one with
     * none of the theme keys, because parseThemeJson then fills every color from the premium
     * palette.
     */
    public final ThemeStore.ThemePayload fetchRemoteTheme(Context context) {
        // Try each theme endpoint in turn; the first valid payload is cached and returned.
        for (String url : CollectionsKt.listOf(new String[]{PanelApi.getThemeListUrl(), PanelApi.getThemeUrl()})) {
            Response response;
            try {
                // noCache and noStore keep OkHttp from answering from, or writing to, its HTTP
                // cache, so each call reaches the server.
                Request request = NetworkClient.INSTANCE.newRequestBuilder(url).header("Accept", "application/json").cacheControl(new CacheControl.Builder().noCache().noStore().build()).build();
                // A connection or I/O error skips to the next URL; response is only assigned when
                // execute returns.
                response = NetworkClient.INSTANCE.getClient().newCall(request).execute();
            } catch (Exception e) {
                continue;
            }

            try {
                ThemeStore.ThemePayload payload = null;
                try {
                    if (response.isSuccessful()) {
                        ResponseBody responseBody = response.body();
                        String raw = responseBody != null ? responseBody.string() : null;
                        // The trimmed text is both parsed and cached, so the stored JSON is
                        // exactly the text that produced payload.
                        String body = raw != null ? StringsKt.trim(raw).toString() : "";
                        if (!StringsKt.isBlank(body)) {
                            payload = instance.parseThemeJson(body);
                            if (payload != null) {
                                // Caching happens only after a successful parse, so a body that is
                                // not JSON never replaces a previously cached theme.
                                instance.saveCachedTheme(context, body);
                            }
                        }
                    }
                } catch (Throwable t) {
                    // closeFinally closes the response and attaches any close failure to t as
                    // suppressed. The rethrow is then caught by the outer catch, which moves on to
                    // the next URL.
                    CloseableKt.closeFinally(response, t);
                    throw t;
                }

                // Closes the response on the normal path whether or not a payload was produced,
                // before deciding to return or continue.
                CloseableKt.closeFinally(response, null);
                if (payload != null) {
                    return payload;
                }
            } catch (Exception e) {
                // try the next endpoint
            }
        }

        return null;
    }

    /**
     * Returns null when nothing has been cached, and also when the cached string no longer parses
     * as a JSON object.
     */
    public final ThemeStore.ThemePayload loadCachedTheme(Context context) {
        String json = context.getSharedPreferences("thefull_theme", Context.MODE_PRIVATE).getString("theme_cache_json", null);
        if (json == null) {
            return null;
        }
        return this.parseThemeJson(json);
    }

    /**
     * In MANUAL, the cache is ignored even when present. In AUTO, the cached remote theme wins and
     * the saved manual name is only the fallback. For example, AUTO with no cache and a saved name
     * of "web" yields the built-in web palette.
     */
    public final ThemeStore.ThemePayload resolveTheme(Context context) {
        ThemeStore.ThemeMode mode = this.getThemeMode(context);
        ThemeStore.ThemePayload payload;
        switch (mode) {
            case MANUAL:
                payload = this.themeForName(this.getManualThemeName(context));
                break;
            case AUTO:
                payload = this.loadCachedTheme(context);
                if (payload == null) {
                    payload = this.themeForName(this.getManualThemeName(context));
                }
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        return payload;
    }

    /**
     * Defaults to "premium" when no name was ever saved; the null check covers the platform-typed
     * return of getString.
     */
    public final String getManualThemeName(Context context) {
        String name = context.getSharedPreferences("thefull_theme", Context.MODE_PRIVATE).getString("theme_manual", "premium");
        return name != null ? name : "premium";
    }

    public final ThemeStore.ThemeMode getThemeMode(Context context) {
        // Only the exact string "MANUAL" selects MANUAL. A missing key, "AUTO", "manual" or any
        // other value maps to AUTO. saveThemeMode writes mode.name(), which round-trips through
        // this comparison.
        String mode = context.getSharedPreferences("thefull_theme", Context.MODE_PRIVATE).getString("theme_mode", "AUTO");
        return mode != null && mode.equals("MANUAL") ? ThemeStore.ThemeMode.MANUAL : ThemeStore.ThemeMode.AUTO;
    }

    /**
     * Returns null only when json is not a valid JSON object; otherwise it always builds a
     * payload. Each color key falls back to the built-in palette for the resolved name. For
     * example, {"theme":"web","accent_color":"FF0000"} keeps the web border, button, focus and
     * text colors with accent #FF0000. updated_at defaults to 0.
     */
    public final ThemeStore.ThemePayload parseThemeJson(String json) {
        ThemeStore.ThemePayload payload = null;
        try {
            JSONObject obj = new JSONObject(json);
            // optString returns "" for a missing key, so the blank check treats an absent
            // theme_name the same as an empty one and falls through to "theme".
            String themeName = obj.optString("theme_name");
            if (StringsKt.isBlank(themeName)) {
                themeName = obj.optString("theme");
            }

            // The name is kept as received, so " Web " stays " Web " in the payload, while
            // themeForName normalizes it only to pick the default colors.
            String name = StringsKt.isBlank(themeName) ? "premium" : themeName;
            ThemeStore.ThemePayload fallback = this.themeForName(name);
            payload = new ThemeStore.ThemePayload(name,
                    this.parseColorOr(obj.optString("accent_color"), fallback.getAccentColor()),
                    this.parseColorOr(obj.optString("border_color"), fallback.getBorderColor()),
                    this.parseColorOr(obj.optString("button_color"), fallback.getButtonColor()),
                    this.parseColorOr(obj.optString("focus_color"), fallback.getFocusColor()),
                    this.parseColorOr(obj.optString("text_on_accent"), fallback.getTextOnAccent()),
                    obj.optLong("updated_at", 0L));
        } catch (Exception e) {
            // invalid JSON: no payload
        }

        return payload;
    }

    /**
     * Matching trims and lowercases with Locale.ROOT, so "Classic " finds the classic palette and
     * returns the canonical lowercase name. Each call builds a new payload with updatedAt 0.
     */
    public final ThemeStore.ThemePayload themeForName(String name) {
        String key = StringsKt.trim(name).toString().toLowerCase(Locale.ROOT);
        switch (key) {
            case "premium_2":
                return new ThemeStore.ThemePayload("premium_2", parseColor("#2563EB"), parseColor("#93C5FD"), parseColor("#2563EB"), parseColor("#60A5FA"), parseColor("#FFFFFF"), 0L, 64, null);
            case "premium_3":
                return new ThemeStore.ThemePayload("premium_3", parseColor("#F59E0B"), parseColor("#FCD34D"), parseColor("#F59E0B"), parseColor("#FBBF24"), parseColor("#111111"), 0L, 64, null);
            case "premium":
                return new ThemeStore.ThemePayload("premium", parseColor("#7C3AED"), parseColor("#C4B5FD"), parseColor("#7C3AED"), parseColor("#A855F7"), parseColor("#FFFFFF"), 0L, 64, null);
            case "web":
                return new ThemeStore.ThemePayload("web", parseColor("#14B8A6"), parseColor("#5EEAD4"), parseColor("#0F766E"), parseColor("#2DD4BF"), parseColor("#FFFFFF"), 0L, 64, null);
            case "classic":
                return new ThemeStore.ThemePayload("classic", parseColor("#E50914"), parseColor("#FF6B6B"), parseColor("#E50914"), parseColor("#FF3B30"), parseColor("#FFFFFF"), 0L, 64, null);
            default:
                break;
        }

        // Unknown names keep their own name with the premium colors.
        String themeName = StringsKt.isBlank(name) ? "premium" : name;
        int accentColor = parseColor("#7C3AED");
        int borderColor = parseColor("#C4B5FD");
        int buttonColor = parseColor("#7C3AED");
        int focusColor = parseColor("#A855F7");
        int textOnAccent = parseColor("#FFFFFF");
        return new ThemeStore.ThemePayload(themeName, accentColor, borderColor, buttonColor, focusColor, textOnAccent, 0L, 64, null);
    }

    /**
     * apply() commits to disk in the background, but later reads through the same preferences in
     * this process see the new value at once.
     */
    public final void saveCachedTheme(Context context, String json) {
        context.getSharedPreferences("thefull_theme", Context.MODE_PRIVATE).edit().putString("theme_cache_json", json).apply();
    }

    /**
     * Stores the name verbatim; trimming and lowercasing happen only when themeForName reads it.
     */
    public final void saveManualThemeName(Context context, String name) {
        context.getSharedPreferences("thefull_theme", Context.MODE_PRIVATE).edit().putString("theme_manual", name).apply();
    }

    public final void saveThemeMode(Context context, ThemeStore.ThemeMode mode) {
        // Writes the enum constant's name, which is exactly what getThemeMode compares against.
        context.getSharedPreferences("thefull_theme", Context.MODE_PRIVATE).edit().putString("theme_mode", mode.name()).apply();
    }

    public static enum ThemeMode {
        AUTO,
        MANUAL;
    }

    /**
     * Immutable value holding a theme name, five color ints as returned by Color.parseColor, and
     * updatedAt from the remote JSON (0 for built-in palettes). equals and hashCode cover all
     * seven fields.
     */
    public static final class ThemePayload {
        private final String themeName;
        private final int accentColor;
        private final int borderColor;
        private final int buttonColor;
        private final int focusColor;
        private final int textOnAccent;
        private final long updatedAt;

        public ThemePayload(String themeName, int accentColor, int borderColor, int buttonColor, int focusColor, int textOnAccent, long updatedAt) {
            this.themeName = themeName;
            this.accentColor = accentColor;
            this.borderColor = borderColor;
            this.buttonColor = buttonColor;
            this.focusColor = focusColor;
            this.textOnAccent = textOnAccent;
            this.updatedAt = updatedAt;
        }

        // Default-arguments form: bit 64 of the mask selects the default updatedAt of 0.
        public ThemePayload(String themeName, int accentColor, int borderColor, int buttonColor, int focusColor, int textOnAccent, long updatedAt, int defaultsMask, DefaultConstructorMarker marker) {
            this(themeName, accentColor, borderColor, buttonColor, focusColor, textOnAccent, (defaultsMask & 64) != 0 ? 0L : updatedAt);
        }

        public final int getAccentColor() {
            return this.accentColor;
        }

        public final int getBorderColor() {
            return this.borderColor;
        }

        public final int getButtonColor() {
            return this.buttonColor;
        }

        public final int getFocusColor() {
            return this.focusColor;
        }

        public final int getTextOnAccent() {
            return this.textOnAccent;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            } else if (!(other instanceof ThemeStore.ThemePayload)) {
                return false;
            } else {
                ThemeStore.ThemePayload payload = (ThemeStore.ThemePayload) other;
                if (!Intrinsics.areEqual(this.themeName, payload.themeName)) {
                    return false;
                } else if (this.accentColor != payload.accentColor) {
                    return false;
                } else if (this.borderColor != payload.borderColor) {
                    return false;
                } else if (this.buttonColor != payload.buttonColor) {
                    return false;
                } else if (this.focusColor != payload.focusColor) {
                    return false;
                } else if (this.textOnAccent != payload.textOnAccent) {
                    return false;
                } else {
                    return this.updatedAt == payload.updatedAt;
                }
            }
        }

        @Override
        public int hashCode() {
            // Combines every field that equals compares, in the same order with multiplier 31, so
            // equal payloads get equal hashes. Integer overflow wraps, as Java defines.
            return (((((this.themeName.hashCode() * 31 + this.accentColor) * 31 + this.borderColor) * 31 + this.buttonColor) * 31 + this.focusColor) * 31 + this.textOnAccent) * 31 + Long.hashCode(this.updatedAt);
        }

        @Override
        public String toString() {
            return "ThemePayload(themeName=" + this.themeName + ", accentColor=" + this.accentColor + ", borderColor=" + this.borderColor + ", buttonColor=" + this.buttonColor + ", focusColor=" + this.focusColor + ", textOnAccent=" + this.textOnAccent + ", updatedAt=" + this.updatedAt + ")";
        }
    }
}
