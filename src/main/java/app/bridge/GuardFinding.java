package app.bridge;

/** One finding of the guard checks; block marks a finding that locks the HUD. */
public final class GuardFinding {
    public final String reason;
    public final String detail;
    public final boolean block;

    public GuardFinding(String reason, String detail, boolean block) {
        this.reason = reason;
        this.detail = detail;
        this.block = block;
    }
}
