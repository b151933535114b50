/*
 * Stores a reseller id and a logo URL in the "panel_branding" preferences and works out which logo
 * URL to show. saveBrandingFromJson pulls both values out of a server response and hands them to
 * saveBranding, which clamps the id and trims the URL. getBrandedUrl later prefers the saved logo;
 * otherwise it falls back to the given or default URL and tags it with the reseller id.
 * clearBranding empties the file. Every method goes through the application context, so all
 * callers share one preferences file.
 */
package com.vellenix.android;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class BrandingStore {
    public static final BrandingStore INSTANCE = new BrandingStore();

    private BrandingStore() {
    }

    public final void clearBranding(Context context) {
        context.getApplicationContext().getSharedPreferences("panel_branding", 0).edit().clear().apply();
    }

    /**
     * Example: with no saved logo, revendedor_id 7 and originalUrl "logo.png?a=1", the result is
     * "logo.png?a=1&revendedor_id=7". A blank originalUrl falls back to PanelApi's default logo
     * before tagging.
     */
    public final String getBrandedUrl(Context context, String originalUrl) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("panel_branding", 0);
        String storedLogo = sharedPreferences.getString("logo_url", "");
        String savedLogo = StringsKt.trim(storedLogo != null ? storedLogo : "").toString();
        if (!StringsKt.isBlank(savedLogo)) {
            return savedLogo;
        }
        int resellerId = sharedPreferences.getInt("revendedor_id", 0);
        String trimmedUrl = StringsKt.trim(originalUrl).toString();
        String logoUrl = StringsKt.isBlank(trimmedUrl) ? PanelApi.ImageUrls.getLogoUrl() : trimmedUrl;
        if (resellerId > 0) {
            // A URL that already has owner_id= or revendedor_id= is returned unchanged, so the id
            // is never added twice.
            if (!StringsKt.isBlank(logoUrl) && !StringsKt.contains(logoUrl, "owner_id=", false)) {
                if (!StringsKt.contains(logoUrl, "revendedor_id=", false)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(logoUrl);
                    sb.append(StringsKt.contains(logoUrl, "?", false) ? "&" : "?");
                    sb.append("revendedor_id=");
                    sb.append(resellerId);
                    return sb.toString();
                }
            }
        }
        return logoUrl;
    }

    public final void saveBranding(Context context, int resellerId, String logoUrl) {
        // A negative id is stored as 0, which getBrandedUrl treats as having no reseller.
        context.getApplicationContext().getSharedPreferences("panel_branding", 0).edit().putInt("revendedor_id", RangesKt.coerceAtLeast(resellerId, 0)).putString("logo_url", StringsKt.trim(logoUrl).toString()).apply();
    }

    public final void saveBrandingFromJson(Context context, JSONObject json) {
        if (json == null) {
            return;
        }
        JSONObject data = json.optJSONObject("data");
        if (data == null) {
            data = json;
        }
        // The id is looked up in this order: data.revendedor_id, data.owner_id, top-level
        // revendedor_id, top-level owner_id, then 0. Without a "data" object, data is json itself,
        // so the fallbacks repeat the same keys.
        int resellerId = data.optInt("revendedor_id", data.optInt("owner_id", json.optInt("revendedor_id", json.optInt("owner_id", 0))));
        // The logo is tried as data.logo_url, then data.revenda_logo_url, then json.logo_url, then
        // json.revenda_logo_url. A blank result is still saved and overwrites any earlier logo.
        String logoUrl = data.optString("logo_url");
        if (StringsKt.isBlank(logoUrl)) {
            logoUrl = data.optString("revenda_logo_url");
        }
        if (StringsKt.isBlank(logoUrl)) {
            logoUrl = json.optString("logo_url");
        }
        saveBranding(context, resellerId, StringsKt.isBlank(logoUrl) ? json.optString("revenda_logo_url") : logoUrl);
    }
}
