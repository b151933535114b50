/*
 * Loads a color palette (five colors, three opacity percents and a transparency mode) from a
 * remote JSON endpoint or from shared preferences, and applies it to an activity's views.
 * currentPalette returns the palette held in a static cache, or builds one from preferences and
 * caches it. refreshPalette applies that palette to the whole view tree at once, then may start a
 * worker thread (ThemeRefresher) that fetches a remote palette, saves it to cache and preferences,
 * and reapplies it on the main thread. applyPaletteToView picks a styling for each view from tag
 * text such as accentFill, accentStroke, accentText or accentProgress, and from the view's type.
 * Static helpers style buttons, cards, icons, progress bars and a bottom menu with
 * GradientDrawable-based backgrounds built here.
 */
package com.vellenix.android;

import kotlin.ranges.RangesKt;
import kotlin.math.MathKt;
import kotlin.io.CloseableKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;
import kotlin.TuplesKt;
import kotlin.LazyKt;
import kotlin.text.StringsKt;



import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import kotlin.Lazy;


import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class AccentTheme {
    /**
     * Null until the first currentPalette or savePalette call. Being volatile, a palette stored by
     * the refresh worker thread is seen by later reads on the main thread.
     */
    private static volatile Palette cachedPalette;
    public static final AccentTheme INSTANCE = new AccentTheme();
    /**
     * The HTTP client is built on the first httpClient() call and reused for every later fetch.
     */
    private static final Lazy clientLazy = LazyKt.lazy(ThemeHttpClientFactory.INSTANCE);

    private AccentTheme() {
    }

    private final OkHttpClient httpClient() {
        return (OkHttpClient) clientLazy.getValue();
    }

    /**
     * Blocking network call, so it runs on the refresh worker thread. It returns null for a blank
     * route, a non-success status, a missing body, an unparseable body or any exception. The
     * response is closed on both the normal and the throwing path.
     */
    private final Palette fetchRemotePalette() {
        try {
            String url = PanelApi.PanelRoutes.appTheme();
            // A blank route means no request is made at all.
            if (StringsKt.isBlank(url)) {
                return null;
            }
            Request request = new Request.Builder().url(url).get().header("User-Agent", "StreamApp/Accent").build();
            Response response = httpClient().newCall(request).execute();
            Palette palette = null;
            try {
                if (response.isSuccessful() && response.body() != null) {
                    ResponseBody body = response.body();
                    palette = parsePalette(body.string());
                }
            } catch (Throwable e) {
                // closeFinally closes the response with the failure as cause, and the rethrow
                // reaches the outer catch, which turns Exceptions into a null result.
                CloseableKt.closeFinally(response, e);
                throw e;
            }
            CloseableKt.closeFinally(response, null);
            return palette;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Blank text gives null. A JSON object gives a palette whose fields each fall back through a
     * chain; e.g. {"color":"f00"} gives accent "#FF0000", border, button and focus also "#FF0000"
     * (no own keys), text "#FFFFFF" and opacities 55/70/50. Any other text that passes
     * isValidColor is used for all four colors as given, without normalizing.
     */
    private final Palette parsePalette(String body) {
        String trimmed = StringsKt.trim(body).toString();
        if (StringsKt.isBlank(trimmed)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(trimmed);
            // optString yields an empty string for absent keys, which normalizeHex rejects, so the
            // chain moves on: accent_color, then app_color, then color, then the fixed default.
            String firstValidColor = firstValidColor(json.optString("accent_color"), json.optString("app_color"), json.optString("color"), "#E53935");
            // Border, button and focus fall back to the accent before their own fixed defaults.
            // Text-on-accent does not use the accent and falls back straight to its default.
            return new Palette(firstValidColor, firstValidColor(json.optString("border_color"), firstValidColor, "#33FFFFFF"), firstValidColor(json.optString("button_color"), firstValidColor, "#9E9E9E"), firstValidColor(json.optString("focus_color"), firstValidColor, "#FFFFFF"), firstValidColor(json.optString("text_on_accent"), "#FFFFFF"), clampOpacity(optIntOrDefault(json, "button_opacity", 55), 55), clampOpacity(optIntOrDefault(json, "button_pressed_opacity", 70), 70), clampOpacity(optIntOrDefault(json, "button_pill_opacity", 50), 50), normalizeTransparencyMode(json.optString("button_transparency_mode")));
        } catch (Exception e) {
            // The body may also be a bare color value instead of a JSON object
            return isValidColor(trimmed) ? new Palette(trimmed, trimmed, trimmed, trimmed, "#FFFFFF", 55, 70, 50, "medio") : null;
        }
    }

    /**
     * Absent or JSON-null keys give the fallback. If getInt throws, the value's string form is
     * parsed with toIntOrNull, and an unparseable string such as "abc" also yields the fallback.
     */
    private final int optIntOrDefault(JSONObject json, String key, int fallback) {
        if (!json.has(key) || json.isNull(key)) {
            return fallback;
        }
        try {
            return json.getInt(key);
        } catch (Exception e) {
            Integer parsed = StringsKt.toIntOrNull(json.optString(key));
            return parsed == null ? fallback : parsed.intValue();
        }
    }

    /**
     * Coerces into 0..100, e.g. 150 becomes 100 and -5 becomes 0.
     */
    private final int clampOpacity(int value, int fallback) {
        int clamped = RangesKt.coerceIn(value, 0, 100);
        return clamped >= 0 && clamped < 101 ? clamped : fallback;
    }

    /**
     * Returns the normalized form of the first candidate that normalizes, e.g. ("", "0xabc") gives
     * "#AABBCC". If none do, the fixed default is returned.
     */
    private final String firstValidColor(String... candidates) {
        for (String candidate : candidates) {
            String normalizeHex = normalizeHex(candidate);
            if (normalizeHex != null && !StringsKt.isBlank(normalizeHex)) {
                return normalizeHex;
            }
        }
        return "#E53935";
    }

    /**
     * Validity depends only on digit count after prefix handling (3, 4, 6 or 8 characters). The
     * characters themselves are not checked, so parseColorOr must still guard Color.parseColor.
     */
    private final boolean isValidColor(String value) {
        return normalizeHex(value) != null;
    }

    /**
     * Returns "#" plus uppercase digits, or null for null, blank or wrong-length input. Examples:
     * "0xabc" gives "#AABBCC", "#80ffffff" gives "#80FFFFFF", and "12345" gives null.
     */
    private final String normalizeHex(String value) {
        String trimmed = value != null ? StringsKt.trim(value).toString() : null;
        if (trimmed == null) {
            trimmed = "";
        }
        if (StringsKt.isBlank(trimmed)) {
            return null;
        }
        // A "0x" or "0X" prefix is swapped for "#", so both prefixes end up in the same length
        // check.
        if (StringsKt.startsWith(trimmed, "0x", true)) {
            trimmed = "#" + trimmed.substring(2);
        }
        String withHash = StringsKt.startsWith(trimmed, "#", false) ? trimmed : "#" + trimmed;
        String digits = withHash.substring(1);
        int length = digits.length();
        // Lengths 6 and 8 keep their digits, length 4 doubles each digit to 8 and length 3 doubles
        // each digit to 6. Every other length is rejected.
        if (length != 3) {
            if (length != 4) {
                if (length != 6 && length != 8) {
                    return null;
                }
                return "#" + digits.toUpperCase(Locale.ROOT);
            }
            // Expand the #RGBA shorthand to #RRGGBBAA
            Collection<String> doubled = new ArrayList<>(digits.length());
            for (int i = 0; i < digits.length(); i++) {
                char charAt = digits.charAt(i);
                doubled.add("" + charAt + charAt);
            }
            // Joining with an empty separator glues the doubled pairs, e.g. "f0a8" becomes
            // "ff00aa88".
            digits = CollectionsKt.joinToString(doubled, "", "", "", -1, "...", null);
            return "#" + digits.toUpperCase(Locale.ROOT);
        }
        // Expand the #RGB shorthand to #RRGGBB
        Collection<String> doubled = new ArrayList<>(digits.length());
        for (int i = 0; i < digits.length(); i++) {
            char charAt = digits.charAt(i);
            doubled.add("" + charAt + charAt);
        }
        digits = CollectionsKt.joinToString(doubled, "", "", "", -1, "...", null);
        return "#" + digits.toUpperCase(Locale.ROOT);
    }

    /**
     * Trims and lowercases, then accepts only "forte", "fraco" or "medio". Anything else,
     * including null or empty, becomes "medio"; e.g. " FORTE " gives "forte".
     */
    private final String normalizeTransparencyMode(String value) {
        String mode = value != null ? StringsKt.trim(value).toString() : null;
        if (mode != null) {
            mode = mode.toLowerCase(Locale.ROOT);
        }
        if (mode != null) {
            // The case constants are the hash codes of the three accepted words. Each match is
            // confirmed with equals before the trimmed, lowercased value is returned.
            switch (mode.hashCode()) {
                case 97619194:
                    if (mode.equals("forte")) {
                        return StringsKt.trim(value).toString().toLowerCase(Locale.ROOT);
                    }
                    break;
                case 97691713:
                    if (mode.equals("fraco")) {
                        return StringsKt.trim(value).toString().toLowerCase(Locale.ROOT);
                    }
                    break;
                case 103772146:
                    if (mode.equals("medio")) {
                        return StringsKt.trim(value).toString().toLowerCase(Locale.ROOT);
                    }
                    break;
            }
            return "medio";
        }
        return "medio";
    }

    /**
     * Once cached, preferences are not read again until savePalette replaces the cache. The
     * context is used only for that first read, and the result is shared process-wide.
     */
    public final Palette currentPalette(Context context) {
        Palette palette = cachedPalette;
        if (palette != null) {
            return palette;
        }
        // savePalette writes this same file, with the same keys.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("app_theme_remote", Context.MODE_PRIVATE);
        // Each field falls back on its own when missing or invalid. Colors use fixed defaults,
        // percents are coerced to 0..100 and the mode is limited to the three accepted words.
        Palette loaded = new Palette(readColor(prefs, "accent_color", "#E53935"), readColor(prefs, "border_color", "#33FFFFFF"), readColor(prefs, "button_color", "#9E9E9E"), readColor(prefs, "focus_color", "#FFFFFF"), readColor(prefs, "text_on_accent", "#FFFFFF"), readPercent(prefs, "button_opacity", 55), readPercent(prefs, "button_pressed_opacity", 70), readPercent(prefs, "button_pill_opacity", 50), readTransparencyMode(prefs));
        cachedPalette = loaded;
        return loaded;
    }

    /**
     * Returns the stored string trimmed but not normalized, e.g. " abc " gives "abc". A missing or
     * invalid value gives the fallback.
     */
    private static final String readColor(SharedPreferences prefs, String key, String fallback) {
        String trimmed = null;
        String value = prefs.getString(key, null);
        if (value != null) {
            trimmed = StringsKt.trim(value).toString();
        }
        if (trimmed == null) {
            trimmed = "";
        }
        return INSTANCE.isValidColor(trimmed) ? trimmed : fallback;
    }

    private static final int readPercent(SharedPreferences prefs, String key, int fallback) {
        // A missing key yields the fallback, and stored values outside 0..100 are clamped, e.g.
        // 120 becomes 100.
        return RangesKt.coerceIn(prefs.getInt(key, fallback), 0, 100);
    }

    /**
     * Applies the same accept-or-"medio" rule as normalizeTransparencyMode to the stored value,
     * defaulting to "medio" when the key is absent.
     */
    private static final String readTransparencyMode(SharedPreferences prefs) {
        String trimmed;
        String mode = prefs.getString("button_transparency_mode", "medio");
        if (mode != null) {
            trimmed = StringsKt.trim(mode).toString();
        } else {
            trimmed = null;
        }
        String lowerCase = (trimmed == null ? "" : trimmed).toLowerCase(Locale.ROOT);
        // As above, each hash-code case is confirmed with equals, and any other string falls to
        // "medio".
        switch (lowerCase.hashCode()) {
            case 97619194:
                return lowerCase.equals("forte") ? lowerCase : "medio";
            case 97691713:
                return lowerCase.equals("fraco") ? lowerCase : "medio";
            case 103772146:
                return lowerCase.equals("medio") ? lowerCase : "medio";
            default:
                return "medio";
        }
    }

    /**
     * The cache is replaced before the write, so readers see the new palette at once. apply() then
     * persists it asynchronously, under the same keys currentPalette reads.
     */
    private final void savePalette(Context context, Palette palette) {
        cachedPalette = palette;
        context.getApplicationContext().getSharedPreferences("app_theme_remote", Context.MODE_PRIVATE).edit().putString("accent_color", palette.getAccentHex()).putString("border_color", palette.getBorderHex()).putString("button_color", palette.getButtonHex()).putString("focus_color", palette.getFocusHex()).putString("text_on_accent", palette.getTextOnAccentHex()).putInt("button_opacity", palette.getButtonOpacityPercent()).putInt("button_pressed_opacity", palette.getButtonPressedOpacityPercent()).putInt("button_pill_opacity", palette.getButtonPillOpacityPercent()).putString("button_transparency_mode", palette.getButtonTransparencyMode()).apply();
    }

    /**
     * Static bridge that lets ThemeRefresher reach the private window-styling method.
     */
    public static final void applyPaletteStatic(AccentTheme theme, Activity activity, Palette palette) {
        theme.applyPaletteToWindow(activity, palette);
    }

    /**
     * Static bridge for the private blocking fetch, called from ThemeRefresher's worker thread.
     */
    public static final Palette fetchPaletteStatic(AccentTheme theme) {
        return theme.fetchRemotePalette();
    }

    /**
     * Static bridge for the private save, so the worker thread can update both the cache and the
     * preferences.
     */
    public static final void savePaletteStatic(AccentTheme theme, Context context, Palette palette) {
        theme.savePalette(context, palette);
    }

    /**
     * A missing window or decor view ends the call silently. Otherwise the whole tree under the
     * decor's root view is styled.
     */
    private final void applyPaletteToWindow(Activity activity, Palette palette) {
        Window window = activity.getWindow();
        if (window != null) {
            View decorView = window.getDecorView();
            if (decorView != null) {
                View root = decorView.getRootView();
                if (root != null) {
                    applyPaletteToView(root, palette);
                }
            }
        }
    }

    /**
     * Tag matches are case-insensitive substrings checked in order (accentFill, accentStroke,
     * accentText, accentProgress), so at most one tag branch runs. The type checks then run
     * regardless, so a ProgressBar tagged accentProgress is styled twice. Children are then
     * visited depth-first, covering the whole subtree.
     */
    private final void applyPaletteToView(View view, Palette palette) {
        Object tag = view.getTag();
        String tagValue = tag != null ? tag.toString() : null;
        String trimmedTag = tagValue != null ? StringsKt.trim(tagValue).toString() : null;
        if (trimmedTag == null) {
            trimmedTag = "";
        }
        if (StringsKt.contains(trimmedTag, "accentFill", true)) {
            // ImageButton is tested before Button so image buttons get the round-or-rounded icon
            // styling.
            if (view instanceof ImageButton) {
                styleAccentImageButton((ImageButton) view, palette);
            } else if (view instanceof Button) {
                styleAccentButton((Button) view, palette);
            } else {
                // Views that are neither Button nor ImageButton keep their own background shape
                // and only get the button color at button opacity. E.g. 55% gives alpha 140.
                tintBackground(view, withOpacityPercent(parseColorOr(palette.getButtonHex(), "#9E9E9E"), palette.getButtonOpacityPercent()));
            }
        } else if (StringsKt.contains(trimmedTag, "accentStroke", true)) {
            // The number after "accentStroke" is the width, e.g. "accentStroke4" gives 4, and a
            // bare "accentStroke" gives 2. substringAfter is case-sensitive, so a tag matched only
            // in another letter case yields "2". The width reaches setStroke as pixels, without dp
            // conversion.
            Integer strokeWidth = StringsKt.toIntOrNull(StringsKt.substringAfter(trimmedTag, "accentStroke", "2"));
            setStrokeRecursive(view.getBackground(), parseColorOr(palette.getBorderHex(), "#33FFFFFF"), strokeWidth != null ? strokeWidth.intValue() : 2);
            view.invalidate();
        } else if (StringsKt.contains(trimmedTag, "accentText", true) && (view instanceof TextView)) {
            ((TextView) view).setTextColor(parseColorOr(palette.getAccentHex(), "#E53935"));
        } else if (StringsKt.contains(trimmedTag, "accentProgress", true) && (view instanceof ProgressBar)) {
            styleProgressBar((ProgressBar) view, contextOf(view));
        }
        // EditTexts get the border color as a background tint whether or not they are tagged, and
        // tinting failures are ignored.
        if (view instanceof EditText) {
            try {
                ((EditText) view).setBackgroundTintList(ColorStateList.valueOf(parseColorOr(palette.getBorderHex(), "#33FFFFFF")));
            } catch (Exception e) {
            }
        } else if (view instanceof ProgressBar) {
            styleProgressBar((ProgressBar) view, contextOf(view));
        }
        // Recursion covers every descendant, so one call from the root styles the whole window.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();
            for (int index = 0; index < childCount; index++) {
                applyPaletteToView(group.getChildAt(index), palette);
            }
        }
    }

    /**
     * Walks Inset, Layer and Ripple containers down to GradientDrawables and sets their stroke. It
     * returns true if at least one was changed, and other drawable types are left alone.
     */
    private final boolean setStrokeRecursive(Drawable drawable, int color, int width) {
        if (drawable == null) {
            return false;
        }
        if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).mutate();
            ((GradientDrawable) drawable).setStroke(width, color);
            return true;
        }
        if (drawable instanceof InsetDrawable) {
            return setStrokeRecursive(((InsetDrawable) drawable).getDrawable(), color, width);
        }
        if (drawable instanceof LayerDrawable) {
            boolean any = false;
            for (int i = 0; i < ((LayerDrawable) drawable).getNumberOfLayers(); i++) {
                boolean changed = setStrokeRecursive(((LayerDrawable) drawable).getDrawable(i), color, width);
                // Every layer is visited even after one has changed; the flag only records that at
                // least one did.
                if (changed || any) {
                    any = true;
                }
            }
            return any;
        }
        if (drawable instanceof RippleDrawable) {
            boolean any2 = false;
            for (int i2 = 0; i2 < ((RippleDrawable) drawable).getNumberOfLayers(); i2++) {
                boolean changed2 = setStrokeRecursive(((RippleDrawable) drawable).getDrawable(i2), color, width);
                if (changed2 || any2) {
                    any2 = true;
                }
            }
            return any2;
        }
        return false;
    }

    /**
     * Normal fill uses button opacity, pressed uses pressed opacity, and focused uses a 12%
     * lightened color at button opacity. The stroke is 1dp normally and 2dp when pressed or
     * focused.
     */
    private final void styleAccentButton(Button button, Palette palette) {
        Context context = button.getContext();
        int accentColor = parseColorOr(palette.getButtonHex(), "#9E9E9E");
        int fillColor = withOpacityPercent(accentColor, palette.getButtonOpacityPercent());
        int strokeColor = parseColorOr(palette.getBorderHex(), "#33FFFFFF");
        int pressedColor = withOpacityPercent(accentColor, palette.getButtonPressedOpacityPercent());
        int selectedColor = withOpacityPercent(lighten(accentColor, 0.12f), palette.getButtonOpacityPercent());
        // Corner radius is 22dp when the height is not yet known (0 before layout) or above 42dp,
        // else 16dp. E.g. a button measured at 40dp with density 1 gets 16dp.
        button.setBackground(makeSelectorDrawable(0, button.getHeight() <= 0 || button.getHeight() > dp(context, 42) ? 22 : 16, fillColor, selectedColor, pressedColor, strokeColor, 1, 2, context));
        button.setTextColor(parseColorOr(palette.getTextOnAccentHex(), "#FFFFFF"));
    }

    private final void styleAccentImageButton(ImageButton button, Palette palette) {
        Context context = button.getContext();
        int accentColor = parseColorOr(palette.getButtonHex(), "#9E9E9E");
        int fillColor = withOpacityPercent(accentColor, palette.getButtonOpacityPercent());
        int borderColor = parseColorOr(palette.getBorderHex(), "#33FFFFFF");
        int pressedColor = withOpacityPercent(accentColor, palette.getButtonPressedOpacityPercent());
        int selectedColor = withOpacityPercent(lighten(accentColor, 0.12f), palette.getButtonOpacityPercent());
        ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
        // Treated as a circle when both layout sizes are explicit and positive and differ by at
        // most 8dp. E.g. 48x52dp qualifies, while wrap or match sizes (negative values) do not.
        boolean isCircle = layoutParams != null && layoutParams.width > 0 && layoutParams.height > 0 && Math.abs(layoutParams.width - layoutParams.height) <= dp(context, 8);
        // Shape 1 skips the corner radius in makeShapeDrawable, so 999 only matters for the
        // non-circle case; otherwise 16dp corners are used.
        button.setBackground(makeSelectorDrawable(isCircle ? 1 : 0, isCircle ? 999 : 16, fillColor, selectedColor, pressedColor, borderColor, 1, 2, context));
        try {
            button.setImageTintList(ColorStateList.valueOf(parseColorOr(palette.getTextOnAccentHex(), "#FFFFFF")));
        } catch (Exception e) {
        }
    }

    /**
     * Maps percent to alpha as round(p / 100 * 255), e.g. 50 gives 127.5, which rounds to 128. The
     * percent is clamped first, so 130 acts as 100.
     */
    private final int withOpacityPercent(int color, int opacityPercent) {
        return withAlpha(color, MathKt.roundToInt((RangesKt.coerceIn(opacityPercent, 0, 100) / 100.0f) * 255.0f));
    }

    /**
     * Keeps the RGB channels and replaces alpha, clamping it to 0..255.
     */
    private final int withAlpha(int color, int alpha) {
        return Color.argb(RangesKt.coerceIn(alpha, 0, 255), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Moves each channel toward 255 by the given fraction and keeps alpha. E.g. a red channel of
     * 158 with 0.12 gives 158 + round(97 × 0.12) = 158 + 12 = 170.
     */
    private final int lighten(int color, float amount) {
        float safeAmount = RangesKt.coerceIn(amount, 0.0f, 1.0f);
        int red = Color.red(color) + MathKt.roundToInt((255 - Color.red(color)) * safeAmount);
        int green = Color.green(color) + MathKt.roundToInt((255 - Color.green(color)) * safeAmount);
        int blue = Color.blue(color) + MathKt.roundToInt((255 - Color.blue(color)) * safeAmount);
        return Color.argb(Color.alpha(color), RangesKt.coerceIn(red, 0, 255), RangesKt.coerceIn(green, 0, 255), RangesKt.coerceIn(blue, 0, 255));
    }

    /**
     * Tries the value, then the fallback, then the fixed default, each normalized. Since
     * normalizeHex checks only length, Color.parseColor can still throw on non-hex characters, and
     * the catch then returns the fixed default.
     */
    private final int parseColorOr(String value, String fallback) {
        String hex = normalizeHex(value);
        if (hex == null) {
            hex = normalizeHex(fallback);
            if (hex == null) {
                hex = "#E53935";
            }
        }
        try {
            return Color.parseColor(hex);
        } catch (Exception e) {
            return Color.parseColor("#E53935");
        }
    }

    /**
     * StateListDrawable uses the first entry whose states match. Pressed must therefore precede
     * focused, and the empty state set, which matches anything, must come last.
     */
    private final Drawable makeSelectorDrawable(int shape, int cornerDp, int normalFill, int selectedFill, int pressedFill, int strokeColor, int normalStrokeDp, int selectedStrokeDp, Context context) {
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed}, makeShapeDrawable(shape, context, cornerDp, strokeColor, pressedFill, selectedStrokeDp));
        selector.addState(new int[]{android.R.attr.state_focused}, makeShapeDrawable(shape, context, cornerDp, strokeColor, selectedFill, selectedStrokeDp));
        selector.addState(new int[0], makeShapeDrawable(shape, context, cornerDp, strokeColor, normalFill, normalStrokeDp));
        return selector;
    }

    /**
     * The stroke width is converted from dp. For shape 1 no corner radius is set.
     */
    private static final GradientDrawable makeShapeDrawable(int shape, Context context, int cornerDp, int strokeColor, int fillColor, int strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        if (shape != 1) {
            drawable.setCornerRadius(INSTANCE.dp(context, cornerDp));
        }
        drawable.setColor(fillColor);
        drawable.setStroke(INSTANCE.dp(context, strokeDp), strokeColor);
        return drawable;
    }

    private final Context contextOf(View view) {
        return view.getContext();
    }

    /**
     * Converts dp to pixels by display density, rounded. E.g. 42dp at density 2.0 gives 84px, and
     * 1dp at density 1.5 gives 1.5, which rounds to 2px.
     */
    public final int dp(Context context, int dp) {
        return MathKt.roundToInt(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Each hex accessor reads currentPalette, so the first call may load preferences. The int
     * accessors below parse that hex with the matching fixed fallback.
     */
    public final String accentHex(Context context) {
        return currentPalette(context).getAccentHex();
    }

    public final int accentColor(Context context) {
        return parseColorOr(accentHex(context), "#E53935");
    }

    public final String borderHex(Context context) {
        return currentPalette(context).getBorderHex();
    }

    public final int borderColor(Context context) {
        return parseColorOr(borderHex(context), "#33FFFFFF");
    }

    public final String focusHex(Context context) {
        return currentPalette(context).getFocusHex();
    }

    public final int focusColor(Context context) {
        return parseColorOr(focusHex(context), "#FFFFFF");
    }

    public final String textOnAccentHex(Context context) {
        return currentPalette(context).getTextOnAccentHex();
    }

    public final int textOnAccentColor(Context context) {
        return parseColorOr(textOnAccentHex(context), "#FFFFFF");
    }

    /**
     * Null views and views without a background are ignored. Containers of GradientDrawables get
     * their fill color changed in place. Any other background is mutated, wrapped with a tint and
     * set back on the view.
     */
    public final void tintBackground(View view, int color) {
        if (view == null) {
            return;
        }
        Drawable background = view.getBackground();
        if (background == null) {
            return;
        }
        // On in-place success only a redraw is needed, because the background object itself is
        // unchanged.
        if (tintDrawable(background, color)) {
            view.invalidate();
            return;
        }
        try {
            Drawable wrapped = DrawableCompat.wrap(background.mutate());
            DrawableCompat.setTint(wrapped, color);
            view.setBackground(wrapped);
        } catch (Exception e) {
        }
    }

    /**
     * Mirrors setStrokeRecursive but changes the fill color, with mutate() keeping shared drawable
     * state untouched.
     */
    private final boolean tintDrawable(Drawable drawable, int color) {
        if (drawable == null) {
            return false;
        }
        if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).mutate();
            ((GradientDrawable) drawable).setColor(color);
            return true;
        }
        if (drawable instanceof InsetDrawable) {
            return tintDrawable(((InsetDrawable) drawable).getDrawable(), color);
        }
        if (drawable instanceof LayerDrawable) {
            boolean any2 = false;
            for (int i2 = 0; i2 < ((LayerDrawable) drawable).getNumberOfLayers(); i2++) {
                boolean changed2 = tintDrawable(((LayerDrawable) drawable).getDrawable(i2), color);
                if (changed2 || any2) {
                    any2 = true;
                }
            }
            return any2;
        }
        if (drawable instanceof RippleDrawable) {
            boolean any = false;
            for (int i = 0; i < ((RippleDrawable) drawable).getNumberOfLayers(); i++) {
                boolean changed = tintDrawable(((RippleDrawable) drawable).getDrawable(i), color);
                if (changed || any) {
                    any = true;
                }
            }
            return any;
        }
        return false;
    }

    /**
     * strokeDp is passed to setStroke unchanged, so it acts as a pixel width.
     */
    public final void strokeBackground(View view, int color, int strokeDp) {
        if (view == null) {
            return;
        }
        Drawable background = view.getBackground();
        if (background == null) {
            return;
        }
        setStrokeRecursive(background, color, strokeDp);
        view.invalidate();
    }

    /**
     * Sets a card background matching the current focus state, then rebuilds it on every focus
     * change. This replaces any focus listener the view already had, because a view keeps only
     * one.
     */
    public final void setFocusStyle(View view, Context context) {
        if (view == null) {
            return;
        }
        // Mask 60 sets bits 4, 8, 16 and 32, so corner, stroke width, normal fill and selected
        // stroke all take their defaults: 18dp, 2dp, translucent white and the fixed selected
        // color.
        view.setBackground(makeCardDrawable$default(this, context, view.hasFocus(), 0, 0, 0, 0, 60, null));
        view.setOnFocusChangeListener((focusedView, hasFocus) -> applyFocusBackground(context, focusedView, hasFocus));
    }

    private static final void applyFocusBackground(Context context, View view, boolean hasFocus) {
        // Builds a fresh drawable on each focus change with the same defaults as the initial one,
        // choosing selected or normal by hasFocus.
        view.setBackground(makeCardDrawable$default(INSTANCE, context, hasFocus, 0, 0, 0, 0, 60, null));
    }

    /**
     * Bit 2 of the mask replaces refreshRemote with true, whatever value was passed.
     */
    public static void refreshPalette$default(AccentTheme accentTheme, Activity activity, boolean refreshRemote, int mask, Object unused) {
        if ((mask & 2) != 0) {
            refreshRemote = true;
        }
        accentTheme.refreshPalette(activity, refreshRemote);
    }

    /**
     * Touches views directly, so call it on the main thread. The cached or stored palette is
     * applied right away. Only when refreshRemote is true does a non-daemon worker thread fetch,
     * save and reapply a newer palette.
     */
    public final void refreshPalette(Activity activity, boolean refreshRemote) {
        try {
            // PanelApi is initialized before any fetch reads its route, and initialization
            // failures are ignored.
            PanelApi.initialize(activity.getApplicationContext());
        } catch (Exception e) {
        }
        applyPaletteToWindow(activity, currentPalette(activity));
        if (!refreshRemote) {
            return;
        }
        // Fetch the remote palette on a background thread
        ThreadsKt.thread(true, false, null, "accent-remote", -1, new ThemeRefresher(activity));
    }

    /**
     * Uses the accent fill, a 2dp border-colored stroke and the given corner radius. A null button
     * is ignored.
     */
    public static final void styleButton(Button button, Context context, int cornerDp) {
        if (button == null) {
            return;
        }
        AccentTheme theme = INSTANCE;
        button.setBackground(theme.makeRoundedDrawable(context, theme.accentColor(context), theme.borderColor(context), cornerDp, 2));
        button.setTextColor(theme.textOnAccentColor(context));
    }

    public static final void styleDefaultButton(Button button, Context context) {
        if (button == null) {
            return;
        }
        AccentTheme theme = INSTANCE;
        // Same as styleButton with a fixed 16dp corner radius.
        button.setBackground(theme.makeRoundedDrawable(context, theme.accentColor(context), theme.borderColor(context), 16, 2));
        button.setTextColor(theme.textOnAccentColor(context));
    }

    /**
     * Uses fixed translucent colors, not the palette, so cards do not change with the theme.
     */
    public static final void styleCard(View view, Context context, int cornerDp, int strokeDp) {
        if (view == null) {
            return;
        }
        view.setBackground(INSTANCE.makeRoundedDrawable(context, Color.parseColor("#22000000"), Color.argb(32, 255, 255, 255), cornerDp, strokeDp));
    }

    /**
     * Bit 4 of the mask sets the corner radius to 999dp, enough to round the shape fully at icon
     * sizes.
     */
    public static void styleIconView$default(View view, Context context, int cornerDp, int mask, Object unused) {
        if ((mask & 4) != 0) {
            cornerDp = 999;
        }
        styleIconView(view, context, cornerDp);
    }

    /**
     * Fixed translucent fill and 1dp stroke, not palette colors. ImageViews, including
     * ImageButtons, get a fixed image tint, and tint failures are ignored.
     */
    public static final void styleIconView(View view, Context context, int cornerDp) {
        if (view == null) {
            return;
        }
        view.setBackground(INSTANCE.makeRoundedDrawable(context, Color.parseColor("#22FFFFFF"), Color.argb(64, 255, 255, 255), cornerDp, 1));
        if (view instanceof ImageView) {
            try {
                ((ImageView) view).setImageTintList(ColorStateList.valueOf(-1));
            } catch (Exception e) {
            }
        } else if (view instanceof ImageButton) {
            try {
                ((ImageButton) view).setImageTintList(ColorStateList.valueOf(-1));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Ids not found give null views, which styleIconView ignores.
     */
    public static final void styleViews(Activity activity, int... ids) {
        for (int id : ids) {
            styleIconView$default(activity.findViewById(id), activity, 0, 4, null);
        }
    }

    /**
     * Status bar, navigation bar, content root and each listed view all get the same fixed color.
     * Failures for one id are swallowed so the remaining ids are still processed.
     */
    public static final void applyBlackBackground(Activity activity, int... ids) {
        Window window = activity.getWindow();
        if (window != null) {
            window.setStatusBarColor(-16777216);
        }
        Window navigationWindow = activity.getWindow();
        if (navigationWindow != null) {
            navigationWindow.setNavigationBarColor(-16777216);
        }
        View content = activity.findViewById(android.R.id.content);
        if (content != null) {
            content.setBackgroundColor(-16777216);
        }
        for (int id : ids) {
            try {
                View target = activity.findViewById(id);
                if (target != null) {
                    target.setBackgroundColor(-16777216);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Bit 2 nulls the root and bit 4 nulls the progress bar, so both are skipped.
     */
    public static void styleScreen$default(Activity activity, View root, ProgressBar progressBar, View[] interactiveViews, int mask, Object unused) {
        if ((mask & 2) != 0) {
            root = null;
        }
        if ((mask & 4) != 0) {
            progressBar = null;
        }
        styleScreen(activity, root, progressBar, interactiveViews);
    }

    public static final void styleScreen(Activity activity, View root, ProgressBar progressBar, View... interactiveViews) {
        AccentTheme theme = INSTANCE;
        // With mask 2, refreshPalette$default forces refreshRemote to true, so despite the false
        // argument every styleScreen call also starts a remote fetch.
        refreshPalette$default(theme, activity, false, 2, null);
        int accent = theme.accentColor(activity);
        int border = theme.borderColor(activity);
        int on = theme.textOnAccentColor(activity);
        if (root != null) {
            root.setBackgroundColor(-16777216);
        }
        if (progressBar != null) {
            theme.styleProgressBar(progressBar, activity);
        }
        // Buttons only lose their background tint and all-caps; their background is not replaced.
        // ImageButtons get a fully rounded accent pill. Any other view has its background filled
        // with the accent and stroked 2px with the border color.
        for (View view : interactiveViews) {
            if (view instanceof Button) {
                try {
                    ((Button) view).setBackgroundTintList(null);
                } catch (Exception e) {
                }
                ((Button) view).setAllCaps(false);
            } else if (view instanceof ImageButton) {
                ((ImageButton) view).setBackground(INSTANCE.makeRoundedDrawable(activity, accent, border, 999, 2));
                try {
                    ((ImageButton) view).setImageTintList(ColorStateList.valueOf(on));
                } catch (Exception e) {
                }
            } else {
                INSTANCE.tintBackground(view, accent);
                INSTANCE.strokeBackground(view, border, 2);
            }
        }
    }

    /**
     * Tints the progress, its background track and the indeterminate drawable with the accent,
     * then replaces the progress drawable. Failures in either step are swallowed separately.
     */
    public final void styleProgressBar(ProgressBar progressBar, Context context) {
        if (progressBar == null) {
            return;
        }
        int accent = accentColor(context);
        try {
            progressBar.setProgressTintList(ColorStateList.valueOf(accent));
            progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.argb(160, 18, 18, 18)));
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(accent));
        } catch (Exception e) {
        }
        try {
            // Height is 0 before layout, so it falls back to the layout height. That may be a
            // negative size constant, which makeProgressDrawable treats like 0.
            Integer height = progressBar.getHeight();
            if (height.intValue() <= 0) {
                height = null;
            }
            int heightPx;
            if (height != null) {
                heightPx = height;
            } else {
                ViewGroup.LayoutParams layoutParams = progressBar.getLayoutParams();
                heightPx = layoutParams != null ? layoutParams.height : 0;
            }
            // Mask 4 replaces the track color 0 with the default dark translucent track. The
            // measured height and the accent fill are kept as passed.
            progressBar.setProgressDrawable(makeProgressDrawable$default(this, context, heightPx, 0, accent, 4, null));
        } catch (Exception e2) {
        }
    }

    /**
     * Without an accent container nothing happens, not even visibility updates or bindScreen.
     * Otherwise it sets a dark bar background, shows or hides each section by access rules and
     * highlights the selected icon in the accent color.
     */
    public static final void styleMenuItems(Activity activity, Integer selectedIconId) {
        AccentTheme theme = INSTANCE;
        View accentContainer = theme.findAccentContainer(activity);
        if (accentContainer == null) {
            return;
        }
        int accentColor = theme.accentColor(activity);
        GradientDrawable glassBar = new GradientDrawable();
        glassBar.setShape(0);
        // Corner radii come in x,y pairs in the order top-left, top-right, bottom-right,
        // bottom-left, so only the top corners are rounded 20dp.
        glassBar.setCornerRadii(new float[]{theme.dp(activity, 20), theme.dp(activity, 20), theme.dp(activity, 20), theme.dp(activity, 20), 0.0f, 0.0f, 0.0f, 0.0f});
        glassBar.setColor(Color.parseColor("#D5121212"));
        accentContainer.setBackground(glassBar);
        Map<?, ?> pairs = MapsKt.mapOf(TuplesKt.to(R.id.sportsIcon, R.id.sportsTitle), TuplesKt.to(R.id.moviesIcon, R.id.moviesTitle), TuplesKt.to(R.id.liveIcon, R.id.liveTitle), TuplesKt.to(R.id.seriesIcon, R.id.seriesTitle), TuplesKt.to(R.id.homeIcon, R.id.homeTitle));
        try {
            // Rules are refreshed before isSectionVisible reads them. Refresh failures are
            // ignored.
            ContentAccessManager.INSTANCE.refreshRules(activity);
        } catch (Throwable th) {
        }
        for (Map.Entry<?, ?> entry : pairs.entrySet()) {
            int iconId = ((Number) entry.getKey()).intValue();
            int titleId = ((Number) entry.getValue()).intValue();
            ImageView imageView = (ImageView) activity.findViewById(iconId);
            if (imageView == null) {
                continue;
            }
            TextView textView = (TextView) activity.findViewById(titleId);
            // Both the icon and its title follow the same visibility decision. A missing title
            // view is skipped.
            boolean visible = isSectionVisible(activity, iconId);
            ViewParent iconParent = imageView.getParent();
            View parentView = iconParent instanceof View ? (View) iconParent : null;
            if (parentView != null) {
                // The icon's parent is hidden as well, so the slot takes no space.
                parentView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            imageView.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (textView != null) {
                textView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            if (visible) {
                // Null selectedIconId means no item is highlighted, and every visible item uses
                // the fixed color.
                boolean active = selectedIconId != null && iconId == selectedIconId.intValue();
                int iconColor = active ? accentColor : -1;
                ViewParent parent = imageView.getParent();
                View container = parent instanceof View ? (View) parent : null;
                if (container != null) {
                    container.setBackground(null);
                }
                ViewGroup.LayoutParams p = imageView.getLayoutParams();
                if (p != null) {
                    int target = INSTANCE.dp(activity, 24);
                    // Layout params are only reassigned when the size differs, since
                    // setLayoutParams requests a new layout pass.
                    if (p.width != target || p.height != target) {
                        p.width = target;
                        p.height = target;
                        imageView.setLayoutParams(p);
                    }
                }
                int pad = INSTANCE.dp(activity, 2);
                imageView.setPadding(pad, pad, pad, pad);
                try {
                    imageView.setImageTintList(ColorStateList.valueOf(iconColor));
                } catch (Exception e) {
                }
                if (textView != null) {
                    textView.setTextColor(iconColor);
                }
                if (textView != null) {
                    // setTextSize(float) uses sp, so the active title is 11sp bold and the others
                    // 10sp regular.
                    textView.setTextSize(active ? 11.0f : 10.0f);
                }
                if (textView != null) {
                    Typeface resolvedTypeface = active ? Typeface.DEFAULT_BOLD : null;
                    if (resolvedTypeface == null) {
                        resolvedTypeface = Typeface.DEFAULT;
                    }
                    textView.setTypeface(resolvedTypeface);
                }
            }
        }
        try {
            // bindScreen runs after styling. Any Throwable it raises is swallowed.
            NavigationHelper.bindScreen(activity);
        } catch (Throwable th3) {
        }
    }

    /**
     * Looks up three ids in order and returns the first found, or null if none exist.
     */
    private final View findAccentContainer(Activity activity) {
        View containerById = activity.findViewById(R.id.accentContainer);
        if (containerById == null) {
            View containerById2 = activity.findViewById(R.id.accentContainer2);
            if (containerById2 == null) {
                return activity.findViewById(R.id.bottomNav);
            }
            return containerById2;
        }
        return containerById;
    }

    /**
     * Movies, series and live are gated by ContentAccessManager. Every other icon, such as sports
     * or home, is always shown.
     */
    private static final boolean isSectionVisible(Activity activity, int iconId) {
        if (iconId == R.id.moviesIcon) {
            return ContentAccessManager.INSTANCE.canWatchMovies(activity);
        }
        if (iconId == R.id.seriesIcon) {
            return ContentAccessManager.INSTANCE.canWatchSeries(activity);
        }
        if (iconId == R.id.liveIcon) {
            return ContentAccessManager.INSTANCE.canPlayLive(activity);
        }
        return true;
    }

    /**
     * Rectangle with dp-converted corner radius and stroke width, e.g. cornerDp 16 at density 2
     * gives 32px.
     */
    public final GradientDrawable makeRoundedDrawable(Context context, int fillColor, int strokeColor, int cornerDp, int strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(0);
        drawable.setCornerRadius(dp(context, cornerDp));
        drawable.setColor(fillColor);
        drawable.setStroke(dp(context, strokeDp), strokeColor);
        return drawable;
    }

    /**
     * Each mask bit selects a default: 4 corner 18dp, 8 stroke 2dp, 16 translucent white fill, 32
     * the fixed selected stroke color.
     */
    public static GradientDrawable makeCardDrawable$default(AccentTheme accentTheme, Context context, boolean selected, int cornerDp, int strokeDp, int normalFillColor, int selectedStrokeColor, int mask, Object unused) {
        if ((mask & 4) != 0) {
            cornerDp = 18;
        }
        if ((mask & 8) != 0) {
            strokeDp = 2;
        }
        if ((mask & 16) != 0) {
            normalFillColor = Color.argb(34, 255, 255, 255);
        }
        if ((mask & 32) != 0) {
            selectedStrokeColor = -1;
        }
        return accentTheme.makeCardDrawable(context, selected, cornerDp, strokeDp, normalFillColor, selectedStrokeColor);
    }

    /**
     * Selected cards use a fixed fill and strokeDp in selectedStrokeColor. Unselected cards use
     * normalFillColor with a fixed 1dp translucent stroke, so strokeDp only affects the selected
     * look.
     */
    public final GradientDrawable makeCardDrawable(Context context, boolean selected, int cornerDp, int strokeDp, int normalFillColor, int selectedStrokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(0);
        drawable.setCornerRadius(dp(context, cornerDp));
        drawable.setColor(selected ? Color.argb(48, 255, 255, 255) : normalFillColor);
        drawable.setStroke(dp(context, selected ? strokeDp : 1), selected ? selectedStrokeColor : Color.argb(64, 255, 255, 255));
        return drawable;
    }

    /**
     * Bit 2 zeroes the height, bit 4 sets a dark translucent track and bit 8 reads the accent
     * color.
     */
    public static LayerDrawable makeProgressDrawable$default(AccentTheme accentTheme, Context context, int heightPx, int trackColor, int fillColor, int mask, Object unused) {
        if ((mask & 2) != 0) {
            heightPx = 0;
        }
        if ((mask & 4) != 0) {
            trackColor = Color.argb(160, 18, 18, 18);
        }
        if ((mask & 8) != 0) {
            fillColor = accentTheme.accentColor(context);
        }
        return accentTheme.makeProgressDrawable(context, heightPx, trackColor, fillColor);
    }

    public final LayerDrawable makeProgressDrawable(Context context, int heightPx, int trackColor, int fillColor) {
        // Thinner bars get a smaller vertical inset
        int inset = dp(context, 1);
        // At density 2: 6px is within 4dp (8px), so inset 0; 12px is within 8dp (16px), so 2px;
        // 40px gives 4px. A height of 0 or less keeps the 1dp default.
        if (heightPx > 0) {
            if (heightPx <= dp(context, 4)) {
                inset = 0;
            } else if (heightPx <= dp(context, 8)) {
                inset = dp(context, 1);
            } else {
                inset = dp(context, 2);
            }
        }
        GradientDrawable trackBack = new GradientDrawable();
        trackBack.setShape(0);
        // A 999dp radius gives fully rounded ends at any bar height.
        trackBack.setCornerRadius(dp(context, 999));
        trackBack.setColor(trackColor);
        InsetDrawable track = new InsetDrawable(trackBack, 0, inset, 0, inset);
        GradientDrawable fillBack = new GradientDrawable();
        fillBack.setShape(0);
        fillBack.setCornerRadius(dp(context, 999));
        fillBack.setColor(fillColor);
        InsetDrawable fillInset = new InsetDrawable(fillBack, 0, inset, 0, inset);
        // ClipDrawable shows a part of the fill that follows its level, which ProgressBar sets
        // from the progress, using the given gravity and orientation constants.
        ClipDrawable fill = new ClipDrawable(fillInset, 8388611, 1);
        LayerDrawable layer = new LayerDrawable(new DrawableWrapper[]{track, fill});
        // These ids let ProgressBar find the track and the clipped fill layers.
        layer.setId(0, android.R.id.background);
        layer.setId(1, android.R.id.progress);
        return layer;
    }

    /**
     * Immutable holder of the nine palette values, with value equality over all fields. Color
     * strings may be stored unnormalized (bare-color bodies and preference reads), so consumers
     * pass them through parseColorOr.
     */
    public static final class Palette {
        private final String accentHex;
        private final String borderHex;
        private final String buttonHex;
        private final String focusHex;
        private final String textOnAccentHex;
        private final int buttonOpacityPercent;
        private final int buttonPressedOpacityPercent;
        private final int buttonPillOpacityPercent;
        private final String buttonTransparencyMode;

        public Palette(String accentHex, String borderHex, String buttonHex, String focusHex, String textOnAccentHex, int buttonOpacityPercent, int buttonPressedOpacityPercent, int buttonPillOpacityPercent, String buttonTransparencyMode) {
            this.accentHex = accentHex;
            this.borderHex = borderHex;
            this.buttonHex = buttonHex;
            this.focusHex = focusHex;
            this.textOnAccentHex = textOnAccentHex;
            this.buttonOpacityPercent = buttonOpacityPercent;
            this.buttonPressedOpacityPercent = buttonPressedOpacityPercent;
            this.buttonPillOpacityPercent = buttonPillOpacityPercent;
            this.buttonTransparencyMode = buttonTransparencyMode;
        }

        public final String getAccentHex() {
            return this.accentHex;
        }

        public final String getBorderHex() {
            return this.borderHex;
        }

        public final String getButtonHex() {
            return this.buttonHex;
        }

        public final String getFocusHex() {
            return this.focusHex;
        }

        public final String getTextOnAccentHex() {
            return this.textOnAccentHex;
        }

        public final int getButtonOpacityPercent() {
            return this.buttonOpacityPercent;
        }

        public final int getButtonPressedOpacityPercent() {
            return this.buttonPressedOpacityPercent;
        }

        public final int getButtonPillOpacityPercent() {
            return this.buttonPillOpacityPercent;
        }

        @Override
        public String toString() {
            return "Palette(accentHex=" + this.accentHex + ", borderHex=" + this.borderHex + ", buttonHex=" + this.buttonHex + ", focusHex=" + this.focusHex + ", textOnAccentHex=" + this.textOnAccentHex + ", buttonOpacityPercent=" + this.buttonOpacityPercent + ", buttonPressedOpacityPercent=" + this.buttonPressedOpacityPercent + ", buttonPillOpacityPercent=" + this.buttonPillOpacityPercent + ", buttonTransparencyMode=" + this.buttonTransparencyMode + ")";
        }

        @Override
        public int hashCode() {
            // Combines every field in declaration order with multiplier 31, matching the fields
            // equals compares.
            return (((((((((((((((this.accentHex.hashCode() * 31) + this.borderHex.hashCode()) * 31) + this.buttonHex.hashCode()) * 31) + this.focusHex.hashCode()) * 31) + this.textOnAccentHex.hashCode()) * 31) + this.buttonOpacityPercent) * 31) + this.buttonPressedOpacityPercent) * 31) + this.buttonPillOpacityPercent) * 31) + this.buttonTransparencyMode.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Palette)) {
                return false;
            }
            Palette palette = (Palette) other;
            // Intrinsics.areEqual compares with null-safe equals, and the int fields compare by
            // value.
            if (!Intrinsics.areEqual(this.accentHex, palette.accentHex) || !Intrinsics.areEqual(this.borderHex, palette.borderHex) || !Intrinsics.areEqual(this.buttonHex, palette.buttonHex) || !Intrinsics.areEqual(this.focusHex, palette.focusHex) || !Intrinsics.areEqual(this.textOnAccentHex, palette.textOnAccentHex) || this.buttonOpacityPercent != palette.buttonOpacityPercent || this.buttonPressedOpacityPercent != palette.buttonPressedOpacityPercent || this.buttonPillOpacityPercent != palette.buttonPillOpacityPercent || !Intrinsics.areEqual(this.buttonTransparencyMode, palette.buttonTransparencyMode)) {
                return false;
            }
            return true;
        }

        public final String getButtonTransparencyMode() {
            return this.buttonTransparencyMode;
        }
    }
}
