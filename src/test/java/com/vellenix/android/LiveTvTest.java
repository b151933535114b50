/*
 * Drives the Live TV screen end to end against a local stub server that serves the IPTV catalogue,
 * the short EPG, the video streams and the panel's subscription and heartbeat endpoints. Each test
 * starts the stubs, saves a user with a fixed MAC, opens Home and clicks its Live item to reach
 * LiveActivity. The tests then read the screen through its list adapters and views, tap rows as a
 * user would, and poll with waitUntil while background loading and playback happen. Playback tests
 * first register a fake H.264 decoder so that ExoPlayer can actually decode the stubbed streams.
 */
package com.vellenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.vellenix.stubs.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The Live screen (LiveActivity), opened from Home's nav, on the Xtream stand-in's catalogue. */
@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {
    /**
     * Started fresh on port 18080 before each test and stopped after it, so every test sees the
     * stub server's initial catalogue and records.
     */
    private StubServer stubs;
    /**
     * Its app context backs every UserDatabase and CatalogRepository the helpers open, so they
     * read the same storage as the screens under test.
     */
    private final AppFlow flow = new AppFlow();
    private HomeActivity home;

    @Before
    public void openHome() throws Exception {
        // The stubs must be listening before Home opens, because Home and the screens it launches
        // fetch from them straight away.
        stubs = StubServer.start(18080);
        // The device's MAC, through what DeviceMacId reads first (machines differ in interfaces).
        new UserDatabase(flow.app).saveUser("AA:BB:CC:00:00:31", "", "", "", "", "", "");
        // openHome gives the intent that opens Home, and flow.home builds the activity from it;
        // later tests click its nav from this instance.
        home = flow.home(flow.openHome());
    }

    @After
    public void stopStubs() {
        stubs.stop();
    }

    /** Clicks Home's Live nav item and builds the screen the app opens. */
    private ActivityController<LiveActivity> liveScreen() throws InterruptedException {
        // Home only fires the intent; waitForActivity hands it back unbuilt, and the assertion
        // makes sure the nav item really targets LiveActivity.
        home.findViewById(R.id.navLive).performClick();
        Intent live = flow.waitForActivity();
        assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
        // setup drives create, start and resume, so the screen begins loading its catalogue before
        // the caller polls.
        return Robolectric.buildActivity(LiveActivity.class, live).setup();
    }

    private LiveActivity openLive() throws InterruptedException {
        // Drops the controller, so tests that need to pause, stop or restart the screen call
        // liveScreen instead.
        return liveScreen().get();
    }

    /** The device's H.264 decoder (Robolectric has none), so that ExoPlayer can play the stand-in's stream. */
    private static void installAvcDecoder() {
        // ExoPlayer keeps the decoders it found in a static cache, which an earlier test may have filled.
        androidx.media3.exoplayer.mediacodec.MediaCodecUtil.clearDecoderInfoCache();
        // The format, profile level and colour format describe the decoder's capabilities in the
        // shadow codec list, which ExoPlayer queries when it picks a decoder.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel62;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        // The name must match the entry added to the codec list above. The buffer sizes are both
        // 100000 bytes, and the lambda copies each input buffer to the output, so frames pass
        // through undecoded.
        ShadowMediaCodec.addDecoder("test.avc.decoder", new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
    }

    /**
     * Polls at most 100 times. Each round sleeps 100 ms of real time so network and player threads
     * can progress, then runs main-looper tasks due in the next 100 ms. That caps the wait near 10
     * seconds. A timeout does not fail on its own: callers assert the condition afterwards.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Builds every row again through getView with no view to reuse, so the texts reflect the
     * adapter's current data even when no layout pass has run.
     */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(text(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }

    /** The first text of a list row. */
    private static String text(View row) {
        // Depth first in child order: the first TextView found wins, so a row's title must come
        // before any other text in its layout.
        if (row instanceof TextView) return ((TextView) row).getText().toString();
        if (!(row instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
            String text = text(((ViewGroup) row).getChildAt(i));
            if (text != null) return text;
        }
        return null;
    }

    private static List<String> channels(LiveActivity live) {
        return rows(live.findViewById(R.id.listCanais));
    }

    private static void pickCategory(LiveActivity live, String name) {
        ListView categories = live.findViewById(R.id.listCategorias);
        // Finds the position by the rendered row text and clicks it, using that position as the
        // item id too, which fires the list's item-click listener.
        int position = rows(categories).indexOf(name);
        categories.performItemClick(null, position, position);
    }

    /** Taps the channel's row as the user does. */
    private static void tapChannel(LiveActivity live, String name) {
        ListView list = live.findViewById(R.id.listCanais);
        // Clicks a freshly built row view rather than the ListView item. That reaches only a click
        // listener that the adapter sets on the row itself.
        list.getAdapter().getView(channels(live).indexOf(name), null, list).performClick();
    }

    private static String label(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Every text shown in the view tree. */
    private static List<String> texts(View view) {
        // Walks the tree in pre-order and collects from every TextView subclass, so dialog titles,
        // messages and button labels all appear.
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** The device's MAC as the app saved it with the user, in the panel's hex form. */
    private String savedMac() {
        // Strips every non-hex character and upper-cases the rest. The saved "AA:BB:CC:00:00:31"
        // becomes "AABBCC000031", the form the heartbeat assertion expects.
        return ((String) new UserDatabase(flow.app).loadUser().get("mac")).replaceAll("[^A-Fa-f0-9]", "").toUpperCase();
    }

    /** The catalogue row the app stored for this stand-in channel name. */
    private ChannelItem stored(String category, String name) {
        // Matches the stored variant name exactly, for example "Rede Dois FHD", not the merged row
        // name the list shows; a missing name fails with that name as the message.
        for (ChannelItem item : new CatalogRepository(flow.app).getLiveChannels(category)) {
            if (item.getName().equals(name)) return item;
        }
        throw new AssertionError(name);
    }

    /** True once the player runs the URL and has read the stand-in's H.264 track from it. */
    private static boolean playing(Player player, String url) {
        // All four must hold together. The item's URI must match, so a stale item from an earlier
        // channel does not count, and a video track must be selected, so an item that is playing
        // but has not yet read the stream's H.264 track does not pass either.
        return player.getCurrentMediaItem() != null
                && url.equals(player.getCurrentMediaItem().localConfiguration.uri.toString())
                && player.isPlaying()
                && player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_VIDEO);
    }

    @Test
    public void browsesByCategoryRemembersTheLastOneAndSearchFilters() throws Exception {
        LiveActivity live = openLive();
        waitUntil(() -> !channels(live).isEmpty());

        // The first two rows are lists the app builds itself, ahead of the server's categories in
        // their served order.
        assertEquals(Arrays.asList("▶ Continuar Assistindo", "⭐ Favoritos", "Abertos", "Esportes", "Notícias", "Canais Grátis", "日本", "한국"),
                rows(live.findViewById(R.id.listCategorias)));
        // The first server category opens; quality variants of one channel share a row.
        assertEquals(Arrays.asList("Canal Um", "Rede Dois"), channels(live));

        // Names with no Latin letter normalise alike, yet each category lists its own channels.
        pickCategory(live, "日本");
        waitUntil(() -> channels(live).contains("NHK World"));
        assertEquals(Arrays.asList("NHK World"), channels(live));
        pickCategory(live, "한국");
        waitUntil(() -> channels(live).contains("Arirang"));
        assertEquals(Arrays.asList("Arirang"), channels(live));

        pickCategory(live, "Esportes");
        waitUntil(() -> channels(live).contains("Canal Esporte 1"));
        assertEquals(Arrays.asList("Canal Esporte 1", "Canal Esporte 2"), channels(live));

        ((EditText) live.findViewById(R.id.edtSearch)).setText("ESPORTE 2");
        // Waits for the filter to narrow the list, since it may apply after the text change
        // returns.
        waitUntil(() -> channels(live).size() == 1);
        assertEquals(Arrays.asList("Canal Esporte 2"), channels(live));

        // A new screen instance starts on Esportes with no search text, so the last category
        // survives and the search does not.
        LiveActivity again = openLive();
        waitUntil(() -> !channels(again).isEmpty());
        assertEquals(Arrays.asList("Canal Esporte 1", "Canal Esporte 2"), channels(again));
    }

    @Test
    public void playsTheTappedChannelInlineThenFullScreenWithTheWatchHeartbeat() throws Exception {
        // Installed before the screen opens, so that ExoPlayer's cleared cache is filled from the
        // list that holds the fake decoder.
        installAvcDecoder();
        LiveActivity live = openLive();
        waitUntil(() -> channels(live).contains("Rede Dois"));
        // The row "Rede Dois" merges its quality variants; the FHD variant is the one played,
        // served as stream 103.
        ChannelItem rede = stored("Abertos", "Rede Dois FHD");
        assertEquals(stubs.baseUrl() + "/live/demo/demo123/103.ts", rede.getUrl());

        tapChannel(live, "Rede Dois");
        Player inline = ((PlayerView) live.findViewById(R.id.playerView)).getPlayer();
        waitUntil(() -> playing(inline, rede.getUrl()));
        assertTrue(playing(inline, rede.getUrl()));
        assertEquals("Rede Dois", label(live.findViewById(R.id.txtCanalNome)));

        // A second tap on the playing channel opens it full screen.
        tapChannel(live, "Rede Dois");
        // The second tap starts the full-screen player instead of replaying inline; the intent
        // carries the channel's URL, the row name, the logo and the numeric stream id.
        Intent full = flow.waitForActivity();
        assertEquals(PlayerActivityTv.class.getName(), full.getComponent().getClassName());
        assertEquals(rede.getUrl(), full.getStringExtra("url"));
        assertEquals("Rede Dois", full.getStringExtra("nome"));
        assertEquals(rede.getLogo(), full.getStringExtra("logo"));
        assertEquals(103, full.getIntExtra("stream_id", 0));

        // Built from the captured intent, as Android would; the activity must start playback from
        // the extras alone.
        PlayerActivityTv tv = Robolectric.buildActivity(PlayerActivityTv.class, full).setup().get();
        Player player = ((PlayerView) tv.findViewById(R.id.playerView)).getPlayer();
        waitUntil(() -> playing(player, rede.getUrl()));
        assertTrue(playing(player, rede.getUrl()));
        assertEquals("Rede Dois", label(tv.findViewById(R.id.txtNome)));

        // While it plays, the full-screen player sends the watch heartbeat to the panel.
        waitUntil(() -> fullScreenBeat(rede.getUrl()) != null);
        Map<String, Object> beat = fullScreenBeat(rede.getUrl());
        assertNotNull(beat);
        // The MAC arrives in the same normalised hex form that savedMac produces from the saved
        // user.
        assertEquals("AABBCC000031", beat.get("mac"));
        assertEquals("live", beat.get("content_type"));
        assertEquals("Rede Dois", beat.get("content_title"));
        assertEquals("1", beat.get("is_playing"));
    }

    @Test
    public void showsNowAndNextFromTheShortEpg() throws Exception {
        installAvcDecoder();
        // The short EPG for this channel serves only these two titles, so whichever airs now, the
        // other must be next.
        List<String> programmes = Arrays.asList("Jornal 24h", "Economia Hoje");
        LiveActivity live = openLive();
        waitUntil(() -> !channels(live).isEmpty());
        pickCategory(live, "Notícias");
        waitUntil(() -> channels(live).contains("Notícias 24h"));

        tapChannel(live, "Notícias 24h");
        TextView now = live.findViewById(R.id.txtEpgAgora);
        // The screen shows the title after the "AGORA: " prefix; waiting on the bare title skips
        // placeholder text.
        waitUntil(() -> programmes.contains(now.getText().toString().replace("AGORA: ", "")));
        String current = now.getText().toString().replace("AGORA: ", "");
        assertTrue(current, programmes.contains(current));

        Player inline = ((PlayerView) live.findViewById(R.id.playerView)).getPlayer();
        // The inline player has to be playing, so that the second tap opens full screen rather
        // than starting the channel again.
        waitUntil(inline::isPlaying);
        tapChannel(live, "Notícias 24h");
        PlayerActivityTv tv = Robolectric.buildActivity(PlayerActivityTv.class, flow.waitForActivity()).setup().get();
        TextView next = tv.findViewById(R.id.txtProx);
        // "PROXIMO: -" is the placeholder shown until the full-screen player has the EPG.
        waitUntil(() -> !next.getText().toString().equals("PROXIMO: -"));
        assertEquals("AGORA: " + current, label(tv.findViewById(R.id.txtAgora)));
        String following = next.getText().toString().replace("PROXIMO: ", "");
        assertTrue(following, programmes.contains(following));
        assertNotEquals(current, following);
    }

    @Test
    public void favouritesEveryVariantOfTheChannelAndListsIt() throws Exception {
        LiveActivity live = openLive();
        waitUntil(() -> channels(live).contains("Canal Um"));
        CatalogRepository catalog = new CatalogRepository(flow.app);
        // Canal Um is stored as two variants, HD and SD, behind one row.
        ChannelItem hd = stored("Abertos", "Canal Um HD");
        ChannelItem sd = stored("Abertos", "Canal Um SD");

        tapChannel(live, "Canal Um");
        // Starring the selected row saves a favourite for each of its variant URLs.
        live.findViewById(R.id.btnFavoriteChannel).performClick();

        assertTrue(catalog.isFavorite("live", hd.getUrl()));
        assertTrue(catalog.isFavorite("live", sd.getUrl()));
        pickCategory(live, "⭐ Favoritos");
        // Favourites merge the variants back into one row, so the list holds exactly one entry.
        waitUntil(() -> channels(live).size() == 1);
        assertEquals(Arrays.asList("Canal Um"), channels(live));

        // Tapping the star again removes every variant.
        live.findViewById(R.id.btnFavoriteChannel).performClick();
        assertFalse(catalog.isFavorite("live", hd.getUrl()));
        assertFalse(catalog.isFavorite("live", sd.getUrl()));
    }

    @Test
    public void theGuideDialogListsTheChannelsProgrammesFromTheShortEpg() throws Exception {
        List<String> programmes = Arrays.asList("Bom Dia Cidade", "Sessão da Tarde", "Novela das Sete", "Jornal da Noite");
        LiveActivity live = openLive();
        waitUntil(() -> channels(live).contains("Canal Um"));
        tapChannel(live, "Canal Um");

        // Clicking the now-playing EPG line opens the guide for the selected channel.
        live.findViewById(R.id.txtEpgAgora).performClick();
        // The guide, not Home's panel message, which may show at any time.
        Dialog guide = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.epgGuideTitle) != null).findFirst().get();
        assertTrue(guide.isShowing());
        assertEquals("Canal Um", label(guide.findViewById(R.id.epgGuideTitle)));
        RecyclerView list = guide.findViewById(R.id.epgGuideList);
        // The list stays hidden until the guide's EPG request completes.
        waitUntil(() -> list.getVisibility() == View.VISIBLE);

        // The stand-in's programmes follow each other from the one airing now.
        RecyclerView.Adapter adapter = list.getAdapter();
        assertEquals(4, adapter.getItemCount());
        List<String> titles = new ArrayList<>();
        List<String> status = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Creates and binds a holder per position, so every item is read even if the
            // RecyclerView has laid out none of them.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            titles.add(label(row.itemView.findViewById(R.id.epgItemTitle)));
            status.add(label(row.itemView.findViewById(R.id.epgItemStatus)));
        }
        // The list may start at any programme. If the first title is "Novela das Sete" (index 2),
        // the later rows must be indexes 3, 0 and 1, wrapping with the modulo.
        int first = programmes.indexOf(titles.get(0));
        assertTrue(titles.toString(), first >= 0);
        for (int i = 0; i < titles.size(); i++) {
            assertEquals(programmes.get((first + i) % programmes.size()), titles.get(i));
        }
        // Only the first row is marked as airing now; every later one is scheduled.
        assertEquals(Arrays.asList("Agora", "Programado", "Programado", "Programado"), status);
    }

    @Test
    public void warnsWhenThePanelSaysTheSubscriptionIsEndingOrOver() throws Exception {
        // The panel answers the screen's check for this device from the line it holds.
        stubs.panel.registerMac(savedMac(), "quase", "quase123");
        openLive();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog soon = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(soon);
        // The dialog's decor view holds its title, message and button labels, which texts collects
        // in one pass.
        List<String> shown = texts(soon.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Assinatura Próxima do Vencimento"));
        assertTrue(shown.toString(), shown.contains("Sua assinatura vence em 1 dia(s).\nFale com seu revendedor para renovar antes do bloqueio."));
        assertTrue(shown.contains("Entendi"));

        // Re-registering the same MAC with an expired line changes what the next check returns.
        stubs.panel.registerMac(savedMac(), "velho", "velho123");
        openLive();
        // The expired-line dialog is a new AlertDialog, so the wait compares by identity with the
        // first one.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != soon);
        List<String> over = texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        assertTrue(over.toString(), over.contains("Assinatura Vencida"));
        assertTrue(over.contains("Ir para login"));
    }

    /**
     * The first heartbeat the panel stand-in got from the full-screen player for the stream (other
     * screens, and the players of earlier tests, send theirs too).
     */
    private Map<String, Object> fullScreenBeat(String url) {
        // Skips heartbeats from other screens and from other streams; the first match is returned.
        for (Map<String, Object> beat : stubs.panel.heartbeats()) {
            if ("PlayerActivityTv".equals(beat.get("app_screen")) && url.equals(beat.get("content_url"))) return beat;
        }
        return null;
    }

    @Test
    public void playsAnM3uChannelFromThePlaylistsFirstMediaLine() throws Exception {
        installAvcDecoder();
        LiveActivity live = openLive();
        waitUntil(() -> !channels(live).isEmpty());
        pickCategory(live, "Canais Grátis");
        waitUntil(() -> channels(live).contains("TV Comunitária"));
        ChannelItem channel = stored("Canais Grátis", "TV Comunitária");
        // The channel's URL is the playlist itself, with the .m3u extension.
        assertEquals(stubs.baseUrl() + "/live/demo/demo123/131.m3u", channel.getUrl());

        tapChannel(live, "TV Comunitária");
        Player inline = ((PlayerView) live.findViewById(R.id.playerView)).getPlayer();
        // The player should hold the stream resolved from the playlist, not the .m3u URL, so
        // playing checks against this .ts URL.
        String media = stubs.baseUrl() + "/live/demo/demo123/131.ts";
        waitUntil(() -> playing(inline, media));
        assertTrue(playing(inline, media));

        // A second tap on the playing channel opens it full screen.
        tapChannel(live, "TV Comunitária");
        Intent full = flow.waitForActivity();
        assertNotNull(full);
        assertEquals(PlayerActivityTv.class.getName(), full.getComponent().getClassName());
    }

    @Test
    public void fullScreenHandsThePlayerBackWithTheResultAndTheScreenTakesItOver() throws Exception {
        installAvcDecoder();
        ActivityController<LiveActivity> screen = liveScreen();
        LiveActivity live = screen.get();
        waitUntil(() -> channels(live).contains("Rede Dois"));
        ChannelItem rede = stored("Abertos", "Rede Dois FHD");
        tapChannel(live, "Rede Dois");
        Player inline = ((PlayerView) live.findViewById(R.id.playerView)).getPlayer();
        waitUntil(() -> playing(inline, rede.getUrl()));

        tapChannel(live, "Rede Dois");
        Intent full = flow.waitForActivity();
        // Pausing and stopping the Live screen matches what Android does when the full-screen
        // activity covers it.
        screen.pause().stop();
        ActivityController<PlayerActivityTv> tv = Robolectric.buildActivity(PlayerActivityTv.class, full).setup();
        // The full-screen player reuses the Live screen's Player instance instead of creating its
        // own.
        assertSame(inline, ((PlayerView) tv.get().findViewById(R.id.playerView)).getPlayer());
        tv.get().findViewById(R.id.btnVoltar).performClick();
        assertTrue(tv.get().isFinishing());
        // Back finishes with RESULT_OK and returns the same channel extras the launching intent
        // carried.
        assertEquals(Activity.RESULT_OK, shadowOf(tv.get()).getResultCode());
        Intent result = shadowOf(tv.get()).getResultIntent();
        assertEquals(rede.getUrl(), result.getStringExtra("url"));
        assertEquals("Rede Dois", result.getStringExtra("nome"));
        assertEquals(rede.getLogo(), result.getStringExtra("logo"));
        assertEquals(103, result.getIntExtra("stream_id", 0));
        // Destroying the full-screen activity must leave the shared player usable, since the Live
        // screen keeps playing it below.
        tv.pause().stop().destroy();

        // Restart, then the result, then resume: the screen is started again before it receives
        // the result, and resumes only after it.
        screen.restart();
        // The original launching intent serves as the request that this result answers.
        shadowOf(live).receiveResult(full, Activity.RESULT_OK, result);
        screen.resume();
        // The Live screen takes back the same Player instance and goes on playing the returned
        // URL.
        assertSame(inline, ((PlayerView) live.findViewById(R.id.playerView)).getPlayer());
        waitUntil(() -> playing(inline, rede.getUrl()));
        assertTrue(playing(inline, rede.getUrl()));
        assertEquals("Rede Dois", label(live.findViewById(R.id.txtCanalNome)));
        // The returned channel is the screen's selection again: tapping it opens it full screen.
        tapChannel(live, "Rede Dois");
        Intent again = flow.waitForActivity();
        assertEquals(PlayerActivityTv.class.getName(), again.getComponent().getClassName());
        assertEquals(103, again.getIntExtra("stream_id", 0));
    }
}
