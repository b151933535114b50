// Stand-in, not a product: the retro netplay game server is not rebuilt. This small
// JDK-only TCP server on 127.0.0.1 speaks the line-JSON fallback of the app's NetplayClient
// (one JSON object per line, protocol "exampleapp-netplay-v5"), derived from that client's code:
//   join  -> hello {player, players, max_players, server_frame, input_delay_frames} to the joiner,
//            players {count, max_players, roster[{player, nickname}]} to the whole room;
//   ping  -> pong {client_t, server_frame};
//   input, axis, chat, pause, ready -> relayed to the other players of the room with the
//            sender's slot as "player" (pause as owner_player);
//   a player that leaves -> players to those left.
// It keeps no game state, no WebSocket and no save-state sync. Start in-process with
// Netplay.start(0) (any free port) and stop with close(); records() lists what clients sent.
package com.vellenix.stubs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.vellenix.stubs.Json.num;
import static com.vellenix.stubs.Json.obj;
import static com.vellenix.stubs.Json.str;

public final class Netplay {
  public static final String PROTOCOL = "exampleapp-netplay-v5";
  public static final int MAX_PLAYERS = 2;

  private final ServerSocket server;
  private final ExecutorService pool = Executors.newCachedThreadPool();
  /** Players by room id; each holds its slot (1..MAX_PLAYERS), nickname and writer. */
  private final Map<String, List<Player>> rooms = new ConcurrentHashMap<>();
  /** Every message the clients sent, with "from" (the sender's slot, 0 before a join) added. */
  private final List<Map<String, Object>> records = new CopyOnWriteArrayList<>();

  private static final class Player {
    final int slot; final String nickname; final BufferedWriter out; volatile long frame;
    Player(int slot, String nickname, BufferedWriter out) { this.slot = slot; this.nickname = nickname; this.out = out; }
  }

  private Netplay(int port) throws IOException {
    server = new ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"));
    pool.execute(this::accept);
  }

  /** Listens on 127.0.0.1:port (0 = any free port). */
  public static Netplay start(int port) throws IOException { return new Netplay(port); }

  public int port() { return server.getLocalPort(); }

  public List<Map<String, Object>> records() { return new ArrayList<>(records); }

  public void close() {
    try { server.close(); } catch (IOException ignored) { }
    pool.shutdownNow();
  }

  public static void main(String[] args) throws Exception {
    Netplay n = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println("netplay stand-in on 127.0.0.1:" + n.port() + " (Ctrl+C to stop)");
  }

  private void accept() {
    while (!server.isClosed()) {
      try {
        Socket s = server.accept();
        s.setTcpNoDelay(true);
        pool.execute(() -> serve(s));
      } catch (IOException closed) {
        return;
      }
    }
  }

  private void serve(Socket s) {
    String room = null;
    Player me = null;
    try (Socket socket = s) {
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
      BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
      for (String line; (line = in.readLine()) != null; ) {
        Map<String, Object> m;
        try { m = Json.map(Json.parse(line)); } catch (RuntimeException notJson) { continue; }
        Map<String, Object> rec = new java.util.LinkedHashMap<>(m);
        rec.put("from", me == null ? 0 : me.slot);
        records.add(rec);
        String type = str(m, "type");
        if (me == null) {
          if (!type.equals("join")) continue;
          if (!PROTOCOL.equals(str(m, "protocol"))) {
            send(out, obj("type", "error", "message", "protocolo_incompativel"));
            refuse(socket, in);
            return;
          }
          room = str(m, "room_id");
          me = join(room, (int) num(m, "player", 1), out);
          if (me == null) {
            send(out, obj("type", "error", "message", "sala_cheia"));
            refuse(socket, in);
            return;
          }
          List<Player> players = rooms.get(room);
          send(out, obj("type", "hello", "protocol", PROTOCOL, "player", me.slot, "players", players.size(),
              "max_players", MAX_PLAYERS, "server_frame", frame(room), "input_delay_frames", 2));
          roster(room);
          continue;
        }
        me.frame = Math.max(me.frame, num(m, "client_frame", num(m, "frame", 0)));
        switch (type) {
          case "ping":
            send(out, obj("type", "pong", "client_t", num(m, "client_t", 0), "server_frame", frame(room)));
            break;
          case "input": case "axis": case "chat": case "ready": {
            Map<String, Object> fwd = new java.util.LinkedHashMap<>(m);
            fwd.put("player", me.slot);
            if (type.equals("chat")) fwd.put("nickname", me.nickname);
            relay(room, me, fwd);
            break;
          }
          case "pause":
            relay(room, me, obj("type", "pause", "paused", Boolean.TRUE.equals(m.get("paused")), "owner_player", me.slot));
            break;
          default:
            break;
        }
      }
    } catch (IOException gone) {
      // the client left
    } finally {
      if (me != null) {
        List<Player> players = rooms.get(room);
        if (players != null) players.remove(me);
        roster(room);
      }
    }
  }

  /** Ends the refused client's stream and reads until it closes, so that closing never resets the line sent. */
  private static void refuse(Socket socket, BufferedReader in) throws IOException {
    socket.shutdownOutput();
    while (in.readLine() != null) { }
  }

  /** The requested slot when free, else the lowest free one; null when the room is full. */
  private synchronized Player join(String room, int wanted, BufferedWriter out) {
    List<Player> players = rooms.computeIfAbsent(room, k -> new CopyOnWriteArrayList<>());
    if (players.size() >= MAX_PLAYERS) return null;
    int slot = 0;
    for (int i = 0; i <= MAX_PLAYERS && slot == 0; i++) {
      int c = i == 0 ? wanted : i;
      boolean taken = c < 1 || c > MAX_PLAYERS;
      for (Player p : players) taken |= p.slot == c;
      if (!taken) slot = c;
    }
    Player p = new Player(slot, "Player " + slot, out);
    players.add(p);
    return p;
  }

  private long frame(String room) {
    long f = 0;
    for (Player p : rooms.getOrDefault(room, new ArrayList<>())) f = Math.max(f, p.frame);
    return f;
  }

  private void roster(String room) {
    List<Player> players = rooms.getOrDefault(room, new ArrayList<>());
    List<Object> roster = new ArrayList<>();
    for (Player p : players) roster.add(obj("player", p.slot, "nickname", p.nickname));
    Map<String, Object> msg = obj("type", "players", "count", players.size(), "max_players", MAX_PLAYERS,
        "roster", roster, "server_frame", frame(room));
    for (Player p : players) send(p.out, msg);
  }

  private void relay(String room, Player from, Map<String, Object> msg) {
    for (Player p : rooms.getOrDefault(room, new ArrayList<>())) if (p != from) send(p.out, msg);
  }

  private static void send(BufferedWriter out, Map<String, Object> msg) {
    try {
      synchronized (out) {
        out.write(Json.write(msg));
        out.newLine();
        out.flush();
      }
    } catch (IOException gone) {
      // the reader side notices and removes the player
    }
  }
}
