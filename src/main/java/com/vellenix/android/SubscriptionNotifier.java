/*
 * Warns about subscription expiry with a custom dark AlertDialog. checkSubscription compares the
 * expiry time with the current clock and shows a dialog if the account has expired or has three or
 * fewer whole days left. The expired dialog cannot be cancelled, and its button hands off to
 * MacPanelClient.logoutToLogin. The warning dialog's button only dismisses it.
 */
package com.vellenix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SubscriptionNotifier {
    public static final SubscriptionNotifier INSTANCE = new SubscriptionNotifier();

    private SubscriptionNotifier() {
    }

    /**
     * Builds the dialog content by hand; padding and corner radius are raw pixels, not dp, so
     * spacing looks smaller on dense screens.
     */
    private final void showDialog(Activity activity, String title, String message, boolean expired) {
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(60, 60, 60, 40);
        linearLayout.setBackgroundColor(Color.parseColor("#1E1E1E"));

        TextView textView = new TextView(activity);
        textView.setText(title);
        textView.setTextSize(20f);
        textView.setTextColor(Color.parseColor("#FF2B2B"));
        textView.setPadding(0, 0, 0, 20);

        TextView textView2 = new TextView(activity);
        textView2.setText(message);
        textView2.setTextSize(16f);
        textView2.setTextColor(-1);
        textView2.setPadding(0, 0, 0, 40);

        Button button = new Button(activity);
        button.setText(expired ? "Ir para login" : "Entendi");
        button.setTextColor(-1);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(12f);
        gradientDrawable.setColor(Color.parseColor("#FF2B2B"));
        button.setBackground(gradientDrawable);

        linearLayout.addView(textView);
        linearLayout.addView(textView2);
        linearLayout.addView(button);

        // An expired subscription cannot be dismissed; the button leads back to login.
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(linearLayout).setCancelable(!expired).create();

        // The listener is attached after create() because it needs the dialog instance to dismiss
        // it.
        button.setOnClickListener(view -> onDialogButtonClick(expired, activity, dialog, view));

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the layout's own dark color show without the
            // default dialog frame.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.show();
        Window window2 = dialog.getWindow();
        if (window2 != null) {
            // The width is 90% of the screen width, e.g. 972 px on a 1080 px wide screen.
            window2.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9d), -2);
        }
        Window window3 = dialog.getWindow();
        if (window3 != null) {
            window3.setGravity(17);
        }
    }

    /**
     * When expired, this routes to login with a message and a reason string; otherwise it only
     * closes the dialog.
     */
    private static final void onDialogButtonClick(boolean expired, Activity activity, AlertDialog dialog, View view) {
        if (expired) {
            MacPanelClient.INSTANCE.logoutToLogin(activity, "Conta vencida. Faça login novamente após a renovação.", "expired");
        } else {
            dialog.dismiss();
        }
    }

    // expDate is a Unix timestamp in seconds.
    public final void checkSubscription(Activity activity, long expDate) {
        // Zero or negative means no expiry is known, so nothing is shown.
        if (expDate <= 0) {
            return;
        }
        long secondsLeft = expDate - System.currentTimeMillis() / 1000;
        // Integer division truncates, so 3.9 days left (336,960 s) gives 3. Any time under 345,600
        // s (four days) reaches the warning branch.
        long daysLeft = secondsLeft / 86400;
        if (secondsLeft <= 0) {
            showDialog(activity, "Assinatura Vencida", "Sua assinatura está vencida.\nEntre novamente ou fale com seu revendedor para renovar.", true);
        } else if (daysLeft <= 3) {
            showDialog(activity, "Assinatura Próxima do Vencimento", "Sua assinatura vence em " + daysLeft + " dia(s).\nFale com seu revendedor para renovar antes do bloqueio.", false);
        }
    }
}
