/*
 * Loads the episodes of one series on a single background thread and shows them season by season,
 * with a watched mark per episode. loadEpisodes reads the local catalogue, or falls back to
 * fetchRemoteEpisodes, and fills in watched marks off the main thread. It then posts the rows to
 * setEpisodes, which groups them into seasons and seasonNumbers. The spinner position picks a
 * season through showSeason, which copies its rows into shownEpisodes. The adapter and openEpisode
 * both read shownEpisodes by position. onResume re-reads the watched marks through refreshWatched,
 * and the destroyed flag stops posted results after onDestroy.
 */
package com.vellenix.android;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.text.StringsKt;

/**
 * Series details: the seasons and episodes of one series. The local catalogue is read first; a
 * series without local episodes is fetched from the panel with get_series_info. Tapping an episode
 * opens SeriesPlayerActivity with the episodes of that season as its playlist.
 */
public final class SeriesDetailsActivity extends Activity {

    /**
     * With a single thread, an episode load and later watched refreshes run one after another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private CatalogRepository repo;
    private TextView txtSerieTitle, txtSerieInfo, txtEpisodesStatus;
    private ImageView imgPoster;
    private ImageButton btnFavorite;
    private Spinner spinnerSeasons;
    private ListView listEpisodes;

    /**
     * Favorites, watched marks and local catalogue lookups are all keyed by this name.
     */
    private String serieName = "";
    private String poster = "";
    /**
     * Only fetchRemoteEpisodes sets it; openEpisode falls back to the poster when it is blank.
     */
    private String backdrop = "";
    private String category = "";
    /**
     * When blank, fetchRemoteEpisodes looks the id up in the catalogue by serieName.
     */
    private String seriesId = "";
    /**
     * Set in onDestroy and checked by each runnable posted from the executor.
     */
    private boolean destroyed;

    /**
     * Episodes grouped by season number, seasons in ascending order. Only replaced on the main
     * thread.
     */
    private final LinkedHashMap<Integer, List<EpisodeRow>> seasons = new LinkedHashMap<>();
    /**
     * Spinner position i shows season seasonNumbers.get(i); seasons appear in the order
     * setEpisodes first meets them.
     */
    private final ArrayList<Integer> seasonNumbers = new ArrayList<>();
    /**
     * Backs the list adapter and becomes the playlist, so a list position is also the playlist
     * index.
     */
    private final ArrayList<EpisodeRow> shownEpisodes = new ArrayList<>();
    /**
     * Stays null when onCreate returns early for guests; onResume checks for that.
     */
    private EpisodeAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PanelApi is initialized before the guest check, so it runs even for guests.
        PanelApi.initialize(this);
        // Returns before the layout is set, like the other catalogue screens.
        if (GuestAccess.isGuestMode(this)) {
            GuestAccess.showPremiumDialog(this, true);
            return;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(Color.parseColor("#121212"));
        getWindow().setNavigationBarColor(Color.parseColor("#121212"));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_series_details);
        AccentTheme.applyBlackBackground(this, R.id.rootSeriesDetails);
        // Top and bottom padding follow the system bars, so the content stays clear of the status
        // and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rootSeriesDetails), (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(0, systemBars.top, 0, systemBars.bottom);
            return insets;
        });

        repo = new CatalogRepository(this);
        // "serie" is the catalogue name; StreamingBrowseActivity also sends it as "name", and the
        // poster as "logo".
        serieName = firstNonBlank(getIntent().getStringExtra("serie"), getIntent().getStringExtra("name"));
        poster = firstNonBlank(getIntent().getStringExtra("poster"), getIntent().getStringExtra("logo"));
        category = firstNonBlank(getIntent().getStringExtra("category"), null);
        seriesId = firstNonBlank(getIntent().getStringExtra("series_id"), null);

        txtSerieTitle = findViewById(R.id.txtSerieTitle);
        txtSerieInfo = findViewById(R.id.txtSerieInfo);
        txtEpisodesStatus = findViewById(R.id.txtEpisodesStatus);
        imgPoster = findViewById(R.id.imgPoster);
        btnFavorite = findViewById(R.id.btnFavorite);
        spinnerSeasons = findViewById(R.id.spinnerSeasons);
        listEpisodes = findViewById(R.id.listEpisodes);
        View btnBack = findViewById(R.id.btnBack);

        txtSerieTitle.setText(serieName);
        txtSerieInfo.setText(category);
        btnBack.setOnClickListener(v -> finish());
        AccentTheme.styleViews(this, R.id.btnBack, R.id.btnFavorite);

        // A poster is looked up by name only when the intent had none; a lookup failure leaves it
        // blank.
        if (StringsKt.isBlank(poster)) {
            try {
                poster = repo.findSeriesPoster(serieName);
            } catch (Exception ignored) {}
        }
        if (!StringsKt.isBlank(poster)) {
            ImageLoader2.instance.loadUrl(this, imgPoster, poster);
        }

        refreshFavoriteIcon();
        btnFavorite.setOnClickListener(v -> {
            // The series itself is the favorite, keyed by its name, because FavoritesActivity
            // reopens series by name only.
            boolean favorite = repo.toggleFavorite("series", serieName, poster, serieName, category);
            // The icon follows the state returned by toggleFavorite rather than a second query.
            btnFavorite.setImageResource(favorite ? R.drawable.ic_heart_filled : R.drawable.ic_heart_outline);
        });

        adapter = new EpisodeAdapter();
        listEpisodes.setAdapter(adapter);
        listEpisodes.setOnItemClickListener((parent, view, position, id) -> openEpisode(position));
        spinnerSeasons.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // setEpisodes also calls showSeason(0) directly, so the first season shows even
                // before this listener fires.
                showSeason(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        loadEpisodes();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the player: episodes it marked watched get their mark.
        if (adapter != null && !shownEpisodes.isEmpty()) refreshWatched();
    }

    @Override
    protected void onDestroy() {
        // The flag is set before queued posts are removed, so a runnable that still runs sees it
        // and returns.
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        try {
            executor.shutdownNow();
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    private void refreshFavoriteIcon() {
        boolean favorite = false;
        try {
            // A failed lookup shows the outline icon, meaning not a favorite.
            favorite = repo.isFavorite("series", serieName);
        } catch (Exception ignored) {}
        btnFavorite.setImageResource(favorite ? R.drawable.ic_heart_filled : R.drawable.ic_heart_outline);
    }

    /**
     * Local episodes first; when the catalogue has none, get_series_info is asked for them.
     */
    private void loadEpisodes() {
        txtEpisodesStatus.setText("Carregando episódios...");
        txtEpisodesStatus.setVisibility(View.VISIBLE);
        executor.execute(() -> {
            List<EpisodeRow> rows = new ArrayList<>();
            try {
                // A catalogue error counts as no local episodes, which leads to the remote fetch.
                for (EpisodeItem item : repo.getEpisodes(serieName)) {
                    rows.add(new EpisodeRow(item.getSeason(), item.getEpisode(), item.getUrl(), "Episódio " + item.getEpisode()));
                }
            } catch (Exception ignored) {}
            if (rows.isEmpty()) {
                rows = fetchRemoteEpisodes();
            }
            for (EpisodeRow row : rows) {
                // Watched marks are read here on the executor, before the rows reach the main
                // thread.
                row.watched = isWatched(row);
            }
            final List<EpisodeRow> loaded = rows;
            // destroyed is checked because the post can run after onDestroy has started.
            mainHandler.post(() -> {
                if (destroyed) return;
                setEpisodes(loaded);
            });
        });
    }

    /**
     * Runs on the executor. Besides the rows, it sets backdrop and, when still blank, poster,
     * which setEpisodes and openEpisode read later. Any failure returns the rows collected so far,
     * which is an empty list unless parsing had already begun.
     */
    private List<EpisodeRow> fetchRemoteEpisodes() {
        List<EpisodeRow> rows = new ArrayList<>();
        try {
            SharedPreferences prefs = getSharedPreferences("iptv", MODE_PRIVATE);
            // Trailing slashes are trimmed so the panel URL builder gets a bare host.
            String host = StringsKt.trimEnd(firstNonBlank(prefs.getString("host", ""), null), '/');
            String user = firstNonBlank(prefs.getString("user", ""), null);
            String pass = firstNonBlank(prefs.getString("pass", ""), null);
            // Without all three saved credentials no request is made and the list stays empty.
            if (StringsKt.isBlank(host) || StringsKt.isBlank(user) || StringsKt.isBlank(pass)) return rows;
            String sid = StringsKt.isBlank(seriesId) ? repo.findSeriesId(serieName) : seriesId;
            if (StringsKt.isBlank(sid)) return rows;

            String url = XtreamUrls.buildPlayerApiUrl(host, user, pass, "get_series_info", Collections.singletonMap("series_id", sid));
            Request request = new Request.Builder().url(url).header("User-Agent", "Mozilla/5.0").build();
            Response response = NetworkClient.INSTANCE.getClient().newCall(request).execute();
            ResponseBody body = response.body();
            // The body is read in full before the response is closed.
            String text = body != null ? body.string() : "";
            response.close();
            JSONObject root = new JSONObject(text);

            JSONObject info = root.optJSONObject("info");
            if (info != null) {
                JSONArray backdrops = info.optJSONArray("backdrop_path");
                // Only the first backdrop URL is kept.
                if (backdrops != null && backdrops.length() > 0) backdrop = backdrops.optString(0, "");
                if (StringsKt.isBlank(poster)) poster = info.optString("cover", "");
            }

            // "episodes" is an object keyed by season number, or on some panels an array of
            // season arrays.
            Object episodes = root.opt("episodes");
            if (episodes instanceof JSONObject) {
                JSONObject bySeason = (JSONObject) episodes;
                Iterator<String> keys = bySeason.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // A season key that is not a number passes null, so each episode uses its own
                    // "season" field or season 1.
                    addRemoteEpisodes(rows, bySeason.optJSONArray(key), StringsKt.toIntOrNull(key), host, user, pass);
                }
            } else if (episodes instanceof JSONArray) {
                JSONArray list = (JSONArray) episodes;
                for (int i = 0; i < list.length(); i++) {
                    // An element that is not an array is wrapped as a one-element array. A flat
                    // array of episode objects therefore also works, though each such episode
                    // without "episode_num" becomes episode 1.
                    JSONArray season = list.optJSONArray(i);
                    if (season != null) {
                        addRemoteEpisodes(rows, season, null, host, user, pass);
                    } else {
                        JSONArray single = new JSONArray();
                        single.put(list.opt(i));
                        addRemoteEpisodes(rows, single, null, host, user, pass);
                    }
                }
            }
            // The sort is needed because JSONObject keys come back in no fixed order. For example,
            // seasons "2" then "1" end up as 1 then 2, each ordered by episode number.
            Collections.sort(rows, (a, b) -> a.season != b.season ? Integer.compare(a.season, b.season) : Integer.compare(a.episode, b.episode));
        } catch (Exception ignored) {
            // A failed fetch leaves the list empty and the screen says so.
        }
        return rows;
    }

    private void addRemoteEpisodes(List<EpisodeRow> rows, JSONArray list, Integer seasonKey, String host, String user, String pass) {
        if (list == null) return;
        for (int i = 0; i < list.length(); i++) {
            JSONObject ep = list.optJSONObject(i);
            if (ep == null) continue;
            // The episode's own "season" field wins; otherwise the season key is used, and 1 when
            // there is none.
            int season = ep.optInt("season", seasonKey != null ? seasonKey : 1);
            // A missing episode_num falls back to the position within the season array plus one.
            int episode = ep.optInt("episode_num", i + 1);
            // direct_source is used as is when present; otherwise a stream URL is built from the
            // id and container extension, defaulting to mp4. Episodes with neither are skipped.
            String url = StringsKt.trim(ep.optString("direct_source", "")).toString();
            if (StringsKt.isBlank(url)) {
                String id = StringsKt.trim(ep.optString("id", "")).toString();
                if (StringsKt.isBlank(id)) continue;
                url = XtreamUrls.buildStreamUrl(host, user, pass, "series", id, ep.optString("container_extension", "mp4"));
            }
            String title = StringsKt.trim(ep.optString("title", "")).toString();
            // A blank title becomes "Episódio" plus the episode number, the same form local rows
            // use.
            rows.add(new EpisodeRow(season, episode, url, StringsKt.isBlank(title) ? "Episódio " + episode : title));
        }
    }

    /**
     * Runs on the executor; a repository error counts as not watched.
     */
    private boolean isWatched(EpisodeRow row) {
        try {
            return repo.isEpisodeWatched(serieName, row.season, row.episode);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Rows are grouped by season, keeping the order in which seasons first appear; rows from the
     * remote fetch arrive sorted, so their seasons are ascending.
     */
    private void setEpisodes(List<EpisodeRow> rows) {
        seasons.clear();
        seasonNumbers.clear();
        for (EpisodeRow row : rows) {
            List<EpisodeRow> list = seasons.get(row.season);
            if (list == null) {
                list = new ArrayList<>();
                seasons.put(row.season, list);
                seasonNumbers.add(row.season);
            }
            list.add(row);
        }
        if (!seasonNumbers.isEmpty()) {
            // One season gives "1 temporada", three give "3 temporadas"; with a category the line
            // becomes the category, a bullet, then the count.
            String count = seasonNumbers.size() + (seasonNumbers.size() == 1 ? " temporada" : " temporadas");
            txtSerieInfo.setText(StringsKt.isBlank(category) ? count : category + " • " + count);
        }
        // This loads a cover found by the remote fetch when onCreate had no poster to show.
        if (!StringsKt.isBlank(poster) && imgPoster.getDrawable() == null) {
            ImageLoader2.instance.loadUrl(this, imgPoster, poster);
        }
        // With no rows the spinner is hidden and shownEpisodes is not touched.
        if (rows.isEmpty()) {
            txtEpisodesStatus.setText("Nenhum episódio encontrado");
            txtEpisodesStatus.setVisibility(View.VISIBLE);
            spinnerSeasons.setVisibility(View.GONE);
            return;
        }
        txtEpisodesStatus.setVisibility(View.GONE);
        List<String> names = new ArrayList<>();
        for (Integer number : seasonNumbers) names.add("Temporada " + number);
        ArrayAdapter<String> seasonAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, names);
        seasonAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerSeasons.setAdapter(seasonAdapter);
        spinnerSeasons.setVisibility(View.VISIBLE);
        showSeason(0);
    }

    private void showSeason(int position) {
        // Out-of-range positions are ignored.
        if (position < 0 || position >= seasonNumbers.size()) return;
        shownEpisodes.clear();
        shownEpisodes.addAll(seasons.get(seasonNumbers.get(position)));
        adapter.notifyDataSetChanged();
    }

    private void refreshWatched() {
        // The rows are copied on the main thread, so the background loop does not iterate the live
        // seasons map.
        final List<EpisodeRow> rows = new ArrayList<>();
        for (List<EpisodeRow> list : seasons.values()) rows.addAll(list);
        executor.execute(() -> {
            final Map<EpisodeRow, Boolean> marks = new LinkedHashMap<>();
            for (EpisodeRow row : rows) marks.put(row, isWatched(row));
            mainHandler.post(() -> {
                if (destroyed) return;
                // The marks are set on the same EpisodeRow objects shownEpisodes holds, so
                // notifyDataSetChanged shows them.
                for (Map.Entry<EpisodeRow, Boolean> entry : marks.entrySet()) entry.getKey().watched = entry.getValue();
                adapter.notifyDataSetChanged();
            });
        });
    }

    /**
     * The playlist is the shown season, so the player's next/previous stay inside it and its
     * episode counter follows the list.
     */
    private void openEpisode(int position) {
        // position comes from the list, which shows shownEpisodes, so it matches the playlist
        // index passed below.
        EpisodeRow row = shownEpisodes.get(position);
        ArrayList<String> playlist = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        // playlist and titles are parallel: index i holds the URL and the title of the same
        // episode.
        for (EpisodeRow item : shownEpisodes) {
            playlist.add(item.url);
            titles.add(item.title);
        }
        Intent intent = new Intent(this, SeriesPlayerActivity.class);
        intent.putStringArrayListExtra("playlist", playlist);
        intent.putStringArrayListExtra("titles", titles);
        intent.putExtra("index", position);
        intent.putExtra("serie_name", serieName);
        // Watched episodes are stored and looked up under the catalogue name.
        intent.putExtra("serie_lookup_name", serieName);
        intent.putExtra("serie_cover", poster);
        intent.putExtra("backdrop", StringsKt.isBlank(backdrop) ? poster : backdrop);
        intent.putExtra("season", row.season);
        intent.putExtra("episode", row.episode);
        intent.putExtra("episode_title", row.title);
        // The player is started through GuestAccess rather than by a direct startActivity.
        GuestAccess.startActivityGuarded(this, intent);
    }

    /**
     * Returns the first argument that is not null or blank, trimmed; for example ("  ", " Lost ")
     * gives "Lost", and two blanks give "".
     */
    private static String firstNonBlank(String first, String second) {
        if (first != null && !StringsKt.isBlank(first)) return StringsKt.trim(first).toString();
        if (second != null && !StringsKt.isBlank(second)) return StringsKt.trim(second).toString();
        return "";
    }

    /**
     * equals is not overridden, so refreshWatched's map keys rows by object identity.
     */
    private static final class EpisodeRow {
        final int season;
        final int episode;
        final String url;
        final String title;
        /**
         * Changed only on the main thread once the list shows, either by refreshWatched's post or
         * before setEpisodes runs.
         */
        boolean watched;

        EpisodeRow(int season, int episode, String url, String title) {
            this.season = season;
            this.episode = episode;
            this.url = url;
            this.title = title;
        }
    }

    /**
     * Reads shownEpisodes directly, so every change to it must be followed by
     * notifyDataSetChanged.
     */
    private final class EpisodeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shownEpisodes.size();
        }

        @Override
        public Object getItem(int position) {
            return shownEpisodes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, since rows have no stable id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so the watched label's visibility is set on every call
            // rather than only when true.
            View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.item_episode, parent, false);
            EpisodeRow row = shownEpisodes.get(position);
            TextView title = view.findViewById(R.id.txtEpisodeTitle);
            TextView watched = view.findViewById(R.id.txtEpisodeWatched);
            title.setText(row.title);
            watched.setVisibility(row.watched ? View.VISIBLE : View.GONE);
            return view;
        }
    }
}
