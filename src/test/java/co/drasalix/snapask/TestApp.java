package co.drasalix.snapask;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric as Android would: starts the stand-in server, runs the services the app
 * starts, follows the activities it starts, and reads, clicks and types on the screen a person sees.
 */
public class TestApp {
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
    private int toasts;
    private long downTime;

    /** Starts the stand-in backend and SMS server once per process; the build points the app at it. */
    public static void startServer() {
        stubserver.StubServer.start();
    }

    /** Runs each service the app has started, as Android would, until none is left. */
    public static void runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            runService(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The started services that stay until stopped, as a plain Service does, per application. */
    private static final Map<Application, Map<String, Service>> RUNNING = new WeakHashMap<>();

    /**
     * Creates the service and hands it the intent; an IntentService does its work on a worker thread, as on
     * Android, while the main looper goes on, until the work is done.
     */
    @SuppressWarnings("unchecked")
    private static void runService(final Intent intent) {
        try {
            String name = intent.getComponent().getClassName();
            Map<String, Service> running = RUNNING.get(RuntimeEnvironment.getApplication());
            if (running == null) {
                running = new HashMap<>();
                RUNNING.put(RuntimeEnvironment.getApplication(), running);
            }
            if (running.containsKey(name)) {
                running.get(name).onStartCommand(intent, 0, 1);
                return;
            }
            final Service service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().get();
            if (!(service instanceof IntentService)) {
                running.put(name, service);
                service.onStartCommand(intent, 0, 1);
                return;
            }
            final Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            m.setAccessible(true);
            final Throwable[] failure = new Throwable[1];
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        m.invoke(service, intent);
                    } catch (Exception e) {
                        failure[0] = e;
                    }
                }
            });
            worker.start();
            while (worker.isAlive()) {
                shadowOf(Looper.getMainLooper()).idle();
                worker.join(5);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (failure[0] != null) {
                throw new RuntimeException(failure[0]);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    public static TestApp launch() {
        return start(launcher());
    }

    private static Intent launcher() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Leaves the app, closing every screen, and opens it again from the home screen; the app's data stays. */
    public void reopen() {
        Dialog d = dialog();
        if (d != null) {
            d.dismiss();
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> a = stack.remove(i);
            a.get().finish();
            (stopped.remove(a) ? a : a.pause().stop()).destroy();
        }
        open(launcher());
        settle();
    }

    /** Starts the given activity of the app. */
    public static TestApp start(Intent intent) {
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        TestApp t = new TestApp();
        t.open(intent);
        t.settle();
        return t;
    }

    /**
     * The device's media scanner: for an app targeting below API 30, Android asks it about the file
     * a camera app is to write, and this one answers with the file's own address.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Starts the app's declared activity of that name, or full class name, as Android's activity manager does. */
    public void open(String name) throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        for (ActivityInfo a : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (a.name.equals(name) || a.name.endsWith("." + name)) {
                open(new Intent().setClassName(app, a.name));
                settle();
                return;
            }
        }
        throw new AssertionError("the app declares no activity " + name);
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        try {
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty()) {
                // the screen below goes to the background before the new one starts, as on Android, finishing or not
                stopped.add(stack.get(stack.size() - 1).pause().stop());
            }
            stack.add(Robolectric.buildActivity(c, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public Activity current() {
        return stack.get(stack.size() - 1).get();
    }

    /** Lets the app run: the main looper, its background tasks, started services and activities. */
    public void settle() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (int quiet = 0; quiet < 6; ) {
            boolean acted = false;
            Intent intent;
            while ((intent = app.getNextStartedService()) != null) {
                runService(intent);
                acted = true;
            }
            while ((intent = app.getNextStartedActivity()) != null) {
                if (intent.getComponent() != null) {
                    open(intent);
                    acted = true;
                } else {
                    System.out.println("(started outside the app: " + intent + ")");
                }
            }
            for (int i = stack.size() - 1; i >= 0 && stack.size() > 1; i--) {
                ActivityController<? extends Activity> a = stack.get(i);
                if (a.get().isFinishing()) {
                    stack.remove(i);
                    (stopped.remove(a) ? a : a.pause().stop()).destroy();
                    acted = true;
                }
            }
            if (!stack.isEmpty() && stopped.remove(stack.get(stack.size() - 1))) {
                stack.get(stack.size() - 1).restart().start().resume();
                acted = true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (acted) {
                quiet = 0;
            } else {
                quiet++;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog d = dialog();
        if (d != null) {
            roots.add(d.getWindow().getDecorView());
        }
        roots.add(current().getWindow().getDecorView());
        return roots;
    }

    /** The visible views, dialog first, in screen order. */
    public List<View> visible() {
        List<View> out = new ArrayList<>();
        for (View root : roots()) {
            collect(root, out);
        }
        return out;
    }

    private static void collect(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    private static String idName(View v) {
        try {
            return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** The visible view that shows the text or has the id name; fails if none. */
    public View find(String textOrId) {
        for (View v : visible()) {
            if (v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(textOrId)) {
                return v;
            }
        }
        for (View v : visible()) {
            if (idName(v).equals(textOrId)) {
                return v;
            }
        }
        throw new AssertionError("no visible view '" + textOrId + "' on " + texts());
    }

    /** Taps the view as a finger does: down and up at its centre, in the window that shows it. */
    public void click(String textOrId) {
        View v = find(textOrId);
        if (v.getWidth() > 0 && v.getHeight() > 0) {
            touch(v, MotionEvent.ACTION_DOWN, 0);
            touch(v, MotionEvent.ACTION_UP, 0);
        } else {
            // drawn without fonts, as the tests draw, a text can have no width to tap: it is clicked
            while (!v.isClickable() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            v.performClick();
        }
        settle();
    }

    /** Holds the view down for the given time, the app running meanwhile, then lets go. */
    public void hold(String textOrId, long millis) throws InterruptedException {
        View v = find(textOrId);
        touch(v, MotionEvent.ACTION_DOWN, 0);
        for (long held = 0; held < millis; held += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        touch(v, MotionEvent.ACTION_UP, 0);
        settle();
    }

    /** Pulls the view down from its centre, as a finger pulls a list to refresh it. */
    public void pull(String id) throws Exception {
        View v = drag(id, 40);
        if (v instanceof SwipeRefreshLayout && ((SwipeRefreshLayout) v).isRefreshing()) {
            // On a device, drawing tells the spinner (a child) that it has moved into place, and then the list
            // refreshes; Robolectric moves it without drawing, so this tells it.
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                end.invoke(((ViewGroup) v).getChildAt(i));
            }
            settle();
        }
    }

    /** A finger's drag on the view up, to see what lies below, as a person scrolls a list. */
    public void scroll(String id) {
        drag(id, -40);
    }

    /** Drags the view from its centre in eight steps of stepDp, down for a positive step. */
    private View drag(String id, int stepDp) {
        View v = find(id);
        float step = stepDp * v.getResources().getDisplayMetrics().density;
        touch(v, MotionEvent.ACTION_DOWN, 0);
        for (int i = 1; i <= 8; i++) {
            touch(v, MotionEvent.ACTION_MOVE, i * step);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        touch(v, MotionEvent.ACTION_UP, 8 * step);
        settle();
        return v;
    }

    /** A touch at the view's centre, dy lower, sent to the window that shows the view. */
    private void touch(View v, int action, float dy) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent e = MotionEvent.obtain(downTime, now, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f + dy, 0);
        v.getRootView().dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Answers the latest outside request that waits for a result, as the camera, gallery or crop app does:
     * with RESULT_OK it writes the picture (or the picture to crop, or a new photo) where the request's
     * output asks, or else hands back the picture's address; RESULT_CANCELED answers that the person cancelled.
     */
    public void answer(int resultCode, File picture) throws IOException {
        if (picture != null && !picture.isFile()) {
            throw new AssertionError("no picture " + picture);
        }
        ShadowActivity screen = shadowOf(current());
        ShadowActivity.IntentForResult request; // the started activities, latest first
        do {
            request = screen.getNextStartedActivityForResult();
            if (request == null) {
                throw new AssertionError("no outside app waits for a result");
            }
        } while (request.requestCode < 0 || request.intent.getComponent() != null);
        Intent asked = request.intent;
        if (Intent.ACTION_CHOOSER.equals(asked.getAction())) {
            asked = asked.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        Intent result = new Intent();
        Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (resultCode == Activity.RESULT_OK) {
            Uri shown = output != null ? asked.getData() : null; // what a crop app is to crop
            File source = picture != null ? picture : shown != null ? new File(shown.getPath()) : photo();
            if (output != null) {
                byte[] bytes = Files.readAllBytes(source.toPath()); // read first: a crop may write over its source
                Files.write(new File(output.getPath()).toPath(), bytes);
            } else {
                result.setData(Uri.fromFile(source));
            }
        }
        screen.receiveResult(request.intent, resultCode, result);
        settle();
    }

    /** A new photo of a homework question, as a camera takes it. */
    private static File photo() throws IOException {
        Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(96);
        c.drawText("2 + 2 = ?", 120, 270, p);
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    public void type(String id, String text) {
        ((EditText) find(id)).setText(text);
        settle();
    }

    public void back() {
        Dialog d = dialog();
        if (d != null) {
            d.onBackPressed();
        } else {
            current().onBackPressed();
        }
        settle();
    }

    /** The screen as a person reads it: the activity, each visible text, and the new toasts. */
    public String texts() {
        StringBuilder sb = new StringBuilder("[" + current().getClass().getSimpleName() + "]");
        for (View v : visible()) {
            if (v instanceof TextView) {
                TextView t = (TextView) v;
                String s = t.getText().toString().trim();
                if (v instanceof EditText) {
                    sb.append(" <").append(idName(v)).append(": ").append(s.isEmpty() && t.getHint() != null ? t.getHint() : s).append(">");
                } else if (!s.isEmpty()) {
                    sb.append(" | ").append(s);
                }
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            sb.append(" (toast: ").append(ShadowToast.getTextOfLatestToast()).append(")");
        }
        return sb.toString();
    }

    /** The views' animations have run their time when a person looks, as on a device that draws each frame. */
    private static void endAnimations(View v) {
        if (v.getAnimation() != null) {
            v.getAnimation().setStartTime(-1_000_000_000L);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            endAnimations(((ViewGroup) v).getChildAt(i));
        }
    }

    /** Draws the activity, and a dialog over it, into a PNG file. */
    public void screenshot(File file) throws Exception {
        View root = current().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        endAnimations(root);
        root.draw(c);
        Dialog d = dialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            c.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
            dv.draw(c);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
