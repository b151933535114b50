/*
 * Shows a menu of five sections and, on a tap, hides it and opens the detail container with
 * exactly one pane bound for that section; back closes the pane again. The detail title doubles as
 * the section's identity: background work for the profile rebinds only while the title is still
 * "Perfil" and the pane is showing. Profile data comes from the local UserDatabase first and from
 * ProfileSync on worker threads, which then post back to the main thread. Both the catalogue
 * update and a server switch end in openCatalogLoader, which seeds the "iptv" download prefs and
 * hands over to SplashActivity. Player choices go straight to the "player" prefs, and theme
 * choices go to ThemeStore and then to AccentTheme from a worker thread.
 */
package com.vellenix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * Settings screen: a menu of sections and one detail pane at a time (profile, catalogue update,
 * player, server, theme). Back closes an open detail before leaving the screen.
 */
public final class ConfigActivity extends Activity {

    /**
     * Lets onActivityResult tell the photo picker's result apart from any other result the
     * activity receives.
     */
    private static final int REQUEST_PROFILE_PHOTO = 4101;

    /**
     * openSection switches on the index into this list (0 profile, 1 update, 2 player, 3 server,
     * anything else theme), and the profile refresh checks compare the title against "Perfil", so
     * order and that label must stay in step with the code.
     */
    private static final List<String> SECTIONS = CollectionsKt.listOf("Perfil", "Atualizar catálogo", "Player", "Servidor", "Tema");
    /**
     * Index 0 is the automatic (panel) theme; the others are ThemeStore's built-in names.
     */
    private static final List<String> THEME_LABELS = CollectionsKt.listOf("Automático (painel)", "Premium", "Premium 2", "Premium 3", "Web", "Classic");
    /**
     * Same length and order as THEME_LABELS, because bindThemes and applyTheme use one list
     * position for both lists; position 0 takes the AUTO branch in applyTheme and no name is saved
     * for it.
     */
    private static final List<String> THEME_NAMES = CollectionsKt.listOf("", "premium", "premium_2", "premium_3", "web", "classic");

    private ListView listConfigMenu;
    private View configDetail;
    private TextView txtDetailTitle;
    /**
     * All five detail views share one container; openSection hides every one of them before
     * showing the chosen one.
     */
    private View sectionProfile, sectionUpdate, sectionPlayer;
    private ListView listServers, listThemes;
    private ImageView imgProfilePhoto;
    private EditText inputProfileName, inputProfileWhatsApp;
    /**
     * Snapshot from the last bindServers; confirmServer indexes it by list position, so it must
     * match the names in the adapter. Empty until the server pane has been opened.
     */
    private List<MultiServerManager.ServerProfile> servers = CollectionsKt.emptyList();

    /**
     * ProfileSyncAction refreshes the profile pane only while it is the one on screen.
     */
    static boolean isDetailVisible(ConfigActivity activity) {
        // Only tells whether some pane is open, not which one; callers pair it with
        // getDetailTitle. In guest mode onCreate returns before the views are found, so the null
        // check makes this false.
        return activity.configDetail != null && activity.configDetail.getVisibility() == View.VISIBLE;
    }

    static String getDetailTitle(ConfigActivity activity) {
        // Empty when the title view was never found, as in guest mode.
        return activity.txtDetailTitle == null ? "" : activity.txtDetailTitle.getText().toString();
    }

    /**
     * Hook for ProfileSyncAction; bindProfile sets view contents, so it must be called on the main
     * thread.
     */
    static void refreshProfileDetail(ConfigActivity activity) {
        activity.bindProfile();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PanelApi.initialize(this);
        // Returning here skips setContentView, so every view field stays null; onBackPressed and
        // the static helpers above cope through their null checks.
        if (GuestAccess.isGuestMode(this)) {
            GuestAccess.showPremiumDialog(this, true);
            return;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(Color.parseColor("#121212"));
        getWindow().setNavigationBarColor(Color.parseColor("#121212"));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_config);
        AccentTheme.applyBlackBackground(this, R.id.rootConfig);
        // Pads the root by the system bar heights so content sits between the status and
        // navigation bars; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rootConfig), (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(0, systemBars.top, 0, systemBars.bottom);
            return insets;
        });

        listConfigMenu = findViewById(R.id.listConfigMenu);
        configDetail = findViewById(R.id.configDetail);
        txtDetailTitle = findViewById(R.id.txtDetailTitle);
        sectionProfile = findViewById(R.id.sectionProfile);
        sectionUpdate = findViewById(R.id.sectionUpdate);
        sectionPlayer = findViewById(R.id.sectionPlayer);
        listServers = findViewById(R.id.listServers);
        listThemes = findViewById(R.id.listThemes);
        imgProfilePhoto = findViewById(R.id.imgProfilePhoto);
        inputProfileName = findViewById(R.id.inputProfileName);
        inputProfileWhatsApp = findViewById(R.id.inputProfileWhatsApp);
        ImageView logoTop = findViewById(R.id.logoTop);
        ImageLoader2.instance.loadIcon(this, logoTop, PanelApi.getImageUrl("logo.png"), 72);
        // A failure in the shared navigation binding is swallowed so the settings screen still
        // opens.
        try {
            NavigationHelper.bindScreen(this);
        } catch (Throwable ignored) {}

        // The adapter shows SECTIONS itself, so the clicked position is a valid index into it for
        // openSection.
        listConfigMenu.setAdapter(new ArrayAdapter<>(this, R.layout.item_category, SECTIONS));
        listConfigMenu.setOnItemClickListener((parent, view, position, id) -> openSection(position));

        findViewById(R.id.btnProfileSave).setOnClickListener(v -> saveProfile());
        findViewById(R.id.btnProfilePhoto).setOnClickListener(v -> pickProfilePhoto());
        findViewById(R.id.btnUpdateCatalog).setOnClickListener(v -> startManualUpdate());
        // The position is an index into the servers snapshot that bindServers also used for the
        // adapter.
        listServers.setOnItemClickListener((parent, view, position, id) -> confirmServer(position));
        listThemes.setOnItemClickListener((parent, view, position, id) -> applyTheme(position));
        AccentTheme.styleButton((Button) findViewById(R.id.btnProfileSave), this, 14);
        AccentTheme.styleButton((Button) findViewById(R.id.btnProfilePhoto), this, 14);
        AccentTheme.styleButton((Button) findViewById(R.id.btnUpdateCatalog), this, 14);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves the open pane and returns focus to the menu, so key navigation resumes
        // there; only with no pane open does the activity close.
        if (isDetailVisible(this)) {
            configDetail.setVisibility(View.GONE);
            listConfigMenu.setVisibility(View.VISIBLE);
            listConfigMenu.requestFocus();
            return;
        }
        super.onBackPressed();
    }

    private void openSection(int position) {
        sectionProfile.setVisibility(View.GONE);
        sectionUpdate.setVisibility(View.GONE);
        sectionPlayer.setVisibility(View.GONE);
        listServers.setVisibility(View.GONE);
        listThemes.setVisibility(View.GONE);
        // Set before the pane is bound, since the profile refresh checks read this title to know
        // which section is open.
        txtDetailTitle.setText(SECTIONS.get(position));
        switch (position) {
            case 0:
                sectionProfile.setVisibility(View.VISIBLE);
                // The local copy is shown at once; loadPanelProfile may later replace it with the
                // panel's data.
                bindProfile();
                loadPanelProfile();
                break;
            case 1:
                sectionUpdate.setVisibility(View.VISIBLE);
                bindUpdate();
                break;
            case 2:
                sectionPlayer.setVisibility(View.VISIBLE);
                bindPlayer();
                break;
            case 3:
                listServers.setVisibility(View.VISIBLE);
                bindServers();
                break;
            // Covers index 4 and any other value, so the theme pane is the fallback.
            default:
                listThemes.setVisibility(View.VISIBLE);
                bindThemes();
                break;
        }
        // The menu is hidden only after the pane has been bound.
        listConfigMenu.setVisibility(View.GONE);
        configDetail.setVisibility(View.VISIBLE);
    }

    // ---------------- Perfil ----------------

    private Map loadUser() {
        try {
            // Any failure reading the database yields null, which valueOf and profileMac treat as
            // an empty account.
            return new UserDatabase(this).loadUser();
        } catch (Exception e) {
            return null;
        }
    }

    private String profileMac(Map user) {
        String mac = user != null ? (String) user.get("mac") : null;
        // A missing or blank "mac", for example "  ", falls back to the device id, so a profile
        // key is available even without a stored account.
        return mac == null || StringsKt.isBlank(mac) ? DeviceMacId.getDeviceId(getApplicationContext()) : mac;
    }

    private static String valueOf(Map user, String key) {
        String value = user != null ? (String) user.get(key) : null;
        // Null map or missing key gives "", so the fields show empty text rather than "null".
        return value == null ? "" : value;
    }

    /**
     * Name and WhatsApp come from the local account, the photo from ProfileSync: the saved file
     * first, then the panel's URL.
     */
    private void bindProfile() {
        Map user = loadUser();
        inputProfileName.setText(valueOf(user, "nome_cliente"));
        inputProfileWhatsApp.setText(valueOf(user, "whatsapp"));
        String mac = profileMac(user);
        // Any exception from ProfileSync or Glide, and also a missing file with a blank URL, ends
        // at the default icon below.
        try {
            File photo = ProfileSync.instance.getProfileImage(this, mac);
            if (photo != null) {
                // The file keeps its name across updates, so no cache may answer for it.
                Glide.with(this).load(photo).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imgProfilePhoto);
                return;
            }
            String url = ProfileSync.instance.getImageUrl(this, mac);
            if (!StringsKt.isBlank(url)) {
                Glide.with(this).load(url).into(imgProfilePhoto);
                return;
            }
        } catch (Exception ignored) {}
        imgProfilePhoto.setImageResource(android.R.drawable.ic_menu_myplaces);
    }

    /**
     * Pulls the panel's copy; the local contact follows it as it does after a save.
     */
    private void loadPanelProfile() {
        // The account and mac are read on the main thread, so the worker uses a fixed key.
        Map user = loadUser();
        String mac = profileMac(user);
        new Thread(() -> {
            try {
                ProfileSync.Profile profile = ProfileSync.instance.loadProfile(getApplicationContext(), mac);
                // With no panel copy the local data and the pane stay as they are.
                if (profile == null) return;
                new UserDatabase(getApplicationContext()).updateContact(profile.getName(), profile.getWhatsapp());
                runOnUiThread(() -> {
                    // The user may have left the profile pane or the screen while the request ran,
                    // so the rebind is skipped in those cases.
                    if (!isFinishing() && isDetailVisible(this) && "Perfil".equals(getDetailTitle(this))) bindProfile();
                });
            } catch (Exception ignored) {}
        }).start();
    }

    private void saveProfile() {
        // Values are trimmed before they are sent; Kotlin's trim returns a CharSequence, hence
        // toString.
        String name = StringsKt.trim(inputProfileName.getText().toString()).toString();
        String whatsapp = StringsKt.trim(inputProfileWhatsApp.getText().toString()).toString();
        Map user = loadUser();
        // ProfileSyncAction runs off the main thread and gets this activity so it can refresh the
        // pane through the static hooks.
        new Thread(() -> new ProfileSyncAction(user, this, name, whatsapp).invoke()).start();
    }

    private void pickProfilePhoto() {
        // Asks for any image that can be opened as a stream, through the system chooser.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // If starting the chooser throws, the user gets a toast instead of a crash.
            startActivityForResult(Intent.createChooser(intent, "Escolher foto"), REQUEST_PROFILE_PHOTO);
        } catch (Exception e) {
            Toast.makeText(this, "Nenhum app de imagens encontrado", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, cancelled picks and results without a URI are ignored.
        if (requestCode != REQUEST_PROFILE_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        final Uri uri = data.getData();
        // The current field text is read on the main thread, so the upload carries what the user
        // typed even if it was never saved.
        final String name = StringsKt.trim(inputProfileName.getText().toString()).toString();
        final String whatsapp = StringsKt.trim(inputProfileWhatsApp.getText().toString()).toString();
        final String mac = profileMac(loadUser());
        new Thread(() -> {
            ProfileSync.Profile profile = null;
            // A null result is reported to the user as an invalid image or one larger than 5 MB.
            File image = ProfileImageHelper.instance.compressForUpload(getApplicationContext(), uri);
            if (image != null) {
                try {
                    profile = ProfileSync.instance.submitProfile(getApplicationContext(), mac, name, whatsapp, image, false);
                    if (profile != null) new UserDatabase(getApplicationContext()).updateContact(profile.getName(), profile.getWhatsapp());
                } catch (Exception ignored) {
                } finally {
                    // submitProfile keeps its own copy for retries.
                    image.delete();
                }
            }
            // Three outcomes follow: saved, bad image, or a panel failure, which also covers an
            // exception from submitProfile.
            final boolean saved = profile != null;
            final boolean badImage = image == null;
            runOnUiThread(() -> {
                // Example: the image compresses but submitProfile throws, so profile stays null
                // and badImage is false, giving "Não foi possível salvar no painel".
                Toast.makeText(this, saved ? "Foto atualizada" : badImage ? "Imagem inválida ou maior que 5 MB" : "Não foi possível salvar no painel", Toast.LENGTH_SHORT).show();
                if (isDetailVisible(this) && "Perfil".equals(getDetailTitle(this))) bindProfile();
            });
        }).start();
    }

    // ---------------- Atualizar catálogo ----------------

    private void bindUpdate() {
        // The default 0 stands for never updated and selects the second message.
        long last = getSharedPreferences("iptv", MODE_PRIVATE).getLong("last_cache_update", 0L);
        TextView info = findViewById(R.id.txtUpdateInfo);
        // The time is shown as day/month/year and hours:minutes in the device's locale.
        info.setText(last > 0L
                ? "Última atualização: " + new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date(last))
                : "Catálogo ainda não atualizado");
    }

    /**
     * Restarts the catalogue download for the active server and shows its progress in
     * SplashActivity, which opens Home when it is done.
     */
    private void startManualUpdate() {
        SharedPreferences prefs = getSharedPreferences("iptv", MODE_PRIVATE);
        // Generation and namespace of the active server go into the intent setter; a null or blank
        // namespace, for example "  ", becomes "default".
        long generation = prefs.getLong("server_generation", 0L);
        String namespace = prefs.getString("active_server_namespace", "default");
        if (namespace == null || StringsKt.isBlank(namespace)) namespace = "default";
        MultiServerManager.ServerProfile server = MultiServerManager.INSTANCE.getSelectedServer(this);
        // The screen hands over to SplashActivity only when the service reports it started;
        // otherwise it stays and shows a toast.
        if (M3UCacheService.Companion.start(this, true, new ManualUpdateIntentSetter(generation, namespace, server))) {
            openCatalogLoader();
        } else {
            Toast.makeText(this, "Não foi possível iniciar a atualização", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Marks the download as started the way SplashActivity does after its own start, so its poller
     * waits for the new run instead of seeing the old ready flag or a missing run. The update time
     * goes too, or SplashActivity would find the old catalogue fresh and go Home at once.
     */
    private void openCatalogLoader() {
        // apply updates the in-memory preferences at once, so SplashActivity in the same process
        // reads these values even before the disk write finishes.
        getSharedPreferences("iptv", MODE_PRIVATE).edit().remove("last_cache_update").putBoolean("download_running", true).putBoolean("cache_pronto", false).putInt("download_percent", 1).putString("download_phase", "download_live").putLong("download_progress_at", System.currentTimeMillis()).apply();
        Intent intent = new Intent(this, SplashActivity.class);
        // CLEAR_TOP reuses an existing SplashActivity and drops activities above it; finish
        // removes settings, so back does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    // ---------------- Player ----------------

    /**
     * Prefs "player", as PlayerActivity and PlayerActivityTv read them: autoplay and fullscreen
     * default to true; quality is q_sd / q_fhd (PlayerActivity also accepts quality_sd /
     * quality_fhd), neither meaning 720p.
     */
    private void bindPlayer() {
        SharedPreferences sp = getSharedPreferences("player", MODE_PRIVATE);
        CheckBox autoplay = findViewById(R.id.checkAutoplay);
        CheckBox fullscreen = findViewById(R.id.checkFullscreen);
        RadioGroup quality = findViewById(R.id.radioQuality);
        // Listeners are removed first; otherwise setting the saved state below would fire the
        // previous listeners and write it straight back, including the removal of the second
        // spellings.
        autoplay.setOnCheckedChangeListener(null);
        fullscreen.setOnCheckedChangeListener(null);
        quality.setOnCheckedChangeListener(null);
        autoplay.setChecked(sp.getBoolean("autoplay", true));
        fullscreen.setChecked(sp.getBoolean("fullscreen", true));
        // SD wins over FHD when both are set, and neither means HD. Example: q_fhd true and
        // quality_sd true checks SD.
        if (sp.getBoolean("q_sd", false) || sp.getBoolean("quality_sd", false)) {
            quality.check(R.id.radioQualitySd);
        } else if (sp.getBoolean("q_fhd", false) || sp.getBoolean("quality_fhd", false)) {
            quality.check(R.id.radioQualityFhd);
        } else {
            quality.check(R.id.radioQualityHd);
        }
        autoplay.setOnCheckedChangeListener((button, checked) -> sp.edit().putBoolean("autoplay", checked).apply());
        fullscreen.setOnCheckedChangeListener((button, checked) -> sp.edit().putBoolean("fullscreen", checked).apply());
        // The second spellings are removed so an old value under them cannot outrank the choice.
        quality.setOnCheckedChangeListener((group, checkedId) -> sp.edit()
                .putBoolean("q_sd", checkedId == R.id.radioQualitySd)
                .putBoolean("q_fhd", checkedId == R.id.radioQualityFhd)
                .remove("quality_sd")
                .remove("quality_fhd")
                .apply());
    }

    // ---------------- Servidor ----------------

    private void bindServers() {
        // Reloaded on every open so the snapshot and the adapter's names share positions.
        servers = MultiServerManager.INSTANCE.getServers(this);
        MultiServerManager.ServerProfile selected = MultiServerManager.INSTANCE.getSelectedServer(this);
        List<String> names = new ArrayList<>();
        int checked = -1;
        for (int i = 0; i < servers.size(); i++) {
            names.add(servers.get(i).getName());
            // Matched by key, not by name; with no selected server, or one not in the list,
            // checked stays -1 and no row is checked.
            if (selected != null && servers.get(i).getKey().equals(selected.getKey())) checked = i;
        }
        listServers.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listServers.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        if (checked >= 0) listServers.setItemChecked(checked, true);
    }

    /**
     * Switching clears the catalogue of the old server, so it is confirmed first.
     */
    private void confirmServer(int position) {
        // servers is the list bound last, so position matches the row the user saw.
        MultiServerManager.ServerProfile server = servers.get(position);
        MultiServerManager.ServerProfile current = MultiServerManager.INSTANCE.getSelectedServer(this);
        // Picking the server already in use only shows a toast and opens no dialog.
        if (current != null && current.getKey().equals(server.getKey())) {
            Toast.makeText(this, "Este servidor já está em uso", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this, R.style.DialogTheme)
                .setTitle("Trocar servidor")
                .setMessage("Usar " + server.getName() + "? O catálogo será carregado de novo.")
                .setNegativeButton("Cancelar", (dialog, which) -> bindServers())
                .setPositiveButton("Trocar", (dialog, which) -> switchServer(server))
                .show();
    }

    /**
     * forceRebuild is set, as chooseAndActivate does for a server other than the current one, so
     * the catalogue is always downloaded again for the new choice.
     */
    private void switchServer(MultiServerManager.ServerProfile server) {
        // applyServer runs on a worker thread; any exception leaves applied false.
        new Thread(() -> {
            boolean applied = false;
            try {
                MultiServerManager.INSTANCE.applyServer(getApplicationContext(), server, true);
                applied = true;
            } catch (Exception ignored) {}
            final boolean reload = applied;
            runOnUiThread(() -> {
                if (reload) {
                    // Success reuses openCatalogLoader, which also finishes this screen.
                    openCatalogLoader();
                } else {
                    Toast.makeText(this, "Não foi possível trocar o servidor", Toast.LENGTH_SHORT).show();
                    // On failure the list is rebound so the check returns to the server still
                    // selected.
                    bindServers();
                }
            });
        }).start();
    }

    // ---------------- Tema ----------------

    private void bindThemes() {
        listThemes.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listThemes.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, THEME_LABELS));
        // Starts on the automatic row and moves only when the saved mode is MANUAL.
        int checked = 0;
        if (ThemeStore.instance.getThemeMode(this) == ThemeStore.ThemeMode.MANUAL) {
            // themeForName matches names trimmed and lower-cased; an unknown name checks nothing.
            String manual = StringsKt.trim(ThemeStore.instance.getManualThemeName(this)).toString().toLowerCase(Locale.ROOT);
            // Example: a saved name " Premium_2 " becomes "premium_2" and checks row 3, "Premium
            // 3"'s neighbour "Premium 2" at index 2.
            checked = THEME_NAMES.indexOf(manual);
        }
        if (checked >= 0) listThemes.setItemChecked(checked, true);
    }

    /**
     * Saves the choice in ThemeStore and paints the app with it through AccentTheme's palette,
     * keeping the palette's button opacities. The automatic theme asks the panel first.
     */
    private void applyTheme(int position) {
        // Position 0 is the automatic theme; every other position maps to a name in THEME_NAMES.
        final boolean auto = position == 0;
        if (auto) {
            // The choice is saved on the main thread before the worker starts, so resolveTheme
            // below reads the new mode and name.
            ThemeStore.instance.saveThemeMode(this, ThemeStore.ThemeMode.AUTO);
        } else {
            ThemeStore.instance.saveManualThemeName(this, THEME_NAMES.get(position));
            ThemeStore.instance.saveThemeMode(this, ThemeStore.ThemeMode.MANUAL);
        }
        new Thread(() -> {
            // Only the automatic choice asks the panel; a manual choice goes straight to
            // resolveTheme.
            if (auto) ThemeStore.instance.fetchRemoteTheme(getApplicationContext());
            ThemeStore.ThemePayload theme = ThemeStore.instance.resolveTheme(getApplicationContext());
            AccentTheme.Palette current = AccentTheme.INSTANCE.currentPalette(this);
            // Colours are turned into six-digit strings, while the opacity and transparency
            // settings are taken from the palette already in use.
            AccentTheme.Palette palette = new AccentTheme.Palette(hex(theme.getAccentColor()), hex(theme.getBorderColor()), hex(theme.getButtonColor()), hex(theme.getFocusColor()), hex(theme.getTextOnAccent()), current.getButtonOpacityPercent(), current.getButtonPressedOpacityPercent(), current.getButtonPillOpacityPercent(), current.getButtonTransparencyMode());
            // Saved before the main-thread step, so the palette persists even if the activity is
            // finishing and the UI step returns early.
            AccentTheme.savePaletteStatic(AccentTheme.INSTANCE, getApplicationContext(), palette);
            runOnUiThread(() -> {
                // The activity may have closed while the worker ran, so nothing is painted then.
                if (isFinishing() || isDestroyed()) return;
                AccentTheme.applyPaletteStatic(AccentTheme.INSTANCE, this, palette);
                Toast.makeText(this, "Tema aplicado", Toast.LENGTH_SHORT).show();
            });
        }).start();
    }

    private static String hex(int color) {
        // The mask drops the alpha byte and %06X pads to six digits. Example: 0xFF1E88E5 gives
        // "#1E88E5", and 0xFF0000FF gives "#0000FF".
        return String.format("#%06X", color & 0xFFFFFF);
    }
}
