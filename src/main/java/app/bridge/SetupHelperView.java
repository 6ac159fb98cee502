package app.bridge;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pritevik.bridge.R;

import androidx.core.content.res.ResourcesCompat;

/**
 * Builds the setup assistant panel in code: a header with the title and a dismiss button,
 * a hint line, then a left column next to (wide screens) or above (otherwise) a scrollable
 * card that holds a title, body text, a list container and a row of action buttons.
 */
public final class SetupHelperView {

    /**
     * The guide's last-shown state key; StepStatusUpdater rebuilds the detail panel only when it changes.
     */
    public String shownState = "";

    public final Activity activity;

    // ---- 3 font weights, loaded once via ResourcesCompat. ----
    public final Typeface regularFont;

    public final Typeface mediumFont;
    public final Typeface boldFont;
    // ---- Views the helper updates ----
    public final LinearLayout root, leftColumn, listContainer, actionRow;
    public final TextView titleView, bodyView, hintView, closeButton;

    public SetupHelperView(Activity activity) {
        this.activity = activity;

        // Load Roboto weights once; fall back silently (null) if a resource is ever missing,
        // so the helper still renders with the system default rather than crashing.
        Typeface regular = null, medium = null, bold = null;
        // Each weight loads in its own try, so if one fails the others still load. A failed weight
        // stays null, and text() then keeps the default typeface.
        try { regular = ResourcesCompat.getFont(activity, R.font.roboto_regular); } catch (Exception ignored) { }
        try { medium = ResourcesCompat.getFont(activity, R.font.roboto_medium); } catch (Exception ignored) { }
        try { bold = ResourcesCompat.getFont(activity, R.font.roboto_bold); } catch (Exception ignored) { }
        regularFont = regular;
        mediumFont = medium;
        boldFont = bold;
        // The screen size is read once, at construction. Side-by-side layout needs a width
        // strictly above 1.6 times the height. For example, 2340x1080 qualifies (2340 > 1728), but
        // 1920x1200 stacks (1920 is not > 1920).
        boolean landscapePhone = activity.getResources().getDisplayMetrics().widthPixels > activity.getResources().getDisplayMetrics().heightPixels * 1.6f;
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(22), dp(18), dp(22), dp(16));
        root.setBackground(rounded(0xF00B1520, dp(18), 0xFF1E5A6B));

        TextView title = text("Trợ lý cài đặt NexaLink", 20, boldFont, 0xFFF5F9FD);
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 gives the title all width left over after the close button,
        // which keeps the button at the right edge.
        header.addView(title, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        closeButton = text("Để sau  ✕", 15, mediumFont, 0xFFC9D4DE);
        closeButton.setPadding(dp(14), dp(6), dp(14), dp(6));
        // A fully transparent fill means only the outline is visible.
        closeButton.setBackground(rounded(0x00000000, dp(10), 0xFF2E5568));
        header.addView(closeButton);
        root.addView(header);

        // Starts empty; callers fill it through the public hintView field.
        hintView = text("", 13, regularFont, 0xFF9FB0C2);
        hintView.setPadding(0, dp(2), 0, dp(12));
        root.addView(hintView);

        LinearLayout columns = new LinearLayout(activity);
        columns.setOrientation(landscapePhone ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        leftColumn = new LinearLayout(activity);
        leftColumn.setOrientation(LinearLayout.VERTICAL);

        // both blocks are rendered into the same scrollable container
        LinearLayout contentStack = new LinearLayout(activity);
        contentStack.setOrientation(LinearLayout.VERTICAL);
        contentStack.setPadding(dp(18), dp(14), dp(18), dp(14));
        contentStack.setBackground(rounded(0xFF101E2B, dp(14), 0xFF24465A));

        titleView = text("", 18, boldFont, 0xFFFFFFFF);
        bodyView = text("", 15, regularFont, 0xFFDEE5EC);
        // Adds dp(4) extra pixels between lines; the 1.0 multiplier keeps normal line height
        // otherwise.
        bodyView.setLineSpacing(dp(4), 1.0f);
        bodyView.setPadding(0, dp(10), 0, dp(14));
        actionRow = new LinearLayout(activity);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        listContainer = new LinearLayout(activity);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        contentStack.addView(titleView);
        contentStack.addView(bodyView);
        contentStack.addView(listContainer);
        contentStack.addView(actionRow);

        // A ScrollView takes a single child, which is why everything sits inside contentStack.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(contentStack);

        LinearLayout.LayoutParams cardParams;
        if (landscapePhone) {
            // Widths must be 0 for the weights to divide the row: the column gets 0.9/2.15 (about
            // 42%) and the card 1.25/2.15 (about 58%).
            columns.addView(leftColumn, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0.9f));
            // These params are applied to the scroll card; the margin separates
            // it from the column.
            cardParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.25f);
            cardParams.leftMargin = dp(16);
        } else {
            columns.addView(leftColumn);
            // Stacked layout: the card spans the full width below the column, with a top gap
            // instead of a side gap.
            cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cardParams.topMargin = dp(12);
        }
        columns.addView(scroll, cardParams);
        root.addView(columns);
    }

    // Sets the text; accent selects the highlight colour instead of the normal body colour.
    public static void setTextAndColor(TextView view, String text, boolean accent) {
        view.setText(text);
        view.setTextColor(accent ? 0xFFFF8F82 : 0xFFDEE5EC);
    }

    /**
     * Primary buttons get a fill with a stroke of the same colour. Other buttons are transparent
     * with only an outline.
     */
    public final TextView button(String label, boolean primary, View.OnClickListener click) {
        int fg = primary ? 0xFF06202A : 0xFFE6F7FA;
        TextView button = text(label, 15, boldFont, fg);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(18), dp(11), dp(18), dp(11));
        button.setBackground(primary ? rounded(0xFF20E3EB, dp(10), 0xFF20E3EB)
                : rounded(0x00000000, dp(10), 0xFF2E8FA0));
        button.setOnClickListener(click);
        // LinearLayout params only apply when the button is added to a LinearLayout such as
        // actionRow. The right margin spaces buttons in a row.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.rightMargin = dp(10);
        button.setLayoutParams(p);
        return button;
    }

    public final void copyToUsb(Activity hostActivity, Uri uri, TextView status, String fileName, boolean reserve) {
        // The status text is set on the calling thread before the background work starts.
        setTextAndColor(status, reserve ? "Đang xóa USB, lấy bộ cài và chép vào…"
                : "Đang lấy bộ cài và chép vào USB…", false);
        // Starts a new thread on every call, so the caller returns at once.
        new Thread(new WorkerTask(this, hostActivity, fileName, reserve, uri, status)).start();
    }

    public final int dp(float value) {
        // Density is read on each call. With density 2.75, dp(18) = 49.5, which rounds to 50 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    // The stroke is only drawn when its colour is not fully transparent.
    public final GradientDrawable rounded(int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        // The unsigned shift isolates the alpha byte. A signed shift would make 0xFF... colours
        // negative, though still non-zero.
        if ((stroke >>> 24) != 0) {
            // Keeps the stroke at least one pixel wide where dp(1) would round to 0.
            drawable.setStroke(Math.max(1, dp(1)), stroke);
        }
        return drawable;
    }

    public final TextView text(String value, float sizeSp, Typeface font, int color) {
        TextView textView = new TextView(activity);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        if (font != null) textView.setTypeface(font);
        textView.setTextColor(color);
        textView.setIncludeFontPadding(true);
        return textView;
    }
}
