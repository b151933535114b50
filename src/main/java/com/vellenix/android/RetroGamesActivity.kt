/*
 * Shows a three-pane browser of retro games by platform and starts the emulator for the chosen
 * game. onCreate sets up the views and asks RetroAccessGate whether to load or show the blocked
 * message. loadGames runs on the single background executor and posts the result to the main
 * thread, where show() sorts the games and rebuilds the platform list. showPlatform then fills
 * shown, and the game list's positions index into it. Moving the selection calls preview, which
 * swaps the ExoPlayer held in previewPlayer; a click opens GamePlayerActivity with the game's
 * fields as extras.
 */
package com.vellenix.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.io.File
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref.ObjectRef
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Retro games screen: platforms on the left, the selected platform's games in the middle and a
 * cover/video preview on the right. The list comes from the retro server; when it cannot be read,
 * the error is shown and the ROMs already in the device's ROM folder are listed instead.
 */
class RetroGamesActivity : Activity() {

    /**
     * gameCount is filled in show() with the number of ROM files in the platform's local folder,
     * not the number of listed games; the list labels use countGamesFor instead.
     */
    class Platform(val id: String, val name: String, val gameCount: Int)

    /**
     * romPath is where the ROM lives or will live on the device: romDir plus the file name taken
     * from romUrl. Local-only games have an empty romUrl, cover and roomId, and a netplayPort of
     * 0.
     */
    class Game(
        val title: String,
        val cover: String,
        val onlinePlayers: Int,
        val platform: String,
        val romUrl: String,
        val romPath: String,
        val previewUrl: String,
        val roomId: String,
        val netplayPort: Int
    )

    /**
     * Results from the executor are posted through this handler; onDestroy drops any still queued.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * With a single thread, loads run one after another in the order they were submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * A shared holder, so the companion's attachPlayer and PlayerEventListener can replace or
     * clear the same player the activity releases.
     */
    private val previewPlayer = ObjectRef<ExoPlayer?>()
    private var games: List<Game> = emptyList()
    private var platforms: List<Platform> = emptyList()
    /**
     * Rebuilt by showPlatform together with the game list adapter, so a click or selection
     * position always matches an entry here.
     */
    private var shown: List<Game> = emptyList()

    private lateinit var statusView: TextView
    private lateinit var platformList: ListView
    private lateinit var gameList: ListView
    private lateinit var posterView: RoundedPosterImageView
    private lateinit var playerView: PlayerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The retro server address is hash-checked; a failed check opens the lock screen.
        if (!EndpointResolver.INSTANCE.ensureEndpointOrRedirect(this)) return
        setContentView(R.layout.activity_retro_games)
        statusView = findViewById(R.id.retroStatus)
        platformList = findViewById(R.id.retroPlatformList)
        gameList = findViewById(R.id.retroGameList)
        posterView = findViewById(R.id.retroPoster)
        playerView = findViewById(R.id.retroPreview)
        playerView.useController = false
        // A failure in bindScreen is ignored, so the lists are still wired up.
        try {
            NavigationHelper.bindScreen(this)
        } catch (_: Throwable) {
        }

        // position indexes the platforms list built by the last show(), which also set this list's
        // adapter.
        platformList.setOnItemClickListener { _, _, position, _ -> showPlatform(platforms[position]) }
        gameList.setOnItemClickListener { _, _, position, _ -> openGame(shown[position]) }
        // Selecting a game only previews it; opening it needs a click.
        gameList.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                preview(shown[position])
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // The cached gate state picks the first screen. The refresh that follows can only switch
        // to the blocked view; a null or false result both count as not allowed.
        if (RetroAccessGate.INSTANCE.isEnabled(this)) loadGames() else showBlocked()
        RetroAccessGate.INSTANCE.refreshAccessState(this, false) { allowed ->
            if (allowed != true && !isFinishing && !isDestroyed) showBlocked()
        }
    }

    override fun onPause() {
        previewPlayer.element?.pause()
        super.onPause()
    }

    override fun onDestroy() {
        // Queued posts from loadGames are dropped here, so a late result is not applied to a
        // destroyed screen.
        main.removeCallbacksAndMessages(null)
        // shutdownNow interrupts a fetch that is still running.
        executor.shutdownNow()
        previewPlayer.element?.release()
        previewPlayer.element = null
        super.onDestroy()
    }

    /**
     * A linear scan over all games, run once per platform label and again when show() picks the
     * first platform that has games.
     */
    fun countGamesFor(platform: Platform): Int = games.count { it.platform == platform.id }

    /**
     * Clears games before show() runs, so every platform is labelled with a count of 0 and the
     * status shows the gate's message.
     */
    private fun showBlocked() {
        previewPlayer.element?.release()
        previewPlayer.element = null
        playerView.player = null
        games = emptyList()
        show(RetroAccessGate.INSTANCE.getBlockedMessage(this))
    }

    private fun loadGames() {
        statusView.text = "Carregando jogos..."
        executor.execute {
            var error: String? = null
            // Any throwable from fetchGames (HTTP status, I/O, malformed JSON) keeps its message
            // for the status line and falls back to the local ROM list.
            val list = try {
                fetchGames()
            } catch (t: Throwable) {
                error = "Não foi possível carregar a lista de jogos: " + (t.message ?: t.javaClass.simpleName)
                localGames()
            }
            main.post {
                // The gate is checked again on the main thread, so a block that arrived during the
                // fetch is not overwritten by the loaded list.
                if (!isFinishing && !isDestroyed && RetroAccessGate.INSTANCE.isEnabled(this)) {
                    games = list
                    // An error message takes precedence over the empty-list message; an empty
                    // string hides the status view in show().
                    show(error ?: if (list.isEmpty()) "Nenhum jogo disponível." else "")
                }
            }
        }
    }

    /** GET <retro server>/api/games: an array of games, or an object holding it under "games". */
    private fun fetchGames(): List<Game> {
        // Trailing slashes are trimmed first, so a server URL ending in "/" still gives a single
        // slash before "api/games".
        val url = PlatformNames.INSTANCE.serverUrl.trimEnd('/') + "/api/games"
        val request = Request.Builder().url(url).header("Accept", "application/json").build()
        // use closes the response on every path, including the HTTP status exception.
        NetworkClient.INSTANCE.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("HTTP " + response.code)
            val raw = response.body?.string().orEmpty().trim()
            // The top-level shape decides the parse; an object without a "games" array gives an
            // empty list rather than an error.
            val items = if (raw.startsWith("[")) JSONArray(raw) else JSONObject(raw).optJSONArray("games") ?: JSONArray()
            val result = ArrayList<Game>()
            for (i in 0 until items.length()) {
                // Entries that are not JSON objects are skipped.
                val item = items.optJSONObject(i) ?: continue
                val platform = PlatformNames.INSTANCE.normalizePlatform("", item.optString("platform"))
                val romUrl = item.optString("rom_url")
                // Entries whose platform normalizes to empty, or that have no rom_url, are
                // dropped.
                if (platform.isEmpty() || romUrl.isBlank()) continue
                // The query string is cut and the last path segment kept: "roms/Sonic.md?token=1"
                // gives "Sonic.md". A URL ending in "/" gives a blank name, so item 3 becomes
                // "rom_3".
                val fileName = romUrl.substringBefore('?').substringAfterLast('/').ifBlank { "rom_$i" }
                // A missing title falls back to the ROM file name.
                result.add(
                    Game(
                        item.optString("title", fileName),
                        item.optString("cover"),
                        item.optInt("online_players", 0),
                        platform,
                        romUrl,
                        File(romDir(this, platform), fileName).absolutePath,
                        item.optString("preview_url"),
                        item.optString("room_id"),
                        item.optInt("netplay_port", 0)
                    )
                )
            }
            return result
        }
    }

    /** ROMs already in the ROM folders, each listed as a game that plays offline. */
    private fun localGames(): List<Game> = PlatformNames.INSTANCE.supportedPlatforms.flatMap { platform ->
        localRoms(this, platform).map { file ->
            Game(file.nameWithoutExtension, "", 0, platform, "", file.absolutePath, "", "", 0)
        }
    }

    /**
     * Rebuilds the status line, the game order, the platform list and the shown platform. It runs
     * after every load and after every block.
     */
    private fun show(message: String) {
        statusView.text = message
        statusView.visibility = if (message.isBlank()) View.GONE else View.VISIBLE
        // games is re-sorted each time show() runs, so showPlatform's filter keeps that order.
        games = games.sortedWith(TitleTieBreakComparator(KeyDescendingComparator()))
        // Platforms come from the supported list, not from the server data, so platforms without
        // games still appear.
        platforms = PlatformNames.INSTANCE.supportedPlatforms
            .map { Platform(it, PlatformNames.INSTANCE.platformDisplayName(it), localRoms(this, it).size) }
            .sortedWith(RankTieBreakComparator(PlatformGameCountComparator(this)))
        // Labels read as name plus game count, for example "SNES (3)".
        platformList.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_1,
            platforms.map { it.name + " (" + countGamesFor(it) + ")" }
        )
        // The first platform with at least one game is shown; when none has games, for example
        // after showBlocked, the first platform is used.
        showPlatform(platforms.firstOrNull { countGamesFor(it) > 0 } ?: platforms.first())
    }

    private fun showPlatform(platform: Platform) {
        // shown is replaced before the adapter, because the click and selection listeners index
        // into it.
        shown = games.filter { it.platform == platform.id }
        gameList.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_1,
            shown.map { if (it.onlinePlayers > 0) it.title + " • " + it.onlinePlayers + " online" else it.title }
        )
        // Covers for the whole platform are prefetched under the same keys preview uses, so later
        // loads can find them.
        PosterImageLoader.prefetch(this, shown.map { ItemNameSelector(it) to coverKey(it) })
        // For an empty platform no preview runs, and the previous poster and player stay as they
        // were.
        if (shown.isNotEmpty()) preview(shown[0])
    }

    /**
     * The key combines the "retro" prefix, platform and title, so two games share a cached cover
     * only if both platform and title match.
     */
    private fun coverKey(game: Game) = PosterImageLoader.buildKey("retro", game.platform, game.title)

    private fun preview(game: Game) {
        PosterImageLoader.loadInto(this, posterView, game.cover, coverKey(game))
        // The poster is shown and the video hidden before any playback starts.
        bindPosterView(playerView, posterView)
        // Games without a preview URL release the current player, so no earlier video keeps
        // playing behind the poster.
        if (game.previewUrl.isBlank()) {
            previewPlayer.element?.release()
            previewPlayer.element = null
            playerView.player = null
            return
        }
        // Each preview builds a new ExoPlayer and releases the previous one, so only one player is
        // held at a time.
        attachPlayer(previewPlayer, playerView, this)
        val player = previewPlayer.element ?: return
        // The listener gets the holder and both views.
        player.addListener(PlayerEventListener(posterView, playerView, previewPlayer, this))
        player.setMediaItem(MediaItem.fromUri(game.previewUrl))
        player.prepare()
        // Playback starts by itself once prepare() has finished buffering.
        player.playWhenReady = true
    }

    private fun openGame(game: Game) {
        // The preview is paused before the player screen starts; onPause pauses it again.
        previewPlayer.element?.pause()
        // Local-only games pass an empty ROM URL, an empty room id and port 0.
        startActivity(
            Intent(this, GamePlayerActivity::class.java)
                .putExtra(GamePlayerActivity.EXTRA_SYSTEM, game.platform)
                .putExtra(GamePlayerActivity.EXTRA_TITLE, game.title)
                .putExtra(GamePlayerActivity.EXTRA_ROM_PATH, game.romPath)
                .putExtra(GamePlayerActivity.EXTRA_ROM_URL, game.romUrl)
                .putExtra(GamePlayerActivity.EXTRA_ROOM_ID, game.roomId)
                .putExtra(GamePlayerActivity.EXTRA_NETPLAY_PORT, game.netplayPort)
        )
    }

    /**
     * romExtensions is private; romDir, bindPosterView and attachPlayer can also be called from
     * outside the class.
     */
    companion object {
        /** ROM files per platform, by extension (lowercase, as KnownFileFilter needs). */
        private val romExtensions = mapOf(
            "ps1" to setOf("cue", "chd", "pbp", "iso", "bin", "m3u"),
            "snes" to setOf("sfc", "smc"),
            "megadrive" to setOf("md", "gen", "smd", "bin"),
            "gba" to setOf("gba")
        )

        /** The ROM folder of a platform, beside the BIOS folder BiosManager reads. */
        fun romDir(context: Context, platform: String): File =
            File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir, "ROMs/$platform")

        /**
         * A missing folder makes listFiles return null, which gives an empty list. Files are
         * sorted by name, ignoring case.
         */
        private fun localRoms(context: Context, platform: String): List<File> {
            val filter = KnownFileFilter(romExtensions[platform].orEmpty())
            return romDir(context, platform).listFiles()?.filter(filter).orEmpty().sortedBy { it.name.lowercase() }
        }

        /** Shows the poster and hides the video. */
        @JvmStatic
        fun bindPosterView(playerView: PlayerView, posterView: RoundedPosterImageView) {
            playerView.visibility = View.GONE
            posterView.visibility = View.VISIBLE
        }

        /** Releases the held preview player and puts a new, idle one on the view. */
        @JvmStatic
        fun attachPlayer(holder: ObjectRef<ExoPlayer?>, playerView: PlayerView, activity: RetroGamesActivity) {
            // The old player is released before the new one replaces it in the holder and on the
            // view.
            holder.element?.release()
            val player = ExoPlayer.Builder(activity).build()
            holder.element = player
            playerView.player = player
        }
    }
}
