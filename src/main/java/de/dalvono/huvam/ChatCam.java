/*
 * Runs a full-screen photo capture screen for the chat on the android.hardware.Camera API: live
 * preview, tap to focus, flash and camera switching, a shot, then a review overlay with retake or
 * done. A caller runs start, which clears the previous result, and later reads camResult, which
 * returns the value that done stored under "cam" and then clears it. Camera opening waits for both
 * onResume and the camera permission, and each open goes through startPreview and openCam. The
 * taken JPEG is written to one fixed file by a background thread under fileLock, while every other
 * method runs on the main thread. The flags finished, review, busy and live, plus the generation
 * counters, decide which actions are still allowed at any moment.
 */
package de.dalvono.huvam;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

// Встроенная камера чата.
public class ChatCam extends Activity {

    /**
     * Every call returns the same path, so start, saved, retake, accept and done all act on one
     * pending shot file.
     */
    static File file(Context c) { return new File(c.getNoBackupFilesDir(), "chatcam.jpg"); }

    /**
     * Calls Media.wipe on the shot file and stores "" under "cam", so camResult returns nothing
     * until this activity records a new result through done. NEW_TASK is added only for a
     * non-Activity context, because Android needs that flag to start an activity from one.
     */
    public static void start(Context c) {
        Media.wipe(file(c));
        SharedPreferences p = c.getSharedPreferences("huvam", MODE_PRIVATE);
        p.edit().putString("cam", "").apply();
        Intent i = new Intent(c, ChatCam.class);
        if(!(c instanceof Activity))
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(i);
    }

    /**
     * Returns "" while nothing is pending, "-" after cancel or failure, or an absolute path after
     * accept. A non-empty value is reset to "", so a second call returns "".
     */
    public static String camResult(Context c) {
        SharedPreferences p = c.getSharedPreferences("huvam", MODE_PRIVATE);
        String r = p.getString("cam", "");
        if(r.length() > 0)
            c.getSharedPreferences("huvam", MODE_PRIVATE).edit().putString("cam", "").apply();
        return r;
    }

    /**
     * Bound to the main looper, so the save result, the 3 s focus reset and the 8 s shot watchdog
     * all run on the UI thread alongside the other state changes.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Serialises writes by the save thread with the Media.wipe calls from retake and done, so a
     * file cannot be wiped halfway through being written.
     */
    private final Object fileLock = new Object();
    private TextureView tv;
    /**
     * Longest allowed side of the chosen picture size, in pixels; openCam skips larger sizes.
     */
    static final int MAX_SIDE = 4032;
    private FrameLayout root, top, bottom, reviewBox;
    private Button flashBtn;
    private ImageView shot;
    private Camera cam;
    /**
     * wantShot queues a shot until the first preview frame arrives; live is set by that frame;
     * busy blocks controls while a picture is in flight; review is set while the shot is shown;
     * finished is set once by done and stops every later action.
     */
    private boolean wantShot, live, busy, resumed, permOk, finished, review;
    /**
     * camId -1 means no camera chosen yet. pw and ph are the preview size as the camera reports
     * it, orient is the device rotation snapped to 0, 90, 180 or 270, and dispOrient is the value
     * passed to setDisplayOrientation.
     */
    private int camId = -1, pw = 0, ph = 0, orient, dispOrient;
    private String flash = Camera.Parameters.FLASH_MODE_OFF;
    /**
     * Generation counters: a delayed task keeps the value it saw and acts only if it is still
     * current, so a newer shot, tap or camera release cancels older pending tasks.
     */
    private int shots, focusGen;
    private Icon cancel, shutter, flip;
    private OrientationEventListener orientationListener;

    /**
     * Rounds to the nearest pixel, e.g. 18 dp at density 2.75 gives 49.5 + 0.5, truncated to 50.
     */
    private int dp(float d) { return (int)(d * getResources().getDisplayMetrics().density + 0.5f); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Adds whatever flag Sys.secureFlag returns, together with keeping the screen on while the
        // preview runs.
        getWindow().addFlags(Sys.secureFlag() | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        tv = new TextureView(this);
        root.addView(tv, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Focus is requested on finger lift; returning true consumes the whole gesture so that the
        // ACTION_UP is delivered here.
        tv.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                if(e.getAction() == MotionEvent.ACTION_UP) focusAt(e.getX(), e.getY());
                return true;
            }
        });

        top = new FrameLayout(this);
        flashBtn = new Button(this);
        flashBtn.setAllCaps(false);
        flashBtn.setTextColor(0xFFFFFFFF);
        flashBtn.setTextSize(15);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0x66000000);
        gd.setCornerRadius(dp(18));
        flashBtn.setBackground(gd);
        flashBtn.setPadding(dp(14), 0, dp(14), 0);
        flashBtn.setMinHeight(0);
        flashBtn.setMinimumHeight(0);
        // Stays hidden until openCam finds at least two usable flash modes.
        flashBtn.setVisibility(View.GONE);
        flashBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { nextFlash(); } });
        top.addView(flashBtn, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, dp(36), Gravity.CENTER));
        root.addView(top, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(64), Gravity.TOP));

        bottom = new FrameLayout(this);
        bottom.setBackgroundColor(0x66000000);
        cancel = new Icon(this, Icon.CLOSE);
        cancel.setContentDescription(Tx.T(this, "droid.camCancel", "Отмена"));
        cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { done("-"); } });
        bottom.addView(cancel, new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.LEFT | Gravity.CENTER_VERTICAL));
        shutter = new Icon(this, Icon.SHUTTER);
        shutter.setContentDescription(Tx.T(this, "droid.camShoot", "Снять"));
        shutter.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { shoot(); } });
        bottom.addView(shutter, new FrameLayout.LayoutParams(dp(76), dp(76), Gravity.CENTER));
        flip = new Icon(this, Icon.FLIP);
        flip.setContentDescription(Tx.T(this, "droid.camSwitch", "Сменить камеру"));
        flip.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { switchCam(); } });
        // Shown only when the device reports more than one camera; switchCam repeats the same
        // check.
        flip.setVisibility(Camera.getNumberOfCameras() > 1 ? View.VISIBLE : View.INVISIBLE);
        bottom.addView(flip, new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        root.addView(bottom, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, dp(120), Gravity.BOTTOM));

        reviewBox = new FrameLayout(this);
        // Being clickable, the overlay takes the touches itself, so taps during review never reach
        // the preview's focus listener below it.
        reviewBox.setClickable(true);
        reviewBox.setBackgroundColor(0xFF000000);
        shot = new ImageView(this);
        shot.setScaleType(ImageView.ScaleType.FIT_CENTER);
        reviewBox.addView(shot, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout rev = new LinearLayout(this);
        rev.setOrientation(LinearLayout.HORIZONTAL);
        rev.setGravity(Gravity.CENTER);
        rev.setBackgroundColor(0x66000000);
        rev.setPadding(dp(16), dp(16), dp(16), dp(16));
        Button retake = new Button(this);
        retake.setText(Tx.T(this, "droid.camRetake", "Переснять"));
        retake.setAllCaps(false);
        retake.setTextColor(0xFFFFFFFF);
        retake.setTextSize(17);
        retake.setBackgroundColor(0x00000000);
        retake.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { retake(); } });
        LinearLayout.LayoutParams rp1 = new LinearLayout.LayoutParams(0, dp(52), 1f);
        rp1.setMargins(0, 0, dp(8), 0);
        rev.addView(retake, rp1);
        Button done = new Button(this);
        done.setText(Tx.T(this, "droid.camDone", "Готово"));
        done.setAllCaps(false);
        done.setTextColor(0xFFFFFFFF);
        done.setTextSize(17);
        GradientDrawable gdb = new GradientDrawable();
        gdb.setColor(0xFF2F6F4F);
        gdb.setCornerRadius(dp(24));
        done.setBackground(gdb);
        done.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { accept(); } });
        LinearLayout.LayoutParams rp2 = new LinearLayout.LayoutParams(0, dp(52), 1f);
        rp2.setMargins(dp(8), 0, 0, 0);
        rev.addView(done, rp2);
        reviewBox.addView(rev, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        reviewBox.setVisibility(View.GONE);
        root.addView(reviewBox, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Moves the controls clear of the system bars and grows each bar by its inset, e.g. a 63
        // px top inset makes the top bar dp(64) + 63 high. Child 1 of reviewBox is the button row,
        // added after the image.
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            public WindowInsets onApplyWindowInsets(View v, WindowInsets in) {
                top.setPadding(0, in.getSystemWindowInsetTop(), 0, 0);
                bottom.setPadding(dp(24), 0, dp(24), in.getSystemWindowInsetBottom());
                ((FrameLayout.LayoutParams)top.getLayoutParams()).height = dp(64) + in.getSystemWindowInsetTop();
                ((FrameLayout.LayoutParams)bottom.getLayoutParams()).height = dp(120) + in.getSystemWindowInsetBottom();
                reviewBox.getChildAt(1).setPadding(dp(16), dp(16), dp(16), dp(16) + in.getSystemWindowInsetBottom());
                return in;
            }
        });
        // Side padding used before any insets have been delivered.
        bottom.setPadding(dp(24), 0, dp(24), 0);

        setContentView(root);
        // Snaps degrees to the nearest quarter turn: 130 gives 175 / 90 * 90 = 90, and 350 gives
        // 360, then % 360 = 0. Icons turn by -rot, moved into (-180, 180] so that 270 becomes +90
        // and they rotate the short way. orient later feeds rotation() for the saved image.
        orientationListener = new OrientationEventListener(this) {
            @Override public void onOrientationChanged(int o) {
                if(o == OrientationEventListener.ORIENTATION_UNKNOWN) return;
                int rot = ((o + 45) / 90 * 90) % 360;
                if(rot == orient) return;
                orient = rot;
                float rr = -rot; if(rr < -180) rr += 360;
                View[] ctrls = new View[]{cancel, flip, flashBtn};
                for(View v : ctrls) v.animate().rotation(rr).setDuration(200).start();
            }
        };
        // When the permission is already granted only permOk is set here; onResume then opens the
        // camera.
        if(checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);
        else
            permOk = true;
    }

    /**
     * Only the first result is read, since only the camera permission is requested. Denial or an
     * empty result finishes with "-". A grant that arrives while resumed opens the camera here,
     * because onResume has already run without permOk.
     */
    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        if(res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) {
            permOk = true;
            if(resumed && !review) startPreview();
        } else
            done("-");
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        if(orientationListener.canDetectOrientation()) orientationListener.enable();
        // The camera stays closed during review and after finish; retake reopens it.
        if(permOk && !finished && !review) startPreview();
    }

    @Override protected void onPause() {
        super.onPause();
        resumed = false;
        orientationListener.disable();
        // The camera is released on every pause and reopened on the next resume.
        releaseCam();
    }

    @Override protected void onStop() {
        super.onStop();
        // Leaving the screen for any reason other than a configuration change ends it as a cancel,
        // and done then wipes the file.
        if(!isChangingConfigurations()) done("-");
    }

    @Override public void onBackPressed() { done("-"); }

    /**
     * Volume and camera keys work as a shutter; a repeat count of 0 fires only once per press, and
     * the events are consumed on both down and up so the volume does not change.
     */
    @Override public boolean onKeyDown(int key, KeyEvent e) {
        if(key == KeyEvent.KEYCODE_VOLUME_UP || key == KeyEvent.KEYCODE_VOLUME_DOWN
                || key == KeyEvent.KEYCODE_CAMERA) {
            if(e.getRepeatCount() == 0 && !review) shoot();
            return true;
        }
        return super.onKeyDown(key, e);
    }

    @Override public boolean onKeyUp(int key, KeyEvent e) {
        if(key == KeyEvent.KEYCODE_VOLUME_UP || key == KeyEvent.KEYCODE_VOLUME_DOWN
                || key == KeyEvent.KEYCODE_CAMERA) return true;
        return super.onKeyUp(key, e);
    }

    /**
     * Returns early while a camera is already open. If the surface already exists the camera opens
     * at once; otherwise onSurfaceTextureAvailable opens it, and it rechecks every flag because it
     * can arrive after a pause or finish.
     */
    private void startPreview() {
        if(cam != null || finished) return;
        tv.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int hh) {
                if(permOk && resumed && !finished && !review && cam == null)
                    openCam(st);
            }
            public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int hh) { fit(); }
            // Returning true lets the TextureView release the SurfaceTexture, so the camera is
            // released before it goes away.
            public boolean onSurfaceTextureDestroyed(SurfaceTexture st) { releaseCam(); return true; }
            // Runs on every frame, but firstFrame acts only once per open, because live stays true
            // until releaseCam.
            public void onSurfaceTextureUpdated(SurfaceTexture st) { firstFrame(); }
        });
        if(tv.isAvailable()) openCam(tv.getSurfaceTexture());
    }

    /**
     * Fires a shot queued by shoot before the preview was running, such as a volume key pressed
     * during startup.
     */
    private void firstFrame() {
        if(live || cam == null) return;
        live = true;
        if(wantShot) {
            wantShot = false;
            shoot();
        }
    }

    /**
     * Any exception here, including Camera.open failing when another app holds the camera, goes to
     * fail and ends the activity.
     */
    private void openCam(SurfaceTexture st) {
        try {
            int n = Camera.getNumberOfCameras();
            if(n == 0) { fail(); return; }
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The first open takes the first back-facing camera, or id 0 when none faces back;
            // later opens keep the id set by switchCam.
            if(camId < 0) {
                camId = 0;
                for(int i = 0; i < n; i++) {
                    Camera.getCameraInfo(i, info);
                    if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { camId = i; break; }
                }
            }
            Camera.getCameraInfo(camId, info);
            front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            cam = Camera.open(camId);
            cam.setErrorCallback(new Camera.ErrorCallback() {
                public void onError(int e, Camera c) { if(!finished) fail(); }
            });
            Camera.Parameters p = cam.getParameters();
            Camera.Size pic = null;
            // Picks the largest area whose longer side is at most MAX_SIDE, with area products
            // taken in long, e.g. 4032x3024 is kept and 4608x3456 is skipped.
            for(Camera.Size s : p.getSupportedPictureSizes()) {
                if(Math.max(s.width, s.height) > MAX_SIDE) continue;
                if(pic == null || (long)s.width * s.height > (long)pic.width * pic.height) pic = s;
            }
            // Falls back to the current size when every listed size is over the limit.
            if(pic == null) pic = p.getPictureSize();
            p.setPictureSize(pic.width, pic.height);
            p.setPictureFormat(ImageFormat.JPEG);
            p.setJpegQuality(92);
            // The camera writes an unrotated JPEG; the captured rot and mir are applied later in
            // saved and preview.
            p.setRotation(0);
            // The preview size matches the picture aspect, longer side at most 1920, and
            // differences within 0.01 count as a tie broken by larger area. For a 4032x3024
            // picture (aspect 1.333), 1440x1080 (difference 0) beats 1920x1080 (0.444), and beats
            // 640x480 on area.
            float pa = (float)pic.width / pic.height;
            Camera.Size pv = null;
            float best = Float.MAX_VALUE;
            for(Camera.Size s : p.getSupportedPreviewSizes()) {
                if(Math.max(s.width, s.height) > 1920) continue;
                float a = Math.abs((float)s.width / s.height - pa);
                if(pv == null || a < best - 0.01f ||
                        (Math.abs(a - best) <= 0.01f &&
                        (long)s.width * s.height > (long)pv.width * pv.height)) {
                    pv = s;
                    best = a;
                }
            }
            if(pv == null) pv = p.getPreviewSize();
            p.setPreviewSize(pv.width, pv.height);
            pw = pv.width;
            ph = pv.height;
            // Continuous picture focus is preferred, then auto; otherwise the camera keeps its
            // default mode.
            List<String> fm = p.getSupportedFocusModes();
            if(fm != null && fm.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            else if(fm != null && fm.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            // With fewer than two of off, auto and on supported the button is hidden. A remembered
            // mode the new camera lacks falls back to off, e.g. after switching away from a camera
            // that offered auto.
            List<String> fl = flashModes(p);
            if(fl.size() > 1) {
                if(!fl.contains(flash)) flash = Camera.Parameters.FLASH_MODE_OFF;
                p.setFlashMode(flash);
                flashBtn.setVisibility(View.VISIBLE);
                flashBtn.setText(flashText(flash));
            } else
                flashBtn.setVisibility(View.GONE);
            cam.setParameters(p);
            int rot;
            switch(getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90: rot = 90; break;
                case Surface.ROTATION_180: rot = 180; break;
                case Surface.ROTATION_270: rot = 270; break;
                default: rot = 0;
            }
            // Front cameras are mirrored, so their sum is negated. Back sensor 90 at display
            // rotation 0 gives 90; front sensor 270 at rotation 0 gives 360 - 270 = 90.
            int d = front ? (360 - (info.orientation + rot) % 360) % 360
                    : (info.orientation - rot + 360) % 360;
            dispOrient = d;
            cam.setDisplayOrientation(d);
            cam.setPreviewTexture(st);
            cam.startPreview();
            fit();
            // Cleared because a new camera has nothing in flight.
            busy = false;
        } catch(Exception e) { fail(); }
    }

    private void fail() {
        releaseCam();
        // The application context is used because the activity finishes right after the toast.
        Toast.makeText(getApplicationContext(),
                Tx.T(this, "droid.camFail", "Не удалось открыть камеру"),
                Toast.LENGTH_LONG).show();
        done("-");
    }

    private boolean front;

    /**
     * Center-crop: the TextureView stretches the preview to the view, and this matrix restores its
     * aspect while still filling the view. View 1080x2160 with preview 1440x1080 at dispOrient 90
     * gives fw 1080, fh 1440, s = max(1, 1.5) = 1.5, so x scales by 1.5 and y by 1, and the extra
     * width is cropped evenly about the centre.
     */
    private void fit() {
        int vw = tv.getWidth(), vh = tv.getHeight();
        if(vw == 0 || vh == 0 || pw == 0 || ph == 0) return;
        boolean swap = (dispOrient == 90 || dispOrient == 270);
        float fw = swap ? ph : pw, fh = swap ? pw : ph;
        float s = Math.max((float)vw / fw, (float)vh / fh);
        Matrix m = new Matrix();
        m.setScale(fw * s / vw, fh * s / vh, vw / 2f, vh / 2f);
        tv.setTransform(m);
    }

    /**
     * Keeps only off, auto and on, in that fixed order, which is also the cycle order in
     * nextFlash; other supported modes are left out. A camera with no flash list yields an empty
     * list.
     */
    private static List<String> flashModes(Camera.Parameters p) {
        List<String> r = new ArrayList<String>();
        List<String> sup = p.getSupportedFlashModes();
        if(sup == null) return r;
        String[] all = new String[]{Camera.Parameters.FLASH_MODE_OFF,
                Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON};
        for(String m : all) if(sup.contains(m)) r.add(m);
        return r;
    }

    private String flashText(String m) {
        if(Camera.Parameters.FLASH_MODE_AUTO.equals(m))
            return Tx.T(this, "droid.camFlashAuto", "Вспышка: авто");
        if(Camera.Parameters.FLASH_MODE_ON.equals(m))
            return Tx.T(this, "droid.camFlashOn", "Вспышка: вкл");
        return Tx.T(this, "droid.camFlashOff", "Вспышка: выкл");
    }

    /**
     * Steps to the next mode and wraps: with [off, auto, on] and flash on, index 2 gives (2 + 1) %
     * 3 = 0, so off. A mode not in the list gives indexOf -1 and so index 0.
     */
    private void nextFlash() {
        if(cam == null || busy) return;
        try {
            Camera.Parameters p = cam.getParameters();
            List<String> fl = flashModes(p);
            if(fl.size() < 2) return;
            int at = fl.indexOf(flash);
            flash = fl.get((at + 1) % fl.size());
            p.setFlashMode(flash);
            cam.setParameters(p);
            flashBtn.setText(flashText(flash));
        } catch(Exception e) {}
    }

    /**
     * Looks for the next id after the current one, wrapping, that faces the other way; if none
     * does, it takes the next id. With 0 back, 1 back and 2 front, starting at 0 it checks 1, then
     * picks 2. The new camera opens through startPreview, with live reset so shots queue
     * meanwhile.
     */
    private void switchCam() {
        int n = Camera.getNumberOfCameras();
        if(n < 2 || busy || review || finished) return;
        Camera.CameraInfo cur = new Camera.CameraInfo(), other = new Camera.CameraInfo();
        Camera.getCameraInfo(camId, cur);
        int next = (camId + 1) % n;
        for(int i = 1; i < n; i++) {
            int id = (camId + i) % n;
            Camera.getCameraInfo(id, other);
            if(other.facing != cur.facing) { next = id; break; }
        }
        releaseCam();
        camId = next;
        startPreview();
    }

    /**
     * Camera focus areas use -1000..1000. The forward matrix takes those units to view pixels
     * (mirror for front, rotate by dispOrient, scale 2000 units to the view size, centre, then
     * fit's transform), and its inverse maps the touch back. Clamping the centre to ±900 keeps the
     * 200-unit square inside range; a tap at the view centre with the back camera gives Rect(-100,
     * -100, 100, 100).
     */
    private void focusAt(float x, float y) {
        if(cam == null || busy) return;
        try {
            Camera.Parameters p = cam.getParameters();
            List<String> fm = p.getSupportedFocusModes();
            if(p.getMaxNumFocusAreas() < 1 || fm == null || !fm.contains(Camera.Parameters.FOCUS_MODE_AUTO)) return;
            int vw = tv.getWidth(), vh = tv.getHeight();
            Matrix m = new Matrix();
            m.setScale(front ? -1f : 1f, 1f);
            m.postRotate(dispOrient);
            m.postScale(vw / 2000f, vh / 2000f);
            m.postTranslate(vw / 2f, vh / 2f);
            m.postConcat(tv.getTransform(null));
            Matrix inv = new Matrix();
            if(!m.invert(inv)) return;
            float[] pt = new float[]{x, y};
            inv.mapPoints(pt);
            int cx = clamp((int)pt[0], -900, 900);
            int cy = clamp((int)pt[1], -900, 900);
            List<Camera.Area> areas = new ArrayList<Camera.Area>();
            areas.add(new Camera.Area(new Rect(cx - 100, cy - 100, cx + 100, cy + 100), 1000));
            // Any running focus is stopped before switching to auto with the new areas.
            cam.cancelAutoFocus();
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            p.setFocusAreas(areas);
            if(p.getMaxNumMeteringAreas() > 0) p.setMeteringAreas(areas);
            cam.setParameters(p);
            // Three seconds after focusing ends, continuous focus comes back unless a newer tap, a
            // shot or a camera release has changed focusGen in the meantime.
            final int gen = ++focusGen;
            cam.autoFocus(new Camera.AutoFocusCallback() {
                public void onAutoFocus(boolean ok, Camera c) {
                    h.postDelayed(new Runnable() { public void run() {
                        if(gen == focusGen) backToContinuous();
                    } }, 3000);
                }
            });
        } catch(Exception e) {}
    }

    private static int clamp(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }

    /**
     * Clears the areas and goes back to continuous focus; does nothing while a picture is in
     * flight, without a camera, or when continuous mode is unsupported.
     */
    private void backToContinuous() {
        if(cam == null || busy) return;
        try {
            Camera.Parameters p = cam.getParameters();
            List<String> fm = p.getSupportedFocusModes();
            if(fm == null || !fm.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) return;
            cam.cancelAutoFocus();
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            p.setFocusAreas(null);
            if(p.getMaxNumMeteringAreas() > 0) p.setMeteringAreas(null);
            cam.setParameters(p);
        } catch(Exception e) {}
    }

    /**
     * Without a running preview the shot is only queued for firstFrame. Otherwise focusGen is
     * bumped to drop a pending focus reset, and rotation and mirroring are captured at the moment
     * of the press.
     */
    private void shoot() {
        if(busy || review || finished) return;
        if(cam == null || !live) {
            wantShot = true;
            return;
        }
        wantShot = false;
        busy = true;
        focusGen++;
        final int rot = rotation();
        final boolean mir = front;
        final int gen = ++shots;
        // Watchdog: if after 8 s this is still the latest shot and it has neither finished nor
        // failed, the camera is reopened so the screen does not stay blocked.
        h.postDelayed(new Runnable() { public void run() {
            if(gen == shots && busy && !review && !finished) {
                releaseCam();
                startPreview();
            }
        } }, 8000);
        try {
            cam.takePicture(new Camera.ShutterCallback() { public void onShutter() { } }, null,
                    new Camera.PictureCallback() {
                        public void onPictureTaken(final byte[] data, Camera c) {
                            saved(data, rot, mir);
                        }
                    });
        } catch(Exception e) { busy = false; }
    }

    /**
     * Degrees that turn the captured image upright, from the sensor orientation and the device
     * orientation; the front camera subtracts. Back sensor 90 gives 90 at orient 0 and 180 at
     * orient 90; front sensor 270 at orient 90 gives 180.
     */
    private int rotation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(camId, info);
        if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            return (info.orientation - orient + 360) % 360;
        return (info.orientation + orient) % 360;
    }

    // Сохраняет в фоне и показывает кадр для оценки.
    private void saved(final byte[] data, final int rot, final boolean mir) {
        // The root size is read here on the main thread because the worker thread uses it for the
        // preview bitmap.
        final File f = file(this);
        final int sw = root.getWidth(), sh = root.getHeight();
        new Thread(new Runnable() { public void run() {
            boolean ok;
            synchronized(fileLock) {
                // Checking finished under the lock keeps a shot from being written after done has
                // wiped the file.
                if(finished) return;
                try {
                    // The written bytes are small(data) passed with Jpeg.exif(rot, mir) through
                    // Jpeg.orient, and Media.wipe runs on the old file first.
                    byte[] out = Jpeg.orient(small(data), Jpeg.exif(rot, mir));
                    Media.wipe(f);
                    FileOutputStream fos = new FileOutputStream(f);
                    try {
                        fos.write(out);
                        // Forces the bytes to storage before the path can be handed out by accept.
                        fos.getFD().sync();
                    } finally { fos.close(); }
                    ok = true;
                } catch(Exception e) {
                    Media.wipe(f);
                    ok = false;
                }
            }
            // Decoded outside the lock from the full-size data, so a slow decode does not hold up
            // retake or done.
            final Bitmap bmp = ok ? preview(data, rot, mir, sw, sh) : null;
            final boolean good = ok;
            h.post(new Runnable() { public void run() {
                // Finishing while the save ran means the shot is no longer wanted, so the file is
                // wiped again here.
                if(finished) {
                    synchronized(fileLock) { Media.wipe(f); }
                    return;
                }
                busy = false;
                if(!good) {
                    // The Camera API stops the preview after takePicture, so a failed save
                    // restarts it to let the user shoot again.
                    if(cam != null) try { cam.startPreview(); } catch(Exception e) {}
                    return;
                }
                review = true;
                shot.setImageBitmap(bmp);
                reviewBox.setVisibility(View.VISIBLE);
                // The camera stays closed during review; retake reopens it.
                releaseCam();
            } });
        } }).start();
    }

    // Уменьшенная копия JPEG для отправки.
    static byte[] small(byte[] data) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, o);
            int s = Jpeg.sendSample(o.outWidth, o.outHeight);
            if(s <= 1) return data;
            BitmapFactory.Options oo = new BitmapFactory.Options();
            oo.inSampleSize = s;
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, oo);
            if(bmp == null) return data;
            ByteArrayOutputStream bo = new ByteArrayOutputStream(data.length / 4);
            boolean done = bmp.compress(Bitmap.CompressFormat.JPEG, 92, bo);
            bmp.recycle();
            return done ? bo.toByteArray() : data;
        } catch(Throwable t) { return data; }
    }

    // Уменьшенная и повёрнутая версия снимка для окна оценки.
    static Bitmap preview(byte[] data, int rot, boolean mir, int w, int h) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, o);
            int s = Jpeg.sample(o.outWidth, o.outHeight, rot, w, h);
            BitmapFactory.Options oo = new BitmapFactory.Options();
            oo.inSampleSize = s;
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, oo);
            if(bmp == null || (rot == 0 && !mir)) return bmp;
            Matrix m = new Matrix();
            m.postRotate(rot);
            if(mir) m.postScale(-1, 1);
            Bitmap r = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            // createBitmap may return the same object when no change is needed, so only a distinct
            // source is recycled.
            if(r != bmp) bmp.recycle();
            return r;
        } catch(Throwable t) { return null; }
    }

    /**
     * Wipes the file under the lock so the discarded shot cannot be accepted, then hides the
     * overlay and reopens the camera.
     */
    private void retake() {
        if(finished) return;
        synchronized(fileLock) { Media.wipe(file(this)); }
        review = false;
        reviewBox.setVisibility(View.GONE);
        shot.setImageBitmap(null);
        startPreview();
    }

    /**
     * File.length returns 0 for a missing or empty file, and either case ends as a cancel.
     */
    private void accept() {
        File f = file(this);
        if(f.length() > 0)
            done(f.getAbsolutePath());
        else
            done("-");
    }

    /**
     * Can be called repeatedly; bumping focusGen drops pending focus resets, and clearing busy
     * disarms the shot watchdog.
     */
    private void releaseCam() {
        focusGen++;
        if(cam != null) {
            try { cam.stopPreview(); } catch(Exception e) {}
            try { cam.release(); } catch(Exception e) {}
            cam = null;
        }
        live = false;
        busy = false;
    }

    /**
     * Single exit that runs only once. Results not starting with "/", such as "-", wipe the file,
     * while a path keeps it for the caller; apply writes asynchronously.
     */
    private void done(String res) {
        if(finished) return;
        finished = true;
        releaseCam();
        if(!res.startsWith("/"))
            synchronized(fileLock) { Media.wipe(file(this)); }
        getSharedPreferences("huvam", MODE_PRIVATE).edit().putString("cam", res).apply();
        finish();
    }

    // Круглая кнопка, нарисованная поверх видео.
    static final class Icon extends View {
        static final int CLOSE = 0, SHUTTER = 1, FLIP = 2;
        private final int kind;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        Icon(Context c, int kind) {
            super(c);
            this.kind = kind;
            setClickable(true);
            setFocusable(true);
        }

        /**
         * The shutter is a white ring around a filled disc that turns grey while pressed. Other
         * kinds get a translucent disc, lighter when pressed, with white strokes: CLOSE draws an X
         * out to 38% of the radius, and any other kind draws two 140° arcs whose ends at 340° and
         * 160° carry arrowheads.
         */
        @Override protected void onDraw(Canvas cv) {
            float w = getWidth(), ht = getHeight(), cx = w / 2f, cy = ht / 2f;
            float r = Math.min(w, ht) / 2f;
            float dd = getResources().getDisplayMetrics().density;
            boolean pr = isPressed();
            if(kind == SHUTTER) {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(4f * dd);
                p.setColor(0xFFFFFFFF);
                cv.drawCircle(cx, cy, r - 2f * dd, p);
                p.setStyle(Paint.Style.FILL);
                p.setColor(pr ? 0xFFBFBFBF : 0xFFFFFFFF);
                cv.drawCircle(cx, cy, r - 8f * dd, p);
                return;
            }
            p.setStyle(Paint.Style.FILL);
            p.setColor(pr ? 0x99FFFFFF : 0x55000000);
            cv.drawCircle(cx, cy, r, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(2.5f * dd);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setColor(0xFFFFFFFF);
            float g = r * 0.38f;
            if(kind == CLOSE) {
                cv.drawLine(cx - g, cy - g, cx + g, cy + g, p);
                cv.drawLine(cx + g, cy - g, cx - g, cy + g, p);
            } else {
                RectF box = new RectF(cx - g * 1.2f, cy - g * 1.2f, cx + g * 1.2f, cy + g * 1.2f);
                cv.drawArc(box, 200f, 140f, false, p);
                cv.drawArc(box, 20f, 140f, false, p);
                p.setStyle(Paint.Style.FILL);
                arrow(cv, box, 340f, dd);
                arrow(cv, box, 160f, dd);
            }
        }

        /**
         * Draws a triangle of radius 5 dp on the arc end; the first vertex points along the
         * tangent (angle + 90°), the others sit 2.4 rad either side of it. Angles run clockwise
         * because canvas y points down.
         */
        private void arrow(Canvas cv, RectF box, float deg, float dd) {
            double rad = Math.toRadians(deg);
            float rr = box.width() / 2f;
            float px = (float)(box.centerX() + rr * Math.cos(rad));
            float py = (float)(box.centerY() + rr * Math.sin(rad));
            double t = rad + Math.PI / 2;
            Path pa = new Path();
            pa.moveTo(px + (float)(5 * dd * Math.cos(t)), py + (float)(5 * dd * Math.sin(t)));
            pa.lineTo(px + (float)(5 * dd * Math.cos(t + 2.4)),
                    py + (float)(5 * dd * Math.sin(t + 2.4)));
            pa.lineTo(px + (float)(5 * dd * Math.cos(t - 2.4)),
                    py + (float)(5 * dd * Math.sin(t - 2.4)));
            pa.close();
            cv.drawPath(pa, p);
        }

        /**
         * onDraw reads isPressed, so every state change has to trigger a redraw.
         */
        @Override protected void drawableStateChanged() {
            super.drawableStateChanged();
            invalidate();
        }
    }
}
