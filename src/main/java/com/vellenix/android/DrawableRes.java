/*
 * Holds Android drawable resource ids as public static int fields on a class that cannot be
 * instantiated, so callers read them as DrawableRes.name. The fields are not final, so any code
 * can reassign one at runtime and every later reader sees the new value. StreamingBrowseActivity
 * reads drawable_provider_logo_default for its header logo.
 */
package com.vellenix.android;

/**
 * Abstract with no abstract methods, so it cannot be instantiated and only serves as a holder of
 * static fields.
 */
public abstract class DrawableRes {
    /**
     * A value only has meaning as a drawable id in the resources packaged with the app. Passing
     * one to ImageView.setImageResource loads that drawable. An id missing from the packaged
     * resources makes the lookup throw Resources.NotFoundException.
     */
    public static int drawable_7f08021f = 2131231263;
    public static int drawable_7f080220 = 2131231264;
    public static int drawable_7f080221 = 2131231265;
    public static int drawable_7f080222 = 2131231266;
    public static int drawable_7f080223 = 2131231267;
    public static int drawable_7f080224 = 2131231268;
    public static int drawable_7f080225 = 2131231269;
    public static int drawable_7f080226 = 2131231270;
    public static int drawable_7f080227 = 2131231271;
    public static int drawable_7f080228 = 2131231272;
    public static int drawable_7f080229 = 2131231273;
    public static int drawable_7f08022f = 2131231279;
    public static int drawable_7f080230 = 2131231280;
    public static int drawable_7f080231 = 2131231281;
    public static int drawable_7f08026f = 2131231343;
    // Fallback logo when no provider logo is passed in
    public static int drawable_provider_logo_default = 2131231346;
    public static int drawable_7f080274 = 2131231348;
    public static int drawable_7f0802a0 = 2131231392;
    public static int drawable_7f0802a1 = 2131231393;
    public static int drawable_7f0802ab = 2131231403;
    public static int drawable_7f0802d6 = 2131231446;
    public static int drawable_7f0802d7 = 2131231447;
    public static int drawable_7f080058 = 2131230808;
    public static int drawable_7f08016b = 2131231083;
    public static int drawable_7f08018c = 2131231116;
    public static int drawable_7f08018d = 2131231117;
    public static int drawable_7f08018e = 2131231118;
    public static int drawable_7f08018f = 2131231119;
    public static int drawable_7f080190 = 2131231120;
    public static int drawable_7f080197 = 2131231127;
    public static int drawable_7f080198 = 2131231128;
    public static int drawable_7f080199 = 2131231129;
    public static int drawable_7f08019a = 2131231130;
    public static int drawable_7f08005d = 2131230813;
    public static int drawable_7f08005f = 2131230815;
    public static int drawable_7f080076 = 2131230838;
    public static int drawable_7f080079 = 2131230841;
    public static int drawable_7f080083 = 2131230851;
    public static int drawable_7f080084 = 2131230852;
    public static int drawable_7f080087 = 2131230855;
    public static int drawable_7f080088 = 2131230856;
    public static int drawable_7f080089 = 2131230857;
    public static int drawable_7f08008a = 2131230858;
    public static int drawable_7f0800a1 = 2131230881;
    public static int drawable_7f080145 = 2131231045;
    public static int drawable_7f08014a = 2131231050;
    public static int drawable_7f08014e = 2131231054;
    public static int drawable_7f08014f = 2131231055;
    public static int drawable_7f080151 = 2131231057;
    public static int drawable_7f080154 = 2131231060;
    public static int drawable_7f08015c = 2131231068;
    public static int drawable_7f08015e = 2131231070;
    public static int drawable_7f080160 = 2131231072;
    public static int drawable_7f080163 = 2131231075;
    public static int drawable_7f08019b = 2131231131;
    public static int drawable_7f080164 = 2131231076;
    public static int drawable_7f080167 = 2131231079;
    public static int drawable_7f080168 = 2131231080;
}
