/*
 * Work is split across threads: the single worker turns the intent into a core handle, the main
 * thread owns the views and the lifecycle, the view's video thread calls onFrame, and a separate
 * thread streams audio. The volatile handle links them. It stays 0 until start sets it on the main
 * thread, and onDestroy clears it before destroying the core, which also ends the audio loop.
 * Under netplay, local input and room events do not touch the core directly. They add items to a
 * queue locked on itself, which onFrame drains in the comparator's order while the head is due.
 */
package com.vellenix.android

import android.app.Activity
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.vellenix.android.LibretroCoreManager.InstallProgress
import java.io.File
import java.net.URI
import java.util.PriorityQueue
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Request

/**
 * Plays one game: gets the ROM (from the device, else from the retro server), installs the
 * system's libretro core, copies the BIOS files, runs the core through NativeRetroSurfaceView with
 * a sound thread, and, when a room is given, plays it over netplay. Remote inputs, and every
 * netplay action that touches the core, are queued by target frame and run on the video thread.
 */
class GamePlayerActivity : Activity(), NetplayClient.NetplayListener {

    /**
     * One scheduled core action. order is a rising sequence number taken from queueOrder when the
     * item is scheduled, so items for the same target frame can still be told apart in the order
     * they were added.
     */
    class NetplayQueueItem(val targetFrame: Long, val order: Long, val action: Runnable)

    /**
     * fail, status and prepare's handoff all post here and check destroyed before touching views
     * or the core.
     */
    val main = Handler(Looper.getMainLooper())
    /**
     * Written on the main thread in onDestroy and read by posted blocks and the audio loop, hence
     * volatile.
     */
    @Volatile
    var destroyed = false
    lateinit var progress: ProgressBar
    lateinit var percentView: TextView
    lateinit var statusView: TextView
    var nativeSurface: NativeRetroSurfaceView? = null

    /**
     * Runs prepare only. shutdownNow in onDestroy sends it an interrupt if a download or install
     * is still in progress.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Shared by the input handlers, the netplay callbacks and the video thread. Every access is
     * inside synchronized(queue).
     */
    @Suppress("UNCHECKED_CAST")
    private val queue = PriorityQueues.createPriorityQueue(ValueTieBreakComparator(ValueComparator()))
        as PriorityQueue<NetplayQueueItem>
    /**
     * Atomic, so concurrent schedule calls still get distinct, increasing numbers.
     */
    private val queueOrder = AtomicLong()
    /**
     * The last value sent for each stick axis, indexed like STICK_AXES. It starts at 0, so a stick
     * resting at 0.0 sends nothing until it moves.
     */
    private val lastAxes = FloatArray(4)
    /**
     * Native core pointer, where 0 means no core. Queued actions read this field when they run,
     * not when they are queued.
     */
    @Volatile
    private var handle = 0L
    @Volatile
    private var netplay: NetplayClient? = null
    /**
     * Zero-based core port of this player, set by onHello. Until then, local input under netplay
     * lands on port 0.
     */
    @Volatile
    private var localPort = 0
    private var audioThread: Thread? = null
    private var system = ""
    /**
     * Set by prepare before the core starts, and sent to the room from onHello.
     */
    private var romName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_player)
        progress = findViewById(R.id.gameProgress)
        percentView = findViewById(R.id.gamePercent)
        statusView = findViewById(R.id.gameStatus)
        // The normalized name chooses the core, the BIOS folder and the saves folder in prepare,
        // and it is sent to the room in onHello.
        system = PlatformNames.INSTANCE.normalizePlatform("", intent.getStringExtra(EXTRA_SYSTEM))
        val surface = NativeRetroSurfaceView(this)
        nativeSurface = surface
        findViewById<FrameLayout>(R.id.gameSurfaceContainer)
            .addView(surface, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        statusView.text = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        surface.requestFocus()
        // All slow setup runs off the main thread. The progress views stay up until start or fail
        // hides them.
        worker.execute { prepare() }
    }

    override fun onResume() {
        super.onResume()
        // Outside netplay, resuming unpauses the core. In a match, only the room's pause events
        // call setCorePaused.
        if (netplay == null) nativeSurface?.setCorePaused(false)
        // Clears the core's queued audio when a core exists.
        if (handle != 0L) NativeRetroCore.INSTANCE.nativeClearAudio(handle)
    }

    override fun onPause() {
        // A netplay match keeps running so the players stay on the same frame.
        if (netplay == null) nativeSurface?.setCorePaused(true)
        super.onPause()
    }

    override fun onDestroy() {
        // Set first, so any block the worker has already posted sees it and does nothing.
        destroyed = true
        netplay?.shutdown()
        netplay = null
        worker.shutdownNow()
        // The handle is copied, then zeroed. The audio loop stops once handle no longer equals its
        // own h, and the join waits up to 500 ms for that before the surface is detached and the
        // core is destroyed.
        val h = handle
        handle = 0L
        try {
            audioThread?.join(500L)
        } catch (_: InterruptedException) {
        }
        nativeSurface?.detachCore()
        if (h != 0L) NativeRetroCore.INSTANCE.nativeDestroy(h)
        super.onDestroy()
    }

    /** Worker thread: ROM, core, BIOS, then the core is created and handed to the main thread. */
    private fun prepare() {
        val report = ProgressUpdateCallback(this)
        try {
            val rom = obtainRom(report)
            romName = rom.name
            val core = NativeRetroCore.INSTANCE
            // Without the native bridge no core can run, so it fails at once with the core-missing
            // text and installs nothing.
            if (!core.bridgeAvailable()) return fail(core.coreMissingMessage(this, system))
            // Installs only when no core is present. installCore reports through the same callback
            // as the ROM download.
            if (!core.coreAvailable(this, system)) LibretroCoreManager.INSTANCE.installCore(this, system, report)
            val cores = core.availableCorePaths(this, system).sortedWith(EmulatorPriorityComparator())
            if (cores.isEmpty()) {
                val error = LibretroCoreManager.INSTANCE.lastError
                // The manager's lastError is appended in parentheses only when it is not blank.
                return fail(core.coreMissingMessage(this, system) + if (error.isBlank()) "" else " ($error)")
            }
            val systemDir = BiosManager.INSTANCE.getSystemDir(this, system)
            val biosWarning = BiosManager.INSTANCE.getBiosWarning(this, system, systemDir)
            // Saves go under filesDir/retro_saves/<system>. mkdirs does nothing if the folder
            // exists.
            val savesDir = File(filesDir, "retro_saves/$system").apply { mkdirs() }
            var created = 0L
            // Every candidate is tried with the same paths, in the order set by
            // EmulatorPriorityComparator. The first non-zero handle wins, so a core that fails to
            // load falls through to the next one.
            for (path in cores) {
                created = core.nativeCreate(
                    path, systemDir.absolutePath, savesDir.absolutePath, rom.absolutePath, true, 2048, true
                )
                if (created != 0L) break
            }
            if (created == 0L) return fail("Falha ao iniciar o core")
            val h = created
            // If the activity died during loading, onDestroy saw handle 0 and freed nothing, so
            // the new core is destroyed here instead.
            main.post { if (destroyed) core.nativeDestroy(h) else start(h, biosWarning) }
        } catch (t: Throwable) {
            // Any failure, including a download or install error, ends up as the status message.
            fail(t.message ?: t.javaClass.simpleName)
        }
    }

    /** The ROM at the given path when it is there; otherwise it is downloaded to that path. */
    private fun obtainRom(report: ProgressUpdateCallback): File {
        val path = intent.getStringExtra(EXTRA_ROM_PATH).orEmpty()
        val url = intent.getStringExtra(EXTRA_ROM_URL).orEmpty()
        val file = File(path)
        // A local file is used only if ValidFileFunction accepts it. Otherwise both path and url
        // are needed, because the download is written at path.
        if (path.isNotBlank() && ValidFileFunction(file)) return file
        if (path.isBlank() || url.isBlank()) throw IllegalStateException("ROM não encontrada")
        report(InstallProgress(1, "Baixando ROM"))
        file.parentFile?.mkdirs()
        // The download goes to a hidden .tmp file beside the target and is renamed only after it
        // passes validation. A cut-off download therefore never sits at the ROM path, and the next
        // start downloads it again.
        val tmp = File(file.parentFile, "." + file.name + ".tmp")
        NetworkClient.INSTANCE.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("HTTP " + response.code + " ao baixar ROM")
            val body = response.body ?: throw IllegalStateException("Resposta vazia ao baixar ROM")
            // OkHttp returns -1 here when the length is unknown.
            val total = body.contentLength()
            body.byteStream().use { input ->
                tmp.outputStream().use { output ->
                    val buffer = ByteArray(65536)
                    var done = 0L
                    var shown = -1
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        // For example, 3 MB done of 12 MB gives 25. With an unknown length the
                        // value stays 1, so it is reported once.
                        val percent = if (total > 0) (done * 100 / total).toInt() else 1
                        // Reports only when the percent changes, so it posts once per step instead
                        // of once per 64 KiB buffer.
                        if (percent != shown) {
                            shown = percent
                            report(InstallProgress(percent, "Baixando ROM"))
                        }
                    }
                }
            }
        }
        // The temp file is deleted if validation or the rename fails.
        if (!ValidFileFunction(tmp) || !tmp.renameTo(file)) {
            tmp.delete()
            throw IllegalStateException("ROM inválida")
        }
        return file
    }

    /**
     * Posted, so it can be called from the worker. It hides both progress views and shows the
     * message on the status line and on the surface.
     */
    private fun fail(message: String) {
        main.post {
            if (!destroyed) {
                progress.visibility = View.GONE
                percentView.visibility = View.GONE
                statusView.text = message
                nativeSurface?.setMessage(message)
            }
        }
    }

    /**
     * A blank message hides the status line. This is how a lifted pause or an absent BIOS warning
     * is cleared.
     */
    private fun status(message: String) {
        main.post {
            if (!destroyed) {
                statusView.text = message
                statusView.visibility = if (message.isBlank()) View.GONE else View.VISIBLE
            }
        }
    }

    /** Main thread. */
    private fun start(h: Long, biosWarning: String?) {
        // The handle is set before the surface and audio get it, so from here on, input that
        // checks handle reaches a live core.
        handle = h
        progress.visibility = View.GONE
        percentView.visibility = View.GONE
        status(biosWarning.orEmpty())
        val surface = nativeSurface ?: return
        // onFrame runs on the view's video thread, not on the main thread.
        surface.setFrameListener { frame -> onFrame(frame) }
        surface.attachCore(h)
        audioThread = Thread({ playAudio(h) }, "native-retro-audio").also { it.start() }
        // Netplay starts last, once the core is attached, so queued actions have a handle to act
        // on.
        startNetplay()
    }

    private fun playAudio(h: Long) {
        try {
            val core = NativeRetroCore.INSTANCE
            // A sample rate of 0 or less falls back to 44100 Hz.
            val rate = core.nativeGetSampleRate(h).takeIf { it > 0 } ?: 44100
            // The track buffer is the larger of the platform minimum and 8192 bytes.
            val minBuffer = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
            @Suppress("DEPRECATION")
            val track = AudioTrack(
                AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuffer, 8192), AudioTrack.MODE_STREAM
            )
            // 2048 shorts hold 1024 stereo frames. nativeReadAudio is asked for samples.size / 2
            // frames, and each frame it returns takes two shorts.
            val samples = ShortArray(2048)
            try {
                track.play()
                // Ends when the activity is destroyed or when handle changes, as it does to 0 in
                // onDestroy.
                while (!destroyed && handle == h) {
                    val frames = core.nativeReadAudio(h, samples, samples.size / 2)
                    // With nothing to play, it sleeps 5 ms instead of spinning.
                    if (frames > 0) track.write(samples, 0, frames * 2) else Thread.sleep(5L)
                }
            } finally {
                track.release()
            }
        } catch (_: Throwable) {
        }
    }

    /** Joins the game's netplay room on the retro server, when the game names one. */
    private fun startNetplay() {
        val room = intent.getStringExtra(EXTRA_ROOM_ID).orEmpty()
        if (room.isBlank()) return
        try {
            // The netplay host is the host of the retro server URL. A URL without a host skips
            // netplay without a message.
            val host = URI(PlatformNames.INSTANCE.serverUrl).host ?: return
            // Port is 0 when the extra is absent.
            val port = intent.getIntExtra(EXTRA_NETPLAY_PORT, 0)
            val client = NetplayClient(host, port, room, PlatformNames.INSTANCE.deviceName, 1, this)
            netplay = client
            client.start()
        } catch (t: Throwable) {
            status(t.message ?: t.javaClass.simpleName)
        }
    }

    /** Video thread, before each emulated frame: runs the queued items that are due. */
    private fun onFrame(frame: Long) {
        // The frame number and a ping go out once per frame, before the queued items run.
        netplay?.let {
            it.setFrame(frame)
            it.sendPing()
        }
        // The lock is held only to take one due item, and the action runs outside it. An action
        // can therefore schedule more items without deadlock, and any of them already due run in
        // this same pass.
        while (true) {
            val item = synchronized(queue) {
                val head = queue.peek()
                if (head != null && head.targetFrame <= frame) queue.poll() else null
            } ?: break
            item.action.run()
        }
    }

    private fun schedule(targetFrame: Long, action: Runnable) {
        synchronized(queue) { queue.add(NetplayQueueItem(targetFrame, queueOrder.incrementAndGet(), action)) }
    }

    /** Local input: straight to port 0, or over netplay and then on the local port at the target frame. */
    private fun setButton(id: Int, pressed: Boolean) {
        // Input that arrives before start, while handle is 0, is dropped.
        val h = handle
        if (h == 0L) return
        val client = netplay
        if (client == null) {
            NativeRetroCore.INSTANCE.nativeSetButton(h, id, pressed)
            return
        }
        // The press goes to the room first and is applied locally inputDelay frames ahead. For
        // example, a press at frame 500 with a delay of 3 lands at frame 503.
        client.sendButton(id, pressed)
        // The port is read now, so a later onHello does not move an input that is already queued.
        val port = localPort
        schedule(currentFrame() + client.inputDelay) {
            NativeRetroCore.INSTANCE.nativeSetButtonForPlayer(handle, port, id, pressed)
        }
    }

    private fun setAxis(axis: Int, value: Float) {
        val h = handle
        if (h == 0L) return
        val client = netplay
        if (client == null) {
            NativeRetroCore.INSTANCE.nativeSetAxis(h, 0, axis, value)
            return
        }
        client.sendAxis(axis, value)
        val port = localPort
        schedule(currentFrame() + client.inputDelay) {
            NativeRetroCore.INSTANCE.nativeSetAxis(handle, port, axis, value)
        }
    }

    private fun currentFrame() = nativeSurface?.currentEmulatedFrame() ?: 0L

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val id = buttonFor(keyCode)
        if (id < 0) return super.onKeyDown(keyCode, event)
        // Auto-repeat events are ignored, so a held key sends one press.
        if (event.repeatCount == 0) setButton(id, true)
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        val id = buttonFor(keyCode)
        if (id < 0) return super.onKeyUp(keyCode, event)
        setButton(id, false)
        return true
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        // Only joystick move events are handled. Anything else goes to the default handling.
        if (event.source and InputDevice.SOURCE_JOYSTICK != InputDevice.SOURCE_JOYSTICK ||
            event.action != MotionEvent.ACTION_MOVE
        ) return super.onGenericMotionEvent(event)
        // Each of the four axes is sent only when its value changed since the last event.
        STICK_AXES.forEachIndexed { index, axis ->
            val value = event.getAxisValue(axis)
            if (value != lastAxes[index]) {
                lastAxes[index] = value
                setAxis(index, value)
            }
        }
        return true
    }

    override fun onHello(player: Int, players: Int, maxPlayers: Int, inputDelay: Int, serverFrame: Long) {
        // The room numbers players from 1 and the core numbers ports from 0, so player 2 drives
        // port 1. The callbacks below use the same player - 1 mapping.
        localPort = player - 1
        status("Netplay: Player $player ($players/$maxPlayers)")
        netplay?.sendReady(system, romName)
    }

    override fun onPause(paused: Boolean, ownerPlayer: Int) {
        // A room-wide pause. During a match it replaces the lifecycle pausing in onPause and
        // onResume.
        nativeSurface?.setCorePaused(paused)
        status(if (paused) "Pausado pelo Player $ownerPlayer" else "")
    }

    override fun onAxis(player: Int, axis: Int, value: Float, targetFrame: Long, seq: Long) {
        schedule(targetFrame) { NativeRetroCore.INSTANCE.nativeSetAxis(handle, player - 1, axis, value) }
    }

    override fun onInput(player: Int, button: Int, pressed: Boolean, targetFrame: Long, seq: Long) {
        schedule(targetFrame) { NativeRetroCore.INSTANCE.nativeSetButtonForPlayer(handle, player - 1, button, pressed) }
    }

    override fun onState(players: List<BooleanArray>, axes: List<FloatArray>, targetFrame: Long) {
        // Full snapshot: the list index is the port, and the inner index is the button id or axis.
        // All of it is applied in one queued action at targetFrame.
        schedule(targetFrame) {
            val core = NativeRetroCore.INSTANCE
            players.forEachIndexed { port, buttons ->
                buttons.forEachIndexed { id, pressed -> core.nativeSetButtonForPlayer(handle, port, id, pressed) }
            }
            axes.forEachIndexed { port, values ->
                values.forEachIndexed { axis, value -> core.nativeSetAxis(handle, port, axis, value) }
            }
        }
    }

    override fun onChat(player: Int, nickname: String, message: String) = status("$nickname: $message")

    override fun onConnectionChanged(connected: Boolean) =
        status(if (connected) "Conectado à sala" else "Desconectado da sala")

    override fun onSystemMessage(message: String) = status(message)

    override fun onError(message: String) = status(message)

    override fun onServerClose(message: String) {
        // The game goes on locally.
        netplay = null
        status(message)
    }

    override fun onSaveStateRequest(syncId: String, targetPlayer: Int, reason: String) {
        // Target 0 is due on any frame, so the state is taken on the video thread at the next
        // frame boundary. It is null when no core exists.
        schedule(0L) {
            val h = handle
            val state = if (h != 0L) NativeRetroCore.INSTANCE.nativeSerialize(h) else null
            netplay?.sendSaveState(syncId, state, currentFrame())
        }
    }

    override fun onSaveState(syncId: String, state: ByteArray, hostFrame: Long, reason: String) {
        schedule(0L) {
            val h = handle
            val ok = h != 0L && NativeRetroCore.INSTANCE.nativeUnserialize(h, state)
            // The view sets its own frame number after this frame, so the host's is set from outside.
            if (ok) main.post { nativeSurface?.setEmulatedFrame(hostFrame) }
            // The room is told the result either way. The reason is empty on success.
            netplay?.sendSaveStateLoaded(syncId, ok, if (ok) "" else "falha_ao_carregar_save_state")
        }
    }

    override fun onSaveStateReady(syncId: String) = status("Partida sincronizada")

    override fun onSaveStateFailed(syncId: String, reason: String) = status(reason)

    override fun onTiming(inputDelay: Int, serverFrame: Long) {}

    override fun onPlayers(players: Int, maxPlayers: Int, roster: List<*>, inputDelay: Int, serverFrame: Long) =
        status("Jogadores na sala: $players/$maxPlayers")

    override fun onPong(rttMs: Long) {}

    override fun onSyncReset(syncId: String, targetPlayer: Int) {
        // Drops every pending item, local and remote, so nothing queued before the reset runs
        // after it.
        synchronized(queue) { queue.clear() }
    }

    companion object {
        /**
         * Intent extra keys read by onCreate, obtainRom and startNetplay.
         */
        const val EXTRA_SYSTEM = "system"
        const val EXTRA_TITLE = "title"
        const val EXTRA_ROM_PATH = "rom_path"
        const val EXTRA_ROM_URL = "rom_url"
        const val EXTRA_ROOM_ID = "room_id"
        const val EXTRA_NETPLAY_PORT = "netplay_port"

        /** Left stick x/y and right stick x/y, as axes 0-3. */
        private val STICK_AXES = intArrayOf(MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ)

        /** libretro joypad ids (B=0 ... R3=15), by position on the pad; -1 for other keys. */
        private fun buttonFor(keyCode: Int): Int = when (keyCode) {
            KeyEvent.KEYCODE_BUTTON_A -> 0
            KeyEvent.KEYCODE_BUTTON_X -> 1
            KeyEvent.KEYCODE_BUTTON_SELECT -> 2
            KeyEvent.KEYCODE_BUTTON_START -> 3
            KeyEvent.KEYCODE_DPAD_UP -> 4
            KeyEvent.KEYCODE_DPAD_DOWN -> 5
            KeyEvent.KEYCODE_DPAD_LEFT -> 6
            KeyEvent.KEYCODE_DPAD_RIGHT -> 7
            KeyEvent.KEYCODE_BUTTON_B -> 8
            KeyEvent.KEYCODE_BUTTON_Y -> 9
            KeyEvent.KEYCODE_BUTTON_L1 -> 10
            KeyEvent.KEYCODE_BUTTON_R1 -> 11
            KeyEvent.KEYCODE_BUTTON_L2 -> 12
            KeyEvent.KEYCODE_BUTTON_R2 -> 13
            KeyEvent.KEYCODE_BUTTON_THUMBL -> 14
            KeyEvent.KEYCODE_BUTTON_THUMBR -> 15
            else -> -1
        }
    }
}
