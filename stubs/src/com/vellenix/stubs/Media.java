// Stand-in media: computes small playable MPEG-TS for the IPTV stub. H.264 baseline
// video only, 256x144, 25 fps, an IDR frame every second, no audio. An IDR codes one I_PCM
// macroblock in the stream's colour (from its id) and lets intra DC prediction spread it over the
// picture; the bottom row is I_PCM and shows a white bar whose length is the second (mod 16), so
// the picture moves. The other frames are P frames with every macroblock skipped. ~7 KB/s.
package com.vellenix.stubs;

import java.io.ByteArrayOutputStream;

final class Media {
  static final int FPS = 25, MBW = 16, MBH = 9, VID = 0x100, PMT = 0x1000;
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final int y, u, v;
  private int ccPat, ccPmt, ccVid;
  private boolean started;
  /** Packets of an IDR / a P access unit: every frame of a kind has one size, so continuity counters can be computed. */
  private static int[] sizes;

  Media(long seed) { // a colour from the id, in video range
    int h = (int) ((seed * 0x9E3779B1L) >>> 8);
    y = 60 + (h & 0x7F); u = 64 + ((h >> 8) & 0x7F); v = 64 + ((h >> 16) & 0x7F);
  }

  /** Frames [first, first + count) of the stream with this seed; frame n is at n / FPS seconds. */
  static byte[] ts(long seed, long first, int count) {
    Media m = new Media(seed);
    for (long n = first; n < first + count; n++) m.frame(n);
    return m.take();
  }

  byte[] take() { byte[] b = out.toByteArray(); out.reset(); return b; }

  /**
   * Appends frame n (an IDR when n is a multiple of FPS, preceded by PAT/PMT). The first frame of
   * a muxer sets the continuity counters as if frames 0..n-1 had been sent, so HLS segments and
   * streams made separately join without a discontinuity.
   */
  void frame(long n) {
    boolean idr = n % FPS == 0;
    if (!started && sizes != null) {
      long sec = n / FPS, r = n % FPS;
      ccVid = (int) ((sec * (sizes[0] + (FPS - 1L) * sizes[1]) + (r > 0 ? sizes[0] + (r - 1) * sizes[1] : 0)) & 15);
      ccPat = ccPmt = (int) ((r == 0 ? sec : sec + 1) & 15);
    }
    started = true;
    ByteArrayOutputStream au = new ByteArrayOutputStream();
    nal(au, 0x09, new byte[]{(byte) 0xF0}); // access unit delimiter
    if (idr) {
      psi(0, new int[]{0x00, 0xB0, 0x0D, 0, 1, 0xC1, 0, 0, 0, 1, 0xE0 | PMT >> 8, PMT & 0xFF});
      psi(PMT, new int[]{0x02, 0xB0, 0x12, 0, 1, 0xC1, 0, 0, 0xE0 | VID >> 8, VID & 0xFF, 0xF0, 0, 0x1B, 0xE0 | VID >> 8, VID & 0xFF, 0xF0, 0});
      Bits s = new Bits(); // SPS: baseline, level 3.0, 16x9 macroblocks, POC type 2, one reference
      s.u(8, 66); s.u(8, 0xC0); s.u(8, 30); s.ue(0); s.ue(0); s.ue(2); s.ue(1); s.u(1, 0);
      s.ue(MBW - 1); s.ue(MBH - 1); s.u(1, 1); s.u(1, 1); s.u(1, 0); s.u(1, 0); s.trail();
      nal(au, 0x67, s.bytes());
      Bits p = new Bits(); // PPS: CAVLC, deblocking control present
      p.ue(0); p.ue(0); p.u(1, 0); p.u(1, 0); p.ue(0); p.ue(0); p.ue(0); p.u(1, 0); p.u(2, 0);
      p.se(0); p.se(0); p.se(0); p.u(1, 1); p.u(1, 0); p.u(1, 0); p.trail();
      nal(au, 0x68, p.bytes());
    }
    int sec = (int) (n / FPS), fnum = idr ? 0 : (int) (n % FPS) % 16;
    Bits b = new Bits();
    b.ue(0); b.ue(idr ? 7 : 5); b.ue(0); b.u(4, fnum);
    if (idr) { b.ue(0); b.u(1, 0); b.u(1, 0); } else { b.u(1, 0); b.u(1, 0); b.u(1, 0); }
    b.se(0); b.ue(1); // slice_qp_delta, deblocking off
    if (!idr) b.ue(MBW * MBH); // every macroblock skipped
    else for (int my = 0; my < MBH; my++) for (int mx = 0; mx < MBW; mx++) {
      if (pcm(mx, my)) {
        b.ue(25); b.align();
        boolean bar = my == MBH - 1 && mx <= sec % MBW;
        for (int k = 0; k < 256; k++) b.u(8, bar ? 235 : y);
        for (int k = 0; k < 64; k++) b.u(8, bar ? 128 : u);
        for (int k = 0; k < 64; k++) b.u(8, bar ? 128 : v);
      } else { // Intra16x16, DC prediction, no residual; coeff_token of the DC block from nC
        b.ue(3); b.ue(0); b.se(0);
        int na = mx > 0 ? (pcm(mx - 1, my) ? 16 : 0) : -1, nb = my > 0 ? (pcm(mx, my - 1) ? 16 : 0) : -1;
        int nc = na >= 0 && nb >= 0 ? (na + nb + 1) >> 1 : Math.max(Math.max(na, nb), 0);
        if (nc < 2) b.u(1, 1); else b.u(6, 3);
      }
    }
    b.trail();
    nal(au, idr ? 0x65 : 0x41, b.bytes());
    pes(au.toByteArray(), (90000L * n / FPS + 18000) & 0x1FFFFFFFFL, idr);
  }

  static {
    Media m = new Media(0);
    m.frame(0);
    int idr = m.take().length / 188 - 2;
    m.frame(1);
    sizes = new int[]{idr, m.take().length / 188};
  }

  private static boolean pcm(int mx, int my) { return (mx == 0 && my == 0) || my == MBH - 1; }

  /** Start code, NAL header, payload with emulation prevention bytes. */
  private static void nal(ByteArrayOutputStream au, int header, byte[] rbsp) {
    au.write(0); au.write(0); au.write(0); au.write(1); au.write(header);
    int zeros = 0;
    for (byte x : rbsp) {
      if (zeros >= 2 && (x & 0xFF) <= 3) { au.write(3); zeros = 0; }
      au.write(x);
      zeros = x == 0 ? zeros + 1 : 0;
    }
  }

  private void pes(byte[] es, long pts, boolean rai) {
    byte[] pes = new byte[14 + es.length];
    byte[] h = {0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x80, (byte) 0x80, 5,
        (byte) (0x21 | (pts >> 29 & 0x0E)), (byte) (pts >> 22), (byte) (pts >> 14 | 1), (byte) (pts >> 7), (byte) (pts << 1 | 1)};
    System.arraycopy(h, 0, pes, 0, 14);
    System.arraycopy(es, 0, pes, 14, es.length);
    long pcr = (pts - 9000) & 0x1FFFFFFFFL;
    for (int off = 0; off < pes.length; ) {
      off += packet(VID, off == 0, pes, off, off == 0 ? pcr : -1, rai && off == 0, ccVid);
      ccVid = (ccVid + 1) & 15;
    }
  }

  /** One 188-byte packet; an adaptation field carries the PCR and/or stuffing. Returns bytes used. */
  private int packet(int pid, boolean start, byte[] data, int off, long pcr, boolean rai, int cc) {
    byte[] p = new byte[188];
    int afMin = pcr >= 0 ? 8 : 0, n = Math.min(data.length - off, 184 - afMin), af = 184 - n;
    p[0] = 0x47; p[1] = (byte) ((start ? 0x40 : 0) | pid >> 8); p[2] = (byte) pid;
    p[3] = (byte) ((af > 0 ? 0x30 : 0x10) | cc);
    if (af > 0) {
      p[4] = (byte) (af - 1);
      if (af > 1) {
        p[5] = (byte) ((pcr >= 0 ? 0x10 : 0) | (rai ? 0x40 : 0));
        int k = 6;
        if (pcr >= 0) {
          p[k++] = (byte) (pcr >> 25); p[k++] = (byte) (pcr >> 17); p[k++] = (byte) (pcr >> 9);
          p[k++] = (byte) (pcr >> 1); p[k++] = (byte) ((pcr & 1) << 7 | 0x7E); p[k++] = 0;
        }
        while (k < 4 + af) p[k++] = (byte) 0xFF;
      }
    }
    System.arraycopy(data, off, p, 4 + af, n);
    out.write(p, 0, 188);
    return n;
  }

  private void psi(int pid, int[] section) {
    byte[] s = new byte[section.length + 5];
    s[0] = 0; // pointer field
    for (int i = 0; i < section.length; i++) s[i + 1] = (byte) section[i];
    long crc = 0xFFFFFFFFL;
    for (int i = 1; i <= section.length; i++) {
      crc ^= (s[i] & 0xFFL) << 24;
      for (int k = 0; k < 8; k++) crc = ((crc & 0x80000000L) != 0 ? (crc << 1) ^ 0x04C11DB7L : crc << 1) & 0xFFFFFFFFL;
    }
    for (int i = 0; i < 4; i++) s[section.length + 1 + i] = (byte) (crc >> (24 - 8 * i));
    byte[] p = new byte[188];
    java.util.Arrays.fill(p, (byte) 0xFF);
    p[0] = 0x47; p[1] = (byte) (0x40 | pid >> 8); p[2] = (byte) pid;
    p[3] = (byte) (0x10 | (pid == 0 ? ccPat++ & 15 : ccPmt++ & 15));
    System.arraycopy(s, 0, p, 4, s.length);
    out.write(p, 0, 188);
  }

  /** MSB-first bit writer with Exp-Golomb codes. */
  private static final class Bits {
    private final ByteArrayOutputStream b = new ByteArrayOutputStream();
    private int cur, n;
    void u(int bits, long val) { for (int i = bits - 1; i >= 0; i--) bit((int) (val >> i) & 1); }
    void ue(long val) { int len = 64 - Long.numberOfLeadingZeros(val + 1); u(len - 1, 0); u(len, val + 1); }
    void se(long val) { ue(val <= 0 ? -2 * val : 2 * val - 1); }
    void bit(int x) { cur = cur << 1 | x; if (++n == 8) { b.write(cur); cur = 0; n = 0; } }
    void align() { while (n != 0) bit(0); }
    void trail() { bit(1); align(); }
    byte[] bytes() { return b.toByteArray(); }
  }
}
