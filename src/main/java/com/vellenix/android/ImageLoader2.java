package com.vellenix.android;

import D1.d_2;

import M.b_2;

import V.o_2;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;

public final class ImageLoader2 {
    public static final ImageLoader2 instance = new ImageLoader2();
  private  ImageLoader2(){
  }
  /**
   * Bit 4 of mask means resId was not supplied, so the placeholder drawable is used instead.
   */
  public static void loadResource$default(ImageLoader2 loader,Activity activity,ImageView imageView,int resId,int mask,Object marker){
    if((mask & 4) != 0){
      resId = DrawableIds.placeholder;
    }
    loader.loadResource(activity,imageView,resId);
  }
  public final void loadUrl(Activity activity,ImageView imageView,String url){
    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
    // Both the width and the height of the screen pass through fixed bounds (360 and 900, 640 and
    // 1600) before being used as the target size.
    int size = d_2.i(metrics.widthPixels,360,900);
    int size_2 = d_2.i(metrics.heightPixels,640,1600);
    e0.h_2 options = new e0.h_2();
    options = (e0.h_2) options.R(size,size_2);
    options = (e0.h_2) options.m(o_2.e);
    options = (e0.h_2) options.r(b_2.PREFER_RGB_565);
    options = (e0.h_2) options.d();
    options = (e0.h_2) options.k();
    options = (e0.h_2) options.d0(7000);
    com.bumptech.glide.c_2.u(activity).z(url).a(options.j(O.j_2.a)).w0(imageView);
  }
  public final void loadResource(Activity activity,ImageView imageView,int resId){
    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
    int size = d_2.i(metrics.widthPixels,360,900);
    int size_2 = d_2.i(metrics.heightPixels,640,1600);
    e0.h_2 options = new e0.h_2();
    options = (e0.h_2) options.R(size,size_2);
    options = (e0.h_2) options.m(o_2.e);
    options = (e0.h_2) options.r(b_2.PREFER_RGB_565);
    options = (e0.h_2) options.d();
    options = (e0.h_2) options.k();
    com.bumptech.glide.c_2.u(activity).x(resId).a(options.j(O.j_2.b)).w0(imageView);
  }
  public final void loadIcon(Activity activity,ImageView imageView,String iconUrl,int sizeDp){
    // sizeDp is converted from dp to pixels (unit 1 is TypedValue.COMPLEX_UNIT_DIP) and used for a
    // square target.
    int size = d_2.i((int) TypedValue.applyDimension(1,sizeDp,activity.getResources().getDisplayMetrics()),48,260);
    String brandedUrl = BrandingStore.instance.getBrandedUrl(activity,iconUrl);
    e0.h_2 options = new e0.h_2();
    options = (e0.h_2) options.R(size,size);
    options = (e0.h_2) options.q();
    options = (e0.h_2) options.k();
    options = (e0.h_2) options.d0(7000);
    com.bumptech.glide.c_2.u(activity).z(brandedUrl).a(options.j(O.j_2.a)).w0(imageView);
  }
  /**
   * Blank URLs are skipped. Only URLs containing both "logo.php" and "app_image=1" are rewritten
   * through BrandingStore. The load uses the application context rather than the activity, and any
   * exception is ignored.
   */
  public final void preloadImage(Activity activity,String url){
    if(G1.n_2.u(url)){
      return;
    }
    if(G1.n_2.A(url,"logo.php",false,2,null)){
      boolean appImage = G1.n_2.A(url,"app_image=1",false,2,null);
      if(appImage){
        url = BrandingStore.instance.getBrandedUrl(activity,url);
      }
    }
    try {
      e0.h_2 options = new e0.h_2();
      options = (e0.h_2) options.R(360,360);
      options = (e0.h_2) options.q();
      options = (e0.h_2) options.k();
      options = (e0.h_2) options.d0(5000);
      com.bumptech.glide.c_2.v(activity.getApplicationContext()).z(url).a(options.j(O.j_2.a)).E0();
    } catch(Exception ignored) {
    }
  }
}
