/*
 * Recognizes a navigation arrow in an ARGB image. Its bright, opaque pixels are turned into a
 * 32x32 grid, which is compared against sixteen built-in 32x32 bit masks, each stored under a
 * name. recognizeArrow builds the grid and decodes the hex masks into the shared templates cache
 * on first use, under the class lock. It then scores every mask using dilate, so one-cell offsets
 * still count, and returns the best name with its score and the runner-up score. stripAccents is a
 * separate text helper that folds characters at or above U+0800 into simpler ones.
 */
package com.pritevik.bridge.hud;

import java.text.Normalizer;

public abstract class ArrowTemplates {
    /**
     * Holds the decoded masks in iconHexData order, 1024 cells each. It stays null until the first
     * recognizeArrow call that finds a non-empty mask and is reused afterwards; both the read and
     * the one-time fill happen under the ArrowTemplates class lock.
     */
    public static boolean[][] templates;

    // icon name -> 256 hex chars (32x32 bits, row-major, MSB first)
    public static final String[][] iconHexData = {
{"fork_left","0000040000000e0000001f0000003f8000007fc00000ffe00001fff00001fff00000ce6000000e0000000e0000300e0000780e0000f80e0001f00e0003e00e0007ff8e000fffee000ffffe0007fffe0003e0fe0001f03e0000f83e0000701e0000201e0000000e0000000e0000000e0000000e0000000e0000000e0000000e00"},
{"fork_right","002000000070000000f8000001fc000003fe000007ff00000fff80000fff8000067b800000780000007800000078040000780e0000781f0000780f80007807c00079ffe0007bfff0007ffff0007fffe0007f07c0007e0f80007c1f0000780e000078040000780000007800000078000000780000007800000078000000780000"},
{"merge","000180000003c0000007e000000ff000001ff800003ffc00007ffe00007fde00003bcc000003c0000003c0000003c0000003c0000003c0000003c0000003c0000003c0000003c0000003e0000007e000000ff000001ff800003ffc00007e7e0000fc3f0001f81f8003f00fc007e007e00fc003f00f8001f00f0000f006000060"},
{"ramp_left","00040000000e0000001f0000003f8000007fc00000ffe00001fff00001fff00000de6000001e0000001e0000001e0000001e0000001f0000001f0000001f0000001f8000001f8000001fc000001fe000001ff000001ff800001efc00001e7e00001e3f00001e0fc0001e0780001e0300001e0000001e0000001e0000001e0000"},
{"ramp_right","00003000000078000000fc000001fe000003ff000007ff80000fffc0000f7fc000067b8000007800000078000000780000007800000078000000f8000000f8000001f8000001f8000003f8000007f8000007f800000ff800003f7800007e780000fc780001f8780001e0780000c0780000007800000078000000780000007800"},
{"roundabout_left","000000000000000000003fe000007ff00001fff80201f07c0703c01e0f07800e1e07800f3e0f00077fff0007ffff00077ffe00073e00000f1f00000f0f00001e0700003e000000fc000003f8000007f0000007c00000070000000700000007000000070000000700000007000000070000000700000007000000070000000000"},
{"roundabout_right","000000000000000003fc00000ffe00001fff80003e0fc0607c03c0f07801e0f8f001e07cf000f07ee000ffffe0007ffff0003ffef000007c700000f8780000f03c0000603f8000001fc0000007e0000001e0000000e0000000e0000000e0000000e0000000e0000000e0000000e0000000e0000000e0000000e0000000000000"},
{"straight","000180000003c0000007e000000ff000001ff800003ffc00007ffe00007fde00003bcc000003c0000003c0000003c0000003c0000003c0000003c0000003c0000003c0000003c0000003c0000003c0000003c0000003c0000003c0000003c0000003c0000003c0000003c0000003c0000003c0000003c0000003c0000003c000"},
{"turn_left","0040000001e0000001f0000007f0000007e000001fc000001fc000007ffffffc7ffffffeffffffff7fffffff3fffffff1fc0001f0fe0001f07f0001f03f0001f01e0001f00c0001f0000001f0000001f0000001f0000001f0000001f0000001f0000001f0000001f0000001f0000001f0000001f0000001f0000001f0000001f"},
{"turn_right","0000010000000380000007c000000fe0000007f0000003f8000001fc3ffffffe7fffffff7ffffffffffffffefffffffcf80003f8f80007f0f8000fe0f8000fc0f8000380f8000300f8000000f8000000f8000000f8000000f8000000f8000000f8000000f8000000f8000000f8000000f8000000f8000000f8000000f8000000"},
{"turn_sharp_left","0040000000e0000001f0000003f8000007fc00000ffe00001fff00001fff00000cf6000000f0000000f0000000f0000000f0000000f0000000f0000000f0000000f0000000fffff000fffff8007ffff8001ffffc0000003c0000003c0000003c0000003c0000003c0000003c0000003c0000003c0000003c0000003c"},
{"turn_sharp_right","000002000000070000000f8000001fc000003fe000007ff00000fff80000fff800006730000007000000070000000700000007000000070000000700000007000000070000000f000fffff001fffff001ffffe001ffff8001e0000001e0000001e0000001e0000001e0000001e0000001e0000001e0000001e0000001e000000"},
{"turn_slight_left","01ffc00001ffe00001ffe00001ffe00001fe000001ff000001ff800001ffc00001efe00001e7f00001e3f80000e1fc000000fe0000007f0000003f0000001f8000000f80000007800000078000000780000007800000078000000780000007800000078000000780000007800000078000000780000007800000078000000780"},
{"turn_slight_right","0003ff800003ff800003ff800003ff8000007f8000007f800000ff800001ff800003f7800007e780000fc780001f8380003f0000007e000000fc000001f8000001f0000001e0000001e0000001e0000001e0000001e0000001e0000001e0000001e0000001e0000001e0000001e0000001e0000001e0000001e0000001e00000"},
{"u_turn_left","0001fc000007ff00000fff80001fffe0003e03e0007c01f0007800f800f0007800f0007800f0007800f0003800f0003800f0003800f0003800f0003800f000380cf700381fff00381fff00380ffe003807fc003803f8003801f0003800e000380040003800000038000000380000003800000038000000380000003800000038"},
{"u_turn_right","003f800000ffe00001fff00003fff80007c07c000f803e000f001e001e000f001e000f001e000f001e000f001e000f001e000f001e000f001e000f001e000f001e006f301e00fff81e00fff81e007ff01e003fe01e001fc01e000f801e0007001e0002001e0000001e0000001e0000001e0000001e0000001e0000001e000000"},
    };

    /**
     * The marks are circumflex, breve, horn, acute, grave and tilde, tried in that order. For a
     * letter carrying several, the first listed mark that composes to one char below U+0800 is
     * kept. For example, U+1EA7 decomposes to a + U+0302 + U+0300 and comes out as U+00E2, with
     * the grave dropped.
     */
    public static final char[] COMBINING = {
        (char) 0x0302, (char) 0x0306, (char) 0x031B, (char) 0x0301, (char) 0x0300, (char) 0x0303
    };

    /**
     * Reduces every character at or above U+0800 to its decomposed base letter, keeping at most one
     * of the listed combining marks when the composed form stays below U+0800; others are dropped.
     */
    public static String stripAccents(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Everything below U+0800 passes unchanged, including precomposed Latin letters such
            // as U+00E9.
            if (c < 0x0800) {
                out.append(c); continue;
            }
            String nfd = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
            if (nfd.isEmpty()) continue;
            char base = nfd.charAt(0);
            // A character whose decomposed base is still at or above U+0800 is dropped entirely,
            // for example a CJK ideograph that does not decompose.
            if (base >= 0x0800) continue;
            String marks = nfd.substring(1);
            boolean matched = false;
            for (char cb : COMBINING) {
                if (marks.indexOf(cb) >= 0) {
                    String composed = Normalizer.normalize(base + "" + cb, Normalizer.Form.NFC);
                    // If the pair does not compose to a single char below U+0800, the next listed
                    // mark present is tried instead.
                    if (composed.length() == 1 && composed.charAt(0) < 0x0800) {
                        out.append(composed);
                        matched = true;
                        break;
                    }
                }
            }
            // With no usable listed mark, only the bare base is kept: U+1EA1 decomposes to a +
            // U+0323 and becomes plain a.
            if (!matched) out.append(base);
        }
        return out.toString();
    }

    /** Grows a 32x32 mask by one cell in every direction (3x3 neighbourhood). */
    public static boolean[] dilate(boolean[] m) {
        // Returns a new array and leaves m untouched. m is read as 1024 cells indexed y*32+x.
        boolean[] o = new boolean[1024];
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 32; x++) {
                boolean v = false;
                outer:
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++) {
                        int yy = y + dy, xx = x + dx;
                        // Neighbours outside the grid are skipped, so border cells just see fewer
                        // neighbours and nothing wraps to the opposite edge.
                        if (yy < 0 || yy >= 32 || xx < 0 || xx >= 32) continue;
                        // A single set neighbour is enough, so the 3x3 search stops at the first
                        // one.
                        if (m[yy * 32 + xx]) { v = true; break outer; }
                    }
                o[y * 32 + x] = v;
            }
        return o;
    }

    /** Matches an ARGB image of an arrow against the built-in 32x32 templates. */
    public static ArrowMatch recognizeArrow(int w, int h, int[] argb) {
        // Mostly opaque, bright pixels form the arrow mask; track its bounding box.
        boolean[] mask = new boolean[w * h];
        // Minimums start past the image and maximums at -1, so the first qualifying pixel sets all
        // four. If maxx is still -1 afterwards, no pixel qualified; argb is read row-major with
        // w*h entries.
        int minx = w, miny = h, maxx = -1, maxy = -1;
        for (int i = 0, y = 0; y < h; y++)
            for (int x = 0; x < w; x++, i++) {
                int p = argb[i];
                // Alpha must exceed 128 and the red/green/blue mean must exceed 150. 0xFFC8C8C8
                // (mean 200) qualifies, while 0xFF808080 (mean 128) and any alpha of 0x80 or less
                // do not.
                if (((p >>> 24) & 255) <= 128) continue;
                double mean = (((p >> 16) & 255) + ((p >> 8) & 255) + (p & 255)) / 3.0;
                if (mean > 150.0) {
                    mask[i] = true;
                    if (x < minx) minx = x; if (x > maxx) maxx = x;
                    if (y < miny) miny = y; if (y > maxy) maxy = y;
                }
            }
        boolean[] grid = null;
        if (maxx >= 0) {
            // Taking the longer span keeps the aspect ratio. A box over x 10..49 and y 20..39
            // gives side 40 and centre (29.5, 29.5), so the sampled square spans 9.5..49.5 on both
            // axes and the short direction gets empty margin.
            int side = Math.max(maxx - minx, maxy - miny) + 1;
            double cx = (minx + maxx) / 2.0, cy = (miny + maxy) / 2.0;
            grid = new boolean[1024];
            // Resample the square around the box centre to 32x32; a cell is set when at least 40% of its pixels are.
            for (int py = 0; py < 32; py++)
                for (int px = 0; px < 32; px++) {
                    double x0 = cx - side / 2.0 + px * side / 32.0;
                    double y0 = cy - side / 2.0 + py * side / 32.0;
                    int tot = 0, hit = 0;
                    // Each cell covers side/32 pixels, and the inclusive bounds take every pixel
                    // the cell touches, so neighbouring cells can share pixels. With side 40, cell
                    // 0 spans x 9.5..10.75 and samples columns 9 and 10; an arrow smaller than 32
                    // pixels feeds one pixel into several cells.
                    for (int sy = (int) y0; sy <= (int) (y0 + side / 32.0); sy++)
                        for (int sx = (int) x0; sx <= (int) (x0 + side / 32.0); sx++) {
                            // Sample positions outside the image are skipped, and a cell with no
                            // in-image samples stays false.
                            if (sx < 0 || sx >= w || sy < 0 || sy >= h) continue;
                            tot++; if (mask[sy * w + sx]) hit++;
                        }
                    // For example, 2 set pixels out of 4 samples gives 0.5 and sets the cell,
                    // while 1 of 3 gives about 0.33 and does not.
                    grid[py * 32 + px] = tot > 0 && hit / (double) tot >= 0.4;
                }
        }
        if (grid == null) return new ArrowMatch(null, 0, 0);
        boolean[][] t;
        synchronized (ArrowTemplates.class) {
            t = templates;
            // templates is assigned only after every mask is filled, and it is read under the same
            // lock, so no caller sees a half-decoded set.
            if (t == null) {
                // Decode the hex templates once into bit masks.
                t = new boolean[16][];
                for (int i = 0; i < iconHexData.length; i++) {
                    String hex = iconHexData[i][1];
                    boolean[] bb = new boolean[32 * 32];
                    for (int j = 0; j < hex.length(); j++) {
                        int n = Character.digit(hex.charAt(j), 16);
                        // Each hex digit fills four consecutive cells, most significant bit first,
                        // so eight digits make one 32-cell row. The digit c (1100) sets the first
                        // two of its four cells.
                        for (int k = 0; k < 4; k++) bb[j * 4 + k] = ((n >> (3 - k)) & 1) == 1;
                    }
                    t[i] = bb;
                }
                templates = t;
            }
        }
        // Score each template by the smaller of both coverages against the other's dilated mask;
        // "bestScore" holds the best score and "runnerUp" the runner-up.
        String best = null;
        double runnerUp = -1.0, bestScore = -1.0;
        for (int ti = 0; ti < t.length; ti++) {
            boolean[] tmpl = t[ti];
            // Dilating both sides lets a one-cell misalignment between image and template still
            // count as a hit.
            boolean[] dilatedImage = dilate(grid);
            boolean[] dilatedTmpl = dilate(tmpl);
            int in = 0, ninI = 0, im = 0, ninM = 0;
            for (int i = 0; i < tmpl.length; i++) {
                // in counts image cells lying near the template, and im counts template cells
                // lying near the image. ninI and ninM are the totals of set cells in each.
                if (grid[i]) { ninI++; if (dilatedTmpl[i]) in++; }
                if (tmpl[i]) { ninM++; if (dilatedImage[i]) im++; }
            }
            // A grid with no set cells, which happens when no cell reaches 40%, scores 0 against
            // every template.
            double fwd = (ninI == 0) ? 0 : in / (double) ninI;
            double bwd = (ninM == 0) ? 0 : im / (double) ninM;
            // For example, 90 of 100 image cells near the template gives fwd 0.9, and 84 of 120
            // template cells near the image gives bwd 0.7, so s is 0.7. Taking the minimum
            // penalises both an image spilling past the template and one covering only part of it.
            double s = Math.min(fwd, bwd);
            // The strict comparison means a tie keeps the earlier template in iconHexData order,
            // and a new best pushes the old best down to runner-up. Scores are at least 0 while
            // bestScore starts at -1, so the first template always becomes best and best is never
            // null here.
            if (s > bestScore) { best = iconHexData[ti][0]; runnerUp = bestScore; bestScore = s; }
            else if (s > runnerUp) runnerUp = s;
        }
        // The clamp only matters when fewer than two templates are scored.
        // The arguments are the best template's name, its score and the runner-up score, in that
        // order.
        return new ArrowMatch(best, bestScore, Math.max(runnerUp, 0.0));
    }
}
