/*
 * Keeps one netplay session with a room server. start() runs a reconnect loop on a reader thread:
 * each attempt tries a WebSocket to the platform server URL first and, only if it never opens,
 * falls back to a newline-delimited JSON TCP socket to host:port, sending a join message once
 * connected. Outgoing input, chat, pause, ready and ping messages are built as JSON and queued on
 * a single writer thread, and sendRaw writes to the WebSocket when one is set, otherwise to the
 * TCP writer. Every received message goes through handleMessage, which updates the shared input
 * delay, RTT and player slot and then dispatches to the NetplayListener. Save states travel as
 * base64 chunks framed by begin/chunk/end messages; inbound ones are reassembled per sync id and
 * decompressed on a separate state thread.
 */
package com.vellenix.android;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.TuplesKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NetplayClient
{
    /**
     * Callbacks arrive on several threads: the reader thread or the WebSocket library's thread for
     * most messages, the state executor for save-state requests and decoded states, and the writer
     * or state thread for send errors. Player numbers in onHello, onAxis and onInput are clamped
     * to slots 1..4, but the chat player is passed through unclamped.
     */
    public interface NetplayListener
    {
        void onHello(int player, int players, int maxPlayers, int inputDelay, long serverFrame);
        void onPause(boolean paused, int ownerPlayer);
        void onAxis(int player, int axis, float value, long targetFrame, long seq);
        void onInput(int player, int button, boolean pressed, long targetFrame, long seq);
        /**
         * Each list has one entry per element of the message's arrays, a boolean[16] per player
         * for buttons and a float[4] for axes, and the two lists can differ in length.
         */
        void onState(List<boolean[]> players, List<float[]> axes, long targetFrame);
        void onChat(int player, String nickname, String message);
        void onConnectionChanged(boolean connected);
        void onSystemMessage(String message);
        void onError(String message);
        void onServerClose(String message);
        // Autoridade multiplayer baseada em save-states.
        void onSaveStateRequest(String syncId, int targetPlayer, String reason);
        /**
         * The state bytes are already base64-decoded and decompressed when this is called.
         */
        void onSaveState(String syncId, byte[] state, long hostFrame, String reason);
        void onSaveStateReady(String syncId);
        void onSaveStateFailed(String syncId, String reason);
        void onTiming(int inputDelay, long serverFrame);
        void onPlayers(int players, int maxPlayers, List<?> roster, int inputDelay, long serverFrame);
        void onPong(long rttMs);
        void onSyncReset(String syncId, int targetPlayer);
    }

    /**
     * Caps the max_players value from hello and players messages; the lower bound applied there is
     * 2.
     */
    private static final int MAX_NETPLAY_PLAYERS = 4;

    private final String host;
    private final int port;
    private final String roomId;
    private final String token;
    /**
     * Only used to seed playerSlot in the constructor; later joins send playerSlot instead.
     */
    private final int player;
    private final NetplayListener listener;
    /**
     * The socket and writer belong to the TCP transport and webSocket to the WebSocket transport.
     * They are volatile because sending threads read them while the reader thread sets and clears
     * them.
     */
    private volatile Socket socket;
    private volatile BufferedWriter writer;
    private volatile WebSocket webSocket;
    // Leitura, escrita e transferência de estado usam executores separados.
    private final ExecutorService readerExecutor = Executors.newSingleThreadExecutor(NetplayClient::newReaderThread);
    private final ExecutorService writerExecutor = Executors.newSingleThreadExecutor(NetplayClient::newWriterThread);
    private final ExecutorService stateExecutor = Executors.newSingleThreadExecutor(NetplayClient::newStateThread);
    private final java.util.concurrent.ScheduledExecutorService readyRetryExecutor = Executors.newSingleThreadScheduledExecutor(NetplayClient::newReadyRetryThread);
    /**
     * running gates the reconnect loop and every send. stopped marks an explicit shutdown so that
     * the loop's exit does not also report onServerClose. connected is true only while a transport
     * is open.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean connected = new AtomicBoolean(false);
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Starts as the constructor's player clamped to 1..4 and is replaced by the slot in each
     * hello, so a reconnect joins with the server-assigned slot.
     */
    private volatile int playerSlot;
    private final Object writeLock = new Object();
    /**
     * Local emulator frame supplied through setFrame; outgoing target frames are this plus the
     * input delay.
     */
    private final AtomicLong frame = new AtomicLong(0);
    /**
     * A single counter is shared by axis, input and input_state messages, so seq rises across all
     * three kinds.
     */
    private final AtomicLong inputSeq = new AtomicLong(0);
    private final AtomicLong rttMs = new AtomicLong(0);
    /**
     * Set by the server through input_delay_frames or raised by adjustInputDelay, and read through
     * getInputDelay, which clamps it to 1..8.
     */
    private final AtomicInteger inputDelay = new AtomicInteger(2);
    /**
     * One entry per inbound transfer, from save_state_begin until the end message or an abort;
     * shutdown clears it.
     */
    private final ConcurrentHashMap<String, IncomingState> incomingStates = new ConcurrentHashMap<>();
    /**
     * Time of the last ping actually sent, used to throttle pings to one per second.
     */
    private final AtomicLong lastPingAt = new AtomicLong(0);
    /**
     * Remembered by sendReady so that a ready_wait_host reply can resend the same READY.
     */
    private volatile String core = "";
    private volatile String gameKey = "";
    /**
     * Guarded by the synchronized getHttpClient.
     */
    private OkHttpClient httpClient;

    /**
     * Reassembly buffer for one inbound save state. nextChunk is the index expected next and is
     * only advanced by handleSaveStateChunk.
     */
    private static final class IncomingState
    {
        final String syncId;
        final String compression;
        final int expectedBytes;
        final int expectedChunks;
        final long hostFrame;
        final String reason;
        final ByteArrayOutputStream output;
        int nextChunk;

        IncomingState(String syncId, String compression, int expectedBytes, int expectedChunks, long hostFrame, String reason)
        {
            this.syncId = syncId;
            this.compression = compression;
            this.expectedBytes = expectedBytes;
            this.expectedChunks = expectedChunks;
            this.hostFrame = hostFrame;
            this.reason = reason;
            // The initial capacity is capped at 2 MiB and the buffer grows as chunks arrive, up to
            // expectedBytes, which the begin handler limits to 12 MiB.
            this.output = new ByteArrayOutputStream(Math.min(expectedBytes, 2 * 1024 * 1024));
        }
    }

    // Criado sob demanda, uma vez por instância.
    private synchronized OkHttpClient getHttpClient()
    {
        // An 8 s ping interval keeps the WebSocket alive, and a read timeout of 0 disables the
        // read timeout so a quiet room does not drop the connection. Connecting gives up after 10
        // s.
        if (httpClient == null)
        {
            httpClient = new OkHttpClient.Builder()
                    .pingInterval(8L, TimeUnit.SECONDS)
                    .connectTimeout(10000L, TimeUnit.MILLISECONDS)
                    .readTimeout(0L, TimeUnit.MILLISECONDS)
                    .retryOnConnectionFailure(true)
                    .build();
        }
        return httpClient;
    }

    public NetplayClient(String host, int port, String roomId, String token, int player, NetplayListener listener)
    {
        this.host = host;
        this.port = port;
        this.roomId = roomId;
        this.token = token;
        this.player = player;
        this.listener = listener;
        // Clamps out-of-range players, so 0 becomes slot 1 and 7 becomes slot 4.
        this.playerSlot = Math.max(1, Math.min(4, player));
    }

    public int getPlayerSlot() { return playerSlot; }
    public int getInputDelay() { return Math.max(1, Math.min(8, inputDelay.get())); }

    /**
     * The reader and writer threads get one step above normal priority, while the state and
     * ready-retry threads run at normal priority.
     */
    private static Thread newReaderThread(Runnable runnable)
    {
        Thread thread = new Thread(runnable, "retro-netplay-reader");
        thread.setPriority(Thread.NORM_PRIORITY + 1);
        return thread;
    }

    private static Thread newReadyRetryThread(Runnable runnable)
    {
        Thread thread = new Thread(runnable, "retro-netplay-ready-retry");
        thread.setPriority(Thread.NORM_PRIORITY);
        return thread;
    }

    private static Thread newWriterThread(Runnable runnable)
    {
        Thread thread = new Thread(runnable, "retro-netplay-writer");
        thread.setPriority(Thread.NORM_PRIORITY + 1);
        return thread;
    }

    private static Thread newStateThread(Runnable runnable)
    {
        Thread thread = new Thread(runnable, "retro-netplay-state");
        thread.setPriority(Thread.NORM_PRIORITY);
        return thread;
    }

    // Entrega a mensagem ao executor de escrita; a serialização ocorre em sendRaw.
    private void sendAsync(JSONObject message)
    {
        // Messages are dropped without notice while the client is not running.
        if (!running.get()) return;
        try {
            // execute can reject the task once the writer executor is shut down, and that is
            // reported through onError instead of being thrown to the caller.
            writerExecutor.execute(() -> sendRaw(message));
        } catch (Throwable ex) {
            listener.onError(ex.getMessage() != null ? ex.getMessage() : "Falha ao agendar envio");
        }
    }

    /**
     * Runs on the state thread and calls sendRaw directly, so the chunks go out in order on this
     * thread. On TCP, whole lines from this thread and the writer thread can alternate, but
     * writeLock keeps each line intact.
     */
    private void sendSaveStateChunks(byte[] originalState, String syncId, long hostFrame)
    {
        // Empty or missing state is answered with save_state_unavailable instead of a transfer
        // with zero chunks.
        if (originalState == null || originalState.length == 0) {
            sendRaw(json("type", "save_state_unavailable", "sync_id", syncId, "message", "core_sem_save_state"));
            return;
        }
        // 384 KiB of raw bytes per chunk gives a base64 data string of 524,288 characters per
        // message.
        final int chunkSize = 384 * 1024;
        byte[] data = originalState;
        String compression = "none";
        // The compressed form is kept only when it is strictly smaller. Any failure while
        // compressing falls back to the raw bytes.
        try {
            byte[] compressed = compress(originalState);
            if (compressed != null && compressed.length > 0 && compressed.length < originalState.length) {
                data = compressed;
                compression = "deflate";
            }
        } catch (Throwable ignored) {
            compression = "none";
            data = originalState;
        }
        // The 12 MiB limit applies to the bytes actually sent, after compression. It matches the
        // bound the receiving side checks in handleSaveStateBegin.
        if (data.length > 12 * 1024 * 1024) {
            sendRaw(json("type", "save_state_unavailable", "sync_id", syncId, "message", "save_state_comprimido_excede_limite"));
            return;
        }
        // Ceiling division: 1,000,000 bytes gives (1,000,000 + 393,215) / 393,216 = 3 chunks, the
        // last one holding 213,568 bytes.
        int chunks = (data.length + chunkSize - 1) / chunkSize;
        // The receiving side accepts 1..512 chunks.
        if (chunks <= 0 || chunks > 512) {
            sendRaw(json("type", "save_state_unavailable", "sync_id", syncId, "message", "quantidade_de_blocos_invalida"));
            return;
        }
        // bytes and compression describe the transmitted payload. A negative host frame is sent as
        // 0.
        sendRaw(json("type", "save_state_begin", "sync_id", syncId,
                "encoding", "base64", "compression", compression, "bytes", data.length,
                "chunks", chunks, "host_frame", Math.max(0L, hostFrame)));
        int offset = 0;
        int index = 0;
        // The loop stops early if running turns false, and then no end message is sent because
        // offset is short of data.length.
        while (offset < data.length && running.get()) {
            int length = Math.min(chunkSize, data.length - offset);
            String encoded = Base64.encodeToString(data, offset, length, Base64.NO_WRAP);
            sendRaw(json("type", "save_state_chunk", "sync_id", syncId,
                    "index", index, "data", encoded));
            offset += length;
            index++;
        }
        if (offset == data.length) {
            sendRaw(json("type", "save_state_end", "sync_id", syncId,
                    "chunks", chunks, "bytes", data.length));
        }
    }
    public void start()
    {
        // The compareAndSet makes a second call a no-op while a loop is active. When the loop
        // ends, running is false again.
        if (!running.compareAndSet(false, true)) return;
        stopped.set(false);
        readerExecutor.execute(() ->
        {
            String lastError = "Conexão encerrada";
            // Up to 16 attempts in total, and a connection that opens and later closes also uses
            // up one attempt.
            int attempt = 0;
            while (running.get() && attempt < 16)
            {
                attempt++;
                try
                {
                    listener.onSystemMessage(attempt == 1
                            ? "Conectando à sala por WebSocket..."
                            : "Reconectando à sala (" + attempt + "/16)...");
                    // Tenta o WebSocket primeiro; se falhar, usa a conexão TCP direta.
                    lastError = connectWebSocket();
                    // connectWebSocket returns null only if the socket opened, and in that case
                    // the TCP fallback is skipped for this attempt.
                    if (lastError == null)
                    {
                        // Conexão aceita e depois encerrada: nova tentativa no ciclo abaixo.
                        lastError = "WebSocket encerrado";
                    }
                    else if (running.get())
                    {
                        // TCP is tried within the same attempt, only when the WebSocket never
                        // opened.
                        listener.onSystemMessage("WebSocket indisponível; tentando conexão direta...");
                        lastError = connectTcp();
                    }
                }
                catch (Throwable ex) { lastError = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName(); }
                finally { connected.set(false); listener.onConnectionChanged(false); closeConnections(); }
                // Nova tentativa com espera crescente, até 3,5 s.
                if (!running.get() || attempt >= 16) continue;
                // The wait grows by 350 ms per attempt: attempt 1 waits 800 ms, attempt 2 waits
                // 1150 ms, attempt 8 waits 3250 ms, and attempt 9 would compute 3600 ms and is
                // capped at 3500 ms.
                try { Thread.sleep(Math.min(3500L, 450L + (attempt * 350L))); }
                catch (InterruptedException ignored) { Thread.currentThread().interrupt(); break; }
            }
            running.set(false);
            // onServerClose reports the last error only when the loop ended without shutdown(),
            // for example after 16 failed attempts.
            if (!stopped.get())
            {
                listener.onServerClose(lastError);
            }
        });
    }

    /**
     * Negative frames are ignored and keep the previous value.
     */
    public void setFrame(long value) { if (value >= 0) frame.set(value); }

    public void sendPing() throws JSONException
    {
        long now = System.currentTimeMillis();
        long last = lastPingAt.get();
        // Returns if less than 1000 ms have passed, or if another thread won the compareAndSet, so
        // at most one ping goes out per second across threads. handleMessage computes the RTT from
        // the client_t carried back in the pong.
        if (now - last < 1000 || !lastPingAt.compareAndSet(last, now)) return;
        sendAsync(json("type", "ping", "client_t", now, "client_frame", frame.get(),
                "rtt_ms", rttMs.get(), "input_delay_frames", getInputDelay()));
    }

    // Aumenta o atraso de entrada em até 3 quadros, mantendo-o entre 1 e 8.
    public void adjustInputDelay(long publishedPingMs)
    {
        // The delay only grows here; it shrinks only through a server input_delay_frames value.
        // With ping 120 and delay 2, the step is min(120, 3) = 3, giving 5, and a second call
        // gives 8, which then stays at 8.
        if (publishedPingMs <= 0) return;
        int target = (int) Math.min(publishedPingMs, 3);
        inputDelay.updateAndGet(current -> Math.max(1, Math.min(8, current + target)));
    }

    public void sendAxis(int axis, float value)
    {
        // Only axes 0..3 are sent; any other index is dropped.
        if (axis < 0 || axis >= 4) return;
        long clientFrame = frame.get();
        int delay = getInputDelay();
        // For example, local frame 1000 with a delay of 3 targets server frame 1003.
        long serverFrame = clientFrame + delay;
        // The value is clamped to -1..1 and widened to double for the JSON body.
        sendAsync(json("type", "axis", "axis", axis, "value", (double) Math.max(-1f, Math.min(1f, value)),
                "client_frame", clientFrame, "target_frame", serverFrame, "rtt_ms", rttMs.get(),
                "input_delay_frames", delay, "seq", inputSeq.incrementAndGet(),
                "t", System.currentTimeMillis()));
    }

    public void sendButton(int button, boolean pressed)
    {
        // Only buttons 0..15 are sent.
        if (button < 0 || button >= 16) return;
        long clientFrame = frame.get();
        int delay = getInputDelay();
        long serverFrame = clientFrame + delay;
        sendAsync(json("type", "input", "button", button, "pressed", pressed,
                "client_frame", clientFrame, "target_frame", serverFrame, "rtt_ms", rttMs.get(),
                "input_delay_frames", delay, "seq", inputSeq.incrementAndGet(),
                "t", System.currentTimeMillis()));
    }

    public void sendChat(String message)
    {
        // Line breaks and runs of whitespace each collapse to one space, the result is trimmed and
        // cut to 120 characters, and a blank result is not sent. message must be non-null.
        String clean = trimWhitespace(message.replaceAll("[\\r\\n]+", " ").replaceAll("\\s+", " "));
        clean = clean.substring(0, Math.min(120, clean.length()));
        if (isBlank(clean)) return;
        sendAsync(json("type", "chat", "message", clean, "t", System.currentTimeMillis()));
    }

    public void sendPause(boolean paused)
    {
        sendAsync(json("type", "pause", "paused", paused));
    }

    public void sendReady(String coreName, String romName)
    {
        String trimmedCore = trimWhitespace(coreName);
        // The core name is trimmed and cut to 32 characters and the ROM name to 160. Both are
        // stored for ready_wait_host resends, and both arguments must be non-null.
        core = trimmedCore.substring(0, Math.min(32, trimmedCore.length()));
        String trimmedRom = trimWhitespace(romName);
        gameKey = trimmedRom.substring(0, Math.min(160, trimmedRom.length()));
        long clientFrame = frame.get();
        sendAsync(json("type", "ready", "core", core, "game_key", gameKey,
                "frame", clientFrame, "rtt_ms", rttMs.get(), "input_delay_frames", getInputDelay()));
    }

    public void sendSaveStateLoaded(String syncId, boolean ok, String message)
    {
        // When ok is true the text sent is "ok" and message is ignored. On failure a blank message
        // is replaced by a default code. message must be non-null.
        sendAsync(json("type", "save_state_loaded", "sync_id", syncId, "ok", ok,
                "message", ok ? "ok" : (isBlank(message) ? "falha_ao_carregar_save_state" : message)));
    }

    public void sendSaveState(String originalSyncId, byte[] originalState, long hostFrame)
    {
        // Blank sync ids are dropped. Compression and chunking run on the state thread, in order
        // with the other state tasks, not on the caller's thread.
        if (isBlank(originalSyncId)) return;
        stateExecutor.execute(() -> sendSaveStateChunks(originalState, originalSyncId, hostFrame));
    }
    /**
     * Sends a full snapshot of 16 buttons and 4 axes. Missing entries are padded with false or
     * 0.0, extra entries are ignored, and axes are clamped to -1..1. Both arrays must be non-null.
     */
    public void sendInputState(boolean[] buttons, float[] axes) throws JSONException
    {
        long clientFrame = frame.get();
        int delay = getInputDelay();
        long serverFrame = clientFrame + delay;
        JSONObject json = json("type", "input_state", "client_frame", clientFrame,
                "target_frame", serverFrame, "rtt_ms", rttMs.get(),
                "input_delay_frames", delay, "seq", inputSeq.incrementAndGet());
        JSONArray b = new JSONArray();
        for (int i = 0; i < 16; i++) b.put(i < buttons.length && buttons[i]);
        json.put("buttons", b);
        JSONArray a = new JSONArray();
        for (int i = 0; i < 4; i++) a.put(i >= axes.length ? 0.0 : Math.max(-1f, Math.min(1f, axes[i])));
        json.put("axes", a);
        json.put("t", System.currentTimeMillis());
        sendAsync(json);
    }

    public void shutdown()
    {
        // stopped is set first so that the reader loop's exit does not also report onServerClose.
        // shutdownNow interrupts a waiting reader thread and discards queued sends and state
        // tasks.
        stopped.set(true);
        running.set(false);
        connected.set(false);
        closeConnections();
        readerExecutor.shutdownNow();
        writerExecutor.shutdownNow();
        stateExecutor.shutdownNow();
        readyRetryExecutor.shutdownNow();
        // Drops any partially received states.
        incomingStates.clear();
    }

    /**
     * Each step has its own try so that one failure does not skip the rest. The WebSocket is
     * closed with the normal closure code 1000.
     */
    private void closeConnections()
    {
        try
        {
            // The field is read once and cleared before closing, so sends that start afterwards no
            // longer pick this WebSocket.
            WebSocket ws = webSocket;
            webSocket = null;
            if (ws != null) ws.close(1000, "client_close");
        }
        catch (Throwable ignored) {}
        try
        {
            if (writer != null) writer.close();
        }
        catch (Throwable ignored) {}
        try
        {
            if (socket != null) socket.shutdownInput();
        }
        catch (Throwable ignored) {}
        try
        {
            if (socket != null) socket.shutdownOutput();
        }
        catch (Throwable ignored) {}
        try
        {
            if (socket != null) socket.close();
        }
        catch (Throwable ignored) {}
        writer = null;
        socket = null;
    }

    /**
     * Blocks the reader thread reading newline-delimited JSON until end of stream or until running
     * is false. Exceptions propagate to the reconnect loop, and a normal end returns a fixed
     * message.
     */
    private String connectTcp() throws IOException, JSONException
    {
        Socket localSocket = new Socket();
        // Disabling Nagle's algorithm makes small input messages go out without waiting to be
        // batched.
        localSocket.setTcpNoDelay(true);
        localSocket.setKeepAlive(true);
        localSocket.setReceiveBufferSize(256 * 1024);
        localSocket.setSendBufferSize(256 * 1024);
        localSocket.connect(new InetSocketAddress(host, port), 10000);
        // socket and writer are set before the join so that sendRaw can write it. The join carries
        // playerSlot, which after a hello is the server-assigned slot.
        socket = localSocket;
        writer = new BufferedWriter(new OutputStreamWriter(localSocket.getOutputStream(), StandardCharsets.UTF_8), 64 * 1024);
        connected.set(true);
        listener.onConnectionChanged(true);
        sendRaw(json("type", "join", "protocol", "exampleapp-netplay-v5", "token", token, "room_id", roomId, "player", playerSlot));
        BufferedReader reader = new BufferedReader(new InputStreamReader(localSocket.getInputStream(), StandardCharsets.UTF_8), 128 * 1024);
        String line;
        while (running.get() && (line = reader.readLine()) != null)
        {
            // A line over 32 Mi characters throws, which ends this attempt.
            if (line.length() > 32 * 1024 * 1024) throw new IllegalStateException("Pacote de rede excedeu o limite");
            JSONObject message = null;
            try
            {
                message = new JSONObject(line);
            }
            catch (Throwable ignored) {}
            // Lines that fail to parse as JSON are skipped.
            if (message != null) handleMessage(message);
        }
        return "Servidor TCP desconectou";
    }

    /**
     * Blocks the reader thread on a latch until the socket closes or fails. It returns null if the
     * socket ever opened, even if it later failed, and otherwise the failure text. Messages on
     * this transport are handled on the WebSocket library's threads.
     */
    private String connectWebSocket() throws InterruptedException
    {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean accepted = new AtomicBoolean(false);
        final String[] failure = new String[1];
        PlatformNames platform = PlatformNames.INSTANCE;
        String endpoint = replaceIgnoreCase(replaceIgnoreCase(platform.getServerUrl(),
                "https://", "wss://"),
                "http://", "ws://");
        while (endpoint.endsWith("/")) endpoint = endpoint.substring(0, endpoint.length() - 1);
        String apiToken = platform.getDeviceName();
        Request request = new Request.Builder().url(endpoint + "/netplay-ws")
                .header("X-API-Token", apiToken)
                .header("Authorization", "Bearer " + apiToken)
                .header("User-Agent", "EXAMPLEAPP-Netplay-Mobile/6").build();
        WebSocketListener wsListener = new WebSocketListener()
        {
            @Override public void onOpen(WebSocket webSocket, Response response)
            {
                // The socket is published before the join so that sendRaw sends the join over it.
                NetplayClient.this.webSocket = webSocket;
                accepted.set(true);
                connected.set(true);
                listener.onConnectionChanged(true);
                sendRaw(json("type", "join", "protocol", "exampleapp-netplay-v5",
                        "token", token, "room_id", roomId, "player", playerSlot));
            }
            @Override public void onMessage(WebSocket webSocket, String text)
            {
                // An oversized message closes the socket with code 1009, and the resulting close
                // then releases the latch.
                if (text.length() > 32 * 1024 * 1024)
                {
                    failure[0] = "Pacote de rede excedeu o limite";
                    webSocket.close(1009, "message_too_large");
                    return;
                }
                JSONObject message = null;
                try
                {
                    message = new JSONObject(text);
                }
                catch (Throwable ignored) {}
                if (message != null) handleMessage(message);
            }
            @Override public void onClosing(WebSocket webSocket, int code, String reason)
            {
                // Answers the server's close handshake with the same code and reason, which leads
                // to onClosed.
                webSocket.close(code, reason);
            }
            @Override public void onClosed(WebSocket webSocket, int code, String reason)
            {
                // The field is cleared only if it still refers to this socket, so a newer
                // connection is not touched.
                if (NetplayClient.this.webSocket == webSocket) NetplayClient.this.webSocket = null;
                failure[0] = isBlank(reason) ? "WebSocket encerrado (" + code + ")" : reason;
                latch.countDown();
            }
            @Override public void onFailure(WebSocket webSocket, Throwable error, Response response)
            {
                if (NetplayClient.this.webSocket == webSocket) NetplayClient.this.webSocket = null;
                // When an HTTP response exists, for example a refused upgrade, its status code is
                // reported; otherwise the exception message or class name is.
                failure[0] = response != null
                        ? "WebSocket HTTP " + response.code()
                        : (error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName());
                latch.countDown();
            }
        };
        webSocket = getHttpClient().newWebSocket(request, wsListener);
        // No timeout: only onClosed, onFailure or an interrupt from shutdownNow releases the
        // latch.
        latch.await();
        connected.set(false);
        return accepted.get() ? null : (failure[0] != null ? failure[0] : "Falha no WebSocket");
    }

    // Usa o WebSocket quando aberto; caso contrário, escreve no socket TCP.
    private void sendRaw(JSONObject message)
    {
        // Direct callers are the writer thread, the state thread, the reader thread for the TCP
        // join and the WebSocket open callback.
        String payload = message.toString();
        WebSocket ws = webSocket;
        if (ws != null)
        {
            // WebSocket.send returns false when the socket is closing or its outgoing queue is
            // full.
            if (!ws.send(payload))
                listener.onError("Falha ao enviar dados pelo WebSocket");
            return;
        }
        BufferedWriter localWriter = writer;
        // With no open transport the message is dropped.
        if (localWriter == null) return;
        // Serializes line writes from the writer and state threads so that two payloads never mix
        // in one line.
        synchronized (writeLock)
        {
            try
            {
                localWriter.write(payload);
                localWriter.newLine();
                localWriter.flush();
            }
            catch (Throwable ex)
            {
                listener.onError(ex.getMessage() != null ? ex.getMessage() : "Falha ao enviar dados");
            }
        }
    }

    private void handleMessage(JSONObject message)
    {
        // Applied before dispatch so that every callback below already sees a new
        // input_delay_frames value. Unknown types fall through the switch and are ignored.
        applyInputDelay(message);
        String type = message.optString("type");
        switch (type)
        {
            case "hello":
                String protocol = message.optString("protocol");
                // A missing or blank protocol is accepted. A mismatch reports an error and leaves
                // the slot unchanged.
                if (!isBlank(protocol)
                        && !"exampleapp-netplay-v5".equals(protocol))
                {
                    listener.onError("Protocolo incompatível. Servidor: "
                            + protocol + "; aplicativo: exampleapp-netplay-v5");
                    return;
                }
                playerSlot = Math.max(1, Math.min(4, message.optInt("player", playerSlot)));
                // max_players is clamped to 2..4, so 8 is reported as 4 and 0 as 2.
                listener.onHello(playerSlot, message.optInt("players", 1),
                        Math.max(2, Math.min(MAX_NETPLAY_PLAYERS, message.optInt("max_players", 2))),
                        getInputDelay(),
                        message.optLong("server_frame", 0));
                break;
            case "timing":
                listener.onTiming(getInputDelay(), message.optLong("server_frame", 0));
                break;
            case "players":
                int maxPlayers = Math.max(2, Math.min(MAX_NETPLAY_PLAYERS, message.optInt("max_players", 2)));
                List<Object> roster = parseRoster(message.optJSONArray("roster"));
                listener.onPlayers(message.optInt("count", 0), maxPlayers, roster,
                        getInputDelay(), message.optLong("server_frame", 0));
                break;
            case "pong":
                long clientT = message.optLong("client_t", 0);
                if (clientT > 0)
                {
                    // RTT is now minus the echoed client_t, floored at 0. Pongs without client_t
                    // skip the update, but onTiming is still called.
                    long measured = Math.max(0, System.currentTimeMillis() - clientT);
                    rttMs.set(measured);
                    listener.onPong(measured);
                }
                listener.onTiming(getInputDelay(), message.optLong("server_frame", 0));
                break;
            case "axis":
                // A missing player defaults to slot 1. A missing axis arrives as -1 and a missing
                // button as -1 in the input case, so the listener must check the range.
                int axisSlot = Math.max(1, Math.min(4, message.optInt("player", 1)));
                int axis = message.optInt("axis", -1);
                float value = (float) message.optDouble("value", 0.0);
                long targetFrame = parseTargetFrame(message);
                long axisSeq = message.optLong("seq", 0);
                listener.onAxis(axisSlot, axis, Math.max(-1f, Math.min(1f, value)),
                        targetFrame, axisSeq);
                break;
            case "input":
                int inputSlot = Math.max(1, Math.min(4, message.optInt("player", 1)));
                int button = message.optInt("button", -1);
                boolean pressed = message.optBoolean("pressed", false);
                long targetFrameInput = parseTargetFrame(message);
                long inputSeq = message.optLong("seq", 0);
                listener.onInput(inputSlot, button, pressed, targetFrameInput, inputSeq);
                break;
            case "state":
                listener.onState(parseButtons(message), parseAxes(message), parseTargetFrame(message));
                break;
            case "chat":
                listener.onChat(message.optInt("player", 0),
                        message.optString("nickname", "Player"), message.optString("message"));
                break;
            case "chat_history":
                JSONArray history = message.optJSONArray("lines");
                if (history == null) history = new JSONArray();
                // Only the last 8 lines are replayed, oldest first; for 20 lines that is indexes
                // 12..19.
                int first = Math.max(0, history.length() - 8);
                for (int i = first; i < history.length(); i++)
                {
                    JSONObject line = history.optJSONObject(i);
                    if (line != null) listener.onChat(line.optInt("player", 0),
                            line.optString("nickname", "Player"), line.optString("message"));
                }
                break;
            case "pause":
                listener.onPause(message.optBoolean("paused", false),
                        message.optInt("owner_player", 0));
                break;
            case "ready":
                listener.onSystemMessage("Player " + message.optInt("player", 0) + " pronto");
                break;
            case "save_state_wait":
                listener.onSystemMessage("Sincronizando a partida com o Player 1...");
                break;
            case "save_state_request":
                String requestId = message.optString("sync_id");
                int targetPlayer = message.optInt("target_player", 0);
                // Without a reason field, the sync id prefix decides between a mirror and an
                // initial sync.
                String requestReason = message.optString("reason", requestId.startsWith("mirror-")
                        ? "authoritative_mirror" : "initial_sync");
                // Queued on the state executor so that the request runs in order with the chunk
                // sends and decodes queued there.
                stateExecutor.execute(() -> listener.onSaveStateRequest(requestId, targetPlayer, requestReason));
                break;
            case "sync_reset":
                String resetId = message.optString("sync_id");
                int resetTarget = message.optInt("target_player", 0);
                listener.onSyncReset(resetId, resetTarget);
                break;
            case "save_state_forwarded":
                listener.onSystemMessage("Estado enviado. Aguardando o outro jogador carregar...");
                break;
            case "save_state_begin":
                handleSaveStateBegin(message);
                break;
            case "save_state_chunk":
                handleSaveStateChunk(message);
                break;
            case "save_state_end":
                handleSaveStateEnd(message);
                break;
            // A whole save state in one message: decoding and decompression run on the state
            // thread, and any failure is reported to both the server and the listener. Its reason
            // comes only from the sync id prefix.
            case "save_state_load":
                String syncId = message.optString("sync_id");
                String encoded = message.optString("data");
                long hostFrame = message.optLong("host_frame", 0);
                String reason = syncId.startsWith("mirror-")
                        ? "authoritative_mirror" : "initial_sync";
                stateExecutor.execute(() ->
                {
                    byte[] state = null;
                    try
                    {
                        state = Base64.decode(encoded, Base64.DEFAULT);
                    }
                    catch (Throwable ignored) {}
                    if (state != null)
                    {
                        byte[] decoded = null;
                        try
                        {
                            decoded = decompress(state, message.optString("compression", "none"));
                        }
                        catch (Throwable ignored) {}
                        // A decompression failure leaves state null, which takes the failure
                        // branch below.
                        state = decoded;
                    }
                    if (state == null || state.length == 0)
                    {
                        sendSaveStateLoaded(syncId, false, "save_state_invalido");
                        listener.onSaveStateFailed(syncId, "save_state_invalido");
                    }
                    else listener.onSaveState(syncId, state, hostFrame, reason);
                });
                break;
            case "save_state_ready":
                listener.onSaveStateReady(message.optString("sync_id"));
                break;
            case "mirror_state_forwarded":
                listener.onSystemMessage("Correção periódica de estado enviada");
                break;
            case "mirror_state_failed":
            case "mirror_state_client_failed":
                listener.onSystemMessage(message.optString("message", "falha_na_correcao_de_estado"));
                break;
            case "save_state_failed":
                String failedSync = message.optString("sync_id");
                String failedReason = message.optString("message", "falha_ao_sincronizar_save_state");
                listener.onSaveStateFailed(failedSync, failedReason);
                break;
            case "ready_wait_host":
                listener.onSystemMessage("Aguardando o Player 1 iniciar o jogo");
                // Reenvia o READY após 650 ms enquanto a conexão estiver ativa.
                String readyCore = core;
                String readyGameKey = gameKey;
                if (!isBlank(readyCore) && !isBlank(readyGameKey) && running.get())
                {
                    try
                    {
                        readyRetryExecutor.schedule(() ->
                        {
                            if (running.get() && connected.get()) sendReady(readyCore, readyGameKey);
                        }, 650, java.util.concurrent.TimeUnit.MILLISECONDS);
                    }
                    catch (Throwable ignored) {}
                }
                break;
            case "ready_rejected":
                listener.onError(message.optString("message", "core_ou_rom_diferente_do_player_1"));
                break;
            case "error":
                listener.onError(message.optString("message", "Erro de rede"));
                break;
            case "server_close":
                // shutdown() sets stopped, so the reconnect loop does not report a second close
                // after this one.
                listener.onServerClose(message.optString("message", "Sala encerrada"));
                shutdown();
                break;
            case "system":
                listener.onSystemMessage(message.optString("message"));
                break;
        }
    }

    private void handleSaveStateBegin(JSONObject message)
    {
        String syncId = message.optString("sync_id");
        int bytes = message.optInt("bytes", 0);
        int chunks = message.optInt("chunks", 0);
        // Accepts 1..12 MiB and 1..512 chunks. A new begin with the same sync id replaces any
        // partial transfer.
        if (isBlank(syncId) || bytes < 1 || bytes > 12 * 1024 * 1024 || chunks < 1 || chunks >= 513)
        {
            listener.onError("Cabeçalho de sincronização inválido");
            return;
        }
        incomingStates.put(syncId, new IncomingState(syncId, message.optString("compression", "none"), bytes, chunks,
                message.optLong("host_frame", 0), message.optString("reason", syncId.startsWith("mirror-")
                ? "authoritative_mirror" : "initial_sync")));
    }

    private void handleSaveStateChunk(JSONObject message)
    {
        String syncId = message.optString("sync_id");
        String encodedChunk = message.optString("data");
        IncomingState state = incomingStates.get(syncId);
        // Chunks for an unknown or aborted sync id are ignored.
        if (state == null) return;
        int chunkIndex = message.optInt("index", -1);
        // Chunks must arrive in order starting at 0, and any gap or repeat aborts the transfer and
        // tells the server.
        if (chunkIndex != state.nextChunk)
        {
            incomingStates.remove(syncId);
            listener.onError("Bloco de sincronização fora de ordem");
            sendSaveStateLoaded(syncId, false, "save_state_chunk_fora_de_ordem");
            return;
        }
        byte[] chunk = null;
        try
        {
            chunk = Base64.decode(encodedChunk, Base64.DEFAULT);
        }
        catch (Throwable ignored) {}
        // An empty chunk or one that would pass the declared size aborts. With 1000 bytes expected
        // and 900 received, a 200-byte chunk fails.
        if (chunk == null || chunk.length == 0 || state.output.size() + chunk.length > state.expectedBytes)
        {
            incomingStates.remove(syncId);
            listener.onError("Bloco de sincronização inválido");
            sendSaveStateLoaded(syncId, false, "save_state_chunk_invalido");
            return;
        }
        state.output.write(chunk, 0, chunk.length);
        state.nextChunk++;
    }

    private void handleSaveStateEnd(JSONObject message)
    {
        String syncId = message.optString("sync_id");
        // The entry is removed first so that an end message is consumed at most once. The chunk
        // count and byte total must match the header exactly.
        IncomingState state = incomingStates.remove(syncId);
        if (state == null) return;
        if (state.nextChunk != state.expectedChunks || state.output.size() != state.expectedBytes)
        {
            listener.onError("Estado recebido incompleto");
            sendSaveStateLoaded(syncId, false, "save_state_incompleto");
            return;
        }
        // The buffer is copied out before the work moves to the state thread.
        byte[] data = state.output.toByteArray();
        stateExecutor.execute(() ->
        {
            byte[] decoded = null;
            try
            {
                // An empty result counts as failure, the same as an exception.
                decoded = decompress(data, state.compression);
            }
            catch (Throwable ignored) {}
            if (decoded == null || decoded.length == 0)
            {
                sendSaveStateLoaded(syncId, false, "falha_ao_descomprimir_save_state");
                listener.onSaveStateFailed(syncId, "falha_ao_descomprimir_save_state");
            }
            else listener.onSaveState(syncId, decoded, state.hostFrame, state.reason);
        });
    }

    private byte[] compress(byte[] data) throws IOException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.max(65536, data.length / 4));
        // nowrap=false produces zlib-wrapped output, which InflaterInputStream in decompress
        // expects. BEST_SPEED trades compression ratio for speed.
        java.util.zip.Deflater deflater = new java.util.zip.Deflater(java.util.zip.Deflater.BEST_SPEED, false);
        try (java.util.zip.DeflaterOutputStream compressor =
                     new java.util.zip.DeflaterOutputStream(output, deflater, 64 * 1024))
        {
            compressor.write(data);
        }
        finally
        {
            // A DeflaterOutputStream built with a supplied Deflater does not end it on close, so
            // its native memory is freed here.
            deflater.end();
        }
        return output.toByteArray();
    }

    private byte[] decompress(byte[] data, String compression) throws IOException
    {
        // Only "deflate" or "zlib", in any case, are inflated; any other value, including "none",
        // returns the input unchanged. compression must be non-null.
        if (!compression.equalsIgnoreCase("deflate")
                && !compression.equalsIgnoreCase("zlib")) return data;
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(data.length * 4, 16 * 1024 * 1024));
        long total = 0;
        try (java.util.zip.InflaterInputStream input =
                     new java.util.zip.InflaterInputStream(new ByteArrayInputStream(data)))
        {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) > 0)
            {
                total += read;
                // More than 192 MiB of output throws, and the callers treat that as a failed
                // state.
                if (total > 192L * 1024L * 1024L) throw new IllegalStateException("Save-state descompactado excede o limite");
                output.write(buffer, 0, read);
            }
        }
        return output.toByteArray();
    }

    private void applyInputDelay(JSONObject message)
    {
        if (!message.has("input_delay_frames")) return;
        // For example, 12 is stored as 8 and 0 as 1. A value that is not a number falls back to 2.
        inputDelay.set(Math.max(1, Math.min(8, message.optInt("input_delay_frames", 2))));
    }

    private long parseTargetFrame(JSONObject message)
    {
        long target = message.optLong("target_frame", 0);
        // A missing or non-positive target is replaced by a local estimate, so frame 500 with
        // delay 2 gives 502.
        return target > 0 ? target : frame.get() + getInputDelay();
    }

    /**
     * Returns an immutable list of (player, nickname) pairs built with TuplesKt.to. Non-object
     * entries are skipped, a missing player defaults to its position plus one, and players outside
     * 1..4 are skipped.
     */
    private List<Object> parseRoster(JSONArray items)
    {
        ArrayList<Object> list = new ArrayList<>();
        if (items == null) return Collections.unmodifiableList(list);
        for (int i = 0; i < items.length(); i++)
        {
            JSONObject entry = items.optJSONObject(i);
            if (entry == null) continue;
            int player = entry.optInt("player", i + 1);
            if (player < 1 || player >= 5) continue;
            list.add(TuplesKt.to(Integer.valueOf(player), entry.optString("nickname", "Player " + player)));
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * One float[4] per element of "axes". Non-array elements become zeros and values are clamped
     * to -1..1.
     */
    private List<float[]> parseAxes(JSONObject message)
    {
        JSONArray players = message.optJSONArray("axes");
        if (players == null) return Collections.emptyList();
        ArrayList<float[]> states = new ArrayList<>();
        for (int i = 0; i < players.length(); i++)
        {
            JSONArray axes = players.optJSONArray(i);
            if (axes == null) axes = new JSONArray();
            float[] values = new float[4];
            for (int a = 0; a < 4; a++) values[a] = Math.max(-1f, Math.min(1f, (float) axes.optDouble(a, 0)));
            states.add(values);
        }
        return Collections.unmodifiableList(states);
    }

    /**
     * One boolean[16] per element of "players". Non-array elements and missing buttons become
     * false.
     */
    private List<boolean[]> parseButtons(JSONObject message)
    {
        JSONArray players = message.optJSONArray("players");
        if (players == null) return Collections.emptyList();
        ArrayList<boolean[]> states = new ArrayList<>();
        for (int i = 0; i < players.length(); i++)
        {
            JSONArray buttons = players.optJSONArray(i);
            if (buttons == null) buttons = new JSONArray();
            boolean[] values = new boolean[16];
            for (int b = 0; b < 16; b++) values[b] = buttons.optBoolean(b, false);
            states.add(values);
        }
        return Collections.unmodifiableList(states);
    }

    // Espaço em branco: Character.isWhitespace ou Character.isSpaceChar.
    private static boolean isWhitespace(char ch)
    {
        // isSpaceChar adds the no-break spaces that isWhitespace excludes.
        return Character.isWhitespace(ch) || Character.isSpaceChar(ch);
    }

    /**
     * An empty string counts as blank. text must be non-null.
     */
    private static boolean isBlank(String text)
    {
        for (int i = 0; i < text.length(); i++) if (!isWhitespace(text.charAt(i))) return false;
        return true;
    }

    /**
     * Trims both ends using the wider whitespace test above, so no-break spaces are removed too.
     */
    private static String trimWhitespace(String text)
    {
        int start = 0;
        int end = text.length();
        while (start < end && isWhitespace(text.charAt(start))) start++;
        while (end > start && isWhitespace(text.charAt(end - 1))) end--;
        return text.substring(start, end);
    }

    private static String replaceIgnoreCase(String text, String target, String replacement)
    {
        // The target is matched literally and the replacement is quoted so that $ and \ stay
        // literal. Every occurrence is replaced, not only a leading one.
        return Pattern.compile(Pattern.quote(target), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .matcher(text).replaceAll(Matcher.quoteReplacement(replacement));
    }

    // Repassa a exceção verificada sem declará-la.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // Because of erasure the cast is unchecked, so the checked exception escapes as is. The
        // return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    /**
     * Arguments alternate key and value, keys are converted with String.valueOf, and an odd
     * trailing key is ignored. A JSONException from put, such as for a non-finite number, is
     * rethrown unchecked.
     */
    private static JSONObject json(Object... pairs)
    {
        JSONObject object = new JSONObject();
        try
        {
            for (int i = 0; i + 1 < pairs.length; i += 2) object.put(String.valueOf(pairs[i]), pairs[i + 1]);
        }
        catch (JSONException ex)
        {
            throw sneakyThrow(ex);
        }
        return object;
    }
}
