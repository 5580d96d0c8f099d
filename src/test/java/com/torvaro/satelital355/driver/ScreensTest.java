/*
 * Robolectric tests of the report screens, the passengers list, the last-service notice, the
 * shutdown receiver and the row adapters. A WebApi server records each request as "METHOD
 * path?query " in api.requests and answers each path with the body put in api.replies; it is
 * stopped in tearDown. The web replies arrive on other threads, so the tests poll with until,
 * which idles the main looper until a condition holds or 5 s pass. setUp resets the shared
 * EnvironmentDataClass statics these screens read: idMovil 25, no current service and an empty
 * offer list.
 */
package com.torvaro.satelital355.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alespero.expandablecardview.ExpandableCardView;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.components.XAxis;

import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** The report screens, the passengers list, the last-service notice, the shutdown receiver and the row adapters. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Application app;
    private WebApi api;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granting the permissions up front keeps a runtime permission prompt from blocking the
        // screens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        // The app stands in as the service context, because the screens reach these statics
        // without the service running.
        TorvaRoBkgService.context = app;
        EnvironmentDataClass.serviceContext = app;
        EnvironmentDataClass.idMovil = 25;
        EnvironmentDataClass.api3MostrarServiciosoValores = 0;
        EnvironmentDataClass.currentServiceDispatched = null;
        EnvironmentDataClass.listServices = new ListServices();
        api = new WebApi();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    private static void until(String what, BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms and idles the main looper each time, so callbacks posted back from web
        // threads can run; after 5 s it fails with "sin " plus the name given.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("sin " + what);
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private <T extends Activity> T start(Class<T> c) {
        return Robolectric.buildActivity(c, new Intent(app, c)).setup().get();
    }

    private static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns "" when no dialog has been shown, so a startsWith check inside until keeps
        // waiting instead of throwing.
        return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    private static InfoEventArgs args(String... kv) {
        InfoEventArgs e = new InfoEventArgs();
        // The arguments alternate key and value, for example args("a", "x", "o", "9").
        for (int i = 0; i < kv.length; i += 2) e.listaMensajes.add(new TagTorvaRo(kv[i], kv[i + 1]));
        return e;
    }

    /**
     * Today shifted by offset days, set to h:m:s with milliseconds at 0; for example, day(0, 23,
     * 59, 59) is the last second of today, the default end of the report range.
     */
    private static Calendar day(int offset, int h, int m, int s) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, s);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static void click(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        // Idling lets the work posted by the button's handler run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String iso(Calendar c) {
        // The same date format the report request carries in fechaHoraInicial and fechaHoraFinal,
        // so the range can be matched inside the request text.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault()).format(c.getTime());
    }

    private static List<PieEntry> slices(PieChart chart) {
        // Returns null while the chart has no data, which lets until wait for the first draw.
        return chart.getData() == null ? null : chart.getData().getDataSetByIndex(0).getValues();
    }

    @Test
    public void passengersListShowsThePassengersOfTheWebApi() throws Exception {
        EnvironmentDataClass.currentServiceDispatched = new InfoServiceData();
        EnvironmentDataClass.currentServiceDispatched.idOrder = 1003;
        // The third passenger has no id and, as checked below, still gets a row.
        api.replies.put("/ajax/GetPassengersList", "[{\"id\":1,\"nombre\":\"Marta Díaz\",\"direccion\":\"Jr. Lima 120\",\"observacion\":\"\"},"
                + "{\"id\":2,\"nombre\":\"Pedro Soto\",\"direccion\":\"Jr. Lima 125\",\"observacion\":\"Silla de ruedas\"},"
                + "{\"nombre\":\"Sin código\"}]");
        Activity a = start(PassengersList.class);
        // PassengersList sets the ListView as its whole content, so the list is the first child of
        // android.R.id.content.
        ListView list = (ListView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        until("pasajeros", () -> list.getAdapter() != null);
        assertEquals(Arrays.asList("GET /ajax/GetPassengersList?idMovil=25&idOrden=1003 "), api.requests);
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Pedro Soto", text(row, R.id.nombre));
        assertEquals("Jr. Lima 125", text(row, R.id.address));
        assertEquals("Silla de ruedas", text(row, R.id.observacion));
        // The button tag holds the passenger's id: 2 for the second passenger.
        assertEquals(2, row.findViewById(R.id.offerService).getTag());
        assertNotNull("a passenger without an id gives no row", list.getAdapter().getView(2, null, list));
    }

    @Test
    public void reportesDlgRefusesAnEndBeforeTheStartAndPostsAValidRange() throws Exception {
        // "Total" is given once as a number and once as the string "1", and both become slice
        // values.
        api.replies.put("/ReporteServicios", "[{\"Estado\":\"Finalizado\",\"Total\":2},{\"Estado\":\"Cancelado\",\"Total\":\"1\"}]");
        ReportesDlg a = start(ReportesDlg.class);
        PieChart chart = a.findViewById(R.id.piechart_1);
        until("reporte inicial", () -> chart.getData() != null);
        assertTrue(api.requests.get(0), api.requests.get(0).startsWith("POST /ReporteServicios"));
        // The first report covers today from 00:00:00 to 23:59:59.
        assertTrue(api.requests.get(0).contains("fechaHoraInicial=" + iso(day(0, 0, 0, 0))));
        assertTrue(api.requests.get(0).contains("fechaHoraFinal=" + iso(day(0, 23, 59, 59))));
        assertTrue(api.requests.get(0).contains("idMovil=25"));
        List<PieEntry> s = slices(chart);
        assertEquals(2, s.size());
        assertEquals("Finalizado", s.get(0).getLabel());
        assertEquals(2f, s.get(0).getValue(), 0f);
        assertEquals("Cancelado", s.get(1).getLabel());
        assertEquals(1f, s.get(1).getValue(), 0f);

        // Picking yesterday as the end, before today's start, moves the start back to that day.
        a.findViewById(R.id.ib_obtener_fecha).performClick();
        Dialog range = ShadowDialog.getLatestDialog();
        range.findViewById(R.id.ib_fecha_final).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar y = day(-1, 0, 0, 0);
        picker.updateDate(y.get(Calendar.YEAR), y.get(Calendar.MONTH), y.get(Calendar.DAY_OF_MONTH));
        click(picker, DialogInterface.BUTTON_POSITIVE);
        SimpleDateFormat shown = new SimpleDateFormat("d MMM yyyy HH:mm", Locale.getDefault());
        assertEquals(shown.format(y.getTime()), text(range.getWindow().getDecorView(), R.id.et_fecha_inicial));
        // The end moves to the last second of the chosen day.
        assertEquals(shown.format(day(-1, 23, 59, 59).getTime()), text(range.getWindow().getDecorView(), R.id.et_fecha_final));

        api.replies.put("/ReporteServicios", "[{\"Estado\":\"Asignado\",\"Total\":5}]");
        // Confirming the range posts a new report for it and shows the new start in
        // et_mostrar_fecha_picker1.
        click(range, DialogInterface.BUTTON_POSITIVE);
        until("reporte del rango", () -> slices(chart) != null && slices(chart).size() == 1);
        assertEquals("Asignado", slices(chart).get(0).getLabel());
        assertEquals(5f, slices(chart).get(0).getValue(), 0f);
        assertTrue(api.requests.get(1).contains("fechaHoraInicial=" + iso(y)));
        assertTrue(api.requests.get(1).contains("fechaHoraFinal=" + iso(day(-1, 23, 59, 59))));
        assertEquals(shown.format(y.getTime()), text(a, R.id.et_mostrar_fecha_picker1));

        // A range with no services leaves no slices of the one before.
        api.replies.put("/ReporteServicios", "[]");
        a.findViewById(R.id.ib_obtener_fecha).performClick();
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // An empty array brings up the "no data" notice and clears the chart.
        until("aviso sin datos", () -> alert().startsWith("No existe informaci\u00f3n de Servicios"));
        assertNull(chart.getData());

        // A range ending before its start (as the time picker can leave it) is refused and not committed.
        a.findViewById(R.id.ib_obtener_fecha).performClick();
        range = ShadowDialog.getLatestDialog();
        // Noon two days ago is before the committed start of yesterday at 00:00, so the range is
        // refused and both committed dates stay unchanged.
        a.tmpfechaFinal = day(-2, 12, 0, 0).getTime();
        click(range, DialogInterface.BUTTON_POSITIVE);
        assertEquals("La fecha final debe ser posterior a la inicial", alert());
        assertEquals(y.getTime(), a.fechaInicial);
        assertEquals(day(-1, 23, 59, 59).getTime(), a.fechaFinal);
    }

    @Test
    public void weeklyReportDrawsTheWeekChartAndTheDaysOrders() throws Exception {
        StringBuilder week = new StringBuilder("[");
        String[] dias = {"Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado", "Domingo"};
        // Services are 1 per day and 2 on Sunday (8 in all); totals are 0 to 5 and then 12.5 on
        // Sunday, so 15 + 12.5 = 27.5.
        for (int d = 0; d < 7; d++)
            week.append(d > 0 ? "," : "").append("{\"day\":").append(d + 1).append(",\"dayName\":\"").append(dias[d])
                    .append("\",\"servicios\":").append(d == 6 ? 2 : 1).append(",\"total\":").append(d == 6 ? 12.5 : d).append('}');
        api.replies.put("/ajax/GetPendingOrdersList_Week", week + "]");
        // The third order has no idOrder and, as checked below, still gets a row.
        api.replies.put("/ajax/GetPendingOrdersList", "[{\"idOrder\":1002,\"nombre\":\"Carlos Ruiz\",\"direccion\":\"Av. Grau 350\","
                + "\"observacion\":\"\",\"destino\":\"Plaza de Armas\",\"reserva\":\"Inmediato\",\"costo\":\"7500\",\"formaPago\":\"Efectivo\",\"finishTarifa\":7500},"
                + "{\"idOrder\":1003,\"nombre\":\"Empresa Andina\",\"direccion\":\"Jr. Lima 120\",\"observacion\":\"Vale 4471\","
                + "\"destino\":\"Av. Brasil 900\",\"reserva\":\"Reserva\",\"costo\":\"12500.50\",\"formaPago\":\"Vale\",\"finishTarifa\":12500.5},"
                + "{\"nombre\":\"Sin orden\",\"finishTarifa\":0}]");
        MainActivity_Reporte a = start(MainActivity_Reporte.class);
        BarChart chart = a.findViewById(R.id.piechart_1);
        ListView list = a.findViewById(R.id.listView2);
        until("reporte semanal", () -> chart.getData() != null && list.getAdapter() != null);
        // Both requests carry today's date as yyyy-MM-dd; the weekly request also sends an empty
        // cedula.
        String hoy = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
        assertTrue(api.requests.toString(), api.requests.contains("GET /ajax/GetPendingOrdersList_Week?idMovil=25&cedula=&fecha=" + hoy + " "));
        assertTrue(api.requests.toString(), api.requests.contains("GET /ajax/GetPendingOrdersList?idMovil=25&fechaInicial=" + hoy + " "));

        List<BarEntry> bars = ((BarDataSet) chart.getData().getDataSetByIndex(0)).getValues();
        XAxis x = chart.getXAxis();
        assertEquals(7, bars.size());
        // Bar 0 is Monday with total 0, and bar 6 is Sunday with 12.5.
        assertEquals("Mon", x.getValueFormatter().getFormattedValue(bars.get(0).getX(), x));
        assertEquals(0f, bars.get(0).getY(), 0f);
        assertEquals("Sun", x.getValueFormatter().getFormattedValue(bars.get(6).getX(), x));
        assertEquals(12.5f, bars.get(6).getY(), 0f);
        assertEquals(String.format("S./ %.2f", 27.5), text(a, R.id.but));
        assertEquals("8 servicio(s)", text(a, R.id.but2));

        assertEquals(3, list.getAdapter().getCount());
        assertNotNull("an order without an id gives no row", list.getAdapter().getView(2, null, list));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Empresa Andina", text(row, R.id.nombre));
        assertEquals("Jr. Lima 120", text(row, R.id.address));
        // The row joins reserva and observacion with " - ", shows the costo string as given, puts
        // "Pago:" before the payment method, and tags the button with idOrder 1003.
        assertEquals("Reserva - Vale 4471", text(row, R.id.observacion));
        assertEquals("12500.50", text(row, R.id.costo));
        assertEquals("Pago:Vale", text(row, R.id.formaPago));
        assertEquals(1003, row.findViewById(R.id.offerService2).getTag());
        ExpandableCardView card = a.findViewById(R.id.profile);
        // The card title counts all three rows, including the one without an order id.
        assertEquals("3 servicios", ((TextView) card.getChildAt(0)).getText().toString());
    }

    @Test
    public void messageDlgShowsTheLastDispatchedServiceAndAcceptCloses() throws Exception {
        // FakeCentral is shared by the whole JVM, and the service is started only if no earlier
        // test started it.
        FakeCentral central = FakeCentral.get();
        if (!TorvaRoBkgService.bInitiated)
            Robolectric.buildService(TorvaRoBkgService.class, new Intent(app, TorvaRoBkgService.class)).create().startCommand(0, 1);
        // Cleared so that until can tell when the sv4 frame has been handled, since handling it
        // sets "S./".
        EnvironmentDataClass.lastPrefijoTarifa = "";
        central.send("id=25\r\ntp=sv4\r\no=4711\r\nt=5\r\nz=1\r\na=Av. Grau 350\r\ndest=Plaza de Armas\r\nm4=7.50");
        until("servicio despachado", () -> "S./".equals(EnvironmentDataClass.lastPrefijoTarifa));
        // Clearing the current service shows that MessageDlg takes the last service from data kept
        // apart from currentServiceDispatched.
        EnvironmentDataClass.currentServiceDispatched = null;

        MessageDlg a = start(MessageDlg.class);
        assertEquals("Origen: Av. Grau 350\r\n", text(a, R.id.serviceOrigen));
        assertEquals("Destino: Plaza de Armas\r\n", text(a, R.id.serviceDestino));
        assertEquals("S./ 7.50", text(a, R.id.formaPago));
        // The payment logo is hidden for this fare.
        assertEquals(View.GONE, a.findViewById(R.id.logoPago).getVisibility());
        central.mark();
        ViewGroup root = (ViewGroup) a.findViewById(R.id.serviceOrigen).getParent();
        // The last child of the layout is the accept button: it finishes the screen and sends no
        // tp=sf2 within 300 ms.
        root.getChildAt(root.getChildCount() - 1).performClick();
        assertTrue(a.isFinishing());
        assertEquals(null, central.await("sf2", 300));
    }

    @Test
    public void shutdownBroadcastStoresTheShutdownTime() throws Exception {
        TimeZone tz = TimeZone.getDefault();
        try {
            // A zone where it is now 15:xx, so a 12-hour clock would show.
            int k = (15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 24) % 24;
            // k is the offset that brings the UTC hour to 15; for example, at 20 UTC k = 19, which
            // becomes GMT-5; the pattern below also accepts 16 in case the hour changes during the
            // test.
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", k > 12 ? k - 24 : k)));
            String hoy = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
            // The receiver stores "Shutdown/Apagado on yyyy-MM-dd HH:mm:ss" in a 24-hour clock
            // under TorvaRo_Last_Shutdown.
            app.sendBroadcast(new Intent("android.intent.action.ACTION_SHUTDOWN"));
            shadowOf(Looper.getMainLooper()).idle();
            String stored = PreferenceManager.getDefaultSharedPreferences(app).getString("TorvaRo_Last_Shutdown", null);
            assertNotNull(stored);
            assertTrue(stored, stored.matches("Shutdown/Apagado on " + hoy + " 1[56]:\\d\\d:\\d\\d"));
        } finally {
            TimeZone.setDefault(tz);
        }
    }

    @Test
    public void adaptersWithoutAScreenRenderTheirRows() {
        ListView parent = new ListView(app);
        // "Centro; Lima" is shown as "Centro \nLima"; with these values legacyView is shown and
        // legacyView2 is hidden.
        EnvironmentDataClass.listServices.AddTag(args("a", "Av. Grau 350", "n", "Centro; Lima", "o", "4711", "s", "1", "m", "2",
                "r", "2", "offering", "0", "c", "Lleva maleta", "v1", ""));
        // The adapter finds the offer in listServices by the order id given in the array, and the
        // button tag is that id as a string.
        View row = new MobileArrayAdapter2(app, new String[]{"4711"}, null).getView(0, null, parent);
        assertEquals("Av. Grau 350", text(row, R.id.address));
        assertEquals("Centro \nLima", text(row, R.id.neighbord));
        assertEquals("Lleva maleta", text(row, R.id.observacion));
        assertEquals("4711", row.findViewById(R.id.offerService).getTag());
        assertEquals(View.VISIBLE, row.findViewById(R.id.legacyView).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.legacyView2).getVisibility());

        // A fresh list holds only the event record, so adapter3 finds it by its idorder.
        EnvironmentDataClass.listServices = new ListServices();
        EnvironmentDataClass.listServices.AddTag(args("img", "1", "desc", "Reunión de flota", "fecha", "2024-05-01", "moviles", "12, 15",
                "idorder", "9"));
        // desc is shown as the address, moviles as the neighborhood and fecha as the observation,
        // and idorder becomes the tag.
        row = new MobileArrayAdapter3(app, new String[]{"9"}).getView(0, null, parent);
        assertEquals("Reunión de flota", text(row, R.id.address));
        assertEquals("12, 15", text(row, R.id.neighbord));
        assertEquals("2024-05-01", text(row, R.id.observacion));
        assertEquals(View.VISIBLE, row.findViewById(R.id.observacion).getVisibility());
        assertEquals("9", row.findViewById(R.id.offerService).getTag());

        StableArrayAdapter stable = new StableArrayAdapter(app, android.R.layout.simple_list_item_1, Arrays.asList("Lima", "Callao"));
        assertEquals("Callao", ((TextView) stable.getView(1, null, parent)).getText().toString());
        // The item id equals the row position.
        assertEquals(1L, stable.getItemId(1));
    }

    @Test
    public void pagingTheWeekCalendarBackReloadsBothReportsForThatMonday() throws Exception {
        api.replies.put("/ajax/GetPendingOrdersList_Week", "[]");
        api.replies.put("/ajax/GetPendingOrdersList", "[]");
        MainActivity_Reporte a = start(MainActivity_Reporte.class);
        until("carga inicial", () -> api.requests.size() == 2);
        ((MaterialCalendarView) a.findViewById(R.id.calendarView)).goToPrevious();
        Calendar monday = Calendar.getInstance();
        monday.add(Calendar.DAY_OF_MONTH, -7);
        // (DAY_OF_WEEK + 5) % 7 is the number of days since Monday: Sunday (1) gives 6, Monday (2)
        // gives 0 and Saturday (7) gives 5.
        monday.add(Calendar.DAY_OF_MONTH, -((monday.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        String f = new SimpleDateFormat("yyyy-MM-dd").format(monday.getTime());
        // Two more requests on top of the first two, one for each report.
        until("semana anterior", () -> api.requests.size() == 4);
        assertTrue(api.requests.toString(), api.requests.contains("GET /ajax/GetPendingOrdersList_Week?idMovil=25&cedula=&fecha=" + f + " "));
        assertTrue(api.requests.toString(), api.requests.contains("GET /ajax/GetPendingOrdersList?idMovil=25&fechaInicial=" + f + " "));
    }

    @Test
    public void httpErrorsOfTheWebApiAreShownToTheUser() throws Exception {
        EnvironmentDataClass.currentServiceDispatched = new InfoServiceData();
        EnvironmentDataClass.currentServiceDispatched.idOrder = 1003;
        // With no reply registered for the path, the API answers HTTP 500.
        Activity p = start(PassengersList.class);
        until("error de pasajeros", () -> alert().startsWith("Error, : HTTP 500"));
        // The error dialog leaves the passengers screen open.
        assertTrue(!p.isFinishing());
        start(MainActivity_Reporte.class);
        String semana = EnvironmentDataClass.strURLReporteServiciosAjax + "GetPendingOrdersList_Week?idMovil=25&cedula=&fecha="
                + new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
        // The weekly report shows the same error as a toast that includes the request URL.
        until("error del reporte semanal", () -> ShadowToast.showedToast("Error, : HTTP 500 Internal Server Error: " + semana));
    }

    @Test
    public void repliesThatAreNotJsonShowNoData() throws Exception {
        String html = "<html>Mantenimiento</html>";
        // Every report path answers with HTML instead of JSON.
        api.replies.put("/ReporteServicios", html);
        api.replies.put("/ajax/GetPendingOrdersList_Week", html);
        api.replies.put("/ajax/GetPendingOrdersList", html);
        ReportesDlg d = start(ReportesDlg.class);
        until("aviso sin datos", () -> alert().startsWith("No existe informaci\u00f3n de Servicios"));
        assertNull(((PieChart) d.findViewById(R.id.piechart_1)).getData());

        MainActivity_Reporte a = start(MainActivity_Reporte.class);
        ListView list = a.findViewById(R.id.listView2);
        BarChart chart = a.findViewById(R.id.piechart_1);
        until("reporte semanal vacío", () -> list.getAdapter() != null && chart.getData() != null);
        // A reply that is not JSON gives an empty list, an empty bar set, a zero total and the "No
        // tiene servicios" card.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, ((BarDataSet) chart.getData().getDataSetByIndex(0)).getValues().size());
        assertEquals(String.format("S./ %.2f", 0f), text(a, R.id.but));
        assertEquals("0 servicio(s)", text(a, R.id.but2));
        assertEquals("No tiene servicios", ((TextView) ((ExpandableCardView) a.findViewById(R.id.profile)).getChildAt(0)).getText().toString());
    }
}
