/*
 * Tests the settings screen under Robolectric against a stub server on port 18080, started per
 * test and stopped afterwards, followed by AppFlow.freshInstall. Each test reaches Home through
 * AppFlow and opens ConfigActivity through the side panel. It then picks a section by clicking the
 * menu at the index named by the constants. waitUntil awaits background work and also hands every
 * started service intent to flow.deliver, since Robolectric only records started services. The
 * tests cover profile sync with a photo upload, a manual catalogue update through the splash, the
 * player settings both players read, switching panel servers, and theme choice.
 */
package com.vellenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.vellenix.stubs.StubServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen: ConfigActivity, opened from Home's side
 * panel, with its profile, catalogue update, player, server and theme sections.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Indexes of the sections in listConfigMenu, as openSection clicks them.
     */
    private static final int PROFILE = 0, UPDATE = 1, PLAYER = 2, SERVER = 3, THEME = 4;
    private StubServer stubs;
    private final AppFlow flow = new AppFlow();

    @Before
    public void startStubs() throws Exception {
        stubs = StubServer.start(18080);
    }

    @After
    public void stopStubs() {
        stubs.stop();
        AppFlow.freshInstall();
    }

    /** Runs the main looper and the services the app starts until the condition holds (at most 20 s). */
    private void waitUntil(Callable<Boolean> done) throws Exception {
        // 200 rounds of 100 ms give the 20 s bound. Each round drains every queued service intent
        // into flow.deliver, so sync and update work can run.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent service;
            while ((service = shadowOf(flow.app).getNextStartedService()) != null) {
                flow.deliver(service);
            }
        }
        // The failure message carries the latest toast, the app's last message to the user, to
        // show what went wrong.
        assertTrue("last toast: " + ShadowToast.getTextOfLatestToast(), done.call());
    }

    private HomeActivity homeWithMac(String mac) throws Exception {
        // The MAC chooses which panel device the login uses; each test picks its own.
        return home(flow.openHomeByMac(mac));
    }

    private HomeActivity home(Intent intent) {
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        return flow.home(intent);
    }

    private ConfigActivity openConfig(HomeActivity home) throws Exception {
        // The panel button is clicked before the config item, as a user would; the resulting
        // intent is then built into the activity.
        home.findViewById(R.id.openPanelButton).performClick();
        home.findViewById(R.id.configNavItem).performClick();
        Intent next = flow.waitForActivity();
        assertEquals(ConfigActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ConfigActivity.class, next).setup().get();
    }

    private static void click(ListView list, int position) {
        // Passes the row view from getView with its position as both position and id, as a real
        // tap gives the item-click listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static void openSection(ConfigActivity config, int section) {
        // The selected section's pane must become visible.
        click(config.findViewById(R.id.listConfigMenu), section);
        assertEquals(View.VISIBLE, config.findViewById(R.id.configDetail).getVisibility());
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** Binds the row's first item as the RecyclerView would and clicks the given view of it. */
    private static void clickFirst(HomeActivity home, int rowId, int viewId) throws Exception {
        RecyclerView row = home.findViewById(rowId);
        // Waits up to 15 s for the row to get an adapter with items. It then creates a holder of
        // position 0's view type and binds it, since nothing lays the row out.
        for (int i = 0; i < 150 && (row.getAdapter() == null || row.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        RecyclerView.Adapter adapter = row.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(row, adapter.getItemViewType(0));
        adapter.bindViewHolder(holder, 0);
        (viewId == 0 ? holder.itemView : holder.itemView.findViewById(viewId)).performClick();
    }

    @Test
    public void profileLoadsFromThePanelAndSavesNameWhatsAppAndPhoto() throws Exception {
        String mac = "AA:BB:CC:00:00:01";
        ConfigActivity config = openConfig(homeWithMac(mac));
        openSection(config, PROFILE);
        // The profile fields fill from the panel's record for this MAC asynchronously.
        waitUntil(() -> text(config, R.id.inputProfileName).equals("Cliente Demo"));
        assertEquals("5511988887777", text(config, R.id.inputProfileWhatsApp));

        ((EditText) config.findViewById(R.id.inputProfileName)).setText(" Maria Souza ");
        ((EditText) config.findViewById(R.id.inputProfileWhatsApp)).setText("(11) 95555-4444");
        // Saving trims the name and keeps only the digits of the number, so "(11) 95555-4444"
        // becomes "11955554444". The panel and the local user row both receive the name.
        config.findViewById(R.id.btnProfileSave).performClick();
        waitUntil(() -> "Perfil sincronizado".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Maria Souza", stubs.panel.device(mac, false).get("nome_cliente"));
        assertEquals("11955554444", stubs.panel.device(mac, false).get("whatsapp"));
        assertEquals("Maria Souza", new UserDatabase(flow.app).loadUser().get("nome_cliente"));

        // A picked photo is sent to the panel, which serves it back; the app keeps a copy.
        File picked = new File(flow.app.getCacheDir(), "picked.png");
        // A 64x48 image is written as a PNG to the cache file that backs the picked content URI.
        Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xFF2563EB);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The gallery answers with a content URI, served here from the file.
        Uri photo = Uri.parse("content://media.picker/image/1");
        // The supplier opens a new stream on each call, so the app can open the URI more than
        // once.
        shadowOf(flow.app.getContentResolver()).registerInputStreamSupplier(photo, () -> {
            try {
                return new FileInputStream(picked);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        config.findViewById(R.id.btnProfilePhoto).performClick();
        // The photo button starts a chooser; receiveResult answers it as a gallery would, with the
        // content URI as data.
        Intent chooser = shadowOf(config).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(config).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        waitUntil(() -> "Foto atualizada".equals(ShadowToast.getTextOfLatestToast()));
        String url = (String) stubs.panel.device(mac, false).get("profile_image_url");
        // The stored image name is built from the MAC in lower case without colons; startsWith
        // allows anything after ".jpg".
        assertTrue(url, url.startsWith(stubs.baseUrl() + "/api/img/profile_aabbcc000001.jpg"));
        assertEquals(url, ProfileSync.instance.getImageUrl(flow.app, mac));
        // The photo upload leaves the name saved earlier unchanged.
        assertEquals("Maria Souza", stubs.panel.device(mac, false).get("nome_cliente"));
    }

    @Test
    public void manualUpdateDownloadsTheCatalogueAgainAndReturnsHome() throws Exception {
        ConfigActivity config = openConfig(home(flow.openHome()));
        SharedPreferences iptv = flow.app.getSharedPreferences("iptv", 0);
        // The initial catalogue load set last_cache_update, so it starts above zero.
        long before = iptv.getLong("last_cache_update", 0);
        assertTrue(before > 0);
        openSection(config, UPDATE);
        Thread.sleep(5); // a new update time must differ

        // Clicking update starts M3UCacheService with extras for a manual run from settings, with
        // the saved user and DNS, and closes settings. peekNextStartedService leaves the intent
        // queued.
        config.findViewById(R.id.btnUpdateCatalog).performClick();
        Intent service = shadowOf(flow.app).peekNextStartedService();
        assertEquals(M3UCacheService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("manual_update", false));
        assertEquals("settings_screen", service.getStringExtra("update_reason"));
        assertEquals("demo", service.getStringExtra("saved_user"));
        assertEquals(stubs.baseUrl(), service.getStringExtra("saved_dns"));
        assertTrue(config.isFinishing());

        // The activity opened after settings is the splash, which is run before it leads Home.
        flow.startSplash(flow.waitForActivity());
        Intent next = flow.waitForActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // Home is opened with reload_db set, and the cache must show a newer, finished download.
        assertTrue(next.getBooleanExtra("reload_db", false));
        // The loader waits for the new run before it goes Home.
        assertTrue(iptv.getLong("last_cache_update", 0) > before);
        assertTrue(iptv.getBoolean("cache_pronto", false));
        assertEquals("done", iptv.getString("download_phase", ""));
        // 50 is only a limit; the stub catalogue holds five movies.
        assertEquals(5, new CatalogRepository(flow.app).getRandomMovies(50).size());
    }

    @Test
    public void playerSettingsAreWhatBothPlayersUse() throws Exception {
        Intent intent = flow.openHome();
        CatalogRepository repo = new CatalogRepository(flow.app);
        MovieItem movie = repo.getRandomMovies(50).get(0);
        // A favourite movie is added before Home opens, so its favourites row has a card to click.
        repo.toggleFavorite("movie", movie.getName(), movie.getLogo(), movie.getUrl(), "");
        HomeActivity home = home(intent);
        ConfigActivity config = openConfig(home);
        openSection(config, PLAYER);
        // The defaults are autoplay on and HD quality.
        assertTrue(((CheckBox) config.findViewById(R.id.checkAutoplay)).isChecked());
        assertTrue(((RadioButton) config.findViewById(R.id.radioQualityHd)).isChecked());

        // The changes take effect without a save button; the players opened next read them.
        config.findViewById(R.id.checkAutoplay).performClick();
        config.findViewById(R.id.radioQualitySd).performClick();

        clickFirst(home, R.id.favoritesRow, R.id.action_button);
        Intent movieIntent = flow.waitForActivity();
        assertEquals(PlayerActivity.class.getName(), movieIntent.getComponent().getClassName());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, movieIntent).setup().get();
        Player moviePlayer = ((PlayerView) player.findViewById(R.id.playerView)).getPlayer();
        // SD caps track selection at 480 lines of video height, and with autoplay off
        // playWhenReady stays false.
        assertEquals(480, moviePlayer.getTrackSelectionParameters().maxVideoHeight);
        assertFalse(moviePlayer.getPlayWhenReady());
        player.finish();

        // The first channel card opens PlayerActivityTv, which must also honour autoplay.
        clickFirst(home, R.id.channelsRow, 0);
        Intent channelIntent = flow.waitForActivity();
        assertEquals(PlayerActivityTv.class.getName(), channelIntent.getComponent().getClassName());
        PlayerActivityTv tv = Robolectric.buildActivity(PlayerActivityTv.class, channelIntent).setup().get();
        assertFalse(((PlayerView) tv.findViewById(R.id.playerView)).getPlayer().getPlayWhenReady());

        // The screen shows the saved choice when opened again.
        ConfigActivity again = openConfig(home);
        // Reopened, the section shows the saved choices.
        openSection(again, PLAYER);
        assertFalse(((CheckBox) again.findViewById(R.id.checkAutoplay)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.radioQualitySd)).isChecked());
    }

    @Test
    public void choosingTheOtherPanelServerReloadsItsCatalogue() throws Exception {
        String mac = "AA:BB:CC:00:00:05";
        HomeActivity home = homeWithMac(mac);
        SharedPreferences iptv = flow.app.getSharedPreferences("iptv", 0);
        // This MAC logs in as user "multi".
        assertEquals("multi", iptv.getString("user", ""));
        // Home's background account sync stores the panel's server list.
        waitUntil(() -> MultiServerManager.INSTANCE.getServers(flow.app).size() == 2);
        CatalogRepository repo = new CatalogRepository(flow.app);
        MovieItem movie = repo.getRandomMovies(50).get(0);
        // A favourite is made on the first server's catalogue so that its removal after the switch
        // can be checked.
        repo.toggleFavorite("movie", movie.getName(), movie.getLogo(), movie.getUrl(), "");

        ConfigActivity config = openConfig(home);
        openSection(config, SERVER);
        ListView list = config.findViewById(R.id.listServers);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Servidor A", list.getAdapter().getItem(0));
        assertEquals("Servidor B", list.getAdapter().getItem(1));
        // The current server, the first, is the checked row.
        assertEquals(0, list.getCheckedItemPosition());
        click(list, 1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(confirm);
        // Choosing another server asks for confirmation; accepting leads through the splash, which
        // reloads the catalogue.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        flow.startSplash(flow.waitForActivity());
        assertEquals(HomeActivity.class.getName(), flow.waitForActivity().getComponent().getClassName());
        MultiServerManager.ServerProfile b = MultiServerManager.INSTANCE.getServers(flow.app).get(1);
        // The second server is now selected. Its user "quase" is saved in prefs and in the user
        // database.
        assertEquals(b.getKey(), MultiServerManager.INSTANCE.getSelectedServer(flow.app).getKey());
        assertEquals("quase", iptv.getString("user", ""));
        assertEquals("quase", new UserDatabase(flow.app).loadUser().get("username"));
        // The catalogue lives under "srv_" plus the server's namespace key, both in prefs and in
        // the cache directory path.
        assertEquals("srv_" + b.getNamespaceKey(), iptv.getString("active_server_namespace", ""));
        assertTrue(new File(flow.app.getCacheDir(), "catalog/srv_" + b.getNamespaceKey() + "/vod_streams.json").isFile());
        assertTrue(iptv.getBoolean("cache_pronto", false));
        assertEquals(5, repo.getRandomMovies(50).size());
        // The old server's favourites went with its catalogue.
        assertTrue(repo.getFavoriteMovies().isEmpty());
    }

    @Test
    public void themeChoiceRepaintsAndOutlastsThePanelsPalette() throws Exception {
        HomeActivity home = home(flow.openHome());
        ConfigActivity config = openConfig(home);
        openSection(config, THEME);
        ListView themes = config.findViewById(R.id.listThemes);
        // Index 4 of the theme list is labelled "Web".
        assertEquals("Web", themes.getAdapter().getItem(4));

        click(themes, 4);
        // Applying a theme shows "Tema aplicado". A chosen theme sets that accent and the MANUAL
        // mode.
        waitUntil(() -> "Tema aplicado".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0xFF14B8A6, AccentTheme.INSTANCE.accentColor(flow.app));
        assertEquals(ThemeStore.ThemeMode.MANUAL, ThemeStore.instance.getThemeMode(flow.app));

        // A screen that refreshes the palette from the panel keeps the manual choice.
        clickFirst(home, R.id.channelsRow, 0);
        // The TV player refreshes the palette from the panel; 15 rounds let that run before the
        // accent must still be the manual one.
        Robolectric.buildActivity(PlayerActivityTv.class, flow.waitForActivity()).setup();
        for (int i = 0; i < 15; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(0xFF14B8A6, AccentTheme.INSTANCE.accentColor(flow.app));

        // The automatic theme takes the panel's colours.
        ShadowToast.reset();
        // Item 0 switches to the automatic mode, whose accent comes from the panel's palette.
        click(themes, 0);
        waitUntil(() -> "Tema aplicado".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0xFF2563EB, AccentTheme.INSTANCE.accentColor(flow.app));
        assertEquals(ThemeStore.ThemeMode.AUTO, ThemeStore.instance.getThemeMode(flow.app));
    }
}
