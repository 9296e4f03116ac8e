package com.calvadex.commonui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import backend.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Android host's part for tests and the walk runner: starts the backend stand-in on a free
 * port (before the app reads its base URL), launches activities, follows the intents the app
 * starts, delivers results, lets the main looper run while network answers arrive, finds views by
 * id or text in the top activity or dialog, and reads or draws the screen.
 */
public class AppHost {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> outside = new ArrayList<>();

    /**
     * As Android does, a bound or started service of the app is created once and hands its own
     * binder to whoever binds it.
     */
    public AppHost() {
        try {
            PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_SERVICES);
            for (ServiceInfo si : info.services) {
                if (si.name.contains("Firebase")) continue;
                Intent intent = new Intent().setClassName(app(), si.name);
                IBinder binder = service(intent).onBind(intent);
                shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), si.name), binder);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private Service service(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        Service s = services.get(name);
        if (s == null) {
            s = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().get();
            services.put(name, s);
        }
        return s;
    }

    /** The backend stand-in that the app talks to (started by AppTestRunner). */
    public static BackendServer server() {
        return AppTestRunner.server();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What a user grants when asked: every permission the app requests, no battery optimisation. */
    public static void grantAll() {
        Application app = app();
        shadowOf(app).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_BACKGROUND_LOCATION", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN", "android.permission.CAMERA",
                "android.permission.POST_NOTIFICATIONS");
        ShadowPowerManager power = shadowOf((PowerManager) app.getSystemService(Application.POWER_SERVICE));
        power.setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    /** The phone's last known GPS fix, where the app's location requests start. */
    public static void placePhone(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setAccuracy(5f);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /**
     * An account on the backend stand-in (as a registration would leave it), logged in through
     * the app's own login screen: returns the screen that opens after it (MainActivity).
     */
    public Activity signIn(String email, String password) {
        addAccount(email, password);
        return logIn(email, password);
    }

    /** An account on the backend stand-in, as a registration would leave it (nickname: the e-mail's name). */
    public static String addAccount(String email, String password) {
        return server().state().addUser(email, md5(password), email.substring(0, email.indexOf('@')));
    }

    /** An account already on the server, logged in through the login screen (e.g. a second one). */
    public Activity logIn(String email, String password) {
        launch(com.calvadex.commonui.login.LoginActivity.class);
        type(byId("account_et"), email);
        type(byId("password_et"), password);
        tap(byId("agreement_check_img"));
        tap(byId("btn_login"));
        settle(1500);
        return current();
    }

    /** The MD5 (lower-case hex) of a password, as the app sends it and the server stores it. */
    public static String md5(String text) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) b.append(String.format("%02x", x));
            return b.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends Activity> T launch(Class<T> cls) {
        return launch(new Intent(app(), cls));
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty()) top().pause().stop();
            ActivityController<T> controller = Robolectric.buildActivity(cls, delivered(intent)).setup();
            stack.add(controller);
            settle(200);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * As Android does, the started screen gets its own copy of the intent: the extras go through
     * a Parcel (a Serializable bean arrives as a new object), read with the app's class loader.
     */
    private static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(app().getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    public Activity current() {
        return stack.isEmpty() ? null : top().get();
    }

    /**
     * Closes every screen of the test, top first, as leaving the app would: each activity is
     * destroyed, so its fragments leave the event bus and don't answer a later test's events.
     */
    public void finishAll() {
        boolean top = true;
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
            if (top) c.pause().stop();
            c.destroy();
            top = false;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper for about {@code millis} (network answers come back on other threads
     * and are posted to it), then follows started activities and finished ones.
     */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            follow();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    /** Lets {@code millis} of app time pass (its delayed posts and timers), then settles. */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle(50);
    }

    private void follow() {
        Intent started;
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            try {
                service(started).onStartCommand(started, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        boolean changed = true;
        while (changed) {
            changed = false;
            // Robolectric hands the started activities back newest first: they open in the order they were started.
            List<Intent> opened = new ArrayList<>();
            for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) opened.add(0, next);
            for (Intent next : opened) {
                if (next.getComponent() != null) {
                    launch(next);
                    changed = true;
                } else {
                    outside.add(next);
                }
            }
            if (changed) continue;
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().isFinishing()) {
                    boolean wasTop = i == stack.size() - 1;
                    Activity finished = c.get();
                    c.pause().stop().destroy();
                    stack.remove(i);
                    if (wasTop && !stack.isEmpty()) {
                        Activity parent = top().get();
                        shadowOf(parent).receiveResult(finished.getIntent(),
                                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                        top().restart().resume();
                    }
                    changed = true;
                    break;
                }
            }
        }
    }

    /**
     * The page the screen's WebView was last told to load loads, as a browser would load it: it is
     * fetched from its URL and, when it is there (HTTP 200), the WebView's client hears that it
     * finished. Returns the page's HTML.
     */
    public String loadPage() {
        WebView web = find(current().getWindow().getDecorView(), WebView.class);
        if (web == null) throw new AssertionError("no web view on " + current());
        String url = shadowOf(web).getLastLoadedUrl();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (c.getResponseCode() != 200) throw new AssertionError(url + " answered " + c.getResponseCode());
            String html;
            try (InputStream in = c.getInputStream()) {
                html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
            settle(100);
            return html;
        } catch (IOException e) {
            throw new AssertionError(url + " did not load", e);
        }
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The intents the app started for other apps (a share sheet, a map app), oldest first. */
    public List<Intent> startedOutside() {
        return outside;
    }

    /** The dialog on top, if one shows. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The popup window on top (a menu or a bottom sheet), if one shows. */
    public static PopupWindow popup() {
        PopupWindow p = shadowOf(app()).getLatestPopupWindow();
        return p != null && p.isShowing() ? p : null;
    }

    /** The views a user sees now: the top dialog's, else the top activity's. */
    public View screen() {
        Dialog d = dialog();
        if (d != null) return d.getWindow().getDecorView();
        return current() == null ? null : current().getWindow().getDecorView();
    }

    public View byId(String name) {
        int id = app().getResources().getIdentifier(name, "id", app().getPackageName());
        View root = screen();
        View v = root == null || id == 0 ? null : root.findViewById(id);
        if (v == null && popup() != null && id != 0) v = popup().getContentView().findViewById(id);
        if (v == null && current() != null && id != 0) v = current().findViewById(id);
        if (v == null) throw new AssertionError("no view with id " + name);
        return v;
    }

    public View byText(String text) {
        View v = findText(screen(), text);
        if (v == null && popup() != null) v = findText(popup().getContentView(), text);
        if (v == null) throw new AssertionError("no view showing \"" + text + "\"");
        return v;
    }

    private static View findText(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps a view as a finger would: the view itself or its nearest clickable parent. */
    public void tap(View v) {
        View target = v;
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        (target.isClickable() ? target : v).performClick();
        settle(300);
    }

    public void type(View v, String text) {
        ((EditText) v).setText(text);
        settle(50);
    }

    /**
     * The user spends a while in another app (e.g. the phone's settings the app opened) and comes
     * back: the top screen stops and restarts, as Android does.
     */
    public void comeBack() {
        top().pause().stop();
        top().restart().resume();
        settle(300);
    }

    /** Rebuilds the top screen as Android does after a rotation: its state is saved and restored in a new activity. */
    public void recreate() {
        top().recreate();
        settle(300);
    }

    public void back() {
        Dialog d = dialog();
        if (d != null) d.onBackPressed();
        else if (current() != null) current().onBackPressed();
        settle(300);
    }

    /** The visible texts of the screen, in layout order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(current() == null ? null : current().getWindow().getDecorView(), out);
        Dialog d = dialog();
        if (d != null) collect(d.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
            CharSequence hint = ((TextView) v).getHint();
            if ((t == null || t.length() == 0) && hint != null) out.add("[" + hint + "]");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Draws the activity with the dialog over it into a PNG. */
    public void snapshot(File file) throws IOException {
        View root = current().getWindow().getDecorView();
        int w = 1080 / 2, h = 1920 / 2;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        draw(root, canvas, w, h, View.MeasureSpec.EXACTLY);
        Dialog d = dialog();
        if (d != null) {
            canvas.drawColor(0x66000000);
            draw(d.getWindow().getDecorView(), canvas, w, h, View.MeasureSpec.AT_MOST);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Lays the view out at the picture's width and draws it; a shorter one (a dialog) centred. */
    private static void draw(View v, Canvas canvas, int w, int h, int heightMode) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, heightMode));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        int save = canvas.save();
        canvas.translate(0, (h - v.getMeasuredHeight()) / 2f);
        v.draw(canvas);
        canvas.restoreToCount(save);
    }
}
