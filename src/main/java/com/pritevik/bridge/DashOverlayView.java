/*
 * Draws a dashboard overlay in a fixed 2000-unit-wide design space and turns taps on its
 * rectangles into actions. onDraw and onTouchEvent both compute the scale as view width / 2000, so
 * drawing and hit-testing use the same coordinates. Public fields and setters hold the displayed
 * state; the setters call invalidate so the next onDraw shows the change. pressedZone is shared
 * between touch handling, which sets and clears it, and drawing, which outlines that zone. A
 * release inside the pressed zone is forwarded to MainActivity through the listener.
 */
package com.pritevik.bridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.bridge.ZoneClickListener;

import androidx.core.content.res.ResourcesCompat;

import ui.HudClickListener;

/**
 * Overlay view drawn in 2000-unit-wide design coordinates, scaled to fit screen width.
 * Handles touch via single hitZone resolver. Paints: status dot, license icon, text
 * labels, HUD off icon, and zone highlight overlay.
 */
public class DashOverlayView extends View {

    // Hit zones: {left, top, right, bottom} in design coords; index 0 is no zone.
    public static final float[][] hitZones = new float[][]{
        {0,0,0,0},
        {122f,  134f, 976f,  230f},
        {1075f, 172f, 1945f, 244f},
        {1075f, 260f, 1930f, 321f},
        {1075f, 338f, 1930f, 414f},
        {1075f, 432f, 1930f, 490f},
        {1862f, 518f, 1928f, 572f},
        {205f,  74f,  760f,  118f},
    };

    /** Resolve touch coords (design space) to a zone index, or 0 for none. */
    public static int hitZone(float lx, float ly) {
        // Zones are tested in array order with inclusive edges, and the first match wins. Example:
        // (500, 180) falls inside zone 1 (x 122–976, y 134–230), so it returns 1. A point outside
        // every rectangle returns 0.
        for (int i = 1; i < hitZones.length; i++) {
            float[] r = hitZones[i];
            if (lx >= r[0] && lx <= r[2] && ly >= r[1] && ly <= r[3]) return i;
        }
        return 0;
    }

    // Paints
    public final Paint accentPaint;   // car code
    public final Paint subPaint;      // license lines
    public final Paint ipPaint;       // IP address
    public final Paint labelPaint;    // status line
    public final Paint smallPaint;    // placeholder while no car code
    public final Paint dotPaint, bitmapPaint, borderPaint;

    // Bitmaps loaded once from drawable
    public final Bitmap iconOk, iconTrial, iconBad, iconOff;

    // Reusable scratch objects — allocated once, never inside onDraw
    public final Rect textBounds = new Rect();
    public final RectF destRect = new RectF();

    /**
     * When it is set, onTouchEvent casts it to HudClickListener and its target to MainActivity, so
     * it must be of those types.
     */
    public ZoneClickListener listener;
    public void setListener(ZoneClickListener listener) { this.listener = listener; }

    // Dynamic view fields (unset = fallback text)
    public String carCode;
    public String statusText = "Đang chạy ngầm";
    public boolean statusOk = true;  // true=green, false=red
    /**
     * When true it overrides statusOk and the dot is drawn in the warning color.
     */
    public boolean warnFlag = false; // forces the warning dot color
    /**
     * An empty line2 switches the license area to a single line drawn at baseline 196 instead of
     * the two baselines 177 and 205.
     */
    public String line1 = "", line2 = "";
    public int licenseState = 1; // 0=ok, 1=trial, other=bad
    public String ipText = "";
    public boolean hudOn = true;
    /**
     * 0 means no zone is pressed; any other value indexes hitZones for the highlight.
     */
    public int pressedZone = 0;

    public DashOverlayView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        Typeface tfReg = ResourcesCompat.getFont(ctx, R.font.roboto_regular);
        Typeface tfMed = ResourcesCompat.getFont(ctx, R.font.roboto_medium);
        Typeface tfBold = ResourcesCompat.getFont(ctx, R.font.roboto_bold);

        accentPaint = makePaint(tfBold, 0xFFF5F9FD);
        subPaint = makePaint(tfMed, 0xFFD8D58F);
        ipPaint = makePaint(tfBold, 0xFF20E3EB);
        labelPaint = makePaint(tfReg, 0xFFDEE5EC);
        smallPaint = makePaint(tfMed, 0xFF9FB0C2);
        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(0x2EFFFFFF);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Turning off density scaling keeps the bitmaps at their resource pixel size; onDraw
        // stretches them into destRect anyway. decodeResource can return null, which onDraw
        // checks.
        opts.inScaled = false;
        iconOk    = BitmapFactory.decodeResource(getResources(), R.drawable.ic_lic_ok, opts);
        iconTrial = BitmapFactory.decodeResource(getResources(), R.drawable.ic_lic_trial, opts);
        iconBad   = BitmapFactory.decodeResource(getResources(), R.drawable.ic_lic_bad, opts);
        iconOff   = BitmapFactory.decodeResource(getResources(), R.drawable.toggle_off, opts);
    }

    public static Paint makePaint(Typeface tf, int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        p.setTypeface(tf);
        p.setColor(color);
        return p;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a 1000 px wide view gives s = 0.5, so the dot centre (229.5, 94.5) is drawn at
        // (114.75, 47.25). A view with zero width, before layout, draws nothing.
        float s = getWidth() / 2000f;  // scale factor: width=2000 → s=1
        if (s <= 0) return;

        // Status dot
        dotPaint.setColor(warnFlag ? 0xFFF2C46A : (statusOk ? 0xFF0BF0A6 : 0xFFFF6B5E));
        canvas.drawCircle(229.5f * s, 94.5f * s, 7f * s, dotPaint);

        // Status text: scale-down to avoid horizontal overflow
        drawLabel(canvas, statusText, labelPaint, 18.8f, 0.037f, 251f, 102f, 700f, s);

        // Car code, or a placeholder while none is known
        if (carCode != null) {
            drawLabel(canvas, carCode, accentPaint, 28.5f, 0.1053f, 353f, 205f, 640f, s);
        } else {
            drawLabel(canvas, "đang chờ Mazda Connect…", smallPaint, 18f, 0f, 355f, 203f, 640f, s);
        }

        // License icon
        Bitmap lic = licenseState == 0 ? iconOk
                : licenseState == 1 ? iconTrial
                : iconBad;
        if (lic != null) {
            destRect.set(711f * s, 164f * s, 763f * s, 215f * s);
            canvas.drawBitmap(lic, null, destRect, bitmapPaint);
        }

        // License labels: scale-down to 1 line to avoid overflow
        int line1Color = licenseState == 0 ? 0xFFD8D58F : licenseState == 1 ? 0xFFF2C46A : 0xFFFF8F82;
        int line2Color = licenseState == 0 ? 0xFFB6D896 : licenseState == 1 ? 0xFFE6D7A6 : 0xFFE8B2AA;
        if (line2.isEmpty()) {
            // subPaint is shared by both license lines, so its color must be set before each
            // drawLabel call.
            subPaint.setColor(line1Color);
            drawLabel(canvas, line1, subPaint, 18.5f, 0f, 772f, 196f, 962f, s);
        } else {
            subPaint.setColor(line1Color);
            drawLabel(canvas, line1, subPaint, 18.5f, 0f, 772f, 177f, 962f, s);
            subPaint.setColor(line2Color);
            drawLabel(canvas, line2, subPaint, 19.2f, 0f, 773f, 205f, 962f, s);
        }

        // IP address
        drawLabel(canvas, ipText, ipPaint, 25.5f, 0.0294f, 1511f, 555f, 1862f, s);

        // HUD off icon
        if (!hudOn && iconOff != null) {
            destRect.set(1815f * s, 176f * s, 1950f * s, 246f * s);
            canvas.drawBitmap(iconOff, null, destRect, bitmapPaint);
        }

        // Zone highlight overlay for visual feedback on press
        if (pressedZone > 0) {
            float[] r = hitZones[pressedZone];
            // The outline uses the exact rectangle used for hit-testing, so what is highlighted
            // matches what will fire.
            destRect.set(r[0] * s, r[1] * s, r[2] * s, r[3] * s);
            canvas.drawRoundRect(destRect, 14f * s, 14f * s, borderPaint);
        }
    }

    /** Draw text scaled down from (nominalSize, baseline ny) to fit within [left,right] design px. */
    public final void drawLabel(Canvas canvas, String text, Paint paint,
                           float nominalSize, float letterSpacing, float left, float ny,
                           float right, float s) {
        if (text == null || text.isEmpty()) return;
        // Size and letter spacing are set before measuring, so the bounds include the spacing.
        // Every call overwrites these paint settings, so callers always pass both values.
        paint.setTextSize(nominalSize * s);
        paint.setLetterSpacing(letterSpacing);
        paint.getTextBounds(text, 0, text.length(), textBounds);
        float maxW = (right - left) * s;
        float drawSize = nominalSize * s;
        // Example at s = 1: text measuring 380 px at size 18.5 in a 190-unit slot (772–962) is
        // redrawn at 18.5 × 190 / 380 = 9.25. The width > 0 test keeps the divisor nonzero.
        if (textBounds.width() > maxW && textBounds.width() > 0) {
            drawSize = nominalSize * s * (maxW / textBounds.width());
            paint.setTextSize(drawSize);
            paint.getTextBounds(text, 0, text.length(), textBounds);
        }
        // Subtracting textBounds.left puts the first glyph's ink, not the pen origin, on the left
        // edge; the bounds are re-measured after shrinking so this offset matches the final size.
        canvas.drawText(text, left * s - textBounds.left, ny * s, paint);
    }

    @Override
    public final boolean performClick() { return super.performClick(); }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        float s = getWidth() / 2000f;
        if (s <= 0) return false;
        // Converts screen pixels to design units; for example, x = 300 on a 1000 px view becomes
        // 600.
        float lx = ev.getX() / s;
        float ly = ev.getY() / s;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedZone = hitZone(lx, ly);
                invalidate();
                // Returning false when no zone is hit declines the gesture, so this view gets no
                // further events for it.
                return pressedZone > 0;
            case MotionEvent.ACTION_MOVE:
                // Dragging out of the pressed zone cancels the press; moving back in does not
                // re-arm it.
                if (pressedZone > 0 && hitZone(lx, ly) != pressedZone) {
                    pressedZone = 0;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                int zone = pressedZone;
                pressedZone = 0;
                invalidate();
                // An action fires only when the finger lifts inside the same zone it went down in.
                if (zone > 0 && hitZone(lx, ly) == zone) {
                    performClick();
                    if (listener != null) {
                        MainActivity.dispatchOverlayAction(
                                (MainActivity) ((HudClickListener) listener).target, zone);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                pressedZone = 0;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    // ===== Setter API =====
    public void setCarCode(String code) { carCode = code; invalidate(); }
    public void setHudOn(boolean on) { hudOn = on; invalidate(); }
    /**
     * Null is stored as an empty string, which drawLabel skips.
     */
    public void setIp(String ip) { ipText = ip == null ? "" : ip; invalidate(); }
    /**
     * The dot turns to the warning color because warnFlag wins over statusOk; none of the setters
     * here clear warnFlag again.
     */
    public void setStatusWarn(String text) { statusText = text; statusOk = true; warnFlag = true; invalidate(); }
}
