/*
 * Runs the app inside Robolectric for a fixed wall-clock time rather than asserting anything. It
 * points the server settings at the given host and port, grants the requested permissions, opens
 * the launcher activity, then repeatedly idles the main looper and replays the services and
 * activities the app asked to start. screens is a back stack of activity controllers whose last
 * entry is the foreground, and services keeps one controller per service class. Each pass may feed
 * a single simulated GPS fix, and report prints new toasts, notifications and changed screen text,
 * saving one PNG per activity. At the end activities are torn down top first, then services.
 */
package com.torvaro.satelital355.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.*;
import java.util.function.Supplier;

/** The host of the README's start command: runs the app as a device would, against the central of -Dcentral.host/-Dcentral.port. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostRun {
    /**
     * Back stack of open activities; the last element is the foreground one.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * The last digit-masked text printed for each activity, so a screen is printed only when it
     * changes.
     */
    private final Map<Activity, String> shown = new HashMap<>();
    /**
     * The PNG path for each activity, numbered in the order the activities first changed.
     */
    private final Map<Activity, String> png = new HashMap<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * "title | text" strings already printed, so each notification is printed once.
     */
    private final Set<String> notes = new HashSet<>();
    /**
     * How many shown toasts are already printed; it indexes into Robolectric's growing toast list.
     */
    private int toasts;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String host = System.getProperty("central.host"), port = System.getProperty("central.port");
        // A non-empty host overrides all four server names; otherwise the defaults stay.
        if (host != null && !host.isEmpty())
            EnvironmentDataClass.strServer1 = EnvironmentDataClass.strServer2 = EnvironmentDataClass.strTestServer1 = EnvironmentDataClass.strTestServer2 = host;
        if (port != null && !port.isEmpty()) {
            int p = Integer.parseInt(port);
            EnvironmentDataClass.idPortServer1 = EnvironmentDataClass.idPortServer2 = EnvironmentDataClass.idPortTestServer1 = EnvironmentDataClass.idPortTestServer2 = p;
            // The UDP port is the TCP port plus one, e.g. -Dcentral.port=6000 gives 6001, matching
            // the defaults 5500 and 5501.
            EnvironmentDataClass.idUDPPort = EnvironmentDataClass.idUDPTestPort = p + 1;
        }
        // Grants every permission the manifest requests, so permission checks pass without
        // prompts.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718"); // every device has one

        open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class));
        // host.seconds defaults to 120, so the loop runs for two minutes of real time.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("host.seconds", 120);
        boolean fixed = false;
        for (long start = System.currentTimeMillis(); System.currentTimeMillis() < end; ) {
            // idleFor advances Robolectric's clock by 100 ms and runs due main-thread tasks, while
            // the sleep gives real background threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            for (Intent i : inOrder(shadowOf(app)::getNextStartedService)) startService(i);
            for (Intent i : inOrder(shadowOf(app)::getNextStartedActivity)) open(i);
            closeFinished();
            // One GPS fix once the zones are loaded and the central has assigned the mobile (or after 15 s)
            if (!fixed && !services.isEmpty() && (!EnvironmentDataClass.polygons.isEmpty() && EnvironmentDataClass.idMovil > 0 || System.currentTimeMillis() - start > 15000))
                fixed = feedFix(app);
            report(app);
        }
        // Backwards, so the top activity is torn down first.
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
        for (ServiceController<? extends Service> s : services.values()) s.destroy();
        System.out.println("[host] fin");
    }

    private static List<Intent> inOrder(Supplier<Intent> next) { // Robolectric hands out the latest first
        LinkedList<Intent> l = new LinkedList<>();
        // addFirst reverses the latest-first order, so the list runs oldest first.
        for (Intent i; (i = next.get()) != null; ) l.addFirst(i);
        return l;
    }

    private void startService(Intent intent) throws Exception {
        Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> s = services.get(c);
        // One controller per service class; a repeat start calls startCommand again with flags 0
        // and startId 1.
        if (s == null) services.put(c, s = Robolectric.buildService(c, intent).create());
        s.withIntent(intent).startCommand(0, 1);
        System.out.println("[host] servicio iniciado: " + c.getSimpleName());
    }

    private void open(Intent intent) throws Exception {
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> top = screens.isEmpty() ? null : screens.get(screens.size() - 1);
        // Only a live top is paused; a finishing one is destroyed later by closeFinished.
        if (top != null && !top.get().isFinishing()) top.pause();
        for (ActivityController<? extends Activity> a : screens)
            if (a.get().getClass() == c && (intent.getFlags() & (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP)) != 0) {
                screens.remove(a);
                screens.add(a);
                a.newIntent(intent).resume();
                System.out.println("[host] pantalla al frente: " + c.getSimpleName());
                return;
            }
        // setup drives the new activity through create, start, resume and visible.
        screens.add(Robolectric.buildActivity(c, intent).setup());
        System.out.println("[host] pantalla abierta: " + c.getSimpleName());
    }

    private void closeFinished() {
        // Scanning from the top down means removing an entry never shifts an index that is still
        // to be visited.
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> a = screens.get(i);
            if (!a.get().isFinishing()) continue;
            boolean wasTop = i == screens.size() - 1;
            a.pause().stop().destroy();
            screens.remove(i);
            System.out.println("[host] pantalla cerrada: " + a.get().getClass().getSimpleName());
            // The new top is resumed only when the removed activity was the foreground one.
            if (wasTop && !screens.isEmpty()) screens.get(screens.size() - 1).resume();
        }
    }

    private boolean feedFix(Context ctx) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // The default -12.12, -77.03 can be overridden with -Dhost.lat and -Dhost.lng.
        l.setLatitude(Double.parseDouble(System.getProperty("host.lat", "-12.12")));
        l.setLongitude(Double.parseDouble(System.getProperty("host.lng", "-77.03")));
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        // Sets both the wall-clock time and the elapsed-realtime stamp to now.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        System.out.println("[host] GPS: " + l.getLatitude() + ", " + l.getLongitude());
        // Always true, so the caller feeds exactly one fix.
        return true;
    }

    private void report(Application app) throws Exception {
        List<Toast> ts = shadowOf(app).getShownToasts();
        for (; toasts < ts.size(); toasts++)
            System.out.println("[toast] " + ReflectionHelpers.getField(Shadow.extract(ts.get(toasts)), "text"));
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Missing title or text extras appear as "null" in the joined string.
            String t = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (notes.add(t)) System.out.println("[notificación] " + t);
        }
        for (ActivityController<? extends Activity> a : screens) {
            Activity act = a.get();
            View decor = act.getWindow().getDecorView();
            StringBuilder sb = new StringBuilder();
            texts(decor, sb);
            String key = sb.toString().replaceAll("[0-9]", "#"); // a ticking clock is no change
            // put returns the previous key, so an unchanged screen skips both the print and the
            // screenshot.
            if (key.equals(shown.put(act, key))) continue;
            System.out.println("[pantalla " + act.getClass().getSimpleName() + "]" + sb);
            // The path is fixed the first time an activity is printed, e.g. 01-MainActivity.png;
            // later changes overwrite the same file.
            if (!png.containsKey(act)) png.put(act, String.format("target/screens/%02d-%s.png", png.size() + 1, act.getClass().getSimpleName()));
            // Before layout the decor has zero width and no bitmap can be made, but the text was
            // still printed.
            if (decor.getWidth() == 0) continue;
            Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(b));
            File f = new File(png.get(act));
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        }
    }

    private static void texts(View v, StringBuilder sb) {
        // Invisible or gone views hide their whole subtree from the text.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append("\n  ").append(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }
}
