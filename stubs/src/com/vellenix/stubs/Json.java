// Stand-in helper: a tiny JSON reader/writer for the stub servers, JDK only
// (org.json is not on the JVM class path at test time). Objects are LinkedHashMap, arrays
// ArrayList, numbers Long or Double. The reader skips // line comments, so the data files
// under stubs/data can say at their top what they are.
package com.vellenix.stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Json {
  private final String s;
  private int i;

  private Json(String s) { this.s = s; }

  public static Object parse(String text) {
    Json p = new Json(text);
    Object v = p.value();
    p.ws();
    if (p.i < p.s.length()) throw new IllegalArgumentException("trailing data at " + p.i);
    return v;
  }

  /**
   * Skips whitespace, // comments running to the end of the line, and U+FEFF between any two
   * tokens. Standard JSON allows only space, tab, CR and LF there.
   */
  private void ws() {
    while (i < s.length()) {
      char c = s.charAt(i);
      if (c == '/' && i + 1 < s.length() && s.charAt(i + 1) == '/') {
        while (i < s.length() && s.charAt(i) != '\n') i++;
      } else if (Character.isWhitespace(c) || c == '\uFEFF') i++;
      else break;
    }
  }

  private Object value() {
    ws();
    char c = s.charAt(i);
    if (c == '{') {
      Map<String, Object> m = new LinkedHashMap<>();
      i++; ws();
      if (s.charAt(i) == '}') { i++; return m; }
      while (true) {
        ws(); String k = str(); ws(); expect(':');
        m.put(k, value()); ws();
        if (s.charAt(i) == ',') { i++; continue; }
        expect('}'); return m;
      }
    }
    if (c == '[') {
      List<Object> l = new ArrayList<>();
      i++; ws();
      if (s.charAt(i) == ']') { i++; return l; }
      while (true) {
        l.add(value()); ws();
        if (s.charAt(i) == ',') { i++; continue; }
        expect(']'); return l;
      }
    }
    if (c == '"') return str();
    if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
    if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
    if (s.startsWith("null", i)) { i += 4; return null; }
    // Takes any run of + - digits . e E and lets Long.valueOf or Double.valueOf judge it. So "+1"
    // and "1." parse as 1.0, though standard JSON rejects both. A malformed run, or an integer
    // outside the long range, throws NumberFormatException.
    int st = i;
    while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
    String n = s.substring(st, i);
    if (n.isEmpty()) throw new IllegalArgumentException("bad JSON at " + st);
    return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
  }

  private void expect(char c) {
    if (s.charAt(i) != c) throw new IllegalArgumentException("expected " + c + " at " + i);
    i++;
  }

  private String str() {
    expect('"');
    StringBuilder b = new StringBuilder();
    while (true) {
      char c = s.charAt(i++);
      if (c == '"') return b.toString();
      if (c != '\\') { b.append(c); continue; }
      char e = s.charAt(i++);
      switch (e) {
        case 'n': b.append('\n'); break;
        case 't': b.append('\t'); break;
        case 'r': b.append('\r'); break;
        case 'b': b.append('\b'); break;
        case 'f': b.append('\f'); break;
        case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
        // Any other escaped character is kept as itself. Standard JSON allows only " \ / b f n r t
        // u after a backslash.
        default: b.append(e);
      }
    }
  }

  public static String write(Object v) {
    StringBuilder b = new StringBuilder();
    write(b, v);
    return b.toString();
  }

  @SuppressWarnings("unchecked")
  private static void write(StringBuilder b, Object v) {
    if (v == null) b.append("null");
    else if (v instanceof Map) {
      b.append('{');
      boolean first = true;
      for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
        if (!first) b.append(',');
        first = false;
        quote(b, e.getKey()); b.append(':'); write(b, e.getValue());
      }
      b.append('}');
    } else if (v instanceof List) {
      b.append('[');
      boolean first = true;
      for (Object o : (List<Object>) v) { if (!first) b.append(','); first = false; write(b, o); }
      b.append(']');
    } else if (v instanceof Boolean || v instanceof Long || v instanceof Integer) b.append(v);
    else if (v instanceof Number) {
      double d = ((Number) v).doubleValue();
      b.append(d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d));
    } else quote(b, v.toString());
  }

  private static void quote(StringBuilder b, String s) {
    b.append('"');
    for (int k = 0; k < s.length(); k++) {
      char c = s.charAt(k);
      if (c == '"' || c == '\\') b.append('\\').append(c);
      else if (c == '\n') b.append("\\n");
      else if (c == '\r') b.append("\\r");
      else if (c == '\t') b.append("\\t");
      else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
      else b.append(c);
    }
    b.append('"');
  }

  /** Builds an object from key/value pairs: obj("a", 1, "b", "x"). */
  public static Map<String, Object> obj(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int k = 0; k + 1 < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
    return m;
  }

  @SuppressWarnings("unchecked")
  public static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

  @SuppressWarnings("unchecked")
  public static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

  public static String str(Map<String, Object> m, String k) { Object o = m.get(k); return o == null ? "" : o.toString(); }

  public static long num(Map<String, Object> m, String k, long def) {
    Object o = m.get(k);
    if (o instanceof Number) return ((Number) o).longValue();
    try { return o == null ? def : Long.parseLong(o.toString().trim()); } catch (NumberFormatException e) { return def; }
  }

  public static boolean bool(Map<String, Object> m, String k, boolean def) {
    Object o = m.get(k);
    if (o == null) return def;
    String t = o.toString().trim();
    return t.equals("true") || t.equals("1");
  }
}
