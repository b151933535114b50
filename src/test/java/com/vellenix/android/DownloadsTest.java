/*
 * Drives the app under Robolectric from Home to the Movies grid, into a movie's details, through
 * its download dialog and onto the Downloads screen. It checks the request the app queues with the
 * system DownloadManager and how each download's row renders. Every test begins in openMovies,
 * which starts the stub server, grants the notification permission, moves the shadow
 * DownloadManager's ids past 0 and waits for the grid to fill. Robolectric's DownloadManager never
 * fetches, so systemCompletes does the system's part for a finished download, and tests set status
 * and sizes on the shadow requests for unfinished ones. queued finds a request by the id the app
 * stores under its file name in the "downloads" preferences, so it only works after the dialog's
 * Download button has been tapped.
 */
package com.vellenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellenix.stubs.StubServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Issues 12 and 14, job 34: a movie downloaded from its details screen through the system
 * DownloadManager (Robolectric's, which does not fetch), and the Downloads screen that lists it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Started fresh for each test and stopped in stopStubs so the next test can bind the same port
     * again; its baseUrl is the prefix of every download URL the app builds.
     */
    private StubServer stubs;
    /**
     * Holds the application context (flow.app) and the navigation helpers; waitForActivity hands
     * back the next started intent, which the tests then build by hand.
     */
    private final AppFlow flow = new AppFlow();
    /**
     * Built in openMovies; grid() reads its views, so it must exist before any download dialog is
     * opened.
     */
    private MoviesActivity movies;

    @Before
    public void openMovies() throws Exception {
        // The fixed port 18080 means two tests cannot share a server, which is why stopStubs runs
        // after every test.
        stubs = StubServer.start(18080);
        // Notifications were allowed before (the dialog only asks when they are not).
        shadowOf(flow.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The system's download ids are row ids from 1; Robolectric's start at 0, so one row
        // queued and removed first moves them on.
        downloadManager().remove(downloadManager().enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/"))));
        // Started activities are not launched by Robolectric, so the Movies intent is captured
        // with waitForActivity and built with setup() to run create, start and resume.
        HomeActivity home = flow.home(flow.openHome());
        home.findViewById(R.id.navMovies).performClick();
        movies = Robolectric.buildActivity(MoviesActivity.class, flow.waitForActivity()).setup().get();
        // The grid fills in the background; the result is not asserted, so a grid that never fills
        // shows up later as a failing getView.
        waitFor(() -> grid().getCount() > 0);
    }

    @After
    public void stopStubs() {
        stubs.stop();
    }

    /**
     * Polls up to 100 times: each round sleeps 100 ms of real time for background threads, then
     * runs 100 ms of main-looper tasks, about 10 s in all. It returns the final check, so callers
     * choose whether to assert it.
     */
    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return done.getAsBoolean();
    }

    private GridView grid() {
        return movies.findViewById(R.id.grid_filmes);
    }

    private DownloadManager downloadManager() {
        return (DownloadManager) flow.app.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** Opens the movie at this place of the Movies grid and taps its download button. */
    private AlertDialog openDownloadDialog(int position) throws Exception {
        // getView with a null convertView builds a new row bound to that position; clicking it
        // runs the row's own listener, which starts the details screen.
        grid().getAdapter().getView(position, null, grid()).performClick();
        Intent next = flow.waitForActivity();
        assertEquals(MovieDetailsActivity.class.getName(), next.getComponent().getClassName());
        // Details must be set up before its download button exists to click.
        MovieDetailsActivity details = Robolectric.buildActivity(MovieDetailsActivity.class, next).setup().get();
        details.findViewById(R.id.btnDownload).performClick();
        // Takes the most recently created AlertDialog, which the button press has just opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps Download in the dialog and returns the screen the app opens after queueing. */
    private Intent download(AlertDialog dialog) throws Exception {
        // Tapping Download queues the request and starts DownloadsActivity, so the queued request
        // can be looked up only after this line.
        dialog.findViewById(R.id.downloadButton).performClick();
        Intent next = flow.waitForActivity();
        assertEquals(DownloadsActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private DownloadsActivity openDownloads(Intent intent) throws Exception {
        // The wait ends on either a filled list or the visible empty text, and its result is
        // ignored, so tests assert the rows themselves.
        DownloadsActivity downloads = Robolectric.buildActivity(DownloadsActivity.class, intent).setup().get();
        waitFor(() -> list(downloads).getCount() > 0 || downloads.findViewById(R.id.txtDownloadsEmpty).getVisibility() == View.VISIBLE);
        return downloads;
    }

    private static ListView list(DownloadsActivity downloads) {
        return downloads.findViewById(R.id.listDownloads);
    }

    /** Title and status shown by each row. */
    private static List<String> rows(DownloadsActivity downloads) {
        List<String> out = new ArrayList<>();
        ListView list = list(downloads);
        // Each row is built fresh from the adapter and reduced to "title | status", so a whole
        // list can be compared in one assertEquals.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.txtDownloadTitle)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.txtDownloadStatus)).getText());
        }
        return out;
    }

    /** The one request the app has queued under this file name, by the id it keeps for it. */
    private DownloadManager.Request queued(String fileName) {
        // The app keeps each DownloadManager id under the file name as its key; -1 is read when
        // the name was never stored.
        long id = flow.app.getSharedPreferences("downloads", 0).getLong(fileName, -1);
        return shadowOf(downloadManager()).getRequest(id);
    }

    /**
     * What the system DownloadManager does and Robolectric's does not: fetches the URI with the
     * request's headers into its destination and marks the row successful.
     */
    private static void systemCompletes(DownloadManager.Request request) throws Exception {
        ShadowDownloadManager.ShadowRequest row = shadowOf(request);
        // The request headers are copied onto the connection so the stub server sees the same
        // User-Agent the app set.
        HttpURLConnection connection = (HttpURLConnection) new URL(row.getUri().toString()).openConnection();
        for (Pair<String, String> header : row.getRequestHeaders()) {
            connection.setRequestProperty(header.first, header.second);
        }
        File file = new File(row.getDestination().getPath());
        try (InputStream in = connection.getInputStream()) {
            // REPLACE_EXISTING lets a file already at the destination be overwritten instead of
            // making the copy fail.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Total size and bytes so far are both set to the file's length, so the row reads as fully
        // fetched.
        row.setTotalSize(file.length());
        row.setBytesSoFar(file.length());
        row.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    @Test
    public void movieDownloadedFromItsDetailsIsListedAndPlaysOffline() throws Exception {
        // Grid position 1 is the movie whose suggested file name is its title plus its container's
        // extension.
        AlertDialog dialog = openDownloadDialog(1);
        String name = "A Última Missão.mkv";
        assertEquals(name, ((EditText) dialog.findViewById(R.id.fileNameInput)).getText().toString());

        Intent next = download(dialog);

        assertFalse(dialog.isShowing());
        assertEquals("Download iniciado", ShadowToast.getTextOfLatestToast());
        DownloadManager.Request request = queued(name);
        String url = stubs.baseUrl() + "/movie/demo/demo123/202.mkv";
        // The queued URI must be the stub server's movie stream address built from the account and
        // the stream id.
        assertEquals(url, shadowOf(request).getUri().toString());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name).getPath(),
                shadowOf(request).getDestination().getPath());
        // The app sends a browser User-Agent header with the download; the assertion only checks
        // the pair is present among the headers.
        assertTrue(shadowOf(request).getRequestHeaders().contains(new Pair<>("User-Agent", "Mozilla/5.0")));
        assertEquals("video/x-matroska", shadowOf(request).getMimeType().toString());
        // Without this, the shadow row keeps its default status and the list would not show the
        // download as finished.
        systemCompletes(request);

        DownloadsActivity downloads = openDownloads(next);

        assertEquals(List.of("A Última Missão | Concluído"), rows(downloads));
        shadowOf(list(downloads)).performItemClick(0);
        Intent player = flow.waitForActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player gets the local destination path as its url, so playback reads the downloaded
        // file rather than the stream.
        assertEquals(shadowOf(request).getDestination().getPath(), player.getStringExtra("url"));
        assertEquals("A Última Missão", player.getStringExtra("title"));
    }

    @Test
    public void newestDownloadIsListedFirstUnfinishedOnesShowTheirStateAndRemovalEmptiesTheList() throws Exception {
        // The first download is queued from position 1 and the second from position 0, with Wi-Fi
        // only ticked on the second.
        download(openDownloadDialog(1));
        AlertDialog second = openDownloadDialog(0);
        ((CheckBox) second.findViewById(R.id.wifiOnlyCheck)).setChecked(true);
        Intent next = download(second);
        DownloadManager.Request first = queued("A Última Missão.mkv");
        DownloadManager.Request newest = queued("Velocidade Máxima no Porto.mp4");
        // Wi-Fi only keeps the download off mobile data.
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(newest).getAllowedNetworkTypes());
        assertFalse(shadowOf(newest).getAllowedOverMetered());
        // The system has fetched 40% of the first and not started the second.
        shadowOf(first).setStatus(DownloadManager.STATUS_RUNNING);
        shadowOf(first).setTotalSize(1000);
        shadowOf(first).setBytesSoFar(400);
        // Pending renders as the queued status on the newest row.
        shadowOf(newest).setStatus(DownloadManager.STATUS_PENDING);

        DownloadsActivity downloads = openDownloads(next);

        // The most recently queued download is listed first, so the second request is row 0 and
        // the first is row 1.
        assertEquals(List.of("Velocidade Máxima no Porto | Na fila", "A Última Missão | Baixando 40%"), rows(downloads));
        ListView list = list(downloads);
        // Row 1 is the running download; its progress bar is visible while it fetches.
        View running = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, running.findViewById(R.id.progressDownload).getVisibility());
        // An unfinished download cannot be played yet.
        shadowOf(list).performItemClick(1);
        assertEquals("Baixando 40%", ShadowToast.getTextOfLatestToast());
        // No started activity means tapping the unfinished row only showed a toast and never
        // opened the player.
        assertNull(shadowOf(flow.app).getNextStartedActivity());

        // The remove button asks for confirmation first; the dialog's message is the file name
        // being removed.
        running.findViewById(R.id.btnDownloadRemove).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A Última Missão.mkv", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Removal finishes in the background, so the list is awaited to shrink from 2 rows to 1.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));

        assertEquals(List.of("Velocidade Máxima no Porto | Na fila"), rows(downloads));
        // One request left in the shadow DownloadManager shows the app removed the row from the
        // system as well as from its list.
        assertEquals(1, shadowOf(downloadManager()).getRequestCount());
        // The file name's key is gone from the "downloads" preferences, so queued would no longer
        // find it.
        assertFalse(flow.app.getSharedPreferences("downloads", 0).contains("A Última Missão.mkv"));
        // The empty text stays hidden while at least one row remains.
        assertEquals(View.GONE, downloads.findViewById(R.id.txtDownloadsEmpty).getVisibility());

        list.getAdapter().getView(0, null, list).findViewById(R.id.btnDownloadRemove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Removing the last row takes the list from 1 to 0, after which the empty text shows.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 0));

        assertEquals(View.VISIBLE, downloads.findViewById(R.id.txtDownloadsEmpty).getVisibility());
        assertEquals(0, shadowOf(downloadManager()).getRequestCount());
    }

    @Test
    public void downloadingAFinishedMovieAgainKeepsTheFileUnderANewName() throws Exception {
        download(openDownloadDialog(1));
        DownloadManager.Request first = queued("A Última Missão.mkv");
        // The first download is completed so its file really exists at its destination before the
        // same movie is downloaded again.
        systemCompletes(first);
        File finished = new File(shadowOf(first).getDestination().getPath());
        // The finished file's size is kept to prove the second download leaves it untouched.
        long size = finished.length();

        AlertDialog again = openDownloadDialog(1);
        // The dialog still suggests the plain name; it is only when queueing that the app finds
        // the file already there and picks the name with the _2 suffix.
        assertEquals("A Última Missão.mkv", ((EditText) again.findViewById(R.id.fileNameInput)).getText().toString());
        Intent next = download(again);
        DownloadManager.Request second = queued("A Última Missão_2.mkv");
        // Set pending so the second row reads as queued beside the finished first one.
        shadowOf(second).setStatus(DownloadManager.STATUS_PENDING);

        assertEquals(new File(finished.getParentFile(), "A Última Missão_2.mkv").getPath(), shadowOf(second).getDestination().getPath());
        assertEquals(size, finished.length());
        // Both rows keep the same title, newest first, so the list reads queued then finished.
        assertEquals(List.of("A Última Missão | Na fila", "A Última Missão | Concluído"), rows(openDownloads(next)));
    }
}
