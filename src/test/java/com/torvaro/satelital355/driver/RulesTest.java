/*
 * Robolectric tests that call the service's rules directly: cutting frames, the cipher, polygon
 * zones, aging of the offer and message lists, the location filter, internal state codes and
 * dispatch handling. setUp prepares the app and registers two listeners, one recording every
 * network event and one recording every fix that passes the filter. tearDown removes both
 * listeners and resets the EnvironmentDataClass statics that these tests change, because those
 * statics are shared by every test in the JVM. Tests that need the socket get the shared
 * FakeCentral through ServiceTest.connect.
 */
package com.torvaro.satelital355.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the driver's jobs rest on, called directly. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    static final String KEY = FakeCentral.KEY;
    Application app;
    final List<InfoEventArgs> received = new ArrayList<>();
    /**
     * Collects each event delivered to network listeners; keys() reads their "k" field to show the
     * order in which events arrived.
     */
    final TorvaRoBkgService.NetworkListener network = received::add;
    final List<Location> located = new ArrayList<>();
    /**
     * Each fix that passes the filter lands here, so its size is the count that feed returns.
     */
    final TorvaRoBkgService.Listener location = located::add;

    @Before
    public void setUp() {
        app = ServiceTest.prepare();
        TorvaRoBkgService.addNetworkListener(network);
        TorvaRoBkgService.addListener(location);
    }

    @After
    public void tearDown() {
        TorvaRoBkgService.removeNetworkListener(network);
        TorvaRoBkgService.removeListener(location);
        // A reject timer still pending would otherwise fire during a later test.
        if (EnvironmentDataClass.rejectServCF != null) EnvironmentDataClass.rejectServCF.cancel();
        EnvironmentDataClass.currentServiceDispatched = null;
        EnvironmentDataClass.currentPolygon = null;
        // Status 1 is the baseline that internalStateChangesOnlyForKnownCodes expects to find
        // after the rejected code 0.
        EnvironmentDataClass.currentStatus = 1;
    }

    /**
     * For example, ago(60000) is a Calendar one minute in the past.
     */
    static Calendar ago(int ms) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MILLISECOND, -ms);
        return c;
    }

    static String frame(String body) {
        // Encrypts the body and adds the blank-line terminator, the same way the frame arrives on
        // the socket.
        return TorvaRoBkgService.encrypt2(body, KEY) + "\r\n\r\n";
    }

    /** The connection thread's parser, fed as the socket would feed it. */
    static TorvaRoBkgService.ClientThread reader() {
        // ClientThread is an inner class, so it needs a service instance; a new one is built
        // without running any service lifecycle.
        return new TorvaRoBkgService().new ClientThread();
    }

    List<String> keys() {
        return received.stream().map(e -> e.BuscarCampo("k")).toList();
    }

    @Test
    public void framesAreCutAtBlankLines() {
        TorvaRoBkgService.ClientThread t = reader();
        // Two frames in one buffer: both are delivered in order, parseCommands returns true and
        // the buffer is left empty.
        t.command = frame("tp=t1\r\nId=25\r\nk=a") + frame("tp=t1\r\nId=25\r\nk=b");
        assertTrue(t.parseCommands());
        assertEquals(List.of("a", "b"), keys());
        assertEquals("", t.command);

        EnvironmentDataClass.lastHeartBeatReceived = ago(60000);
        // An unreadable frame produces no event (the count stays 2) but still refreshes the
        // heartbeat time.
        t.command = "\u00a1\u00a1\r\n\r\n";
        t.parseCommands();
        assertTrue(EnvironmentDataClass.lastHeartBeatReceived.after(ago(5000)));
        assertEquals(2, received.size());

        String c = frame("tp=t1\r\nId=25\r\nk=c");
        // The first 20 characters are a partial frame: parseCommands returns false and keeps the
        // text, so the rest can be appended and parsed later.
        t.command = c.substring(0, 20);
        assertFalse(t.parseCommands());
        assertEquals(c.substring(0, 20), t.command);
        t.command += c.substring(20);
        assertTrue(t.parseCommands());

        // Leading empty frames are skipped and the real frame after them is still parsed.
        t.command = "\r\n\r\n\r\n\r\n" + frame("tp=t1\r\nId=25\r\nk=d");
        assertTrue(t.parseCommands());
        assertEquals(List.of("a", "b", "c", "d"), keys());
    }

    @Test
    public void cipherRoundTripsAndPassesPlainTextThrough() {
        // Includes accented characters and an '=' inside a value, to check that both survive the
        // round trip.
        String plain = "id=25\r\ntp=mg\r\nm=Señal=débil";
        String sealed = TorvaRoBkgService.encrypt2(plain, KEY);
        assertFalse(sealed.contains("tp="));
        assertEquals(plain, TorvaRoBkgService.decrypt2(sealed, KEY));
        assertEquals("tp=hb\r\nId=25", TorvaRoBkgService.decrypt2("tp=hb\r\nId=25", KEY)); // not Base64
        assertEquals("QUJDRA==", TorvaRoBkgService.decrypt2("QUJDRA==", KEY)); // Base64, not a cipher block
        // With encryption off, encrypt2 returns its input unchanged; the finally block restores
        // the static flag for the other tests.
        EnvironmentDataClass.bEncryptCommunications = false;
        try {
            assertEquals(plain, TorvaRoBkgService.encrypt2(plain, KEY));
        } finally {
            EnvironmentDataClass.bEncryptCommunications = true;
        }
    }

    /**
     * The arguments are (latitude, longitude) pairs, the reverse of the argument order FindPoint
     * takes.
     */
    static Polygon zone(float... latLng) {
        Polygon p = new Polygon();
        for (int i = 0; i < latLng.length; i += 2) p.points.add(new PolygonPoint(latLng[i], latLng[i + 1]));
        return p;
    }

    @Test
    public void zoneContainsOnlyItsOwnPoints() {
        // North spans latitudes -12.085 to -12.105 and south spans -12.105 to -12.135, so the two
        // share the -12.105 edge.
        Polygon north = zone(-12.085f, -77.055f, -12.085f, -77.025f, -12.105f, -77.025f, -12.105f, -77.055f);
        Polygon south = zone(-12.105f, -77.055f, -12.105f, -77.025f, -12.135f, -77.025f, -12.135f, -77.055f);
        assertTrue(north.FindPoint(-77.04f, -12.095f)); // (longitude, latitude)
        // The same point with its arguments swapped falls outside the zone.
        assertFalse(north.FindPoint(-12.095f, -77.04f));
        assertFalse(north.FindPoint(-77.04f, -12.12f));
        assertTrue(south.FindPoint(-77.04f, -12.12f));
        // Longitude -77.07 lies west of the -77.055 edge.
        assertFalse(north.FindPoint(-77.07f, -12.095f));
        // On the shared border a point belongs to exactly one zone.
        assertTrue(north.FindPoint(-77.04f, -12.105f) ^ south.FindPoint(-77.04f, -12.105f));
        assertFalse(new Polygon().FindPoint(-77.04f, -12.095f));
    }

    /**
     * Each offer carries an order id "o" and an address "a"; GetValores returns the addresses.
     */
    static InfoEventArgs offer(String order) {
        InfoEventArgs e = new InfoEventArgs();
        e.listaMensajes.add(new TagTorvaRo("o", order));
        e.listaMensajes.add(new TagTorvaRo("a", "dir" + order));
        return e;
    }

    @Test
    public void listsKeepOrderAgeAndSize() {
        ListServices offers = EnvironmentDataClass.listServices;
        InfoEventArgs a = offer("1"), b = offer("2"), c = offer("3");
        offers.AddTag(a);
        offers.AddTag(b);
        offers.AddTag(c);
        assertSame(a, offers.get(0));
        assertArrayEquals(new String[]{"dir1", "dir2", "dir3"}, offers.GetValores());
        // The preference reverses get and GetValores without re-adding anything, but
        // buscarOrderIndex("3") still gives 2, the index in insertion order.
        EnvironmentDataClass.prefOfertaOrden = 1; // newest first
        assertSame(c, offers.get(0));
        assertArrayEquals(new String[]{"dir3", "dir2", "dir1"}, offers.GetValores());
        assertEquals(2, offers.buscarOrderIndex("3"));

        // a (46 s) and c (just over 45 s by the time debugOrders runs) are dropped, and b (40 s)
        // stays.
        a.creationDate = ago(46000);
        c.creationDate = ago(45000);
        b.creationDate = ago(40000);
        assertTrue(offers.debugOrders());
        assertEquals(1, offers.size());
        assertSame(b, offers.get(0));
        // Nothing is left to expire, so debugOrders returns false.
        assertFalse(offers.debugOrders());

        ListMessages messages = new ListMessages();
        // After 200 additions the list holds 199 messages with m0 gone, so the oldest message is
        // dropped first and position 0 is "m1".
        for (int i = 0; i < 200; i++) messages.AddTag(new TagTorvaRo("1", "m" + i));
        assertEquals(199, messages.listaMensajes.listaMensajes.size());
        assertEquals("m1", messages.listaMensajes.GetValorPosicion(0));
        assertEquals(1, messages.hasNewMessages);
    }

    /** Hands a fix to the service's filter; gives how many fixes have reached the location listeners. */
    int feed(Location l, boolean onlyOnce) {
        TorvaRoBkgService.processLocationChanged(l, onlyOnce);
        return located.size();
    }

    int feed(String provider, double lat, float acc) {
        // Longitude is fixed at -76.90, so only latitude, provider and accuracy vary between
        // calls.
        return feed(ServiceTest.fix(provider, lat, -76.90, acc), false);
    }

    @Test
    public void locationFiltersDropBadAndRepeatedFixes() {
        EnvironmentDataClass.bReceivedFirstGPSNotification = false;
        EnvironmentDataClass.bOmitEvaluationFakeGPS = EnvironmentDataClass.isMockLocation = false;
        // A recent report time keeps the filter from sending a report to the central.
        EnvironmentDataClass.lastReportDate = Calendar.getInstance(); // no report to the central
        Location mock = ServiceTest.fix("gps", -12.30, -76.90, 5);
        mock.setMock(true);
        // A mock fix is refused and raises isMockLocation.
        assertEquals(0, feed(mock, false));
        assertTrue(EnvironmentDataClass.isMockLocation);
        // The first fix passes whatever its accuracy; later ones must beat the threshold of their provider.
        assertEquals(1, feed("gps", -12.30, 500));
        // After the first fix, a gps fix at 50 m is refused while a network fix at 150 m passes,
        // so each provider has its own threshold.
        assertEquals(1, feed("gps", -12.31, 50));
        assertEquals(2, feed("network", -12.31, 150));
        EnvironmentDataClass.lastGPSProcessed = ago(61000); // a coarse fix still counts after 60 s
        assertEquals(3, feed("gps", -12.32, 50));
        // A fix that passes only because of the 60 s rule does not raise
        // bGPSPrecisionSignalReceived.
        assertFalse(EnvironmentDataClass.bGPSPrecisionSignalReceived);
        Location same = ServiceTest.fix("gps", -12.32, -76.90, 5);
        // The same Location object sent again is not counted but still becomes currentLocation;
        // with onlyOnce set to true it is counted.
        assertEquals(3, feed(same, false));
        assertSame(same, EnvironmentDataClass.currentLocation);
        assertEquals(4, feed(same, true));
        // A fix at latitude 0, longitude 0 is refused.
        assertEquals(4, feed(ServiceTest.fix("gps", 0, 0, 5), false));

        // Inside a zone, fixes from other providers count at most every 15 s.
        EnvironmentDataClass.currentPolygon = zone(-12.0f, -77.0f, -12.0f, -76.0f, -13.0f, -76.0f, -13.0f, -77.0f);
        // 12 s after the last gps fix a network fix is refused and a gps fix passes; at 16 s the
        // network fix passes.
        EnvironmentDataClass.lastGPSProcessed = ago(12000);
        assertEquals(4, feed("network", -12.33, 5));
        assertEquals(5, feed("gps", -12.34, 5));
        EnvironmentDataClass.lastGPSProcessed = ago(16000);
        assertEquals(6, feed("network", -12.33, 5));
    }

    @Test
    public void internalStateChangesOnlyForKnownCodes() {
        EnvironmentDataClass.currentLocation = null; // nothing to report
        EnvironmentDataClass.iTurno = 4;
        // The return value is the resulting state: 0 returns 0 but leaves currentStatus at 1, and
        // 1 keeps iTurno at 4.
        assertEquals(0, TorvaRoBkgService.setInternalState(0));
        assertEquals(1, EnvironmentDataClass.currentStatus);
        assertEquals(1, TorvaRoBkgService.setInternalState(1));
        assertEquals(4, EnvironmentDataClass.iTurno);
        // 7 sets currentStatus and resets iTurno to 0; the unknown code 9 returns the current 7; 4
        // returns 4 but leaves currentStatus at 7.
        assertEquals(7, TorvaRoBkgService.setInternalState(7));
        assertEquals(7, EnvironmentDataClass.currentStatus);
        assertEquals(0, EnvironmentDataClass.iTurno);
        assertEquals(7, TorvaRoBkgService.setInternalState(9));
        assertEquals(4, TorvaRoBkgService.setInternalState(4));
        assertEquals(7, EnvironmentDataClass.currentStatus);
        for (int s : new int[]{3, 5, 8, 10, 11, 12}) {
            assertEquals(s, TorvaRoBkgService.setInternalState(s));
            assertEquals(s, EnvironmentDataClass.currentStatus);
        }
    }

    @Test
    public void dispatchIsParsedAndASecondOrderRefused() throws Exception {
        FakeCentral central = ServiceTest.connect();
        TorvaRoBkgService.ClientThread t = reader();
        // la uses a decimal comma and is read as -12.0464, an empty v4 becomes "1", movilstatus=4
        // gives alFrente 1, and destLat=x gives 0.
        t.command = frame("tp=sv\r\nId=25\r\no=1001\r\nt=5\r\nz=1\r\na=Calle 10 # 5-20\r\nla=-12,0464\r\nlo=-77.0428"
                + "\r\nv4=\r\nmovilstatus=4\r\ndestLat=x");
        t.parseCommands();
        InfoServiceData s = EnvironmentDataClass.currentServiceDispatched;
        assertNotNull("order not taken", s);
        assertEquals(1001, s.idOrder);
        assertEquals(5, s.tiempo);
        assertEquals(1, s.idZona);
        assertEquals("Calle 10 # 5-20", s.address);
        assertEquals(-12.0464f, s.lat, 0);
        assertEquals(-77.0428f, s.lng, 0);
        assertEquals("1", s.v4);
        assertEquals(1, s.alFrente);
        assertEquals(0f, s.destinoLat, 0);
        assertEquals(0, s.state); // a new dispatch waits for the driver
        // A dispatch sets status 5 and opens ServiceActivity1.
        assertEquals(5, EnvironmentDataClass.currentStatus);
        Intent screen = shadowOf(app).getNextStartedActivity(); // the latest one
        assertEquals(ServiceActivity1.class.getName(), screen.getComponent().getClassName());

        received.clear();
        central.mark();
        // While order 1001 is held, a second order is not delivered to listeners and is refused to
        // the central with tp=sc and m=1.
        t.command = frame("tp=sv\r\nId=25\r\no=1002\r\nt=3\r\nz=2");
        t.parseCommands();
        assertSame(s, EnvironmentDataClass.currentServiceDispatched);
        assertTrue(received.stream().noneMatch(e -> e.BuscarCampo("o").equals("1002")));
        String refusal = central.await("sc", 5000);
        assertNotNull("no tp=sc refusal", refusal);
        assertTrue(refusal, refusal.contains("\r\no=1002\r\nm=1\r\n"));

        // The same order id rebuilds the record from the new frame alone: the missing address
        // becomes "" and the out-of-range la=95.2 becomes 0.
        t.command = frame("tp=sv\r\nId=25\r\no=1001\r\nt=5\r\nz=1\r\nla=95.2"); // the same order again: rebuilt
        t.parseCommands();
        assertNotSame(s, EnvironmentDataClass.currentServiceDispatched);
        assertEquals("", EnvironmentDataClass.currentServiceDispatched.address);
        assertEquals(0f, EnvironmentDataClass.currentServiceDispatched.lat, 0);
        Player.stopPlay();
    }

    @Test
    public void dispatchNoScreenTakesUpIsRejectedByTheService() throws Exception {
        FakeCentral central = ServiceTest.connect();
        int timeout = EnvironmentDataClass.bTimerToRejectService;
        EnvironmentDataClass.bTimerToRejectService = 0; // the service waits 2 s more than this
        try {
            central.mark();
            TorvaRoBkgService.ClientThread t = reader();
            t.command = frame("tp=sv\r\nId=25\r\no=1003\r\nt=5\r\nz=1");
            t.parseCommands();
            // 2.5 s is longer than the 0 + 2 s wait; idling the main looper runs whatever the
            // timer posted, and the order is then refused with m=2 and cleared.
            Thread.sleep(2500);
            shadowOf(Looper.getMainLooper()).idle();
            String refusal = central.await("sc", 5000);
            assertNotNull("no tp=sc after the timeout", refusal);
            assertTrue(refusal, refusal.contains("\r\no=1003\r\nm=2\r\n"));
            assertNull(EnvironmentDataClass.currentServiceDispatched);
        } finally {
            EnvironmentDataClass.bTimerToRejectService = timeout;
            Player.stopPlay();
        }
    }

    @Test
    public void syncSendReturnsOnTheCentralsAck() throws Exception {
        FakeCentral central = ServiceTest.connect();
        central.mark();
        // Once the t1 frame arrives, a background thread answers with an ack whose i is 4321;
        // sendSocketSync blocks until that matching ack comes and then returns 1.
        FakeCentral.daemon(() -> {
            if (central.await("t1", 5000) != null) central.send("tp=ack\r\nId=25\r\ni=4321");
        });
        assertEquals(1, TorvaRoBkgService.sendSocketSync(frame("id=25\r\ntp=t1"), 4321));
    }
}
