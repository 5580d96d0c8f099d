package com.torvaro.satelital355.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The service screen driven by the central's frames, as the running service opens it. */
@RunWith(RobolectricTestRunner.class)
public class ServiceActivityTest {
    static final int MOVIL = 355;
    Application app;
    FakeCentral central;
    final List<ServiceActivity1> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = ServiceTest.prepare();
        central = ServiceTest.connect();
        EnvironmentDataClass.idMovil = MOVIL;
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
    }

    @After
    public void tearDown() {
        for (ServiceActivity1 a : opened) {
            if (a.timer != null) a.timer.cancel();
            if (a.timer2 != null) a.timer2.cancel();
        }
        EnvironmentDataClass.currentServiceDispatched = null;
    }

    static void waitFor(BooleanSupplier c, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    void send(String body) throws Exception { central.send("id=" + MOVIL + "\r\n" + body); }

    static String field(String frame, String key) {
        for (String l : frame.split("\r\n")) if (l.startsWith(key + "=")) return l.substring(key.length() + 1);
        return null;
    }

    String awaitFrame(String tp) throws InterruptedException {
        String f = central.await(tp, 10000);
        assertNotNull("no tp=" + tp, f);
        return f;
    }

    void ack(String frame) throws Exception { send("tp=ack\r\ni=" + field(frame, "ack")); }

    static InfoServiceData current() { return EnvironmentDataClass.currentServiceDispatched; }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static String notice() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }

    /** Clicks a button of the latest AlertDialog; its listener runs from the main looper. */
    static void clickDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent the service started for ServiceActivity1. */
    Intent startedScreen() throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
                if (ServiceActivity1.class.getName().equals(i.getComponent().getClassName())) found[0] = i;
            return found[0] != null;
        }, 10000);
        return found[0];
    }

    ServiceActivity1 build(Intent intent) {
        ServiceActivity1 a = Robolectric.buildActivity(ServiceActivity1.class, intent).setup().get();
        opened.add(a);
        return a;
    }

    Intent sendOffer(long order, String fields) throws Exception {
        send("tp=sv\r\no=" + order + "\r\nt=5\r\nz=3\r\n" + fields);
        return startedScreen();
    }

    /** A service in progress as the central resends it (sv4), its screen opened by the service. */
    ServiceActivity1 inService(long order, String fields, int state) throws Exception {
        send("tp=sv4\r\no=" + order + "\r\nt=5\r\nz=3\r\n" + fields);
        waitFor(() -> current() != null && current().idOrder == order && current().state == state, 10000);
        TorvaRoBkgService.startServiceActivity();
        return build(startedScreen());
    }

    @Test
    public void offerShowsAddressAndAcceptIsConfirmedByCentral() throws Exception {
        ServiceActivity1 a = build(sendOffer(1001, "a=Av. Los Olivos 45 # 12 - 30 Sur\r\nn=Centro"));
        // Without "ap" the offer shows the address up to its second word holding a digit.
        assertEquals("Av. Los Olivos 45 # 12 ", text(a, R.id.lbl_Direccion));
        assertEquals("Barrio: Centro", text(a, R.id.lbl_Direccion_Barrio));
        central.mark();
        a.findViewById(R.id.button_acepta).performClick();
        assertEquals("1001", field(awaitFrame("sa"), "o"));
        assertEquals(9, current().state);
        assertTrue(a.isFinishing());
        send("tp=cf\r\no=1001");
        waitFor(() -> current().state == 1, 10000);
    }

    @Test
    public void offerIsRejectedByDriverAndByTimeout() throws Exception {
        ServiceActivity1 a = build(sendOffer(1002, "a=Calle 1"));
        central.mark();
        a.findViewById(R.id.button_rechaza).performClick();
        String sc = awaitFrame("sc");
        assertEquals("1002", field(sc, "o"));
        assertEquals("2", field(sc, "m"));
        assertNull(current());
        assertTrue(a.isFinishing());

        EnvironmentDataClass.bTimerToRejectService = 2500;
        ServiceActivity1 b = build(sendOffer(1003, "a=Calle 2"));
        assertFalse(b.isFinishing());
        central.mark();
        waitFor(b::isFinishing, 10000);
        assertEquals("1003", field(awaitFrame("sc"), "o"));
        assertNull(current());
    }

    @Test
    public void arrivalAndBoardingWithTheRightCode() throws Exception {
        ServiceActivity1 a = inService(2001, "a=Jr. Union 300\r\nk=XY7", 1);
        TextView verificar = a.findViewById(R.id.button_verificar);
        assertEquals("Llegué", verificar.getText().toString());
        central.mark();
        verificar.performClick();
        String pu = awaitFrame("pu");
        assertEquals("2001", field(pu, "o"));
        assertFalse(a.isFinishing());
        ack(pu);
        waitFor(a::isFinishing, 10000);
        assertEquals(1, current().alFrente);

        TorvaRoBkgService.startServiceActivity();
        ServiceActivity1 b = build(startedScreen());
        int from = central.frames.size();
        central.mark();
        for (String code : new String[]{"zz", "xy7"}) {
            b.findViewById(R.id.button_acepta).performClick();
            ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editTextDialogUserInput)).setText(code);
            clickDialog(AlertDialog.BUTTON_POSITIVE);
            if (code.equals("zz")) assertTrue(notice().startsWith("La clave no coincide"));
        }
        String pa = awaitFrame("pa");
        assertEquals("1", field(pa, "k"));
        assertEquals("2001", field(pa, "o"));
        ack(pa);
        waitFor(() -> current() == null, 10000);
        assertTrue(b.isFinishing());
        synchronized (central.frames) {
            assertEquals(1, central.frames.subList(from, central.frames.size()).stream().filter(f -> f.contains("\ntp=pa\r")).count());
        }
    }

    @Test
    public void cancelWithReasonFromOptionsMenu() throws Exception {
        ServiceActivity1 a = inService(2002, "a=Jr. Union 300", 1);
        central.mark();
        a.findViewById(R.id.button_rechaza).performClick();
        assertTrue(a.getWindow().performContextMenuIdentifierAction(R.id.so_CancelaUsuarioNoAtiende, 0));
        assertTrue(notice().endsWith(a.getString(R.string.so_CancelaUsuarioNoAtiende)));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        String pc = awaitFrame("pc");
        assertEquals("123", field(pc, "r"));
        assertEquals("2002", field(pc, "o"));
        ack(pc);
        waitFor(() -> current() == null, 10000);
        assertTrue(a.isFinishing());
    }

    @Test
    public void finishSendsRatingAndPassengersAndClearsService() throws Exception {
        EnvironmentDataClass.bShowCalificationLayout = true;
        ServiceActivity1 a = inService(3001, "a=Jr. Union 300\r\ndest=Av. Arequipa 100\r\norderstatus=3", 3);
        assertEquals("Av. Arequipa 100", text(a, R.id.lbl_Direccion));
        View finish = a.findViewById(R.id.button_acepta);
        finish.performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(notice().startsWith("Por favor indique la calificación"));

        ((RatingBar) a.findViewById(R.id.ratingBar)).setRating(4);
        ViewGroup paxRow = (ViewGroup) a.findViewById(R.id.lbl_InfoPasajeros).getParent();
        paxRow.getChildAt(2).performClick();
        paxRow.getChildAt(2).performClick();
        assertEquals("3 Pasajero(s)", text(a, R.id.lbl_InfoPasajeros));
        central.mark();
        finish.performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        String sf = awaitFrame("sf");
        assertEquals("3001", field(sf, "o"));
        assertEquals("3", field(sf, "pax"));
        assertEquals("4.000000", field(sf, "rating"));
        ack(sf);
        waitFor(() -> current() == null, 10000);
        assertTrue(a.isFinishing());
    }

    @Test
    public void mapsChoiceNavigatesToPickup() throws Exception {
        Location here = new Location("gps");
        here.setLatitude(-12.0);
        here.setLongitude(-77.0);
        EnvironmentDataClass.currentLocation = here;
        ServiceActivity1 a = inService(4001, "a=Jr. Union 300\r\nla=-12,05\r\nlo=-77.04", 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.footer1).getVisibility());
        String[] uris = {"google.navigation:q=-12.05,-77.04", "waze://?ll=-12.05,-77.04&navigate=yes"};
        int[] choices = {R.id.btn_gmaps, R.id.btn_waze};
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
        EnvironmentDataClass.minTimeToConfirmAlFrente = EnvironmentDataClass.minTimeToConfirm = EnvironmentDataClass.minTimeToOptions = 600;
        ServiceActivity1 a = inService(5001, "a=Jr. Union 300\r\nk=XY7", 1);
        central.mark();
        a.findViewById(R.id.button_verificar).performClick();
        assertTrue(notice().startsWith("No puede utilizar ésta opción si no ha cumplido el tiempo mínimo (600"));
        a.findViewById(R.id.button_acepta).performClick();
        assertTrue(notice().startsWith("No puede confirmar este servicio si no ha cumplido el tiempo mínimo (600"));
        a.findViewById(R.id.button_rechaza).performClick();
        assertTrue(notice().startsWith("No puede utilizar opciones para este servicio"));
        EnvironmentDataClass.minTimeToOptions = 0;
        EnvironmentDataClass.bISPermitirCancelarServicio = 0;
        a.findViewById(R.id.button_rechaza).performClick();
        assertTrue(notice().startsWith("No puede Cancelar servicios"));
        assertNull(central.await("pu", 300));
        assertNull(central.await("pa", 0));
        assertNull(central.await("pc", 0));
        assertEquals(0, current().alFrente);
        assertFalse(a.isFinishing());
    }

    @Test
    public void offerScreenShowsFieldsHoldsBackAndDropsStaleOffers() throws Exception {
        ServiceActivity1 a = build(sendOffer(6001, "a=Calle 9 # 8 - 7\r\nap=Calle 9 con 8\r\nv2=V-77\r\npax=2\r\nofferingInfo=A;B\r\nv1=ACME"));
        assertEquals("VALE: Calle 9 con 8", text(a, R.id.lbl_Direccion));
        assertEquals("Pasajeros: 2", text(a, R.id.pasajeros));
        assertEquals(View.GONE, a.findViewById(R.id.button_pax).getVisibility());
        assertEquals("A\r\nB", text(a, R.id.lbl_InfoOffering));
        assertEquals("Pago con Cuenta", text(a, R.id.formaPago));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(a.isFinishing());
        a.findViewById(R.id.button_rechaza).performClick();

        Intent stale = sendOffer(6002, "a=Calle 3");
        current().creationDate.add(Calendar.SECOND, -31);
        ServiceActivity1 b = build(stale);
        assertTrue(b.isFinishing());
        assertNull(current());
    }
}
