package com.vellenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellenix.stubs.Netplay;
import com.vellenix.stubs.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

/**
 * The retro games area from the nav bar's retro item. The panel gate (emuladores_config),
 * the game list (the hash-checked retro endpoint is unreachable here: the code's error path and the
 * ROMs on the device), the libretro core (the buildbot is unreachable: the error path, or a core already
 * on the device), BIOS, the native core through the JNI stand-in, and netplay against the stand-in.
 * The whole class runs in native graphics mode (one sandbox): a JNI library loads into one class loader
 * only, and job 45 reads the drawn frame.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class RetroGamesTest {
    private StubServer stubs;
    private final AppFlow flow = new AppFlow();

    @Before
    public void startStubs() throws Exception {
        stubs = StubServer.start(18080);
        // An arm64 phone: the buildbot URL and the core folder depend on the ABI.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
    }

    @After
    public void stopStubs() {
        stubs.stop();
        AppFlow.freshInstall();
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    private static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 150 && !done.call(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.call());
    }

    private void tv() {
        shadowOf(flow.app.getPackageManager()).setSystemFeature("android.software.leanback", true);
    }

    private static Intent opened(android.app.Activity from, Class<?> screen) throws Exception {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Home, once the gate lets the retro item show, then the retro screen that the item opens. */
    private RetroGamesActivity openRetro() throws Exception {
        HomeActivity home = flow.home(flow.openHome());
        View item = home.findViewById(R.id.retroGamesNavItem);
        // On a TV the panel stand-in opens the area (enabled 1).
        waitUntil(() -> flow.app.getSharedPreferences("retro_panel_access", 0).contains("last_sync"));
        assertTrue(RetroAccessGate.INSTANCE.isEnabled(home));
        waitUntil(() -> item.getVisibility() == View.VISIBLE);
        item.performClick();
        return Robolectric.buildActivity(RetroGamesActivity.class, opened(home, RetroGamesActivity.class)).setup().get();
    }

    private static List<String> items(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) out.add(String.valueOf(adapter.getItem(i)));
        return out;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static File write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /** A core left by an earlier install: an ELF shared object header for the given class/machine. */
    private File core(String soName, int elfClass, int machine) throws IOException {
        File file = write(new File(flow.app.getCodeCacheDir(), "libretro_cores/arm64-v8a/" + soName), 20000);
        byte[] head = {0x7f, 'E', 'L', 'F', (byte) elfClass, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, (byte) machine, 0};
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(file, "rw")) {
            raf.write(head);
        }
        return file;
    }

    private File rom(String platform, String name, int size) throws IOException {
        return write(new File(RetroGamesActivity.Companion.romDir(flow.app, platform), name), size);
    }

    /**
     * The game player that a tap on the game opens, created and resumed. The retro screen is opened
     * as the nav item opens it (the game list test goes there from home).
     */
    private ActivityController<GamePlayerActivity> play(String platformLabel, String game) throws Exception {
        RetroGamesActivity retro = Robolectric.buildActivity(RetroGamesActivity.class).setup().get();
        waitUntil(() -> text(retro, R.id.retroStatus).startsWith("Não foi possível carregar"));
        ListView platforms = retro.findViewById(R.id.retroPlatformList);
        ListView games = retro.findViewById(R.id.retroGameList);
        platforms.performItemClick(null, items(platforms).indexOf(platformLabel), 0);
        games.performItemClick(null, items(games).indexOf(game), 0);
        return Robolectric.buildActivity(GamePlayerActivity.class, opened(retro, GamePlayerActivity.class)).setup();
    }

    @Test
    public void panelGateHidesTheRetroItemOnPhonesWithItsMessageAndKeepsTheAnswerTwoMinutes() throws Exception {
        Intent homeIntent = flow.openHome();
        HomeActivity home = flow.home(homeIntent);
        View item = home.findViewById(R.id.retroGamesNavItem);
        // The panel stand-in keeps the area for TVs: mobile gets enabled 0 and a message.
        waitUntil(() -> item.getVisibility() == View.GONE);
        assertEquals("Jogos retrô disponíveis apenas na TV.", RetroAccessGate.INSTANCE.getBlockedMessage(home));
        // A retro screen opened anyway (e.g. from an older task) shows the message and no games.
        RetroGamesActivity retro = Robolectric.buildActivity(RetroGamesActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Jogos retrô disponíveis apenas na TV.", text(retro, R.id.retroStatus));
        assertTrue(items(retro.findViewById(R.id.retroGameList)).isEmpty());

        // The answer is kept for two minutes: a home opened again meanwhile, even on a TV, asks
        // nothing and keeps the item hidden (the TV case is in the game list test).
        tv();
        long synced = flow.app.getSharedPreferences("retro_panel_access", 0).getLong("last_sync", 0);
        HomeActivity again = flow.home(homeIntent);
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(View.GONE, again.findViewById(R.id.retroGamesNavItem).getVisibility());
        assertEquals(synced, flow.app.getSharedPreferences("retro_panel_access", 0).getLong("last_sync", 0));
    }

    @Test
    public void gameListFallsBackToTheRomsOnTheDeviceInTheComparatorsOrderAndATapOpensTheGame() throws Exception {
        tv();
        rom("snes", "zelda.sfc", 64);
        File aladdin = rom("snes", "Aladdin.SMC", 64);
        rom("snes", "tiny.sfc", 8);
        rom("snes", "readme.txt", 64);
        rom("gba", "metroid.gba", 64);

        RetroGamesActivity retro = openRetro();

        // The retro endpoint cannot be reached: its error, then the ROMs already on the device.
        waitUntil(() -> text(retro, R.id.retroStatus).startsWith("Não foi possível carregar a lista de jogos: "));
        ListView platforms = retro.findViewById(R.id.retroPlatformList);
        ListView games = retro.findViewById(R.id.retroGameList);
        // PlatformGameCountComparator: fewest games first; ties by gameCount, then the platforms' order.
        assertEquals(Arrays.asList("PlayStation 1 (0)", "Mega Drive (0)", "Game Boy Advance (1)", "Super Nintendo (2)"),
                items(platforms));
        // The first platform that has games is shown.
        assertEquals(Arrays.asList("metroid"), items(games));
        platforms.performItemClick(null, 3, 0);
        assertEquals(Arrays.asList("Aladdin", "zelda"), items(games));

        games.performItemClick(null, 0, 0);
        Intent game = opened(retro, GamePlayerActivity.class);
        assertEquals("snes", game.getStringExtra("system"));
        assertEquals("Aladdin", game.getStringExtra("title"));
        assertEquals(aladdin.getAbsolutePath(), game.getStringExtra("rom_path"));
        assertEquals("", game.getStringExtra("room_id"));
    }

    @Test
    public void coreInstallRunsToTheBuildbotErrorAndAWrongAbiCoreIsNotUsed() throws Exception {
        tv();
        rom("gba", "metroid.gba", 64);
        // A core for another ABI (x86_64) in the core folder does not count as installed.
        core("mgba_libretro_android.so", 2, 62);

        GamePlayerActivity player = play("Game Boy Advance (1)", "metroid").get();

        waitUntil(() -> player.getProgress().getVisibility() == View.GONE);
        String status = player.getStatusView().getText().toString();
        assertTrue(status, status.startsWith("Core gba não encontrado para ABI arm64-v8a. Esperado: libmgba_libretro_android.so"));
        assertTrue(status, status.contains("baixar automaticamente mGBA oficial do Libretro. ("));
        assertTrue(status, status.contains("buildbot.libretro.com"));
        assertEquals(View.GONE, player.getPercentView().getVisibility());
        assertFalse(player.getNativeSurface().hasRenderedFrame());
        // The download's leftovers are removed.
        assertFalse(new File(flow.app.getCacheDir(), "libretro_gba_arm64-v8a.zip").exists());
        assertFalse(new File(flow.app.getCodeCacheDir(), "libretro_cores/arm64-v8a/.mgba_libretro_android.so.tmp").exists());
    }

    @Test
    public void biosFilesAreCopiedToTheSystemFolderAndOnlyARealPs1BiosEndsTheHleWarning() throws Exception {
        tv();
        rom("ps1", "crash.iso", 64);
        core("pcsx_rearmed_libretro_android.so", 2, 183);
        File biosDir = BiosManager.INSTANCE.getBiosDir(flow.app);
        write(new File(biosDir, "scph7001.bin"), 100 * 1024);
        write(new File(biosDir, "notes.bin"), 300 * 1024);

        ActivityController<GamePlayerActivity> first = play("PlayStation 1 (1)", "crash");
        GamePlayerActivity player = first.get();
        waitUntil(() -> player.getNativeSurface().hasRenderedFrame());
        File system = new File(flow.app.getFilesDir(), "retro_system/ps1");
        assertEquals(100 * 1024, new File(system, "scph7001.bin").length());
        assertFalse(new File(system, "notes.bin").exists());
        // A BIOS of 100 KiB is no real one: the HLE warning names the folder to put one in.
        waitUntil(() -> player.getStatusView().getText().toString().startsWith("PS1 está usando BIOS HLE."));
        assertTrue(player.getStatusView().getText().toString().contains(biosDir.getAbsolutePath()));
        first.pause().stop().destroy();

        write(new File(biosDir, "scph1001.bin"), 300 * 1024);
        GamePlayerActivity again = Robolectric.buildActivity(GamePlayerActivity.class, first.getIntent()).setup().get();
        waitUntil(() -> again.getNativeSurface().hasRenderedFrame());
        assertEquals(300 * 1024, new File(system, "scph1001.bin").length());
        waitUntil(() -> again.getStatusView().getVisibility() == View.GONE);
    }

    /**
     * Where the stand-in core's white square is in the bottom rows of the drawn frame (the grey band,
     * which has no white), or -1 when it is not there.
     */
    private static int squareX(NativeRetroSurfaceView surface) {
        Bitmap shot = Bitmap.createBitmap(256, 224, Bitmap.Config.ARGB_8888);
        surface.layout(0, 0, 256, 224);
        surface.draw(new Canvas(shot));
        for (int x = 0; x < 256; x++) if (shot.getPixel(x, 215) == Color.WHITE) return x;
        return -1;
    }

    @Test
    public void nativeCoreRunsFramesThroughTheSurfaceAndTakesButtons() throws Exception {
        tv();
        rom("snes", "zelda.sfc", 64);
        core("snes9x2005_plus_libretro_android.so", 2, 183);

        ActivityController<GamePlayerActivity> controller = play("Super Nintendo (1)", "zelda");
        GamePlayerActivity player = controller.get();
        NativeRetroSurfaceView surface = player.getNativeSurface();
        waitUntil(surface::hasRenderedFrame);
        assertEquals(View.GONE, player.getProgress().getVisibility());
        long frame = surface.currentEmulatedFrame();
        waitUntil(() -> surface.currentEmulatedFrame() > frame + 10);

        // Paused with the screen (no netplay): frames stop, and go on after resume.
        controller.pause();
        Thread.sleep(100);
        long paused = surface.currentEmulatedFrame();
        Thread.sleep(200);
        assertEquals(paused, surface.currentEmulatedFrame());
        controller.resume();
        waitUntil(() -> surface.currentEmulatedFrame() > paused + 5);

        // D-pad keys go to the core as libretro buttons: the stand-in's square moves on screen.
        assertEquals(-1, squareX(surface));
        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        waitUntil(() -> squareX(surface) >= 0);
        assertTrue(player.onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertEquals(120, squareX(surface));
        player.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        waitUntil(() -> squareX(surface) > 150);
        player.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        Thread.sleep(100);
        int x = squareX(surface);
        Thread.sleep(200);
        assertEquals(x, squareX(surface));
        // Other keys are left to the system.
        assertFalse(player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        controller.pause().stop().destroy();
        assertFalse(surface.hasRenderedFrame());
    }

    /** Records what NetplayClient reports. */
    private static final class Seen implements NetplayClient.NetplayListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        volatile int player;
        volatile List<?> roster = new ArrayList<>();

        public void onHello(int p, int players, int max, int delay, long frame) { player = p; events.add("hello " + p + " " + players + "/" + max); }
        public void onPause(boolean paused, int owner) { events.add("pause " + paused + " " + owner); }
        public void onAxis(int p, int axis, float value, long target, long seq) { events.add("axis " + p + " " + axis + " " + value + " @" + target); }
        public void onInput(int p, int button, boolean pressed, long target, long seq) { events.add("input " + p + " " + button + " " + pressed + " @" + target); }
        public void onState(List<boolean[]> players, List<float[]> axes, long target) { events.add("state"); }
        public void onChat(int p, String nickname, String message) { events.add("chat " + nickname + ": " + message); }
        public void onConnectionChanged(boolean connected) { events.add("connected " + connected); }
        public void onSystemMessage(String message) { events.add("system " + message); }
        public void onError(String message) { events.add("error " + message); }
        public void onServerClose(String message) { events.add("close " + message); }
        public void onSaveStateRequest(String syncId, int target, String reason) { }
        public void onSaveState(String syncId, byte[] state, long hostFrame, String reason) { }
        public void onSaveStateReady(String syncId) { }
        public void onSaveStateFailed(String syncId, String reason) { }
        public void onTiming(int delay, long frame) { }
        public void onPlayers(int players, int max, List<?> r, int delay, long frame) { roster = r; events.add("players " + players + "/" + max); }
        public void onPong(long rtt) { events.add("pong"); }
        public void onSyncReset(String syncId, int target) { }

        boolean saw(String event) { return events.contains(event); }
    }

    @Test
    public void netplayClientsJoinTheStandInExchangeInputsAndPingsAndGetThePlayerList() throws Exception {
        Netplay server = Netplay.start(0);
        Seen one = new Seen();
        Seen two = new Seen();
        Seen three = new Seen();
        NetplayClient a = new NetplayClient("127.0.0.1", server.port(), "sala-1", "tok-a", 1, one);
        NetplayClient b = new NetplayClient("127.0.0.1", server.port(), "sala-1", "tok-b", 1, two);
        NetplayClient c = new NetplayClient("127.0.0.1", server.port(), "sala-1", "tok-c", 1, three);
        try {
            a.start();
            // The WebSocket on the retro endpoint is unreachable here, so the client falls back to TCP.
            waitUntil(() -> one.saw("hello 1 1/2"));
            assertTrue(one.events.contains("system WebSocket indisponível; tentando conexão direta..."));
            b.start();
            // Slot 1 is taken: the second client is told it is player 2 and both get the list.
            waitUntil(() -> two.saw("hello 2 2/2") && one.saw("players 2/2") && two.saw("players 2/2"));
            assertEquals(2, b.getPlayerSlot());
            assertEquals("[(1, Player 1), (2, Player 2)]", one.roster.toString());
            // A full room refuses a third player.
            c.start();
            waitUntil(() -> three.saw("error sala_cheia"));
            c.shutdown();

            a.setFrame(100);
            a.sendButton(7, true);
            b.setFrame(40);
            b.sendAxis(0, 1.5f);
            b.sendPause(true);
            a.sendPing();
            waitUntil(() -> two.saw("input 1 7 true @102") && one.saw("axis 2 0 1.0 @42")
                    && one.saw("pause true 2") && one.saw("pong"));
            boolean joinRecorded = false;
            for (Map<String, Object> r : server.records()) {
                joinRecorded |= "join".equals(r.get("type")) && "tok-b".equals(r.get("token")) && "sala-1".equals(r.get("room_id"));
            }
            assertTrue(joinRecorded);

            // The one who leaves is dropped from the list the other one gets.
            b.shutdown();
            waitUntil(() -> one.roster.size() == 1);
            assertEquals("[(1, Player 1)]", one.roster.toString());
        } finally {
            a.shutdown();
            b.shutdown();
            c.shutdown();
            server.close();
        }
    }
}
