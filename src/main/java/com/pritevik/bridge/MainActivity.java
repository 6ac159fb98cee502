/*
 * Hosts the HUD overlay screen and starts the bridge service as soon as it is created. User
 * actions on the overlay arrive as numbered actions in onOverlayAction, which toggles the HUD,
 * cleans memory, installs updates, stops or starts the service, copies the bridge URL, or opens
 * activation and guide dialogs. Resume, new intents and a delayed check decide which dialog to
 * show, and guards keep the update and kit-warning dialogs from appearing twice. Background
 * threads handle activation, memory cleaning and the license revocation check, and post their
 * results back with runOnUiThread. Static helpers at the end give outside code access to the
 * private members.
 */
package com.pritevik.bridge;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import app.bridge.ApiCompat;
import app.bridge.BridgeListener;
import app.bridge.CompatUtils;
import app.bridge.GuardUtil;
import app.bridge.KitWarning;
import app.bridge.MemoryCleaner;
import app.bridge.UpdateDownloader;
import app.bridge.UriCallback;

import com.pritevik.bridge.hud.HudState;
import com.pritevik.bridge.hud.LocationTracker;
import com.pritevik.bridge.lic.License;
import com.pritevik.bridge.lic.LicenseCore;

import java.io.File;

import nav.NavIntents;

import ui.HudClickListener;

/**
 * Giao diện chính: màn hình HUD (DashOverlayView) đặt trong khung theo tỉ lệ
 * cửa sổ HUD. Mở app là chạy service bridge ngầm; các thao tác trên HUD đi qua
 * listener của overlay.
 */
public class MainActivity extends AppCompatActivity implements BridgeListener {

    /**
     * The kit-warning dialog that is currently or was last built; showKitWarning and
     * showPendingDialogs check isShowing on it so that two are never stacked.
     */
    private Dialog kitDlg;
    /**
     * The bridge URL set by updateUi and copied by copyUrl; it stays empty until updateUi first
     * runs in onCreate.
     */
    private String currentUrl = "";
    /**
     * Starts true because onCreate starts the service right away; toggleService flips it, and
     * onResume refreshes the status only while it is true.
     */
    private boolean isRunning = true;
    /**
     * Set while a background clean is in flight so that repeated taps are ignored; showCleanResult
     * clears it on the UI thread.
     */
    private boolean cleaning = false;
    /**
     * Version suffix such as " (v1.2)"; it keeps its previous value, which is empty at first, if
     * the package lookup in updateUi fails.
     */
    private String ver = "";

    private DashOverlayView overlay;
    private AlertDialog updateDlg; // hộp "Có bản cập nhật mới"
    private UriCallback usbCb; // callback nhận thư mục USB đã chọn
    private static final int REQ_USB = 77; // requestCode chọn thư mục USB

    /**
     * Saves the callback before launching the folder picker so that onActivationResult can find
     * it; if the picker cannot be launched, the callback is cleared and gets null at once.
     */
    @Override
    public void pickUsb(UriCallback cb) {
        usbCb = cb;
        try {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(i, REQ_USB);
        } catch (Exception e) { usbCb = null; cb.onUsbPicked(null); }
    }

    /**
     * Only REQ_USB results are handled. The callback is read and cleared before it is invoked, so
     * a repeated result cannot deliver twice, and a cancel or empty result delivers a null Uri.
     */
    @Override
    public void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != REQ_USB) return;
        UriCallback cb = usbCb;
        usbCb = null;
        if (cb == null) return;
        Uri uri = null;
        if (res == RESULT_OK && data != null) uri = data.getData();
        cb.onUsbPicked(uri);
    }

    @Override
    public void openActivate() {
        showActivateDialog(license);
    }


    /**
     * Example: on the first call locAsked is false, so the permission request runs. On a later
     * call where Android no longer shows a rationale, app settings open instead; if that intent
     * fails, the method falls through to a normal request.
     */
    @Override
    public void requestLocation() {
        // Đã hỏi rồi mà Android không còn hiện hộp xin quyền → mở Cài đặt ứng dụng.
        if (locAsked && !shouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            try {
                startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
                return;
            } catch (Exception ignored) {}
        }
        locAsked = true;
        requestLocationForHud();
    }

    /**
     * Order matters: overlay and license must be set before updateUi, the HUD listener and any
     * dialog that reads them. Intent extras are checked last so that those dialogs find the
     * overlay and license ready.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        overlay = findViewById(R.id.overlay);
        // Must be assigned before any dialog or overlay action reads license.
        license = License.get(this);
        // The overlay starts from the stored display state.
        overlay.setHudOn(HudState.getInstance(this).isDisplayOn());
        // Chạy service bridge ngầm ngay lúc mở app.
        startBridgeService();
        updateUi();
        requestLocationForHud();
        requestIgnoreBatteryOptimizations();
        setupLicense();
        overlay.setListener(new HudClickListener(this));
        // Canh khung HUD sau khi layout xong, rồi lặp lại khi onWindowFocusChanged.
        findViewById(R.id.rootFrame).post(this::sizeFrame);
        // Extras from the launching intent; onNewIntent handles the same extras when the activity
        // is already open.
        if (getIntent() != null && getIntent().getBooleanExtra("show_update", false)) showUpdateDialog();
        if (getIntent() != null && getIntent().getBooleanExtra("show_kit_warning", false)) showKitWarning();
    }

    // Thao tác người dùng chọn trên HUD.
    private void onOverlayAction(int action) {
        // Action numbers: 1 activation, 2 HUD display toggle, 3 clean, 4 update, 5 service toggle,
        // 6 copy URL, 7 warnings. Cases that break instead of returning end in
        // GuardUtil.showGuideDialog, and unknown numbers do nothing.
        switch (action) {
            case 1:
                // With no car code yet, this breaks out to GuardUtil.showGuideDialog below. With a car code,
                // it only opens activation when the car is not yet activated.
                if (license.carCode() == null) break;
                if (!license.isActivated()) showActivateDialog(license);
                return;
            case 2: {
                // Flips the overlay's current state, then persists it under "display_on"; the edit
                // is made while holding the HudState instance's lock.
                boolean on = !overlay.hudOn;
                overlay.setHudOn(on);
                HudState hud = HudState.getInstance(getApplicationContext());
                synchronized (hud) {
                    hud.prefs.edit().putBoolean("display_on", on).apply();
                }
                Toast.makeText(this, on ? "Đã bật hiển thị HUD" : "Đã tắt — HUD về như zin",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            case 3:
                runCleanBoost();
                return;
            case 4:
                // If an update file is already downloaded it is installed directly; otherwise
                // UpdateDownloader is asked to fetch and install one.
                if (CompatUtils.getUpdateFile(this) != null) {
                    installPending();
                    return;
                }
                Toast.makeText(this, "Đang kiểm tra & tải bản cập nhật...", Toast.LENGTH_SHORT).show();
                UpdateDownloader.installUpdate(this, null);
                return;
            case 5:
                toggleService();
                return;
            case 6:
                copyUrl();
                return;
            case 7:
                // Priority order is the kit warning first, then a downloaded update when there is
                // no pending offer, and otherwise GuardUtil.showGuideDialog.
                if (License.get(this).kitWarningCode() != null) {
                    showKitWarning();
                    return;
                }
                // Example: with no kit warning, no blocking checklist item and a downloaded
                // update, the update dialog opens; if a blocking item exists, the guide dialog
                // opens instead.
                if (GuardUtil.findBlockingItem(GuardUtil.buildChecklist(this)) == null && CompatUtils.getUpdateFile(this) != null) {
                    showUpdateDialog();
                    return;
                }
                break;
            default:
                return;
        }
        GuardUtil.showGuideDialog(this, this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Activity đang mở sẵn thì intent mới tới đây.
        super.onNewIntent(intent);
        if (intent != null && intent.getBooleanExtra("show_update", false)) showUpdateDialog();
        if (intent != null && intent.getBooleanExtra("show_kit_warning", false)) showKitWarning();
    }

    /** Mỗi lần quay lại app: cập nhật trạng thái, sau 1,5s xét hộp thoại cần hiện. */
    @Override
    public void onResume() {
        super.onResume();
        // The flag is true while the activity is in the foreground and is reset in onPause.
        KitWarning.suppressed = true;
        if (isRunning) updateUi();
        // The 1.5s delay lets window focus settle, which showPendingDialogs checks.
        overlay.postDelayed(this::showPendingDialogs, 1500);
    }

    @Override
    public void onPause() {
        super.onPause();
        KitWarning.suppressed = false;
    }

    // Chỉ hiện khi đang có focus và không có hộp cập nhật / cảnh báo bộ cài nào đang mở.
    private void showPendingDialogs() {
        // Without focus or while finishing, nothing is shown; another dialog holding focus also
        // blocks this path.
        if (isFinishing() || !hasWindowFocus()) return;
        if (updateDlg != null && updateDlg.isShowing()) return;
        if (kitDlg != null && kitDlg.isShowing()) return;
        // snoozedUntil is compared against wall-clock milliseconds.
        if (System.currentTimeMillis() >= GuardUtil.snoozedUntil
                && GuardUtil.findBlockingItem(GuardUtil.buildChecklist(this)) != null) {
            GuardUtil.showGuideDialog(this, this);
        }
    }


    // Mỗi lần có focus thì canh lại khung HUD theo kích thước cửa sổ.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) sizeFrame();
    }

    // Ép khung HUD đúng tỉ lệ 3.164557:1 vừa trong rootFrame; chưa có kích thước thì đợi layout.
    private void sizeFrame() {
        View root = findViewById(R.id.rootFrame);
        View frame = findViewById(R.id.frame);
        if (root == null || frame == null) return;
        int w = root.getWidth(), h = root.getHeight();
        if (w == 0 || h == 0) { root.post(this::sizeFrame); return; }
        float want = 3.164557f;
        int fw = w, fh = h;
        // Example: a 1280x400 root has ratio 3.2, which is wider than wanted, so fw =
        // round(400*3.164557) = 1266 and fh = 400. A 1000x400 root gives fw = 1000 and fh =
        // round(1000/3.164557) = 316.
        if ((float) w / h > want) fw = Math.round(h * want);
        else fh = Math.round(w / want);
        ViewGroup.LayoutParams lp = frame.getLayoutParams();
        // Skips setLayoutParams when the size is unchanged, so repeated focus changes cause no
        // extra layout pass.
        if (lp.width == fw && lp.height == fh) return;
        lp.width = fw;
        lp.height = fh;
        frame.setLayoutParams(lp);
    }

    private void startBridgeService() {
        Intent svc = new Intent(this, BridgeService.class);
        // From Android O the service is started as a foreground service through ApiCompat; older
        // versions use a plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ApiCompat.startForegroundService(this, svc);
        else startService(svc);
    }

    private void stopBridgeService() {
        stopService(new Intent(this, BridgeService.class));
    }


    // Bật/tắt service bridge.
    private void toggleService() {
        // Stopping writes the stopped status straight into overlay fields and redraws. Starting
        // again calls updateUi, which resets the status, warning flag and URL.
        if (isRunning) {
            stopBridgeService();
            isRunning = false;
            overlay.statusText = "Đã dừng — bấm lại để chạy";
            overlay.statusOk = false;
            overlay.warnFlag = false;
            overlay.invalidate();
        } else {
            startBridgeService();
            isRunning = true;
            updateUi();
        }
    }

    /**
     * Rebuilds the running status and the bridge URL from the current local IP on the fixed port
     * 8888, then redraws the overlay.
     */
    private void updateUi() {
        String ip = NavIntents.getLocalIp();
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            ver = " (v" + pi.versionName + ")";
        } catch (Exception ignored) {
        }
        overlay.statusText = "Đang chạy ngầm" + ver;
        overlay.statusOk = true;
        overlay.warnFlag = false;
        overlay.invalidate();
        currentUrl = "http://" + ip + ":8888";
        overlay.setIp(currentUrl);
    }

    /**
     * Removes the leading run of non-letter characters, then trims. Example: "⚠️ 12 Ready "
     * becomes "Ready"; null becomes "".
     */
    private static String stripIcon(String s) {
        if (s == null) return "";
        return s.replaceFirst("^[^\\p{L}]+", "").trim();
    }

    /**
     * Nothing is copied and no toast is shown if the clipboard service is unavailable.
     */
    private void copyUrl() {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("DUDU Cast", currentUrl));
            android.widget.Toast.makeText(this, "Đã copy địa chỉ", android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    // ========= Dọn rác & Tối ưu =========
    private void runCleanBoost() {
        // MemoryCleaner runs off the UI thread, and its message returns through runOnUiThread
        // because toasts and the flag reset belong on the main thread.
        if (cleaning) return;
        cleaning = true;
        android.widget.Toast.makeText(this, "Đang dọn & tăng tốc…", android.widget.Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            String msg = MemoryCleaner.cleanMemory(getApplicationContext());
            runOnUiThread(() -> showCleanResult(msg));
        }).start();
    }

    private void showCleanResult(String msg) {
        android.widget.Toast.makeText(this, msg, android.widget.Toast.LENGTH_LONG).show();
        cleaning = false;
    }

    // ========= Cập nhật =========
    private void showUpdateDialog() {
        File apk = CompatUtils.getUpdateFile(this);
        if (apk == null || isFinishing()) return;
        // Đang hiện thì không tạo hộp trùng.
        if (updateDlg != null && updateDlg.isShowing()) return;
        updateDlg = new AlertDialog.Builder(this)
                .setTitle("Có bản cập nhật mới " + CompatUtils.getVersionLabel(this))
                .setMessage("Bản mới đã tải sẵn về máy.\n\n"
                        + "Bấm \"Cài ngay\" → Android hỏi \"Cài đặt?\" → bấm Cài đặt. "
                        + "Mất khoảng 10 giây, HUD tạm tắt rồi tự chạy lại.")
                .setPositiveButton("Cài ngay", (dialog, which) -> installPending())
                .setNegativeButton("Để sau", (dialog, which) -> CompatUtils.offeredVersion = CompatUtils.getVersionCode(this))
                .create();
        updateDlg.show();
    }


    /**
     * On Android O and later, if installs from this app are not yet allowed, the unknown-sources
     * settings page opens and the method returns, so the user must tap install again. Installer
     * errors are shown as a toast.
     */
    private void installPending() {
        File apk = CompatUtils.getUpdateFile(this);
        if (apk == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            android.widget.Toast.makeText(this, "Bật \"Cho phép từ nguồn này\" cho DUDU Cast rồi bấm Cài lại", android.widget.Toast.LENGTH_LONG).show();
            try { startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))); } catch (Exception ignored) {}
            return;
        }
        try {
            UpdateDownloader.openApkInstaller(this, apk);
        } catch (Exception e) {
            android.widget.Toast.makeText(this, "Lỗi mở trình cài đặt: " + e.getMessage(), android.widget.Toast.LENGTH_LONG).show();
        }
    }

    // Kiểm tra thu hồi license trên luồng nền.
    private void setupLicense() {
        new androidx.activity.j_2(8, this).run();
        // Runs on its own thread so that the revocation check does not block onCreate.
        new Thread(() -> License.get(getApplicationContext()).checkRevocation(getApplicationContext())).start();
    }

    /**
     * Asks once per call to be exempted from battery optimization; it returns early if already
     * exempt, and any failure is swallowed.
     */
    private void requestIgnoreBatteryOptimizations() {
        try {
            android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
            if (pm == null) return;
            if (pm.isIgnoringBatteryOptimizations(getPackageName())) return;  // đã whitelist · skip
            Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Set by requestLocation once a request has been made; calls from onCreate do not set it.
     */
    private boolean locAsked = false;
    private License license;

    // Xin quyền vị trí cho HUD; vị trí nền chỉ xin từ Android 10 (API 29).
    private void requestLocationForHud() {
        // Example on API 30 with nothing granted: only fine and coarse location are requested. On
        // the next call with fine location granted, need is empty and background location is
        // requested alone. On API 29 all three go in one request.
        int sdk = Build.VERSION.SDK_INT;
        java.util.ArrayList<String> need = new java.util.ArrayList<>();
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            need.add(Manifest.permission.ACCESS_FINE_LOCATION);
            need.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // From Android 11 (API 30) background location is refused when asked with foreground
        // location, so it is asked on a later call, once fine location is granted.
        if (sdk >= Build.VERSION_CODES.Q && (sdk < Build.VERSION_CODES.R || need.isEmpty())
                && checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            need.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        if (!need.isEmpty()) {
            requestPermissions(need.toArray(new String[0]), 42);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] results) {
        super.onRequestPermissionsResult(requestCode, perms, results);
        // Người dùng trả lời xong thì khởi động LocationTracker.
        if (requestCode == 42) {
            LocationTracker.start(this);
        }
    }

    /**
     * Shows the car code, or a waiting message while it is null. The button reads the fields at
     * tap time and is disabled until onActivationResult re-enables it, which blocks double submits
     * while activateAny runs off the UI thread.
     */
    private void showActivateDialog(License lic) {
        View dv = getLayoutInflater().inflate(R.layout.dialog_activate, null);
        TextView car = dv.findViewById(R.id.tvDlgCar);
        String cc = lic.carCode();
        car.setText(cc == null ? "Mã xe: đang chờ Mazda Connect…" : "Mã xe: " + cc);
        EditText etPlate = dv.findViewById(R.id.etPlate), etKey = dv.findViewById(R.id.etKey);
        TextView btn = dv.findViewById(R.id.btnActivate);
        AlertDialog dlg = new AlertDialog.Builder(this).setView(dv).create();
        btn.setOnClickListener(v -> {
            String plate = etPlate.getText().toString();
            String key = etKey.getText().toString();
            btn.setEnabled(false);
            btn.setText("Đang kích hoạt...");
            // Kích hoạt chạy nền · chỉ cập nhật nút trên luồng chính sau khi xong.
            new Thread(() -> {
                LicenseCore.Result r = lic.activateAny(getApplicationContext(), plate, key);
                runOnUiThread(() -> onActivationResult(this, r, btn, dlg));
            }).start();
        });
        dlg.show();
    }

    // Bảng cảnh báo bộ cài: nội dung theo lý do (bộ cài của xe khác / bộ cài không được cấp
    // cho xe này). Nút: "Lấy bộ cài chính chủ" · "Đóng".
    private void showKitWarning() {
        // Any non-null code shows the dialog; "kit_other_car" picks the other-car text, and every
        // other code gets the not-issued text.
        String code = License.get(this).kitWarningCode();
        if (code == null || isFinishing()) return;
        if (kitDlg != null && kitDlg.isShowing()) return;
        // Ghi thời điểm hiện cảnh báo.
        KitWarning.lastWarningAt = SystemClock.elapsedRealtime();
        float dp = getResources().getDisplayMetrics().density;
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(Math.round(22 * dp), Math.round(18 * dp), Math.round(22 * dp), Math.round(16 * dp));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xF2300C10);
        bg.setCornerRadius(18 * dp);
        bg.setStroke(Math.round(2 * dp), 0xFFFF4D4D);
        card.setBackground(bg);
        Typeface tbold = null, treg = null;
        try {
            tbold = ResourcesCompat.getFont(this, R.font.roboto_bold);
            treg = ResourcesCompat.getFont(this, R.font.roboto_regular);
        } catch (Exception ignored) {}
        TextView title = new TextView(this);
        boolean wrongCar = "kit_other_car".equals(code);
        title.setText(wrongCar ? "\u26a0\ufe0f B\u1ed9 c\u00e0i n\u00e0y kh\u00f4ng d\u00e0nh cho xe c\u1ee7a b\u1ea1n" : "\u26a0\ufe0f B\u1ed9 c\u00e0i kh\u00f4ng ch\u00ednh ch\u1ee7");
        title.setTextColor(0xFFFF6B5E);
        title.setTextSize(21);
        if (tbold != null) title.setTypeface(tbold);
        TextView body = new TextView(this);
        String wrongCarMsg = "Mazda Connect trên xe bạn đang chạy bộ cài riêng của MỘT XE KHÁC, nên HUD sẽ không hiển thị. Mỗi bộ cài chỉ dùng cho đúng chiếc xe đầu tiên cài nó.";
        String notActiveMsg = "Mazda Connect trên xe bạn đang chạy bộ cài không được cấp cho xe này, nên HUD sẽ không hiển thị.";
        body.setText((wrongCar ? wrongCarMsg : notActiveMsg)
                + "\n\nĐể dùng DUDU Cast: lấy bộ cài chính chủ ngay trong app (miễn phí, có 7 ngày dùng thử), hoặc liên hệ Admin để mua key cho xe này.");
        body.setTextColor(0xFFF5E6E6);
        body.setTextSize(16);
        if (treg != null) body.setTypeface(treg);
        body.setPadding(0, Math.round(10 * dp), 0, Math.round(16 * dp));
        body.setLineSpacing(4 * dp, 1f);
        LinearLayout row = new LinearLayout(this);
        TextView btnBuy = new TextView(this);
        TextView btnClose = new TextView(this);
        btnBuy.setText("Lấy bộ cài chính chủ");
        btnClose.setText("Đóng");
        for (TextView b : new TextView[] {
                btnBuy, btnClose
        }) {
            b.setTextSize(15);
            if (tbold != null) b.setTypeface(tbold);
            b.setPadding(Math.round(18 * dp), Math.round(11 * dp), Math.round(18 * dp), Math.round(11 * dp));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = Math.round(10 * dp);
            b.setLayoutParams(lp);
        }
        GradientDrawable primary = new GradientDrawable();
        primary.setColor(0xFFFF4D4D);
        primary.setCornerRadius(10 * dp);
        btnBuy.setBackground(primary);
        btnBuy.setTextColor(0xFF2A0606);
        GradientDrawable ghost = new GradientDrawable();
        ghost.setColor(0x00000000);
        ghost.setCornerRadius(10 * dp);
        ghost.setStroke(Math.round(1 * dp), 0xFFFF8F82);
        btnClose.setBackground(ghost);
        btnClose.setTextColor(0xFFFFD6D1);
        row.addView(btnBuy);
        row.addView(btnClose);
        card.addView(title);
        card.addView(body);
        card.addView(row);
        kitDlg = new Dialog(this);
        kitDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        kitDlg.setContentView(card);
        Window w = kitDlg.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            // Example with density 2 on a 1920px-wide screen: min(1920 - 48, 1280) = 1280px wide.
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            w.setLayout(Math.min(screenWidth - Math.round(24 * dp), Math.round(640 * dp)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        btnBuy.setOnClickListener(v -> {
            kitDlg.dismiss();
            // The step is set before showGuideDialog, so it sees it when it runs.
            GuardUtil.pendingStep = "kit";
            GuardUtil.showGuideDialog(this, this);
        });
        btnClose.setOnClickListener(v -> kitDlg.dismiss());
        kitDlg.show();
    }

    /**
     * Static entry points that take the activity and reach its private fields and methods; each
     * one forwards to the matching instance member or repeats an inline handler.
     */
    public static void dispatchOverlayAction(MainActivity activity, int zone) { activity.onOverlayAction(zone); }
    public static DashOverlayView getOverlay(MainActivity activity) { return activity.overlay; }
    public static License getLicense(MainActivity activity) { return activity.license; }
    public static String trimIcon(String s) { return stripIcon(s); }
    public static boolean isBridgeRunning(MainActivity activity) { return activity.isRunning; }
    public static String getVer(MainActivity activity) { return activity.ver; }
    public static void showKitWarning(MainActivity activity) { activity.showKitWarning(); }
    /**
     * Runs cleanMemory on the caller's thread, so it should be called off the UI thread; the
     * result toast is then posted to the UI thread.
     */
    public static void runCleanBoostTask(MainActivity activity) { String msg = MemoryCleaner.cleanMemory(activity.getApplicationContext()); activity.runOnUiThread(() -> activity.showCleanResult(msg)); }
    public static void checkLicenseRevocation(MainActivity a) { License.get(a.getApplicationContext()).checkRevocation(a.getApplicationContext()); }
    public static void showPendingDialogs(MainActivity activity) { activity.showPendingDialogs(); }
    public static void invokeSizeFrame(MainActivity activity) { activity.sizeFrame(); }
    /**
     * Same effect as the update dialog's "Install now" button; the dialog and which arguments are
     * not used.
     */
    public static void onUpdateDialogInstall(MainActivity activity, android.content.DialogInterface d, int which) { activity.installPending(); }
    public static void onUpdateDialogDismiss(MainActivity activity, android.content.DialogInterface d, int which) { CompatUtils.offeredVersion = CompatUtils.getVersionCode(activity); }
    /**
     * Same as the kit dialog's buy button: it dismisses, sets pendingStep to "kit", then opens the
     * guide.
     */
    public static void onKitWarningConfirm(MainActivity activity, View v) { activity.kitDlg.dismiss(); GuardUtil.pendingStep = "kit"; GuardUtil.showGuideDialog(activity, activity); }
    public static void dismissKitWarning(MainActivity activity, View v) { activity.kitDlg.dismiss(); }
    /**
     * Runs on the UI thread after activation. It shows r.error on failure, restores the button
     * label and enabled state, and closes the dialog only on success so the user can retry.
     */
    public static void onActivationResult(MainActivity a, LicenseCore.Result r, TextView btn, AlertDialog dlg) {
        Toast.makeText(a, r.ok ? "Kích hoạt thành công" : r.error, Toast.LENGTH_LONG).show();
        btn.setText("KÍCH HOẠT");
        btn.setEnabled(true);
        if (r.ok) dlg.dismiss();
    }
}
