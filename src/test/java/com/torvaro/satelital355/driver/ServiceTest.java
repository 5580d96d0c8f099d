/*
 * Runs the app's background service against a FakeCentral and checks both the frames it sends and
 * the screens, notifications and lists it updates in return. prepare grants permissions and resets
 * the EnvironmentDataClass statics. connect builds TorvaRoBkgService only while bInitiated is
 * false, then waits until the link is up. The tests then alternate between sending frames from the
 * central and awaiting the device's answers. The static helpers for waiting, frame parsing, screen
 * handling and dialog clicks are shared with ServiceActivityTest, so their timing and return rules
 * hold for both classes.
 */
package com.torvaro.satelital355.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.net.Socket;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The driver's jobs through the service, the launcher, the messages screen and the central. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * prepare writes this value into Settings.Secure. The registration test expects it back as the
     * data line of the imei frame.
     */
    static final String ANDROID_ID = "a1b2c3d4e5f60718";
    Application app;

    /** Grants what the app checks, points the statics at this test's application, resets the state the jobs use. */
    static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // Both statics point at this test's application, since each Robolectric test gets a new
        // one.
        TorvaRoBkgService.context = app;
        EnvironmentDataClass.serviceContext = app;
        EnvironmentDataClass.activeActivity = null;
        // 25 matches the Id=25 carried by this class's frames. ServiceActivityTest overrides it
        // with its own id.
        EnvironmentDataClass.idMovil = 25;
        EnvironmentDataClass.currentStatus = 1;
        EnvironmentDataClass.iTurno = 0;
        EnvironmentDataClass.defaultZoneGPS = 0;
        EnvironmentDataClass.bEnableChangeCurrentPolygonOnNet = false;
        EnvironmentDataClass.currentServiceDispatched = null;
        EnvironmentDataClass.currentLocation = null;
        EnvironmentDataClass.currentPolygon = null;
        EnvironmentDataClass.lastReportDate = null;
        EnvironmentDataClass.prefOfertaOrden = 0;
        // The two lists are emptied in place and listMessages is replaced, so offers and messages
        // from an earlier test do not carry over.
        EnvironmentDataClass.listServices.clear();
        EnvironmentDataClass.blockedOfferingServices.clear();
        EnvironmentDataClass.listMessages = new ListMessages();
        return app;
    }

    /** Starts the service once per JVM (as the launcher asks) and waits until it is connected to the central. */
    static FakeCentral connect() throws Exception {
        FakeCentral c = FakeCentral.get();
        // When bInitiated is already true the service is not built again, but the wait below still
        // runs.
        if (!TorvaRoBkgService.bInitiated)
            Robolectric.buildService(TorvaRoBkgService.class,
                    new Intent(RuntimeEnvironment.getApplication(), TorvaRoBkgService.class)).create().startCommand(0, 1);
        // The link counts as up when currentSocketState is 2 and the central holds at least one
        // socket. 300 tries at 50 ms each give about 15 s.
        until("connected", 300, () -> EnvironmentDataClass.currentSocketState == 2 && !c.sockets.isEmpty());
        return c;
    }

    /**
     * Idles the main looper and sleeps 50 ms, up to tries times, stopping early once ok holds. It
     * then idles once more and asserts ok with the message what. That last idle lets work posted
     * during the final sleep run before the check. For example, tries=100 waits at most about 5 s.
     */
    static void until(String what, int tries, BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < tries && !ok.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(what, ok.getAsBoolean());
    }

    static Location fix(String provider, double lat, double lng, float acc) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(acc);
        return l;
    }

    /**
     * First child of the content frame, which is the root view the activity set.
     */
    static View content(android.app.Activity a) {
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Before
    public void setUp() {
        app = prepare();
    }

    /**
     * The same intent a home-screen launcher sends, aimed at MainActivity.
     */
    Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
    }

    Notification notification(int id) {
        // The notification the shadow manager holds under this id. The tests check it against null
        // before reading it.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    @Test
    public void launcherStartsServiceThatRegistersAndGetsItsMobileId() throws Exception {
        // idMovil 0 and no last IMEI report date: the imei frame that follows must start with
        // id=0.
        EnvironmentDataClass.idMovil = 0;
        EnvironmentDataClass.lastIMEIReportDate = null;
        FakeCentral c = FakeCentral.get();
        c.mark();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("MainActivity starts no service", started);
        assertEquals(TorvaRoBkgService.class.getName(), started.getComponent().getClassName());
        if (TorvaRoBkgService.bInitiated) {
            // Started by an earlier test: the central drops the link, and the service registers again on reconnecting.
            for (Socket s : c.sockets) s.close();
        } else {
            Robolectric.buildService(TorvaRoBkgService.class, started).create().startCommand(0, 1);
        }
        String imei = c.await("imei", 20000);
        assertNotNull("no tp=imei frame", imei);
        assertTrue(imei, imei.startsWith("id=0\r\n") && imei.contains("\r\ndata=" + ANDROID_ID + "\r\n"));

        // p12=1000 lies below the range noted just below. p19 is expected to set iGPSIntervalTime
        // and z2 the default zone name.
        c.send("tp=sm\r\nId=25\r\np12=1000\r\np19=12000\r\nz2=Centro");
        until("sm sets idMovil", 100, () -> EnvironmentDataClass.idMovil == 25);
        assertEquals(5000, EnvironmentDataClass.bTimerToRejectService); // clamped to 5000..200000
        assertEquals(12000, EnvironmentDataClass.iGPSIntervalTime);
        assertEquals("Centro", EnvironmentDataClass.defaultZoneGPSNombre);
        // Put back to 30 s so the clamped 5 s answer time and the GPS interval do not carry into
        // later tests.
        EnvironmentDataClass.bTimerToRejectService = EnvironmentDataClass.iGPSIntervalTime = 30000;
        // the menu opens the two reports, the last service and the messages
        Class<?>[] screens = {ReportesDlg.class, MainActivity_Reporte.class, MessageDlg.class, Mensajes.class};
        // onCreateOptionsMenu fills a RoboMenu with four items. Selecting each one in order must
        // start the screen at the same index.
        Menu menu = new RoboMenu(app);
        main.get().onCreateOptionsMenu(menu);
        assertEquals(screens.length, menu.size());
        for (int i = 0; i < screens.length; i++) {
            assertTrue(main.get().onOptionsItemSelected(menu.getItem(i)));
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        main.pause().stop().destroy();
    }

    @Test
    public void fixInsideAZoneMakesItCurrentAndIsReported() throws Exception {
        FakeCentral c = connect();
        // Waits on bInitiatedSQLCipher, then expects three polygons.
        until("zones loaded from the asset", 200, () -> EnvironmentDataClass.bInitiatedSQLCipher);
        assertEquals(3, EnvironmentDataClass.polygons.size());
        // A second service instance reloads the zones with a null argument, and its toast must
        // report the count, 3.
        Robolectric.buildService(TorvaRoBkgService.class).create().get().loadPolygonsFile(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Se ha cargado correctamente la base de Zonas: 3", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        c.mark();
        // A 5 m fix at -12.12, -77.03 must land in zone 1, Miraflores. A pos frame with z=1 and
        // st=1, and status notification 11, must follow.
        TorvaRoBkgService.listener.onLocationChanged(fix("gps", -12.12, -77.03, 5));
        assertNotNull("no current zone", EnvironmentDataClass.currentPolygon);
        assertEquals(1, EnvironmentDataClass.currentPolygon.idZona);
        assertEquals("Miraflores", EnvironmentDataClass.currentPolygon.nombre);
        String pos = c.await("pos", 5000);
        assertNotNull("no tp=pos frame", pos);
        assertTrue(pos, pos.startsWith("id=25\r\n") && pos.contains("\r\nz=1\r\n") && pos.contains("\r\nst=1\r\n"));
        assertEquals("Zona: Miraflores", notification(11).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        String channel = notification(11).getChannelId();
        assertNotNull("status notification without a channel", channel);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(channel));

        c.mark();
        // A qp frame must be answered by a fresh pos frame within 5 s.
        c.send("tp=qp\r\nId=25");
        assertNotNull("qp: no position report", c.await("pos", 5000));

        // zp with p=3 must set iTurno to 3 and iTurnoZona to z=1. The turn then shows as the
        // number on notification 11.
        c.send("tp=zp\r\nId=25\r\nz=1\r\np=3\r\ns=2\r\nu=10:30");
        until("zp sets the turn", 100, () -> EnvironmentDataClass.iTurno == 3);
        assertEquals(1, EnvironmentDataClass.iTurnoZona);
        until("turn on the notification", 100, () -> notification(11) != null && notification(11).number == 3);
    }

    @Test
    public void offerShowsInMainListAndRepeatUpdatesIt() throws Exception {
        FakeCentral c = connect();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        RecyclerView list = (RecyclerView) content(main.get());
        // An empty list makes shown false, because shown needs exactly one row.
        assertFalse(shown(list, ""));
        // Both sv2 frames carry order 1001 with a different address and cost. The second must
        // replace the first rather than add a row.
        c.send("tp=sv2\r\nId=25\r\no=1001\r\ns=1\r\nm=1\r\nr=1\r\na=Calle 10 # 5-20\r\nn=Centro\r\ncosto=9000");
        until("offer listed", 100, () -> shown(list, "Calle 10 # 5-20"));
        c.send("tp=sv2\r\nId=25\r\no=1001\r\ns=1\r\nm=1\r\nr=1\r\na=Av. Larco 345\r\nn=Miraflores\r\ncosto=9500");
        until("offer updated", 100, () -> shown(list, "Av. Larco 345"));
        assertEquals(1, EnvironmentDataClass.listServices.size());
        assertEquals(1, list.getAdapter().getItemCount());
        // With no news, an offer past 45 s drops within the next few seconds while the list is in front
        EnvironmentDataClass.listServices.buscarOrderVal("1001").creationDate.add(Calendar.SECOND, -46);
        // Advances the main looper clock by 5 s so that delayed work queued by the screen can run.
        // 46 s is one more than the 45 s limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, EnvironmentDataClass.listServices.size());
        assertEquals(0, list.getAdapter().getItemCount());
        main.pause().stop().destroy();
    }

    /** Lays the list out if it asked for it, as the window would, and tells whether its only row shows the address. */
    static boolean shown(RecyclerView list, String address) {
        // Lays out only when a layout was requested, at a fixed 480 by 1600 pixels, so rows bound
        // since the last pass become children.
        if (list.isLayoutRequested()) {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 1600);
        }
        // True only when there is exactly one child row and its R.id.address text equals address.
        // Two rows or none give false, whatever the address.
        return list.getChildCount() == 1
                && address.equals(((TextView) list.getChildAt(0).findViewById(R.id.address)).getText().toString());
    }

    @Test
    public void messageIsStoredNotifiedAndListed() throws Exception {
        FakeCentral c = connect();
        // The message frame must raise notification 12 and be logged with its content. The log
        // check shows that processing reached notifyDataReceived.
        c.send("tp=mg\r\nId=25\r\ni=7\r\nm=Repórtese en la zona norte\r\num=1");
        until("message handled", 100, () -> notification(12) != null && ShadowLog.getLogsForTag("InfoT@xi Satelital")
                .stream().anyMatch(l -> l.msg.startsWith("notifyDataReceived() data: ") && l.msg.contains("m:Repórtese")));
        assertEquals(1, EnvironmentDataClass.listMessages.listaMensajes.listaMensajes.size());
        assertEquals(1, EnvironmentDataClass.listMessages.hasNewMessages);
        // No line for this tag may report a processIncomingMessage() exception.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("InfoT@xi Satelital"))
            assertFalse(l.msg, l.msg.contains("processIncomingMessage() Exception"));

        // The notification's content intent carries id 2 and opens Mensajes. That screen must list
        // the one message and reset hasNewMessages to 0.
        Intent open = shadowOf(notification(12).contentIntent).getSavedIntent();
        assertEquals("2", open.getStringExtra("id"));
        ActivityController<Mensajes> screen = Robolectric.buildActivity(Mensajes.class, open).setup();
        ListView list = (ListView) content(screen.get());
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Repórtese en la zona norte", ((TextView) row.findViewById(R.id.label)).getText().toString());
        assertEquals(0, EnvironmentDataClass.listMessages.hasNewMessages);
        screen.pause().stop().destroy();
    }

    /** The intent of the last service screen that the app started. */
    static Intent started(Application app) throws InterruptedException {
        // A one-element array so the lambda can store what it finds.
        Intent[] found = new Intent[1];
        // Drains every started activity and keeps the last ServiceActivity1 intent. Any other
        // intents are consumed, so later getNextStartedActivity calls no longer see them. 200
        // tries allow about 10 s.
        until("service screen started", 200, () -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
                if (ServiceActivity1.class.getName().equals(i.getComponent().getClassName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** Opens the service screen over MainActivity, as the system would. */
    static ActivityController<ServiceActivity1> front(Intent screen, ActivityController<MainActivity> main) {
        // Pauses MainActivity only if it is the active one, as the activity beneath a new one is
        // paused. The screen is then created, started and resumed.
        if (EnvironmentDataClass.activeActivity == main.get()) main.pause();
        return Robolectric.buildActivity(ServiceActivity1.class, screen).setup();
    }

    /** Once the service screen finishes, MainActivity is back in front. */
    static void back(ActivityController<ServiceActivity1> screen, ActivityController<MainActivity> main) throws InterruptedException {
        // Waits up to about 10 s for the screen to finish by itself, then runs the rest of its
        // lifecycle and resumes MainActivity.
        until("service screen closed", 200, () -> screen.get().isFinishing());
        screen.pause().stop().destroy();
        main.resume();
    }

    /**
     * Splits on CRLF and returns what follows "key=" on the first matching line, or null if there
     * is none. For example, field("id=25\r\no=7001", "o") gives "7001". The match includes the
     * equals sign, so key o never matches a line such as offeringInfo=A.
     */
    static String field(String frame, String key) {
        for (String l : frame.split("\r\n")) if (l.startsWith(key + "=")) return l.substring(key.length() + 1);
        return null;
    }

    static String text(ActivityController<ServiceActivity1> screen, int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    static String notice() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }

    static void clickDialog(int which) {
        // Clicks the button, then idles the main looper so that work the click posts has run
        // before the test continues.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String awaitFrame(FakeCentral c, String tp) throws InterruptedException {
        // Waits up to 10 s for a frame of this type and fails the test if none arrives.
        String f = c.await(tp, 10000);
        assertNotNull("no tp=" + tp, f);
        return f;
    }

    @Test
    @Config(qualifiers = "es-rCO") // a comma decimal separator: the frames still carry dots
    public void serviceIsWalkedFromOfferToFinishThroughMainActivity() throws Exception {
        FakeCentral c = connect();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        // The central's settings: 30 s to answer, 1 s before arrival, boarding and finish, the rating panel
        c.send("tp=sm\r\nId=25\r\np12=30000\r\np33=1\r\np34=1\r\np37=1\r\np52=1");
        until("settings applied", 100, () -> EnvironmentDataClass.minTimeToConfirmMensajeria == 1 && EnvironmentDataClass.bShowCalificationLayout);
        // This fix is the position that the pu frame reports later, with six decimals.
        TorvaRoBkgService.listener.onLocationChanged(fix("gps", -12.12, -77.03, 5));

        c.send("tp=sv\r\nId=25\r\no=7001\r\nt=5\r\nz=3\r\na=Av. Los Olivos 45 # 12 - 30 Sur\r\nk=XY7\r\nr1=1\r\ndest=Av. Arequipa 100");
        ActivityController<ServiceActivity1> screen = front(started(app), main);
        // Without "ap" the offer shows the address up to its second word holding a digit.
        assertEquals("Av. Los Olivos 45 # 12 ", text(screen, R.id.lbl_Direccion));
        c.mark();
        screen.get().findViewById(R.id.button_acepta).performClick();
        assertEquals("7001", field(awaitFrame(c, "sa"), "o"));
        back(screen, main);
        // cf for the accepted order must lead the app to start a new service screen.
        c.send("tp=cf\r\nId=25\r\no=7001");

        screen = front(started(app), main); // confirmed: on the way to the pickup
        assertEquals("Llegué", text(screen, R.id.button_verificar));
        // Lets one second pass, matching the one-second minimum the sm frame set before arrival.
        Thread.sleep(1000);
        c.mark();
        screen.get().findViewById(R.id.button_verificar).performClick();
        String pu = awaitFrame(c, "pu");
        assertEquals("-12.120000:-77.030000", field(pu, "pos"));
        c.send("tp=ack\r\nId=25\r\ni=" + field(pu, "ack"));
        back(screen, main);

        screen = front(started(app), main); // arrived: boarding with the passenger's code
        c.mark();
        // First a wrong code, refused with a notice and no pa frame. Then xy7, which differs from
        // k=XY7 only in case and is expected to send pa with k=1.
        for (String code : new String[]{"zz", "xy7"}) {
            screen.get().findViewById(R.id.button_acepta).performClick();
            ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editTextDialogUserInput)).setText(code);
            clickDialog(AlertDialog.BUTTON_POSITIVE);
            if (code.equals("zz")) {
                assertTrue(notice().startsWith("La clave no coincide"));
                assertNull(c.await("pa", 0));
            }
        }
        String pa = awaitFrame(c, "pa");
        assertEquals("1", field(pa, "k"));
        c.send("tp=ack\r\nId=25\r\ni=" + field(pa, "ack"));
        back(screen, main);

        screen = front(started(app), main); // on board, with a destination leg (r1=1)
        assertEquals("Av. Arequipa 100", text(screen, R.id.lbl_Direccion));
        View finish = screen.get().findViewById(R.id.button_acepta);
        // The first finish attempt is confirmed with no rating set yet, so a notice asking for the
        // rating is expected.
        finish.performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(notice().startsWith("Por favor indique la calificación"));
        ((RatingBar) screen.get().findViewById(R.id.ratingBar)).setRating(4);
        // The third child of the passengers row is clicked twice. The sf frame must then carry
        // pax=3.
        ViewGroup paxRow = (ViewGroup) screen.get().findViewById(R.id.lbl_InfoPasajeros).getParent();
        paxRow.getChildAt(2).performClick();
        paxRow.getChildAt(2).performClick();
        c.mark();
        finish.performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        String sf = awaitFrame(c, "sf");
        assertEquals("7001", field(sf, "o"));
        assertEquals("3", field(sf, "pax"));
        // The rating 4 goes out with six decimals, as 4.000000.
        assertEquals("4.000000", field(sf, "rating"));
        c.send("tp=ack\r\nId=25\r\ni=" + field(sf, "ack"));
        back(screen, main);
        assertNull(EnvironmentDataClass.currentServiceDispatched);
        // Once the sf ack is handled, no new service screen may have been started.
        assertNull("the service screen came back after the finish", shadowOf(app).getNextStartedActivity());

        // Available again: the status after the finish, and in the next position report
        assertNotNull("no st=1 after the finish", c.await("pos", 10000, "\r\nst=1\r\n"));
        c.mark();
        c.send("tp=qp\r\nId=25");
        assertEquals("1", field(awaitFrame(c, "pos"), "st"));
        main.pause().stop().destroy();
    }

    @Test
    public void gpsOffAndBackOnAreReportedAsStatus8And1() throws Exception {
        FakeCentral c = connect();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        TorvaRoBkgService.listener.onLocationChanged(fix("gps", -12.12, -77.03, 5));
        LocationManager lm = app.getSystemService(LocationManager.class);
        try {
            c.mark();
            // The provider state is set on the shadow manager before each listener callback, so
            // the two agree.
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            TorvaRoBkgService.listener.onProviderDisabled(LocationManager.GPS_PROVIDER);
            // GPS off must be reported as a pos frame with st=8, and GPS back on as st=1.
            assertNotNull("GPS off: no st=8", c.await("pos", 5000, "\r\nst=8\r\n"));
            c.mark();
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            TorvaRoBkgService.listener.onProviderEnabled(LocationManager.GPS_PROVIDER);
            assertNotNull("GPS on: no st=1", c.await("pos", 5000, "\r\nst=1\r\n"));
        } finally {
            // Re-enabled in finally so that a failed assertion does not leave GPS off for later
            // tests.
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            main.pause().stop().destroy();
        }
    }
}
