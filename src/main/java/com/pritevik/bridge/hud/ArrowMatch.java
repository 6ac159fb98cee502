package com.pritevik.bridge.hud;

/** Ket qua doi chieu: ten loai mui ten + diem cua lan nhat va nhi. */
public final class ArrowMatch {
    /**
     * score belongs to the best-matching type and rival to the runner-up.
     */
    public final String type; public final double score, rival;
    public ArrowMatch(String type, double score, double rival) { this.type = type; this.score = score; this.rival = rival; }
    @Override public String toString() {
        // For example, "turn_left 0.82/0.71".
        return type == null ? "none" : String.format(java.util.Locale.ROOT, "%s %.2f/%.2f", type, score, rival);
    }
    /** Ma HUD cho loai mui ten; 0 khi diem khong du tin cay hoac loai khong biet. */
    public int hudCode() {
        // Needs a score of at least 0.65 and a lead of at least 0.06. For example, 0.70 against
        // 0.66 gives 0. A NaN score fails both comparisons and also gives 0.
        if (type == null || !(score >= 0.65 && score - rival >= 0.06)) return 0;   // khong du tin cay
        switch (type) {
            case "turn_left": return 2;
            case "turn_right": return 3;
            // Ramps collapse to slight turns, and straight and merge both map to 1.
            case "turn_slight_left": case "ramp_left": return 4;
            case "turn_slight_right": case "ramp_right": return 5;
            case "turn_sharp_left": return 11;
            case "turn_sharp_right": return 9;
            case "u_turn_left": return 13;
            case "u_turn_right": return 10;
            case "fork_left": return 15;
            case "fork_right": return 14;
            case "roundabout_right": return HudState.bearingToCode(90);
            case "roundabout_left": return HudState.bearingToCode(270);
            case "straight": case "merge": return 1;
            default: return 0;
        }
    }
}
