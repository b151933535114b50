/*
 * Downloads match listings from up to three configured URLs and finds objects with home or away
 * team fields in whatever JSON shape comes back. Each is turned into a GameItem, duplicates are
 * removed, and the result is sorted. getMatches is the entry point: it serves a shared list cached
 * for one minute, and under cacheLock it calls fetchMatches. fetchMatches calls parseMatches,
 * which uses collectFromObject and collectFromArray to gather candidates and parseMatch to map
 * them. Field lookups go through firstString and firstObject, which try several alternative key
 * names for each field. The final order comes from MatchComparator wrapped by StartTimeComparator
 * and FallbackComparator.
 */
package com.vellenix.android;

import kotlin.ranges.RangesKt;
import kotlin.io.CloseableKt;
import kotlin.collections.SetsKt;
import kotlin.collections.CollectionsKt;
import kotlin.LazyKt;
import kotlin.text.StringsKt;


import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.content.Context;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.Lazy;
import kotlin.Result;
import kotlin.ResultKt;

import kotlin.collections.IntIterator;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class MatchRepository {
  public static final MatchRepository instance = new MatchRepository();
/**
 * The client is built on first use by MatchHttpClientFactory and then shared by all fetches.
 */
private static final Lazy httpClient$delegate = LazyKt.lazy(MatchHttpClientFactory.instance);
/**
 * Last non-empty result. It is volatile so the unlocked fast path in getMatches sees writes made
 * under cacheLock.
 */
private static volatile List cachedMatches = CollectionsKt.emptyList();
/**
 * Time of the last successful fetch in epoch milliseconds. It stays 0 until the first one.
 */
private static volatile long cacheTimeMillis;
/**
 * Ensures only one thread fetches at a time. Threads waiting on it re-check the cache after the
 * lock is released.
 */
private static final Object cacheLock = new Object();

  private MatchRepository() {}

  /**
   * Static access point that lets MatchComparator reach the private leagueRank.
   */
  public static final int rankOf(MatchRepository repository, String league) {
    return repository.leagueRank(league);
  }

  /**
   * A blank logo stays "". Any other value goes to SourceConfig to be resolved against the
   * configured source.
   */
  private final String resolveLogo(Context context, String rawLogo) {
    if (StringsKt.isBlank(rawLogo)) {
      return "";
    }
    return SourceConfig.INSTANCE.resolveUrl(context, rawLogo);
  }

  private final void collectFromArray(JSONArray array, List out, int depth) {
    // Depth is counted across both collectors. Nodes deeper than 4 levels below the root are never
    // visited, which bounds the recursion on deeply nested input.
    if (array == null || depth > 4) {
      return;
    }
    int listIndex = 0;
    int lastIndex = array.length();
    for (; listIndex < lastIndex; ++listIndex) {
      Object element = array.opt(listIndex);
      if (element instanceof JSONObject) {
        collectFromObject((JSONObject)element, out, depth + 1);
      } else if (element instanceof JSONArray) {
        collectFromArray((JSONArray)element, out, depth + 1);
      }
    }
  }

  // Collects objects that look like matches; other keys are only searched when the usual containers found nothing.
private final void collectFromObject(JSONObject root, List out, int depth) {
    // A null root can arrive when the body failed to parse. Returning keeps the output empty.
    if (root == null || depth > 4) {
      return;
    }
    int before = out.size();
    if (looksLikeMatch(root)) {
      out.add(root);
    }
    // These keys are tried first, in this order, even when the root itself is a match. An object
    // with a "matches" array is therefore both added and searched.
    String[] containerKeys = new String[]{"data", "jogos", "games", "items", "events", "matches", "results", "partidas", "ao_vivo"};
    int keyIndex = 0;
    while (keyIndex < containerKeys.length) {
      String key = containerKeys[keyIndex];
      ++keyIndex;
      Object value = root.opt(key);
      if (value instanceof JSONArray) {
        collectFromArray((JSONArray)value, out, depth + 1);
      } else if (value instanceof JSONObject) {
        collectFromObject((JSONObject)value, out, depth + 1);
      }
    }
    // The out list is shared across the whole traversal, so only matches added while handling
    // this object, including the object itself, skip the scan of every remaining key.
    if (out.size() > before) {
      return;
    }
    // Fallback scan of every key, including the container keys already tried. Those hold neither
    // an array nor an object or found nothing, so scanning them again adds nothing.
    Iterator<String> keys = root.keys();
    while (keys.hasNext()) {
      Object element = root.opt(keys.next());
      if (element instanceof JSONArray) {
        collectFromArray((JSONArray)element, out, depth + 1);
      } else if (element instanceof JSONObject) {
        collectFromObject((JSONObject)element, out, depth + 1);
      }
    }
  }

/**
 * Returns the first non-empty result among the candidate URLs, or an empty list when every URL
 * fails or yields nothing.
 */
private final List fetchMatches(Context context) {
    String[] candidates = new String[3];
    SourceConfig urls = SourceConfig.INSTANCE;
    candidates[0] = urls.getGamesLink(context);
    candidates[1] = urls.getTodayGamesUrl(context);
    candidates[2] = urls.getGamesUrl();
    // The linked set removes duplicate URLs and keeps their order, so the games link is tried
    // first, then today's URL, then the general games URL.
    Iterable candidateList = SetsKt.linkedSetOf(candidates);
    ArrayList<String> usable = new ArrayList<>();
    for (Object candidate : candidateList) {
      if (!StringsKt.isBlank((String) candidate)) {
        usable.add((String) candidate);
      }
    }

    // Requests are synchronous, so this must run off the main thread.
    for (String url : usable) {
      Object result;
      try {
        // buildRequest supplies the request for each URL, such as headers, from SourceConfig.
        Response response = getClient().newCall(SourceConfig.INSTANCE.buildRequest(context, url)).execute();
        List parsed;
        try {
          if (!response.isSuccessful()) {
            parsed = CollectionsKt.emptyList();
          } else {
            ResponseBody responseBody = response.body();
            String text = responseBody != null ? responseBody.string() : null;
            if (text == null) {
              text = "";
            }
            String body = StringsKt.trim(text).toString();
            // A non-2xx status, a missing body or a blank body all count as "no matches" rather
            // than as an error.
            parsed = StringsKt.isBlank(body) ? CollectionsKt.emptyList() : this.parseMatches(body, context);
          }
        } catch (Throwable th) {
          // Closes the response before rethrowing. The outer catch then turns the error into a
          // failure result.
          CloseableKt.closeFinally(response, th);
          throw th;
        }
        // On success the response is closed once parsing has read the body.
        CloseableKt.closeFinally(response, null);
        result = parsed;
      } catch (Throwable th3) {
        // Network and parse errors become a failure, which the next step treats as an empty list,
        // so the loop moves on to the next URL.
        result = ResultKt.createFailure(th3);
      }
      List fetched = CollectionsKt.emptyList();
      if (result instanceof Result.Failure) {
        result = fetched;
      }
      List items = (List)result;

      // Stops at the first URL that yields matches. Later URLs are not requested.
      if (!items.isEmpty())
        return items;
    }
    // Reached when every candidate is blank, fails or parses to nothing.
    return CollectionsKt.emptyList();
  }


  // Results are cached for one minute unless a refresh is forced.
public static final List getMatches(Context context, boolean forceRefresh) {
    List snapshot;
    long now = System.currentTimeMillis();
    // Fast path without the lock. For example, a list cached 45 s ago is returned, while one
    // cached 61 s ago, an empty cache or forceRefresh goes on to fetch.
    boolean hasFreshCache = !forceRefresh && !cachedMatches.isEmpty() && now - cacheTimeMillis < 60000L;
    if (hasFreshCache) {
      return cachedMatches;
    } else {
      // Threads that arrive during a fetch wait here and then re-check the cache. Without
      // forceRefresh they reuse the fresh list instead of fetching again.
      synchronized(cacheLock){
        now = System.currentTimeMillis();
        boolean stillFresh = !forceRefresh && !cachedMatches.isEmpty() && now - cacheTimeMillis < 60000L;
        if (stillFresh) {
          return cachedMatches;
        }else {
          // Uses the application context so no Activity stays referenced by the network and URL
          // code.
          List refreshed = instance.fetchMatches(context.getApplicationContext());
          snapshot = refreshed;
          // Only a non-empty result replaces the cache and resets its timestamp.
          if (!snapshot.isEmpty()) {
            cachedMatches = snapshot;
            cacheTimeMillis = System.currentTimeMillis();
          } else {
            // An empty fetch returns the previous list, which may itself be empty. The timestamp
            // is left unchanged, so a stale list keeps causing new fetch attempts.
            snapshot = cachedMatches;
          }
        }
      }
      return snapshot;
    }
  }

  /**
   * Returns the first usable value among the keys in order, or "". Values that trim to blank or to
   * "null" in any case are skipped. For example, {"canal":"null","tv":" SporTV "} gives "SporTV".
   */
  private final String firstString(JSONObject root, String... keys) {
    for (String key : keys) {
      Object value = root.opt(key);
      String text = "";
      // opt returns null for a missing key. JSONObject.NULL falls through the branches below, so
      // the text stays "" and is skipped.
      if (value == null) {
        continue;
      }
      if (value instanceof String) {
        text = (String)value;
      } else if (value instanceof Number || value instanceof Boolean) {
        text = String.valueOf(value);
      } else if (value instanceof JSONArray) {
        // Arrays are joined from their non-blank entries. For example, ["TV A", "", "TV B"] gives
        // "TV A, TV B".
        JSONArray array = (JSONArray)value;
        Iterable values = RangesKt.until(0, array.length());
        Collection collection = new ArrayList();
        Iterator indices = values.iterator();
        while (indices.hasNext()) {
          String entry = array.optString(((IntIterator)indices).nextInt());
          if (StringsKt.isBlank(entry)) {
            entry = null;
          }
          if (entry == null) continue;
          collection.add(entry);
        }
        // The limit of -1 means there is no truncation, so every entry is kept.
        text = CollectionsKt.joinToString(collection, ", ", "", "", -1, "...", null);
      } else if (value instanceof JSONObject) {
        text = this.teamNameOf((JSONObject)value);
      }
      String normalized = StringsKt.trim(text).toString();
      // Treating "null" as missing covers servers that send the word as a string.
      if (StringsKt.isBlank(normalized) || StringsKt.equals(normalized, "null", true)) {
        continue;
      }
      return normalized;
    }
    return "";
  }

  /**
   * Returns the first key whose value is a JSON object, or null. A key holding a string is passed
   * over.
   */
  private final JSONObject firstObject(JSONObject json, String... keys) {
    for (String key : keys) {
      JSONObject object = json.optJSONObject(key);
      if (object == null) {
        continue;
      }
      return object;
    }
    return null;
  }

  // Key used to drop duplicate matches.
  private final String matchKey(GameItem item) {
    // Each part is trimmed and lowercased, then joined with "|". For example, " Flamengo ",
    // "Palmeiras", "10/05", "16:00" gives "flamengo|palmeiras|10/05|16:00", so differences only in
    // case or surrounding spaces count as duplicates.
    String[] parts = {item.getHomeTeam(), item.getAwayTeam(), item.getDate(), item.getTime()};
    return CollectionsKt.joinToString(CollectionsKt.listOf(parts), "|", "", "", -1, "...", LowerCaseMapper.instance);
  }

private final OkHttpClient getClient() {
    return (OkHttpClient)httpClient$delegate.getValue();
  }

  // Lower values sort first; unknown leagues get 100.
  private final int leagueRank(String league) {
    // Normalizes before matching. For example, "Copa Sul-Americana" is lowercased, the hyphen
    // becomes a space and runs of spaces collapse, giving "copa sul americana", which gets rank 3.
    String lower = league.toLowerCase(Locale.ROOT);
    String decomposed = Normalizer.normalize(lower, Normalizer.Form.NFD);
    // NFD splits accented letters into a base letter and combining marks, and \p{Mn} removes the
    // marks. For example, "brasileirão série a" becomes "brasileirao serie a", which gets rank 0.
    String normalized = StringsKt.replace(new kotlin.text.Regex("\\p{Mn}+").replace(decomposed, ""), '-', ' ', false);
    String collapsed = StringsKt.trim(new kotlin.text.Regex("\\s+").replace(normalized, " ")).toString();
    if (StringsKt.contains(collapsed, "brasileirao serie a", false) || Intrinsics.areEqual(collapsed, "brasileirao a") || StringsKt.contains(collapsed, "serie a brasil", false)) {
      return 0;
    }
    if (StringsKt.contains(collapsed, "copa do brasil", false)) {
      return 1;
    }
    if (StringsKt.contains(collapsed, "libertadores", false)) {
      return 2;
    }
    if (StringsKt.contains(collapsed, "sul americana", false) || StringsKt.contains(collapsed, "sulamericana", false)) {
      return 3;
    }
    if (StringsKt.contains(collapsed, "brasileirao serie b", false) || Intrinsics.areEqual(collapsed, "brasileirao b") || StringsKt.contains(collapsed, "serie b brasil", false)) {
      return 4;
    }
    // Checks run in order and the first match wins. "Paulista A1" or "Paulistão" gets 5, while
    // another name containing "paulista", such as "paulista a2", falls to the general check below
    // and gets 6.
    if (StringsKt.contains(collapsed, "paulista a1", false) || Intrinsics.areEqual(collapsed, "paulista") || StringsKt.contains(collapsed, "paulistao", false)) {
      return 5;
    }
    if (StringsKt.contains(collapsed, "paulista", false)) {
      return 6;
    }
    if (StringsKt.contains(collapsed, "champions", false)) {
      return 7;
    }
    if (StringsKt.contains(collapsed, "europa league", false) || StringsKt.contains(collapsed, "liga europa", false)) {
      return 8;
    }
    if (StringsKt.contains(collapsed, "la liga", false) || StringsKt.contains(collapsed, "laliga", false)) {
      return 9;
    }
    if (StringsKt.contains(collapsed, "premier league", false)) {
      return 10;
    }
    if (StringsKt.contains(collapsed, "ligue 1", false)) {
      return 11;
    }
    if (StringsKt.contains(collapsed, "serie a italiana", false) || StringsKt.contains(collapsed, "serie a italy", false) || StringsKt.contains(collapsed, "liga italiana", false)) {
      return 12;
    }
    // Any league matching none of the patterns gets 100, so it sorts after all the listed ones.
    return 100;
  }

  /**
   * A null object gives "", so callers can pass the result of firstObject directly.
   */
  private final String logoOf(JSONObject json) {
    if (json == null) {
      return "";
    }
    String string = this.firstString(json, "logo", "image", "imagem", "icon", "escudo", "badge");
    return string;
  }

  /**
   * A side counts when one of its name keys gives a non-blank string, or when "home"/"away" or
   * "home_team"/"away_team" holds an object. One side is enough for the object to be collected.
   */
  private final boolean looksLikeMatch(JSONObject json) {
    boolean home = !StringsKt.isBlank(this.firstString(json, "time_casa", "timeCasa", "home", "home_team", "mandante", "casa")) || json.optJSONObject("home") != null || json.optJSONObject("home_team") != null;
    boolean away = !StringsKt.isBlank(this.firstString(json, "time_fora", "timeFora", "away", "away_team", "visitante", "fora")) || json.optJSONObject("away") != null || json.optJSONObject("away_team") != null;
    return home || away;
  }

  /**
   * A null object gives "". Otherwise the first usable name field of a nested team or league
   * object is returned.
   */
  private final String teamNameOf(JSONObject json) {
    if (json == null) {
      return "";
    }
    String string = this.firstString(json, "name", "nome", "title", "team", "time");
    return string;
  }

  /**
   * Each field is read from flat keys first and then from the nested home, away or league object.
   * Logos are resolved through resolveLogo.
   */
  private final GameItem parseMatch(JSONObject root, Context context) {
    JSONObject homeObject = this.firstObject(root, "home", "home_team", "mandante", "casa", "team_home");
    JSONObject awayObject = this.firstObject(root, "away", "away_team", "visitante", "fora", "team_away");
    JSONObject leagueObject = this.firstObject(root, "league", "liga", "competition", "campeonato");
    String timeCasa = this.firstString(root, "time_casa", "timeCasa", "home_name", "mandante_nome", "casa_nome");
    if (StringsKt.isBlank(timeCasa)) {
      timeCasa = this.teamNameOf(homeObject);
    }
    String timeFora = this.firstString(root, "time_fora", "timeFora", "away_name", "visitante_nome", "fora_nome");
    if (StringsKt.isBlank(timeFora)) {
      timeFora = this.teamNameOf(awayObject);
    }
    // An object with neither team name is dropped, even if looksLikeMatch accepted it because of
    // an empty nested object.
    if (StringsKt.isBlank(timeCasa) && StringsKt.isBlank(timeFora)) {
      return null;
    }
    String logoHome = this.firstString(root, "logo_casa", "logoCasa", "home_logo", "mandante_logo");
    if (StringsKt.isBlank(logoHome)) {
      logoHome = this.logoOf(homeObject);
    }
    logoHome = this.resolveLogo(context, logoHome);
    String logoAway = this.firstString(root, "logo_fora", "logoFora", "away_logo", "visitante_logo");
    if (StringsKt.isBlank(logoAway)) {
      logoAway = this.logoOf(awayObject);
    }
    logoAway = this.resolveLogo(context, logoAway);
    String league = this.firstString(root, "liga", "league", "campeonato", "competition", "tournament");
    if (StringsKt.isBlank(league)) {
      league = this.teamNameOf(leagueObject);
    }
    String leagueLogo = this.firstString(root, "logo_liga", "league_logo", "campeonato_logo");
    if (StringsKt.isBlank(leagueLogo)) {
      leagueLogo = this.logoOf(leagueObject);
    }
    leagueLogo = this.resolveLogo(context, leagueLogo);
    String channelName = this.firstString(root, "canal", "canais", "channel", "channels", "tv", "onde_assistir", "where_to_watch");
    String channelIcon = this.firstString(root, "logo_canal", "channel_logo", "tv_logo");
    channelIcon = this.resolveLogo(context, channelIcon);
    String date = this.firstString(root, "data", "date", "dia", "match_date");
    String time = this.firstString(root, "hora", "time", "horario", "hour", "match_time");
    String status = this.firstString(root, "status", "situacao", "state");
    String minute = this.firstString(root, "minuto", "minute", "elapsed");
    String placar = this.firstString(root, "placar", "score", "resultado");
    // The timestamp must be an integer string. A decimal or exponent form such as "1.7E12", or any
    // text, gives null and is stored as 0, which StartTimeComparator treats as missing.
    Long startMs = StringsKt.toLongOrNull(this.firstString(root, "start_at_ms", "startAtMs", "timestamp", "start_at", "date_timestamp"));
    long startTime = startMs != null ? startMs.longValue() : 0L;
    // A blank league falls back to "Futebol", which leagueRank ranks 100.
    return new GameItem(StringsKt.isBlank(league) ? "Futebol" : league,date,time,timeCasa,logoHome,timeFora,logoAway,channelName,channelIcon,leagueLogo,startTime,status,minute,placar);
  }

  /**
   * Builds the sorted, duplicate-free GameItem list from a response body.
   */
  private final List parseMatches(String body, Context context) {
    List results = new ArrayList();
    String trimmed = StringsKt.trim(body).toString();
    // The first character after trimming picks the parser. A body starting with anything else
    // yields an empty list.
    if (StringsKt.startsWith(trimmed, "[", false)) {
      Object fromArray;
      try {
        fromArray = new JSONArray(trimmed);
      } catch (Throwable th) {
        fromArray = ResultKt.createFailure(th);
      }
      // A failed parse leaves the root null, and the collector then returns at once with nothing
      // added.
      JSONArray root = (JSONArray)(!(fromArray instanceof Result.Failure) ? fromArray : null);
      this.collectFromArray(root, results, 0);
    } else if (StringsKt.startsWith(trimmed, "{", false)) {
      Object fromObject;
      try {
        fromObject = new JSONObject(trimmed);
      } catch (Throwable th) {
        fromObject = ResultKt.createFailure(th);
      }
      JSONObject root = (JSONObject)(!(fromObject instanceof Result.Failure) ? fromObject : null);
      this.collectFromObject(root, results, 0);
    }
    Collection accumulator = new ArrayList();
    // Candidates are mapped in traversal order. Objects that parseMatch rejects are skipped.
    for (JSONObject root : (List<JSONObject>)results) {
      GameItem element = this.parseMatch(root, context);
      if (element == null) {
        continue;
      }
      accumulator.add(element);
    }
    // Keeps only the first item for each match key. Later duplicates, even with different channels
    // or logos, are dropped.
    HashSet seen = new HashSet();
    List list = new ArrayList();
    for (Object element : accumulator) {
      boolean added = seen.add(this.matchKey((GameItem)element));
      if (!added) continue;
      list.add(element);
    }
    // Items sort by league rank, then by start timestamp with missing timestamps last, then by
    // time string.
    return CollectionsKt.sortedWith(list, new FallbackComparator(new StartTimeComparator(new MatchComparator())));
  }

}
