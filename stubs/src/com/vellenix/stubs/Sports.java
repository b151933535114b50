// Stand-in: the sports API read by MatchRepository: /jogos (all), /jogos-hoje, /jogos-amanha, /ao-vivo. Matches in
// stubs/data/sports.json are given as a day offset from today plus a kick-off time; date, status,
// minute, score and start_at_ms are computed against the clock on every request; an entry with
// "start_offset_min" instead kicks off that many minutes from now (so one match is always live).
package com.vellenix.stubs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static com.vellenix.stubs.Json.list;
import static com.vellenix.stubs.Json.map;
import static com.vellenix.stubs.Json.num;
import static com.vellenix.stubs.Json.obj;
import static com.vellenix.stubs.Json.str;

public final class Sports {
  private final Map<String, Object> data;

  Sports(StubServer srv, Map<String, Object> data) { this.data = data; }

  StubServer.Res matches(StubServer.Req r, String which) {
    String want = str(data, "token");
    String got = r.header("X-API-Token").isEmpty() ? r.p("token") : r.header("X-API-Token");
    if (!want.isEmpty() && !want.equals(got)) return StubServer.json(401, obj("status", "error", "message", "token inválido"));
    TimeZone tz = TimeZone.getTimeZone(str(data, "timezone").isEmpty() ? "America/Sao_Paulo" : str(data, "timezone"));
    long now = System.currentTimeMillis();
    List<Object> out = new ArrayList<>();
    for (Object o : list(data.get("matches"))) {
      Map<String, Object> m = map(o);
      long day = num(m, "day", 0);
      if (which.equals("jogos-hoje") && day != 0 || which.equals("jogos-amanha") && day != 1) continue;
      long start;
      if (m.containsKey("start_offset_min")) start = now / 300000 * 300000 + num(m, "start_offset_min", 0) * 60000;
      else { // day offset + local kick-off time
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(now);
        c.add(Calendar.DAY_OF_MONTH, (int) day);
        String[] hm = str(m, "hora").split(":");
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
        c.set(Calendar.MINUTE, hm.length > 1 ? Integer.parseInt(hm[1]) : 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        start = c.getTimeInMillis();
      }
      long elapsedMin = (now - start) / 60000;
      String status, minute = "", score = "";
      String[] fin = str(m, "placar_final").split("\\s*x\\s*");
      if (elapsedMin < 0) status = "agendado";
      else if (elapsedMin < 110) {
        status = "ao_vivo";
        minute = elapsedMin < 45 ? elapsedMin + "'" : elapsedMin < 60 ? "Intervalo" : Math.min(90, elapsedMin - 15) + "'";
        double frac = Math.min(1.0, (elapsedMin < 60 ? Math.min(elapsedMin, 45) : elapsedMin - 15) / 90.0);
        score = fin.length == 2 ? (int) (Integer.parseInt(fin[0]) * frac) + " x " + (int) (Integer.parseInt(fin[1]) * frac) : "0 x 0";
      } else { status = "encerrado"; score = str(m, "placar_final"); }
      if (which.equals("ao-vivo") && !status.equals("ao_vivo")) continue;
      SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy"), hf = new SimpleDateFormat("HH:mm");
      df.setTimeZone(tz);
      hf.setTimeZone(tz);
      out.add(obj("id", str(m, "casa") + "-" + str(m, "fora") + "-" + df.format(start),
          "time_casa", str(m, "casa"), "time_fora", str(m, "fora"),
          "logo_casa", "/img/team_" + slug(str(m, "casa")) + ".png", "logo_fora", "/img/team_" + slug(str(m, "fora")) + ".png",
          "liga", str(m, "liga"), "logo_liga", "/img/liga_" + slug(str(m, "liga")) + ".png",
          "canal", str(m, "canal"), "logo_canal", "/img/canal_" + slug(str(m, "canal")) + ".png",
          "data", df.format(start), "hora", hf.format(start), "status", status, "minuto", minute, "placar", score,
          "start_at_ms", start, "timestamp", start));
    }
    return StubServer.json(obj("status", "ok", "total", (long) out.size(), "atualizado_em", now, "jogos", out));
  }

  private static String slug(String s) {
    return java.text.Normalizer.normalize(s.toLowerCase(), java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "").replaceAll("[^a-z0-9]+", "-");
  }
}
