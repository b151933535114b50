/*
 * Logs in as demo against the stub server on port 18080, opens Home through AppFlow, then presses
 * the cast button of a Live channel or of a movie's details screen. Each test checks the toast and
 * the intent that opens CastConnectActivity: the stream URL, which follows the pattern
 * base/kind/user/password/id, plus the title, the subtitle and the live flag. With no Cast session
 * the app shows a toast and opens the picker. The picker itself then closes, because CastContext
 * is unavailable without Play services.
 */
package com.vellenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellenix.stubs.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The cast buttons of Live and of a movie's details, with no Cast device or Play services here. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
    private StubServer stubs;
    private final AppFlow flow = new AppFlow();
    private HomeActivity home;

    @Before
    public void openHome() throws Exception {
        // The server must be up before openHome, which logs in and loads the catalogue through it;
        // home() then waits for Home's background account sync thread to end.
        stubs = StubServer.start(18080);
        home = flow.home(flow.openHome());
    }

    @After
    public void stopStubs() {
        // Only the server is stopped here; the AppFlow constructor of the next test clears the
        // databases.
        stubs.stop();
    }

    /**
     * Up to 100 rounds of a 100 ms sleep plus 100 ms of main looper time, about 10 s; on timeout
     * it returns silently, so the assertions that follow are what fail.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** The first text of a list row. */
    private static String text(View row) {
        // Depth first: a TextView answers with its own text, any other non-group view gives null,
        // and a group returns the first child that yields text.
        if (row instanceof TextView) return ((TextView) row).getText().toString();
        if (!(row instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
            String text = text(((ViewGroup) row).getChildAt(i));
            if (text != null) return text;
        }
        return null;
    }

    /**
     * Asks the adapter to build every row fresh, with no convertView, instead of reading the
     * ListView's children, so it sees each item whether or not a row is on screen.
     */
    private static List<String> channels(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(text(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }

    @Test
    public void liveCastButtonOpensTheDevicePickerWithTheChannelStream() throws Exception {
        home.findViewById(R.id.navLive).performClick();
        LiveActivity live = Robolectric.buildActivity(LiveActivity.class, flow.waitForActivity()).setup().get();
        ListView list = live.findViewById(R.id.listCanais);
        // The channel list fills in after the screen opens; polling the adapter until the channel
        // appears keeps the click from running before the load.
        waitUntil(() -> channels(list).contains("Rede Dois"));

        // Clicking the row built for Rede Dois chooses that channel; the expected extras below,
        // stream 103 and subtitle Abertos, belong to it.
        list.getAdapter().getView(channels(list).indexOf("Rede Dois"), null, list).performClick();
        // No Cast session exists, so castToTv turns to the device picker (both callers pass false
        // for the share sheet) with the channel's stream.
        live.findViewById(R.id.btnCastLive).performClick();
        assertEquals("Escolha uma TV para conectar", ShadowToast.getTextOfLatestToast());
        // waitForActivity steps the looper and delivers any started services, so this is the first
        // activity the click opened.
        Intent picker = flow.waitForActivity();
        assertEquals(CastConnectActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(stubs.baseUrl() + "/live/demo/demo123/103.ts", picker.getStringExtra("cast_url"));
        assertEquals("Rede Dois", picker.getStringExtra("cast_title"));
        assertEquals("Abertos", picker.getStringExtra("cast_subtitle"));
        // The default of false makes a missing extra fail this check, so the flag must be present
        // and true.
        assertTrue(picker.getBooleanExtra("cast_live", false));
    }

    @Test
    public void movieCastButtonOpensTheDevicePickerWithTheMovieStream() throws Exception {
        home.findViewById(R.id.navMovies).performClick();
        MoviesActivity movies = Robolectric.buildActivity(MoviesActivity.class, flow.waitForActivity()).setup().get();
        GridView grid = movies.findViewById(R.id.grid_filmes);
        // The adapter is set only once the movies load; more than one item is needed because the
        // cell at index 1 is opened.
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 1);
        grid.getAdapter().getView(1, null, grid).performClick();
        MovieDetailsActivity details = Robolectric.buildActivity(MovieDetailsActivity.class, flow.waitForActivity()).setup().get();

        // The view with id btnShare carries the cast description, and clicking it gives the same
        // picker toast as Live.
        View cast = details.findViewById(R.id.btnShare);
        assertEquals("Transmitir na TV", cast.getContentDescription().toString());
        cast.performClick();

        assertEquals("Escolha uma TV para conectar", ShadowToast.getTextOfLatestToast());
        Intent picker = flow.waitForActivity();
        assertNotNull(picker);
        assertEquals(CastConnectActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(stubs.baseUrl() + "/movie/demo/demo123/202.mkv", picker.getStringExtra("cast_url"));
        assertEquals("A Última Missão", picker.getStringExtra("cast_title"));
        assertEquals("Ação", picker.getStringExtra("cast_subtitle"));
        // Here the default is true, so the flag must be present and false for the check to pass.
        assertFalse(picker.getBooleanExtra("cast_live", true));

        // Without Play services CastContext is unavailable: the screen says so and closes before
        // the device chooser and the tutorial.
        CastConnectActivity connect = Robolectric.buildActivity(CastConnectActivity.class, picker).setup().get();
        // ShadowToast keeps only the latest toast, so this reads the message the picker showed
        // during setup, which replaced the earlier picker toast.
        assertEquals("Chromecast não suportado neste dispositivo", ShadowToast.getTextOfLatestToast());
        assertTrue(connect.isFinishing());
        assertFalse(flow.app.getSharedPreferences("cast_tutorial_home", 0).getBoolean("connect_seen", false));
    }
}
