/*
 * Drives ServiceActivity1 by sending frames from a FakeCentral, then checks the frames the screen
 * sends back and what it shows. setUp resets the shared EnvironmentDataClass statics, connects to
 * the central and opens MainActivity. Each test then has the central send a service frame, catches
 * the intent the app starts, and builds the service screen over MainActivity with build. build
 * records every screen so tearDown can cancel its timers. All this state lives in static fields,
 * so tearDown clears the dispatched service and destroys MainActivity before the next test.
 */
package com.torvaro.satelital355.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.torvaro.satelital355.driver.ServiceTest.clickDialog;
import static com.torvaro.satelital355.driver.ServiceTest.field;
import static com.torvaro.satelital355.driver.ServiceTest.notice;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The service screen driven by the central's frames, as the running service and MainActivity open it. */
@RunWith(RobolectricTestRunner.class)
public class ServiceActivityTest {
    /**
     * The same number is put in idMovil and in the id line that send adds, so the two always
     * agree.
     */
    static final int MOVIL = 355;
    Application app;
    FakeCentral central;
    /**
     * Every service screen built in a test, kept so that tearDown can cancel timer and timer2 on
     * each one.
     */
    final List<ServiceActivity1> opened = new ArrayList<>();
    ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        app = ServiceTest.prepare();
        central = ServiceTest.connect();
        EnvironmentDataClass.idMovil = MOVIL;
        // Thirty seconds to answer an offer and no minimum wait before confirming or using
        // options, so the buttons act at once unless a test raises these values.
        EnvironmentDataClass.bTimerToRejectService = 30000;
        EnvironmentDataClass.minTimeToConfirm = EnvironmentDataClass.minTimeToConfirmAlFrente = 0;
        EnvironmentDataClass.minTimeToOptions = EnvironmentDataClass.minTimeToConfirmMensajeria = 0;
        EnvironmentDataClass.bOmitirMensajesConfirmacion = 0;
        EnvironmentDataClass.bOmitirInformacionServicioOnDispatch = 0;
        EnvironmentDataClass.bISPermitirCancelarServicio = 1;
        EnvironmentDataClass.bISPermitirHRDesconocido = 0;
        EnvironmentDataClass.bAllowCancelOptionsService = EnvironmentDataClass.bAllowOnStopService = false;
        EnvironmentDataClass.bShowCalificationLayout = false;
        EnvironmentDataClass.tmpProcessAbordo = 0;
        // MainActivity is created and resumed before any frame arrives, so the service screens
        // have an activity to open over.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
    }

    @After
    public void tearDown() {
        // These screens are never destroyed here, so their timers are cancelled by hand before the
        // next test starts.
        for (ServiceActivity1 a : opened) {
            if (a.timer != null) a.timer.cancel();
            if (a.timer2 != null) a.timer2.cancel();
        }
        EnvironmentDataClass.currentServiceDispatched = null;
        // front pauses MainActivity only when it is the active activity, so it is paused here in
        // that same case before stop and destroy.
        if (EnvironmentDataClass.activeActivity == main.get()) main.pause();
        main.stop().destroy();
    }

    /**
     * Idles the main looper and tests the condition, then sleeps 20 ms and repeats until the
     * condition holds. It fails once the condition is still false after ms of wall time. Unlike
     * ServiceTest.until, it counts real time rather than tries, so 10000 gives timer threads about
     * 10 s.
     */
    static void waitFor(BooleanSupplier c, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    /**
     * Prefixes each frame with the id line and a CRLF. For example, send("tp=ack\r\ni=4") hands
     * "id=355\r\ntp=ack\r\ni=4" to the central.
     */
    void send(String body) throws Exception { central.send("id=" + MOVIL + "\r\n" + body); }

    String awaitFrame(String tp) throws InterruptedException { return ServiceTest.awaitFrame(central, tp); }

    /**
     * Answers a frame with tp=ack, echoing that frame's ack field as i.
     */
    void ack(String frame) throws Exception { send("tp=ack\r\ni=" + field(frame, "ack")); }

    static InfoServiceData current() { return EnvironmentDataClass.currentServiceDispatched; }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * Opens the screen over MainActivity through ServiceTest.front and records it for tearDown.
     */
    ServiceActivity1 build(Intent intent) {
        ServiceActivity1 a = ServiceTest.front(intent, main).get();
        opened.add(a);
        return a;
    }

    /**
     * Sends a tp=sv frame for the order with t=5, z=3 and the given lines, then returns the last
     * service-screen intent the app started.
     */
    Intent sendOffer(long order, String fields) throws Exception {
        send("tp=sv\r\no=" + order + "\r\nt=5\r\nz=3\r\n" + fields);
        return ServiceTest.started(app);
    }

    /** A service in progress as the central resends it (sv4), its screen brought up by MainActivity. */
    ServiceActivity1 inService(long order, String fields) throws Exception {
        send("tp=sv4\r\no=" + order + "\r\nt=5\r\nz=3\r\n" + fields);
        return build(ServiceTest.started(app));
    }

    @Test
    public void offerIsRejectedByDriverAndByTimeout() throws Exception {
        // A reject by the driver must produce an sc frame carrying the order and m=2, clear the
        // dispatched service, and finish the screen.
        ServiceActivity1 a = build(sendOffer(1002, "a=Calle 1"));
        central.mark();
        a.findViewById(R.id.button_rechaza).performClick();
        String sc = awaitFrame("sc");
        assertEquals("1002", field(sc, "o"));
        assertEquals("2", field(sc, "m"));
        assertNull(current());
        assertTrue(a.isFinishing());

        // With 2500 ms to answer and no click, the screen is expected to finish on its own within
        // the 10 s wait and still send sc for order 1003.
        EnvironmentDataClass.bTimerToRejectService = 2500;
        ServiceActivity1 b = build(sendOffer(1003, "a=Calle 2"));
        assertFalse(b.isFinishing());
        central.mark();
        waitFor(b::isFinishing, 10000);
        assertEquals("1003", field(awaitFrame("sc"), "o"));
        assertNull(current());
    }

    @Test
    public void cancelWithReasonFromOptionsMenu() throws Exception {
        ServiceActivity1 a = inService(2002, "a=Jr. Union 300");
        central.mark();
        // The click is followed by the context-menu item. The dialog that item opens must end with
        // the item's string, and its positive button must send pc with r=123 for order 2002.
        a.findViewById(R.id.button_rechaza).performClick();
        assertTrue(a.getWindow().performContextMenuIdentifierAction(R.id.so_CancelaUsuarioNoAtiende, 0));
        assertTrue(notice().endsWith(a.getString(R.string.so_CancelaUsuarioNoAtiende)));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        String pc = awaitFrame("pc");
        assertEquals("123", field(pc, "r"));
        assertEquals("2002", field(pc, "o"));
        ack(pc);
        // After the ack, the dispatched service is expected to clear within 10 s and the screen to
        // finish.
        waitFor(() -> current() == null, 10000);
        assertTrue(a.isFinishing());
    }

    @Test
    public void mapsChoiceNavigatesToPickup() throws Exception {
        Location here = new Location("gps");
        here.setLatitude(-12.0);
        here.setLongitude(-77.0);
        EnvironmentDataClass.currentLocation = here;
        // The latitude arrives with a comma, la=-12,05, yet both expected URIs carry -12.05.
        ServiceActivity1 a = inService(4001, "a=Jr. Union 300\r\nla=-12,05\r\nlo=-77.04");
        assertEquals(View.VISIBLE, a.findViewById(R.id.footer1).getVisibility());
        String[] uris = {"google.navigation:q=-12.05,-77.04", "waze://?ll=-12.05,-77.04&navigate=yes"};
        int[] choices = {R.id.btn_gmaps, R.id.btn_waze};
        // Each pass registers a resolver entry for one navigation URI, clicks btn_Waze, picks a
        // choice in the dialog and compares the started intent's data. Pass 0 picks btn_gmaps and
        // pass 1 picks btn_waze.
        for (int i = 0; i < 2; i++) {
            Intent nav = new Intent(Intent.ACTION_VIEW, Uri.parse(uris[i]));
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "nav.app" + i;
            info.activityInfo.name = "nav.Main";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(nav, info);
            a.findViewById(R.id.btn_Waze).performClick();
            ShadowDialog.getLatestDialog().findViewById(choices[i]).performClick();
            assertEquals(nav.getData(), shadowOf(a).getNextStartedActivity().getData());
        }
    }

    @Test
    public void earlyOrDisallowedActionsAreRefused() throws Exception {
        // A minimum of 600 for all three checks, against 0 in setUp. Verify, accept and options
        // are therefore each refused with a notice that names 600.
        EnvironmentDataClass.minTimeToConfirmAlFrente = EnvironmentDataClass.minTimeToConfirm = EnvironmentDataClass.minTimeToOptions = 600;
        ServiceActivity1 a = inService(5001, "a=Jr. Union 300\r\nk=XY7");
        central.mark();
        a.findViewById(R.id.button_verificar).performClick();
        assertTrue(notice().startsWith("No puede utilizar ésta opción si no ha cumplido el tiempo mínimo (600"));
        a.findViewById(R.id.button_acepta).performClick();
        assertTrue(notice().startsWith("No puede confirmar este servicio si no ha cumplido el tiempo mínimo (600"));
        a.findViewById(R.id.button_rechaza).performClick();
        assertTrue(notice().startsWith("No puede utilizar opciones para este servicio"));
        // Options are now allowed, but with bISPermitirCancelarServicio at 0 the same button gives
        // the cancel refusal instead.
        EnvironmentDataClass.minTimeToOptions = 0;
        EnvironmentDataClass.bISPermitirCancelarServicio = 0;
        a.findViewById(R.id.button_rechaza).performClick();
        assertTrue(notice().startsWith("No puede Cancelar servicios"));
        // Waits 300 ms once for pu, then checks pa and pc with no extra wait, since that time has
        // already passed.
        assertNull(central.await("pu", 300));
        assertNull(central.await("pa", 0));
        assertNull(central.await("pc", 0));
        assertEquals(0, current().alFrente);
        assertFalse(a.isFinishing());
    }

    @Test
    public void offerScreenShowsFieldsHoldsBackAndDropsStaleOffers() throws Exception {
        // With ap present, the address label shows it after "VALE:". button_pax is expected to be
        // gone, and the semicolon in offeringInfo shows as a CRLF.
        ServiceActivity1 a = build(sendOffer(6001, "a=Calle 9 # 8 - 7\r\nap=Calle 9 con 8\r\nv2=V-77\r\npax=2\r\nofferingInfo=A;B\r\nv1=ACME"));
        assertEquals("VALE: Calle 9 con 8", text(a, R.id.lbl_Direccion));
        assertEquals("Pasajeros: 2", text(a, R.id.pasajeros));
        assertEquals(View.GONE, a.findViewById(R.id.button_pax).getVisibility());
        assertEquals("A\r\nB", text(a, R.id.lbl_InfoOffering));
        assertEquals("Pago con Cuenta", text(a, R.id.formaPago));
        // A full back press, key down then key up, must leave the offer open. The reject click
        // that follows closes it before the next offer.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(a.isFinishing());
        a.findViewById(R.id.button_rechaza).performClick();

        Intent stale = sendOffer(6002, "a=Calle 3");
        // Backdating creationDate by 31 s, one more than the 30000 ms answer time from setUp, is
        // expected to make the screen finish as soon as it is built and to clear the service.
        current().creationDate.add(Calendar.SECOND, -31);
        ServiceActivity1 b = build(stale);
        assertTrue(b.isFinishing());
        assertNull(current());
    }
}
