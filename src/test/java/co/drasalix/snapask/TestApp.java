package co.drasalix.snapask;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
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
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(launcher);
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

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        try {
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty() && !current().isFinishing()) {
                // the screen below goes to the background, as on Android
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

    public void click(String textOrId) {
        View v = find(textOrId);
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        settle();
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

    /** Draws the activity, and a dialog over it, into a PNG file. */
    public void screenshot(File file) throws Exception {
        View root = current().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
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
