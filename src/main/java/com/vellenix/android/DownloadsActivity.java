/*
 * onResume starts loadDownloads, which reads DownloadTracker's entries on a single background
 * thread, asks the DownloadManager for each entry's state, and posts the finished list to the main
 * thread, where rows is replaced and the adapter notified. While any row is pending, running or
 * paused and the screen is resumed, the load schedules itself again after 2 s; onPause stops that
 * loop and onDestroy stops the handler and the executor. A tap plays a finished file; a long press
 * or the remove button asks to delete it, which clears the download job, the tracker record and
 * the "downloads" prefs entry, then reloads.
 */
package com.vellenix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.text.StringsKt;

/**
 * Downloads screen: the files queued by DownloadDialogHelper, newest first, each with the state
 * the system DownloadManager reports for its id. A finished file plays in PlayerActivity, which
 * accepts a local path.
 */
public final class DownloadsActivity extends Activity {

    /**
     * One thread, so loads run one after another and their results are posted in order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Carries both the posted results and the timed refresh, so clearing it in onPause and
     * onDestroy stops both.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ListView listDownloads;
    private TextView txtDownloadsEmpty;
    /**
     * Backing list of the adapter. Only replaced on the main thread.
     */
    private final ArrayList<DownloadRow> rows = new ArrayList<>();
    private DownloadAdapter adapter;
    /**
     * Checked in posted results, because a background load can finish after onDestroy.
     */
    private boolean destroyed;
    /**
     * Gates the 2 s reschedule, so the loop stops while the screen is paused.
     */
    private boolean resumed;

    /**
     * Reloads every 2 s while a download is still queued, running or paused.
     */
    private final Runnable refreshRunnable = () -> loadDownloads();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PanelApi.initialize(this);
        // Guests cannot download, so they get the premium dialog instead of the layout.
        if (GuestAccess.isGuestMode(this)) {
            GuestAccess.showPremiumDialog(this, true);
            return;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(Color.parseColor("#121212"));
        getWindow().setNavigationBarColor(Color.parseColor("#121212"));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_downloads);
        AccentTheme.applyBlackBackground(this, R.id.rootDownloads);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rootDownloads), (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(0, systemBars.top, 0, systemBars.bottom);
            return insets;
        });

        listDownloads = findViewById(R.id.listDownloads);
        txtDownloadsEmpty = findViewById(R.id.txtDownloadsEmpty);
        ImageView logoTop = findViewById(R.id.logoTop);
        ImageLoader2.instance.loadIcon(this, logoTop, PanelApi.getImageUrl("logo.png"), 72);
        try {
            NavigationHelper.bindScreen(this);
        } catch (Throwable ignored) {}

        adapter = new DownloadAdapter();
        listDownloads.setAdapter(adapter);
        // rows is the adapter's own list, so the position indexes the row the user tapped.
        listDownloads.setOnItemClickListener((parent, view, position, id) -> openDownload(rows.get(position)));
        listDownloads.setOnItemLongClickListener((parent, view, position, id) -> {
            confirmRemove(rows.get(position));
            return true;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // adapter is null when onCreate returned early for a guest, so nothing is loaded then.
        if (adapter != null) loadDownloads();
    }

    @Override
    protected void onPause() {
        resumed = false;
        mainHandler.removeCallbacks(refreshRunnable);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // A null token removes every callback and message, including results already posted.
        mainHandler.removeCallbacksAndMessages(null);
        try {
            // shutdownNow interrupts a running load; any result it still posts is dropped by the
            // destroyed check.
            executor.shutdownNow();
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    private void loadDownloads() {
        // A pending timed refresh is cancelled, so a load from onResume and a timed one do not
        // both start a loop.
        mainHandler.removeCallbacks(refreshRunnable);
        executor.execute(() -> {
            // getAllEntries already sorts newest first (DownloadEntryComparator: highest id first).
            List entries = DownloadTracker.INSTANCE.getAllEntries(this);
            ArrayList<DownloadRow> loaded = new ArrayList<>();
            boolean active = false;
            for (Object o : entries) {
                DownloadRow row = queryState((DownloadTracker.DownloadEntry) o);
                // Only these three states keep the screen polling; successful, failed and unknown
                // rows are final.
                if (row.status == DownloadManager.STATUS_PENDING || row.status == DownloadManager.STATUS_RUNNING || row.status == DownloadManager.STATUS_PAUSED) {
                    active = true;
                }
                loaded.add(row);
            }
            final boolean keepRefreshing = active;
            // The list is built off the main thread and swapped in one step on it, so the adapter
            // never sees a partly filled list.
            mainHandler.post(() -> {
                if (destroyed) return;
                rows.clear();
                rows.addAll(loaded);
                adapter.notifyDataSetChanged();
                txtDownloadsEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
                // Example: one running download posts the next load 2000 ms later; once every row
                // is successful or failed no new load is scheduled.
                if (keepRefreshing && resumed) mainHandler.postDelayed(refreshRunnable, 2000L);
            });
        });
    }

    /**
     * An id the DownloadManager no longer knows falls back to the file DownloadDialogHelper wrote
     * in the public Downloads folder.
     */
    private DownloadRow queryState(DownloadTracker.DownloadEntry entry) {
        // The row starts with status 0 and no path until the DownloadManager answers.
        DownloadRow row = new DownloadRow(entry);
        try {
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(entry.getDownloadId()));
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        row.status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                        long done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        // Example: 25 of 100 bytes gives 25; a total of 0 or an unknown total
                        // below 0 gives 0.
                        row.percent = total > 0L ? (int) (done * 100L / total) : 0;
                        String localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                        if (localUri != null && !StringsKt.isBlank(localUri)) {
                            row.path = Uri.parse(localUri).getPath();
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception ignored) {}
        // The fallback path is used when the DownloadManager gave none; the status becomes
        // successful only if it had no row for the id and the file exists, so a known failure
        // keeps its status.
        if (row.path == null) {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), entry.getFileName());
            if (row.status == 0 && file.isFile()) row.status = DownloadManager.STATUS_SUCCESSFUL;
            row.path = file.getAbsolutePath();
        }
        return row;
    }

    private static String describe(DownloadRow row) {
        switch (row.status) {
            case DownloadManager.STATUS_PENDING:
                return "Na fila";
            case DownloadManager.STATUS_RUNNING:
                return "Baixando " + row.percent + "%";
            case DownloadManager.STATUS_PAUSED:
                return "Pausado";
            case DownloadManager.STATUS_SUCCESSFUL:
                return "Concluído";
            case DownloadManager.STATUS_FAILED:
                return "Falhou";
            default:
                // Also covers status 0, which means the DownloadManager had no row and no file was
                // found.
                return "Indisponível";
        }
    }

    private void openDownload(DownloadRow row) {
        // Only a successful row whose file still exists is played; anything else shows its state
        // as a toast.
        if (row.status != DownloadManager.STATUS_SUCCESSFUL || row.path == null || !new File(row.path).isFile()) {
            Toast.makeText(this, describe(row), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("url", row.path);
        // A blank title falls back to the file name, as in the list rows.
        intent.putExtra("title", StringsKt.isBlank(row.entry.getTitle()) ? row.entry.getFileName() : row.entry.getTitle());
        intent.putExtra("logo", row.entry.getPoster());
        GuestAccess.startActivityGuarded(this, intent);
    }

    private void confirmRemove(DownloadRow row) {
        // A null listener on cancel just dismisses the dialog.
        new AlertDialog.Builder(this, R.style.DialogTheme)
                .setTitle("Remover download")
                .setMessage(row.entry.getFileName())
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Remover", (dialog, which) -> removeDownload(row))
                .show();
    }

    /**
     * DownloadManager.remove also deletes the file it wrote. The tracker record and the name-to-id
     * entry DownloadDialogHelper keeps in "downloads" go with it.
     */
    private void removeDownload(DownloadRow row) {
        DownloadTracker.DownloadEntry entry = row.entry;
        try {
            // Entries without a positive id were never queued with the DownloadManager, so only
            // the tracker data is cleared.
            if (entry.getDownloadId() > 0L) {
                ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).remove(entry.getDownloadId());
            }
        } catch (Exception ignored) {}
        // Both the tracker record and the prefs entry are keyed by file name.
        DownloadTracker.INSTANCE.removeEntry(this, entry.getFileName());
        getSharedPreferences("downloads", MODE_PRIVATE).edit().remove(entry.getFileName()).apply();
        // Reloads so the removed row disappears and the empty text shows when nothing is left.
        loadDownloads();
    }

    private static final class DownloadRow {
        final DownloadTracker.DownloadEntry entry;
        /**
         * 0 when the DownloadManager has no row for the id.
         */
        int status;
        /**
         * 0 to 100 from the byte counts; 0 when the total is unknown.
         */
        int percent;
        /**
         * Either the DownloadManager's local file or the fallback path in the public Downloads
         * folder.
         */
        String path;

        DownloadRow(DownloadTracker.DownloadEntry entry) {
            this.entry = entry;
        }
    }

    private final class DownloadAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id, so the position stands in for one.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused, so every field below is set again for the new row.
            View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.item_download, parent, false);
            DownloadRow row = rows.get(position);
            ImageView poster = view.findViewById(R.id.imgDownloadPoster);
            TextView title = view.findViewById(R.id.txtDownloadTitle);
            TextView status = view.findViewById(R.id.txtDownloadStatus);
            ProgressBar progress = view.findViewById(R.id.progressDownload);
            View remove = view.findViewById(R.id.btnDownloadRemove);

            title.setText(StringsKt.isBlank(row.entry.getTitle()) ? row.entry.getFileName() : row.entry.getTitle());
            status.setText(describe(row));
            // The bar shows only while running, though the percent is set in every case.
            progress.setVisibility(row.status == DownloadManager.STATUS_RUNNING ? View.VISIBLE : View.GONE);
            progress.setProgress(row.percent);
            // The listener is set on every bind, so a recycled view removes its current row, not
            // an earlier one.
            remove.setOnClickListener(v -> confirmRemove(row));
            try {
                // The placeholder is used while loading and when the poster fails; a thrown
                // exception also falls back to it.
                Glide.with(DownloadsActivity.this).load(row.entry.getPoster()).placeholder(R.drawable.poster_placeholder).error(R.drawable.poster_placeholder).into(poster);
            } catch (Exception e) {
                poster.setImageResource(R.drawable.poster_placeholder);
            }
            return view;
        }
    }
}
