/*
 * Wires a side drawer into any activity whose layout has the overlay and sliding-panel views.
 * bindScreen fills the user label and avatar, attaches listeners to the open and close buttons,
 * the overlay, the panel, the logout button and eight navigation items, and shows or hides the
 * retro-games item from RetroAccessGate. The overlay's visibility is the only open or closed
 * state: openSidePanel acts only while it is not VISIBLE, closeSidePanel only while it is, and the
 * close animation's end action hides it. A navigation tap closes the drawer, then starts the
 * target screen and finishes the current one.
 */
package com.vellenix.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class NavigationHelper {
   public static final NavigationHelper instance = new NavigationHelper();

   private NavigationHelper() {
   }

   /**
    * Shows the overlay at alpha 0 and puts the panel at its closed offset before animating, so the
    * panel always slides in from off-screen while the overlay fades in over 140 ms.
    */
   public static final void openSidePanel(Activity activity) {
      View overlay = activity.findViewById(ViewIds.overlayPanel);
      if (overlay == null) {
         return;
      }

      View panel = activity.findViewById(ViewIds.slidingPanel);
      if (panel == null) {
         return;
      }

      // A visible overlay (0 is VISIBLE) means the drawer is open or still closing, so the call
      // does nothing.
      if (overlay.getVisibility() == 0) {
         return;
      }

      overlay.setVisibility(0);
      overlay.setAlpha(0.0F);
      panel.setTranslationX(instance.getClosedOffset(panel));
      overlay.animate().alpha(1.0F).setDuration(140L).start();
      panel.animate().translationX(0.0F).setDuration(180L).start();
   }

   /**
    * Slides the panel to its closed offset and fades the overlay out over 160 ms. The overlay
    * stays VISIBLE until the fade ends, so a second close during the fade restarts both animations
    * instead of returning.
    */
   public static final void closeSidePanel(Activity activity) {
      View overlay = activity.findViewById(ViewIds.overlayPanel);
      if (overlay == null) {
         return;
      }

      View panel = activity.findViewById(ViewIds.slidingPanel);
      if (panel == null) {
         return;
      }

      if (overlay.getVisibility() != 0) {
         return;
      }

      panel.animate().translationX(instance.getClosedOffset(panel)).setDuration(160L).start();
      // finishClose runs only after the fade; it sets the overlay GONE and puts the panel back at
      // translation 0, which is why openSidePanel re-applies the closed offset first.
      overlay.animate().alpha(0.0F).setDuration(160L).withEndAction(() -> finishClose(overlay, panel)).start();
   }

   /**
    * Example: a panel 280 px wide gives -280, placing it fully to the left; before layout the
    * width is 0, so -320 is used.
    */
   private final float getClosedOffset(View panel) {
      float width = (float)panel.getWidth();
      return width > 0.0F ? -width : -320.0F;
   }

   /**
    * Returns before binding anything when the overlay or sliding panel is missing; every other
    * view is optional and skipped when null.
    */
   public static final void bindScreen(Activity activity) {
      String user = "";
      View overlay = activity.findViewById(ViewIds.overlayPanel);
      if (overlay == null) {
         return;
      }

      View panel = activity.findViewById(ViewIds.slidingPanel);
      if (panel == null) {
         return;
      }

      View openButton = activity.findViewById(ViewIds.openPanelButton);
      View closeButton = activity.findViewById(ViewIds.closePanelButton);
      ImageView avatar = (ImageView)activity.findViewById(ViewIds.avatarImage);
      TextView userLabel = (TextView)activity.findViewById(ViewIds.userLabel);

      try {
         // Guest mode always shows "Modo grátis". Otherwise the stored name is used, or "Usuário"
         // when StringsKt.isBlank holds for it. Any error leaves the label unchanged, and binding continues.
         String storedUser = activity.getSharedPreferences("iptv", 0).getString("user", "");
         String trimmedUser;
         // A null stored value leaves user as the empty string, which the blank check below then
         // replaces unless guest mode applies.
         if (storedUser != null) {
            trimmedUser = StringsKt.trim(storedUser).toString();
         } else {
            trimmedUser = null;
         }

         if (trimmedUser != null) {
            user = trimmedUser;
         }

         if (userLabel != null) {
            if (GuestAccess.isGuestMode(activity)) {
               user = "Modo grátis";
            } else if (StringsKt.isBlank(user)) {
               user = "Usuário";
            }

            userLabel.setText(user);
         }
      } catch (Throwable e) {
      }

      if (avatar != null) {
         // A failing logo load is swallowed so the listeners below are still attached.
         try {
            ImageLoader2.instance.loadIcon(activity, avatar, PanelApi.ImageUrls.getLogoUrl(), 62);
         } catch (Throwable e) {
         }
      }

      if (openButton != null) {
         openButton.setOnClickListener(view -> onOpenButtonClick(activity, view));
      }

      if (closeButton != null) {
         closeButton.setOnClickListener(view -> onCloseButtonClick(activity, view));
      }

      overlay.setOnClickListener(view -> onOverlayClick(activity, view));
      panel.setOnClickListener(view -> onPanelClick(view));
      View retroGamesNav = activity.findViewById(ViewIds.retroGamesNavItem);
      if (retroGamesNav != null) {
         // Sets visibility from the gate's current answer (8 is GONE, 0 is VISIBLE); the callback
         // may change it again once the refresh reports.
         retroGamesNav.setVisibility(!RetroAccessGate.INSTANCE.isEnabled(activity) ? 8 : 0);
      }

      final class RetroAccessCallback extends Lambda implements kotlin.jvm.functions.Function1 {
         RetroAccessCallback() {
            super(1);
         }

         public final void onResult(boolean allowed) {
            // The result can come back after the screen has closed, so the view is changed only
            // while the activity is neither finishing nor destroyed.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
               if (retroGamesNav != null) {
                  retroGamesNav.setVisibility(allowed ? 0 : 8);
               }
            }
         }

         @Override
         public Object invoke(Object o) {
            this.onResult((Boolean)o);
            return kotlin.Unit.INSTANCE;
         }
      }

      RetroAccessGate.refreshAccessStateWithDefaults(RetroAccessGate.INSTANCE, activity, false, new RetroAccessCallback(), 2, null);
      NavigationHelper navigation = instance;
      // Each call attaches a listener that opens the given screen; ids missing from the layout are
      // skipped.
      navigation.bindNavItem(activity, ViewIds.homeNavItem, HomeActivity.class);
      navigation.bindNavItem(activity, ViewIds.liveNavItem, LiveActivity.class);
      navigation.bindNavItem(activity, ViewIds.moviesNavItem, MoviesActivity.class);
      navigation.bindNavItem(activity, ViewIds.seriesNavItem, SeriesActivity.class);
      navigation.bindNavItem(activity, ViewIds.favoritesNavItem, FavoritesActivity.class);
      navigation.bindNavItem(activity, ViewIds.retroGamesNavItem, RetroGamesActivity.class);
      navigation.bindNavItem(activity, ViewIds.downloadsNavItem, DownloadsActivity.class);
      navigation.bindNavItem(activity, ViewIds.configNavItem, ConfigActivity.class);
      View logoutButton = activity.findViewById(ViewIds.logoutButton);
      if (logoutButton != null) {
         logoutButton.setOnClickListener(view -> logout(activity, view));
      }
   }

   private final void bindNavItem(Activity activity, int viewId, Class target) {
      View item = activity.findViewById(viewId);
      if (item != null) {
         item.setOnClickListener(view -> navigateTo(activity, target, view));
      }
   }

   private static final void navigateTo(Activity activity, Class target, View view) {
      // The drawer closes on every tap; tapping the item for the current screen ends there, so
      // that screen is not restarted.
      closeSidePanel(activity);
      if (Intrinsics.areEqual(activity.getClass(), target)) {
         return;
      }

      // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
      Intent intent = new Intent(activity, target).addFlags(603979776);
      // When GuestAccess refuses the intent, the premium dialog appears and the current screen
      // stays open.
      if (!GuestAccess.canStartActivity(activity, intent)) {
         GuestAccess.showPremiumDialogWithDefaults(activity, false, 2, null);
         return;
      }

      // Finishing after the start, with a fade in each direction, replaces the current screen
      // instead of stacking the new one on top of it.
      activity.startActivity(intent);
      activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
      activity.finish();
   }

   private static final void onOpenButtonClick(Activity activity, View view) {
      openSidePanel(activity);
   }

   private static final void onCloseButtonClick(Activity activity, View view) {
      closeSidePanel(activity);
   }

   private static final void onOverlayClick(Activity activity, View view) {
      closeSidePanel(activity);
   }

   // Swallows clicks on the panel itself
   private static final void onPanelClick(View view) {
   }

   /**
    * Clears every key in the PlayerPrefs file, ignoring any failure, then hands off to
    * MacPanelClient.logoutToLogin with the message and "app_logout" strings.
    */
   private static final void logout(Activity activity, View view) {
      try {
         activity.getSharedPreferences("PlayerPrefs", 0).edit().clear().apply();
      } catch (Throwable e) {
      }

      MacPanelClient.INSTANCE.logoutToLogin(activity, "Sessão encerrada.", "app_logout");
      activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
   }

   /**
    * End action of the close fade in closeSidePanel.
    */
   private static final void finishClose(View overlay, View panel) {
      overlay.setVisibility(8);
      panel.setTranslationX(0.0F);
   }
}
