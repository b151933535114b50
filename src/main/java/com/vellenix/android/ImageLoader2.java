/*
 * Loads images into ImageViews, or into Glide's cache ahead of time, through one shared instance.
 * Remote images and bundled drawables are sized from the screen, clamped to fixed ranges, decoded
 * as RGB_565 and shown without animation. Icons are sized from a dp value and loaded from a URL
 * rewritten by BrandingStore. Remote loads use a full disk cache and a timeout, while drawable
 * loads skip the disk cache.
 */
package com.vellenix.android;

import kotlin.text.StringsKt;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

import kotlin.ranges.RangesKt;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;

public final class ImageLoader2 {
    public static final ImageLoader2 instance = new ImageLoader2();
  private  ImageLoader2(){
  }
  /**
   * Default-argument bridge: bit 4 in mask means the caller left out resId, so the placeholder
   * drawable is used. The marker argument is ignored.
   */
  public static void loadResource$default(ImageLoader2 loader,Activity activity,ImageView imageView,int resId,int mask,Object marker){
    if((mask & 4) != 0){
      resId = DrawableIds.placeholder;
    }
    loader.loadResource(activity,imageView,resId);
  }
  public final void loadUrl(Activity activity,ImageView imageView,String url){
    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
    // The screen size is clamped before it becomes the target size. For example, a 1080×2400
    // screen gives 900×1600, and a 320×480 screen gives 360×640.
    int size = RangesKt.coerceIn(metrics.widthPixels,360,900);
    int size_2 = RangesKt.coerceIn(metrics.heightPixels,640,1600);
    RequestOptions options = new RequestOptions();
    options = (RequestOptions) options.override(size,size_2);
    options = (RequestOptions) options.downsample(DownsampleStrategy.CENTER_OUTSIDE);
    options = (RequestOptions) options.format(DecodeFormat.PREFER_RGB_565);
    options = (RequestOptions) options.centerInside();
    options = (RequestOptions) options.dontAnimate();
    // Allows a 7000 ms network timeout for a remote URL. The drawable path below has no timeout
    // step.
    options = (RequestOptions) options.timeout(7000);
    Glide.with(activity).load(url).apply(options.diskCacheStrategy(DiskCacheStrategy.ALL)).into(imageView);
  }
  public final void loadResource(Activity activity,ImageView imageView,int resId){
    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
    int size = RangesKt.coerceIn(metrics.widthPixels,360,900);
    int size_2 = RangesKt.coerceIn(metrics.heightPixels,640,1600);
    RequestOptions options = new RequestOptions();
    options = (RequestOptions) options.override(size,size_2);
    options = (RequestOptions) options.downsample(DownsampleStrategy.CENTER_OUTSIDE);
    options = (RequestOptions) options.format(DecodeFormat.PREFER_RGB_565);
    options = (RequestOptions) options.centerInside();
    options = (RequestOptions) options.dontAnimate();
    // Drawables come from the APK, so this request uses no disk cache.
    Glide.with(activity).load(resId).apply(options.diskCacheStrategy(DiskCacheStrategy.NONE)).into(imageView);
  }
  public final void loadIcon(Activity activity,ImageView imageView,String iconUrl,int sizeDp){
    // Unit 1 is TypedValue.COMPLEX_UNIT_DIP. For example, 40 dp at density 3.0 gives 120 px, which
    // stays inside 48..260. Then 10 dp at density 2.0 gives 20 px, which is raised to 48.
    int size = RangesKt.coerceIn((int) TypedValue.applyDimension(1,sizeDp,activity.getResources().getDisplayMetrics()),48,260);
    // The icon URL is passed through BrandingStore in every case. preloadImage does this only for
    // certain URLs.
    String brandedUrl = BrandingStore.INSTANCE.getBrandedUrl(activity,iconUrl);
    RequestOptions options = new RequestOptions();
    options = (RequestOptions) options.override(size,size);
    options = (RequestOptions) options.fitCenter();
    options = (RequestOptions) options.dontAnimate();
    options = (RequestOptions) options.timeout(7000);
    Glide.with(activity).load(brandedUrl).apply(options.diskCacheStrategy(DiskCacheStrategy.ALL)).into(imageView);
  }
  public final void preloadImage(Activity activity,String url){
    // A blank URL starts no request.
    if(StringsKt.isBlank(url)){
      return;
    }
    // The URL is rewritten only when it contains both "logo.php" and "app_image=1". Any other URL
    // is preloaded as given.
    if(StringsKt.contains(url, "logo.php", false)){
      boolean appImage = StringsKt.contains(url, "app_image=1", false);
      if(appImage){
        url = BrandingStore.INSTANCE.getBrandedUrl(activity,url);
      }
    }
    try {
      RequestOptions options = new RequestOptions();
      options = (RequestOptions) options.override(360,360);
      options = (RequestOptions) options.fitCenter();
      options = (RequestOptions) options.dontAnimate();
      options = (RequestOptions) options.timeout(5000);
      // Uses the application context so the preload is not bound to the activity. Glide's
      // preload() fills the cache at 360×360 with a 5000 ms timeout. Any exception here is
      // swallowed, so a failed preload is silent.
      Glide.with(activity.getApplicationContext()).load(url).apply(options.diskCacheStrategy(DiskCacheStrategy.ALL)).preload();
    } catch(Exception ignored) {
    }
  }
}
