/*
 * Supplies the Cast framework's options. They hold the receiver app id from a string resource, a
 * media notification with rewind, play/pause and stop actions, expanded controls in
 * ExpandedControlsActivity, a custom image picker, launch options and the reconnection service.
 * The framework calls getCastOptions with a Context; CastImagePicker then chooses artwork from
 * media metadata whenever images are needed.
 */
package com.vellenix.android;

import android.content.Context;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.common.images.WebImage;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class CastOptionsProvider implements OptionsProvider {
   /**
    * Order matters: the compact-view indices in getCastOptions refer to positions in this list.
    */
   private final List<String> notificationActions() {
      return CollectionsKt.listOf(new String[]{"com.google.android.gms.cast.framework.action.REWIND", "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK", "com.google.android.gms.cast.framework.action.STOP_CASTING"});
   }

   @Override
   public CastOptions getCastOptions(Context context) {
      String receiverAppId = context.getString(ResourceIdsC.castReceiverAppId);
      // Compact indices {1, 2} pick the second and third actions, i.e. toggle playback and stop
      // casting; the rewind action appears only in the expanded notification.
      NotificationOptions notificationOptions = (new NotificationOptions.Builder()).setActions(this.notificationActions(), new int[]{1, 2}).setTargetActivityClassName(ExpandedControlsActivity.class.getName()).build();
      CastMediaOptions mediaOptions = (new com.google.android.gms.cast.framework.media.CastMediaOptions.Builder()).setImagePicker(new CastOptionsProvider.CastImagePicker()).setMediaSessionEnabled(true).setNotificationOptions(notificationOptions).setExpandedControllerActivityClassName(ExpandedControlsActivity.class.getName()).build();
      // Lets the session launch on receivers that accept Android receiver apps.
      LaunchOptions launchOptions = (new com.google.android.gms.cast.LaunchOptions.Builder()).setAndroidReceiverCompatible(true).build();
      // The reconnection service lets the framework rejoin a session that dropped.
      CastOptions castOptions = (new com.google.android.gms.cast.framework.CastOptions.Builder()).setLaunchOptions(launchOptions).setEnableReconnectionService(true).setReceiverApplicationId(receiverAppId).setCastMediaOptions(mediaOptions).build();
      return castOptions;
   }

   @Override
   public List<SessionProvider> getAdditionalSessionProviders(Context context) {
      // null means no session providers beyond the default Cast one.
      return null;
   }

   private static final class CastImagePicker extends ImagePicker {
      public CastImagePicker() {
      }

      @Override
      public WebImage onPickImage(MediaMetadata mediaMetadata, ImageHints hints) {
         if (mediaMetadata != null && mediaMetadata.getImages() != null) {
            if (mediaMetadata.getImages().isEmpty()) {
               return null;
            } else if (mediaMetadata.getImages().size() == 1) {
               return mediaMetadata.getImages().get(0);
            } else if (hints.getType() == 0) {
               return mediaMetadata.getImages().get(0);
            } else {
               return mediaMetadata.getImages().get(1);
            }
         } else {
            return null;
         }
      }
   }
}
