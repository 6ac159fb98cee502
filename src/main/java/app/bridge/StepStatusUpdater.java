/*
 * Refreshes a setup checklist dialog on a 2-second loop while it is showing. Each run rebuilds the
 * checklist from GuardUtil.buildChecklist and chooses a focused step: the step in selectedStep if
 * it is still actionable, otherwise whatever GuardUtil.findBlockingItem returns. It redraws the
 * progress line and every row each time, but rebuilds the detail panel and buttons only when a
 * signature of the focus differs from the one stored in SetupHelperView.shownState. selectedStep
 * is a one-element array shared with ActionList, so row clicks can change which step the next run
 * focuses.
 */
package app.bridge;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.style.LeadingMarginSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritevik.bridge.lic.License;

import java.util.ArrayList;

public final class StepStatusUpdater implements Runnable {
    public final Dialog dialog;
    public final SetupHelperView views;
    public final Activity activity;
    public final Handler handler;
    public final Runnable[] actions;
    public final String[] selectedStep;
    public final BridgeListener listener;

    public StepStatusUpdater(Dialog dialog, Handler handler,
            Runnable[] actions, Activity activity, String[] selectedStep,
            SetupHelperView views, BridgeListener listener) {
        this.dialog = dialog;
        this.handler = handler;
        this.actions = actions;
        this.activity = activity;
        this.selectedStep = selectedStep;
        this.views = views;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Once the dialog is closed the method returns before reposting, which ends the loop.
        if (!dialog.isShowing()) return;
        // Drops any queued actions[0] so that the postDelayed at the end leaves only one pending
        // run.
        handler.removeCallbacks(actions[0]);
        ArrayList<PlaylistItem> checks = GuardUtil.buildChecklist(activity);
        PlaylistItem focus = null;
        // A stored selection survives only if a step with that name exists and is in state 1 or is
        // named "kit". If several match, the last one wins.
        if (selectedStep[0] != null) {
            for (PlaylistItem c : checks) {
                if (c.name.equals(selectedStep[0])
                        && (c.state == 1
                        || "kit".equals(c.name))) focus = c;
            }
        }
        // The selection is cleared here so a step that is no longer valid is not picked again on a
        // later run.
        if (focus == null) {
            selectedStep[0] = null;
            focus = GuardUtil.findBlockingItem(checks);
        }
        // The row click handlers share selectedStep and actions through this object.
        ActionList clickFn = new ActionList(selectedStep, actions);
        SetupHelperView h = views;
        int done = 0;
        int total = 0;
        int pending = 0;
        // State 3 steps are left out of the total. State 2 counts toward the total but not toward
        // done or pending. For example, states 0, 0, 1, 2, 3 give done 2, total 4 and pending 1.
        for (PlaylistItem c : checks) if (c.state != 3) {
            total++;
            if (c.state == 0) done++;
            else if (c.state == 1) pending++;
        }
        // The summary adds the remaining-steps phrase only when pending is non-zero.
        h.hintView.setText(pending == 0
                ? "Đã xong " + done + "/" + total + " bước"
                : "Đã xong " + done + "/" + total
                + " bước — còn " + pending + " bước cần làm");
        // The row list is rebuilt on every run, even when the detail panel below stays unchanged.
        h.leftColumn.removeAllViews();
        for (PlaylistItem c : checks) {
            LinearLayout row = new LinearLayout(h.activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(h.dp(10), h.dp(7), h.dp(10), h.dp(7));
            // Rows are matched to the focus by name, not by reference, because every run builds
            // new PlaylistItem objects.
            row.setBackground(focus != null
                            && focus.name.equals(c.name)
                    ? h.rounded(
                            0xFF143246, h.dp(10), 0xFF20E3EB)
                    : h.rounded(
                            Color.TRANSPARENT, h.dp(10),
                            Color.TRANSPARENT));
            // States 0, 1 and 2 get their own colour and glyph. Any other state falls back to grey
            // and a dash.
            int iconColor = c.state == 0 ? 0xFF0BF0A6
                : c.state == 1 ? 0xFFFF6B5E
                : c.state == 2 ? 0xFFF2C46A : 0xFF6F8394;
            TextView icon = h.text(c.state == 0 ? "✓"
                            : c.state == 1 ? "✕"
                            : c.state == 2 ? "…" : "–",
                    17, h.boldFont, iconColor);
            icon.setGravity(Gravity.CENTER);
            row.addView(icon, new LinearLayout.LayoutParams(
                    h.dp(30), ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout text = new LinearLayout(h.activity);
            text.setOrientation(LinearLayout.VERTICAL);
            int primary = c.state == 1
                    ? Color.WHITE : 0xFFC9D4DE;
            text.addView(h.text(
                    c.label, 15, h.mediumFont, primary));
            text.addView(h.text(c.statusText, 12,
                    h.regularFont, c.state == 1 ? 0xFFFF8F82
                    : c.state == 2 ? 0xFFF2C46A : 0xFF8FA3B5));
            row.addView(text, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Uses the same test as the selection filter above, so a clicked step is still
            // accepted as the focus on the next run.
            if (c.state == 1 || "kit".equals(c.name))
                    row.setOnClickListener(new SettingsClickListener(
                            clickFn, c, 0));
            LinearLayout.LayoutParams rowParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.bottomMargin = h.dp(3);
            h.leftColumn.addView(row, rowParams);
        }
        // The detail panel is rebuilt only when the focused step (or waiting state) changed.
        String state = focus == null ? "none" : focus.name + "|"
                + focus.description + "|" + focus.steps;
        // With no focus, the signature is "wait" if any step is in state 2 and "none" otherwise,
        // so the panel changes when waiting ends.
        if (focus == null) {
            for (PlaylistItem c : checks) if (c.state == 2) {
                state = "wait";
                break;
            }
        }
        // If the signature is unchanged the panel is left as it is, which also preserves any text
        // already typed into the plate field, and the run is simply rescheduled.
        if (state.equals(h.shownState)) {
            handler.postDelayed(actions[0], 2000);
            return;
        }
        // The new signature is recorded before rebuilding, so the next run skips the rebuild
        // unless the focus changes again.
        h.shownState = state;
        h.actionRow.removeAllViews();
        h.listContainer.removeAllViews();
        h.bodyView.setVisibility(View.VISIBLE);
        if (focus != null) {
            h.titleView.setText(focus.description);
            h.titleView.setTextColor(Color.WHITE);
            SpannableStringBuilder bb =
                    new SpannableStringBuilder();
            // Step lines that start with a space are trimmed and indented 22dp. Lines starting
            // with a digit, ℹ or ⚠ are kept as they are. Any other line is numbered by its index,
            // so a third line "Open settings" becomes "3. Open settings" even if earlier lines
            // were not numbered.
            for (int n = 0; n < focus.steps.size(); n++) {
                if (n > 0) bb.append("\n");
                String raw = focus.steps.get(n);
                int start = bb.length();
                if (raw.startsWith(" ")) {
                    bb.append(raw.trim());
                    bb.setSpan(new LeadingMarginSpan.Standard(
                                    h.dp(22), h.dp(22)),
                            start, bb.length(), 0);
                } else if (raw.matches("^\\d.*")
                        || raw.startsWith("ℹ")
                        || raw.startsWith("⚠")) {
                    bb.append(raw);
                } else {
                    bb.append(String.valueOf(n + 1))
                            .append(". ").append(raw);
                }
            }
            h.bodyView.setText(bb);
            // The "kit" step gets a plate input, a message line, a storage-settings link and a QR
            // image instead of the generic action buttons.
            if ("kit".equals(focus.name)) {
                License license = License.get(activity);
                final EditText plate =
                        new EditText(h.activity);
                plate.setSingleLine(true);
                plate.setHint("Biển số xe, VD: 51M-156.07");
                // The field is prefilled from the stored license value each time the panel is
                // rebuilt.
                plate.setText(license.kitPlate());
                plate.setTextColor(Color.WHITE);
                plate.setHintTextColor(0xFF6F8394);
                plate.setTextSize(
                        TypedValue.COMPLEX_UNIT_SP, 17);
                if (h.mediumFont != null)
                        plate.setTypeface(h.mediumFont);
                // Input is a single text line with automatic capital letters.
                plate.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                // These IME flags keep the keyboard from switching to fullscreen extract mode and
                // give it a Done key.
                plate.setImeOptions(EditorInfo.IME_ACTION_DONE
                        | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                        | EditorInfo.IME_FLAG_NO_FULLSCREEN);
                plate.setPadding(h.dp(14), h.dp(10),
                        h.dp(14), h.dp(10));
                plate.setBackground(h.rounded(
                        0xFF0B1520, h.dp(10), 0xFF2E8FA0));
                h.listContainer.addView(plate,
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                final TextView msg = h.text(
                        "", 14, h.regularFont, 0xFF9FB0C2);
                msg.setPadding(0, h.dp(10), 0, h.dp(4));
                final ImageView qrView = new ImageView(h.activity);
                // The QR view starts hidden. Only the second button's listener receives it.
                qrView.setVisibility(View.GONE);
                h.listContainer.addView(msg);
                TextView fmt = h.text(
                        "USB chưa phải FAT32? Mở Cài đặt bộ nhớ để định dạng →",
                        13, h.mediumFont, 0xFF20E3EB);
                fmt.setPadding(0, h.dp(2), 0, h.dp(6));
                fmt.setOnClickListener(
                        new MultiActionClickListener(0, activity));
                h.listContainer.addView(fmt);
                h.listContainer.addView(qrView,
                        new LinearLayout.LayoutParams(
                                h.dp(220), h.dp(220)));
                View spacer = new LinearLayout(h.activity);
                spacer.setMinimumHeight(h.dp(10));
                h.listContainer.addView(spacer);
                // Both buttons share the same plate field and message line. The first is built
                // with the bridge listener and the second with the QR view.
                h.actionRow.addView(h.button(
                        "Chép vào USB", true,
                        new PlateActionListener(h, plate,
                                msg, listener, activity)));
                h.actionRow.addView(h.button(
                        "Mã QR (tải bằng điện thoại)", false,
                        new PlateActionListener(h, plate,
                                msg, activity, qrView)));
            } else {
                // Each button is added only when the focused step supplies a label for it, so a
                // step can show zero, one or two buttons.
                if (focus.actionLabel != null)
                        h.actionRow.addView(
                                h.button(
                                        focus.actionLabel, true,
                                        new SettingsRouteListener(
                                                activity, listener,
                                                focus)));
                if (focus.action2Label != null)
                        h.actionRow.addView(
                                h.button(
                                        focus.action2Label, false,
                                        new SettingsClickListener(
                                                activity, focus, 1)));
            }
        } else {
            // Checks again for any step in state 2 to choose between the waiting text and the
            // all-ready text.
            boolean waiting = false;
            for (PlaylistItem c : checks)
                    if (c.state == 2)
                    waiting = true;
            h.titleView.setText(waiting
                    ? "⏳ Đang chờ Mazda Connect…"
                    : "✅ Mọi thứ đã sẵn sàng");
            h.titleView.setTextColor(waiting ? 0xFFF2C46A
                    : 0xFF0BF0A6);
            h.bodyView.setText(waiting
                    ? "Vừa nổ máy thì Mazda Connect cần 1–2 phút để khởi động và nối với màn hình. Cứ để màn hình này mở, app tự kiểm tra lại."
                    : "Màn hình và Mazda Connect đã nối với nhau. Chỉ đường bằng Google Maps như bình thường, HUD sẽ hiện mũi tên, khoảng cách, tên đường và số P·R·N·D.");
            // This Close button is the only action shown when no step is focused.
            h.actionRow.addView(h.button("Đóng", true,
                    new DialogDismissListener(dialog, 1)));
        }
        // Schedules the next refresh in 2000 ms. It is reached only while the dialog is still
        // showing.
        handler.postDelayed(actions[0], 2000);
    }
}
