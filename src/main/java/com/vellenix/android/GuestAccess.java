/*
 * Decides what a guest-mode session may open and shows the premium upsell when it may not. The
 * guest flag lives in the "iptv" shared preferences under "guest_public_mode": isGuestMode reads
 * it and clearGuestMode writes false. startActivityGuarded asks canStartActivity and either starts
 * the screen or shows the premium dialog. Choosing premium clears the flag and restarts at the
 * login screen. When the dialog comes from a preview with no free channels, declining or
 * cancelling finishes the activity. isFreeContent classifies items as free by their category name.
 */
package com.vellenix.android;

import kotlin.text.StringsKt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.Toast;

import java.util.Locale;

public final class GuestAccess {

   public static final GuestAccess INSTANCE = new GuestAccess();

   private GuestAccess() {
   }

   // In guest mode only the home, login, live and TV player screens may be opened
   public static final boolean canStartActivity(Context context, Intent intent) {
      if (!isGuestMode(context)) {
         return true;
      } else {
         String cls = null;
         if (intent != null) {
            ComponentName component = intent.getComponent();
            if (component != null) {
               cls = component.getClassName();
            }
         }

         // A null intent, a missing component or an implicit intent all reduce to an empty name,
         // which the blank check then lets through.
         if (cls == null) {
            cls = "";
         }

         if (StringsKt.isBlank(cls)) {
            return true;
         } else if (StringsKt.endsWith(cls, ".HomeActivity", false)) {
            return true;
         } else if (StringsKt.endsWith(cls, ".LoginActivity", false)) {
            return true;
         } else if (StringsKt.endsWith(cls, ".LiveActivity", false)) {
            return true;
         } else {
            return StringsKt.endsWith(cls, ".PlayerActivityTv", false);
         }
      }
   }

   public static final void clearGuestMode(Context context) {
      // Mode 0 is a private preferences file, and apply writes in the background. Any exception is
      // swallowed, so callers never see a failure.
      try {
         context.getSharedPreferences("iptv", 0).edit().putBoolean("guest_public_mode", false).apply();
      } catch (Exception e) {
      }

   }

   public static final void disableGuestMode(Context context) {
      // Has the same effect as clearGuestMode; both names end in the same preference write.
      clearGuestMode(context);
   }

   public static final boolean isFreeChannel(MovieItem channel) {
      if (channel == null) {
         return false;
      } else {
         return isFreeContent(channel.getCategory());
      }
   }

   public static final boolean isFreeContent(String groupName) {
      // Trims and lowercases with Locale.ROOT, and null becomes empty, which fails every test.
      // Example: " FREE Movies" becomes "free movies" and passes the startsWith "free" test, while
      // "Canais Grátis" passes the contains test.
      String rawName = groupName != null ? StringsKt.trim(groupName).toString() : null;
      String safeName = rawName;
      if (rawName == null) {
         safeName = "";
      }

      String lowerName = safeName.toLowerCase(Locale.ROOT);
      return StringsKt.contains(lowerName, "gr\u00e1tis", false)
         || StringsKt.contains(lowerName, "gratis", false)
         || StringsKt.startsWith(lowerName, "publico", false)
         || StringsKt.startsWith(lowerName, "p\u00fablico", false)
         || StringsKt.startsWith(lowerName, "free", false);
   }

   public static final boolean isGuestMode(Context context) {
      try {
         // Any exception here reads as "not guest", so a preferences failure leaves screens
         // unrestricted.
         return context.getSharedPreferences("iptv", 0).getBoolean("guest_public_mode", false);
      } catch (Exception e) {
         return false;
      }
   }

   public static final void showPremiumDialog(Activity activity, boolean fromPreviewNoFreeChannels) {
      // Nothing is shown once the activity is finishing or destroyed, because a dialog cannot
      // attach to its window.
      if (!activity.isFinishing() && !activity.isDestroyed()) {
         try {
            AlertDialog dialog = new AlertDialog.Builder(activity)
               .setTitle("Conteúdo Premium")
               .setMessage("Você está usando o modo grátis. Canais Brasil e conteúdos públicos ficam liberados. Séries, downloads, favoritos, jogos e catálogo completo são exclusivos para assinantes.")
               .setPositiveButton("Entrar como Premium", (dialogInterface, i) -> onPremiumChosen(activity, dialogInterface, i))
               .setNegativeButton("Continuar grátis", (dialogInterface, i) -> onContinueFreeChosen(fromPreviewNoFreeChannels, activity, dialogInterface, i))
               .create();
            // From the no-free-channels preview, outside taps do not dismiss the dialog. The user
            // must pick a button or press back, and both paths finish the activity.
            dialog.setCanceledOnTouchOutside(!fromPreviewNoFreeChannels);
            dialog.setOnCancelListener(dialogInterface -> onDialogCancelled(fromPreviewNoFreeChannels, activity, dialogInterface));
            dialog.setOnShowListener(dialogInterface -> onDialogShown(dialog, dialogInterface));
            dialog.show();
         } catch (Exception e) {
            // If building or showing the dialog throws, a long toast (1 is Toast.LENGTH_LONG)
            // stands in for it, and the preview case still finishes.
            Toast.makeText(activity, "Conteúdo disponível somente no Premium", 1).show();
            if (fromPreviewNoFreeChannels) {
               activity.finish();
            }
         }
      }
   }

   public static void showPremiumDialogWithDefaults(Activity activity, boolean fromPreviewNoFreeChannels, int i, Object o) {
      // Bit 2 of i means the caller omitted the flag, which forces false; o is ignored.
      // startActivityGuarded always passes 2, so its dialog never finishes the activity.
      if ((i & 2) != 0) {
         fromPreviewNoFreeChannels = false;
      }

      showPremiumDialog(activity, fromPreviewNoFreeChannels);
   }

   public static final void startActivityGuarded(Activity activity, Intent intent) {
      if (canStartActivity(activity, intent)) {
         activity.startActivity(intent);

         try {
            // The fade transition is cosmetic; if it fails, the activity has already been started.
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
         } catch (Exception e) {
         }

      } else {
         showPremiumDialogWithDefaults(activity, false, 2, null);
      }
   }

   private static final void onPremiumChosen(Activity activity, DialogInterface dialogInterface, int i) {
      clearGuestMode(activity);
      // 268468224 is FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK (0x10000000 + 0x8000). This
      // empties the back stack, so login opens in a fresh task after the guest flag is cleared.
      activity.startActivity(new Intent(activity, LoginActivity.class).addFlags(268468224));
      activity.finish();
   }

   private static final void onContinueFreeChosen(boolean fromPreviewNoFreeChannels, Activity activity, DialogInterface dialogInterface, int i) {
      if (fromPreviewNoFreeChannels) {
         activity.finish();
      }

   }

   private static final void onDialogCancelled(boolean fromPreviewNoFreeChannels, Activity activity, DialogInterface dialogInterface) {
      if (fromPreviewNoFreeChannels) {
         activity.finish();
      }

   }

   private static final void onDialogShown(AlertDialog dialogRef, DialogInterface dialogInterface) {
      try {
         // -1 and -2 are BUTTON_POSITIVE and BUTTON_NEGATIVE, and the buttons exist only once
         // shown, hence the show listener. Color -1 is opaque white and -3355444 is 0xFFCCCCCC, a
         // light grey.
         Button positive = dialogRef.getButton(-1);
         if (positive != null) {
            positive.setTextColor(-1);
         }
      } catch (Exception e) {
      }

      try {
         Button negative = dialogRef.getButton(-2);
         if (negative != null) {
            negative.setTextColor(-3355444);
         }
      } catch (Exception e) {
      }

   }
}
