/*
 * Runs the background side of a client that takes service orders from a server: it tracks
 * location, keeps a TCP connection, and turns server messages into shared EnvironmentDataClass
 * state and listener callbacks. onStartCommand calls createServiceTorvaRo, which works once per
 * process: a thread loads zone polygons from an encrypted SQLCipher asset, ClientThread runs the
 * connect-read-reconnect loop, a LocationListener is registered, and a watchdog checks the socket
 * every 30 s. Fixes pass processLocationChanged, then changeCurrentPolygon and
 * sendPositionToCentral. Incoming frames go through decrypt2 and parseCommands to
 * processIncomingMessage. Nearly all state is static, so the static helpers need context set by a
 * started service.
 */
package com.torvaro.satelital355.driver;
import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class TorvaRoBkgService extends Service
{
    /**
     * Static, so it outlives the service object but not the process. It is set only at the very
     * end of createServiceTorvaRo, after the map thread, client thread, location listener and
     * watchdog have started; every later onStartCommand in the same process then stops after its
     * two debug lines.
     */
    static boolean bInitiated = false;
    /**
     * The single LocationListener used for every provider. It is created in createServiceTorvaRo
     * before the first requestLocationUpdates call, and every later registration, from provider
     * changes and heartbeat commands, passes this same object.
     */
    static LocationListener listener;
    /**
     * One shared progress dialog for the whole process. showProgress returns while it is still
     * showing, so nested callers get one dialog and a single hideProgress closes it for all of
     * them.
     */
    static ProgressDialog progress;
    /**
     * Shared by the static status code and the connection thread for dialogs and the network
     * check.
     * The static methods below read this context, so it must be set before any of them run.
     */
    static Context context;
    /**
     * Assigned from context on each checkGPSEnabled and requestLocationUpdates call.
     * checkLastGPSPosition reads it without assigning it, so that method depends on one of the
     * other two having run first; until then the field is null and the call ends in its catch.
     */
    private static LocationManager locationManager;
    /**
     * Held while network or location listeners are called and while activities are started from
     * the service, so these steps do not interleave across the client thread, location callbacks
     * and timers. It is reentrant, so a listener that triggers another dispatch or
     * startMainActivity on the same thread takes it again instead of blocking itself.
     */
    private static ReentrantLock cpListenersMutex = new ReentrantLock();
    /**
     * Serialises CreateNotification2 and CreateNotification3. Both post under the same
     * notification id from different threads, the watchdog on one side and message or location
     * handling on the other, and the lock keeps one build-and-notify sequence from interleaving
     * with the other.
     */
    private static ReentrantLock cpNotificationMutex = new ReentrantLock();
    private static final String TAG = "TorvaRoBkgService";
    public static boolean activity_background = false;
    public static WindowManager mWindowManager;
    public static View mOverlayView;
    public static FloatingActionButton counterFab;
    /**
     * Connection worker created once in createServiceTorvaRo. Send helpers, the watchdog and
     * sendSocketAsync2 reach the socket only through this reference, and each of them treats null
     * as not connected, returning 0 or false.
     */
    public static ClientThread clientThread;
    public static int mWidth = 0;
    /**
     * Published by sendSocketSync for the length of one wait. An incoming ack command whose i
     * field equals this value completes that wait; the return paths of sendSocketSync and the sync
     * timeout reset it to 0.
     */
    private static int syncDataCurrentId = 0; //0 = means not a syncdata
    /**
     * Written by whichever thread handles the ack, normally the client thread, and polled every
     * 200 ms by the thread waiting in sendSocketSync. volatile makes that write visible to the
     * polling thread without a lock, which matters because the waiting thread holds the class lock
     * for the whole wait.
     */
    private static volatile boolean syncDataACKReceived = false;

    /**
     * Set from the service's own system service in createServiceTorvaRo and used by onDestroy,
     * disableNotification and CreateNotification2; the static CreateNotification3 cannot reach it
     * and fetches a manager from context instead.
     */
    NotificationManager notificationManager;
    private Handler handler;

    /**
     * Location callback. notifyNewLocation calls handleNewLocation on the thread that produced or
     * replayed the fix, after processLocationChanged has accepted it, and also when
     * changeCurrentPolygon or a zr reply enters a new zone while status is 1.
     */
    public interface Listener
    {
        public void handleNewLocation(Location location);
    }
    /**
     * Message callback. handleDataReceived gets parsed server messages and also synthetic ones
     * built in this class, such as tp=bt from updateListenerStatus, tp=st with s=8 from the GPS
     * check and tp=st with s=3 after a service times out; the tags are in listaMensajes.
     */
    public interface NetworkListener {
        public void handleDataReceived(InfoEventArgs listaMensajes);
    }
    /**
     * Static and shared by every caller; the service itself only reads these lists. Copy-on-write,
     * so a screen can add or remove itself while another thread dispatches.
     */
    public static List<Listener>listeners = new CopyOnWriteArrayList<Listener>();
    /**
     * Walked by notifyDataReceived under cpListenersMutex; clearNetworkListener empties it for
     * every registrant at once.
     */
    public static List<NetworkListener>networkListeners = new CopyOnWriteArrayList<NetworkListener>();

    public static ListDataTx listData=new ListDataTx();

    /**
     * Clears this app's notifications, then the status one by its id, which cancelAll has already
     * covered. The null checks cover a service destroyed before createServiceTorvaRo set the
     * manager.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (notificationManager!=null) notificationManager.cancelAll();
        if (notificationManager!=null) notificationManager.cancel(EnvironmentDataClass.notifyIDTorvaRoBkgService);
        EnvironmentDataClass.debugString("InfoT@xi Satelital", "OnDestroy() TorvaRoBkgService Service ...");
    }

    /**
     * Setup is done in onStartCommand through createServiceTorvaRo, so creation itself only calls
     * the base class.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Shows an indeterminate progress dialog on the static context unless one is already visible,
     * in which case the new title and message are ignored. Failures go to ShowDialog2 and
     * debugString rather than being thrown, so callers cannot tell whether a dialog appeared.
     */
    public static void showProgress(String title, String message)
    {
        try
        {
            if (progress != null && progress.isShowing()) return;

            progress = ProgressDialog.show(context, title, message, true);
        }
        catch(Exception ex)
        {
            EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), false);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "TorvaRoBkgService.showProgress() Exception: " + ex.getMessage());
        }
    }

    /**
     * Dismisses the shared dialog if it is showing; onSyncDataControl calls it when a sync request
     * times out. The field keeps the dismissed dialog, so the next showProgress sees isShowing
     * false and creates a fresh one.
     */
    public static void hideProgress()
    {
        try
        {
            if (progress != null && progress.isShowing()) progress.dismiss();
        }
        catch(Exception ex)
        {
            EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), false);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "TorvaRoBkgService.hideProgress() Exception: " + ex.getMessage());
        }
    }

    /**
     * Next value for GetUniqueId; after each call it lies between 1000 and 9998 inclusive.
     */
    private static int internalCounter = 1000;

    // Returns the current counter value and advances it, wrapping back to 1000
    public static synchronized int GetUniqueId()
    {
        // synchronized on the class makes read, increment and wrap one step across threads. Trace:
        // with the counter at 9998 the call returns 9998, the counter reaches 9999 and goes back
        // to 1000, so the next call returns 1000 and 9999 is never handed out. The catch returns
        // 0, which no normal call returns.
        try
        {
            int id = internalCounter++;
            if (internalCounter >= 9999) {
                internalCounter = 1000;
            }
            return id;
        }
        catch(Exception ex)
        {
            return 0;
        }
    }

    /**
     * One-time start-up for the process. The two debug lines run on every call, but once
     * bInitiated is set the method returns before touching anything else. Order matters: context,
     * serviceContext and the notification manager come first because the map thread, ClientThread,
     * the location calls and CreateNotification3 all read them, and bInitiated is set only after
     * the watchdog thread has started.
     */
    public void createServiceTorvaRo()
    {
        EnvironmentDataClass.debugString("InfoT@xi Satelital", "Initiating TorvaRoBkgService Service ...");
        EnvironmentDataClass.debugString("InfoT@xi Satelital", "Initiating TorvaRoBkgService Service, Process id: " + String.valueOf(android.os.Process.myPid()));
        if (bInitiated) return;

        // The application context outlives this start, and the static helpers, dialogs and
        // notification code all use it; serviceContext keeps the service object itself for the
        // ShowDialog calls that are given it.
        context = getApplicationContext();
        EnvironmentDataClass.serviceContext = this;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Log.i(TAG, "Service onCreate");
        EnvironmentDataClass.debugString("InfoT@xi Satelital", "Initiating TorvaRoBkgService Service OnCreate()...");

        Thread t;

        // Prepares map and zone data off the calling thread, which for onStartCommand is the main
        // thread. Where isFroyo() is false and mapFileExtract is set, the bundled map asset is
        // copied once into the app's database directory and reused afterwards; otherwise the path
        // points into a Maps folder on external storage. The zone polygons are then loaded from
        // the encrypted database.
        t = new Thread() {

            public void run() {
                try {
                    File mapFile = null;
                    if (!EnvironmentDataClass.isFroyo() && EnvironmentDataClass.mapFileExtract) {
                        EnvironmentDataClass.debugString("InfoT@xi Satelital", "Extracting map");
                        mapFile = TorvaRoBkgService.this.getDatabasePath("mapa.map");
                        // The copy happens only when the file is missing, so the 1 MiB-buffer
                        // extraction runs on the first start after install and later starts reuse
                        // the file.
                        if (!mapFile.exists()) {
                            extractFile("mapa.map", 1048576);
                            mapFile = TorvaRoBkgService.this.getDatabasePath("mapa.map");
                        }
                    } else {
                        // This branch neither extracts nor checks that the file exists; the Maps
                        // path on external storage is used as it is.
                        File mapDir = new File(Environment.getExternalStorageDirectory(), "Maps");
                        mapFile = new File(mapDir, "mapa.map");
                    }
                    // The path and mapFileStarted = 1 are published before the zone database is
                    // read, so readers of mapFile do not wait for the polygons. Because
                    // extractFile logs its own errors, a failed copy still publishes a path; only
                    // an exception thrown in this thread resets both values.
                    EnvironmentDataClass.mapFile = mapFile;
                    EnvironmentDataClass.mapFileStarted = 1;
                    // Fills EnvironmentDataClass.polygons; loadPolygonsFile only reports their
                    // count, so it has to run after this.
                    InitializeSQLCipher();
                    loadPolygonsFile(null);
                } catch (Exception ex) {
                    EnvironmentDataClass.mapFileStarted = 0;
                    EnvironmentDataClass.mapFile = null;
                    EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), false);
                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "extractFile() MapFile Exception: " + ex.getMessage());
                }
            }
        };

        t.start();

        EnvironmentDataClass.debugString("InfoT@xi Satelital", "Initiating TorvaRoBkgService clientThread ...");
        // The Runnable is kept in the static field while a separate Thread runs it, so other code
        // calls sendDataToNetwork and checkSocketConnection on the same object that owns the
        // socket.
        clientThread = new ClientThread();
        new Thread(clientThread).start();

        EnvironmentDataClass.debugString("InfoT@xi Satelital", "Initiating TorvaRoBkgService LocationListener ...");
        // Every fix goes to processLocationChanged with onlyOnce false, so exact repeats of the
        // stored position are filtered there rather than here.
        listener = new LocationListener()
        {
            public void onLocationChanged(Location location)
            {
                processLocationChanged(location, false);
            }
            // Any provider switched off refreshes listeners and repeats the GPS check; the
            // status-8 message and warning follow only while the GPS provider is off, so losing
            // network or passive with GPS on does nothing more.
            public void onProviderDisabled(String provider)
            {
                updateListenerStatus();
                checkGPSEnabled();
            }
            public void onProviderEnabled(String provider){
                // GPS back on returns the status 8 that the GPS check raised to 1
                if (LocationManager.GPS_PROVIDER.equals(provider) && EnvironmentDataClass.currentStatus == 8) setInternalState(1);

                // Registers again for all applicable providers. onlyOnce true alone does not
                // bypass the 20-second throttle; that also needs onceRequestLocationUpdates, which
                // in this class only the hb command sets, so re-enabling a provider within 20 s of
                // the last request registers nothing new.
                requestLocationUpdates(true);
                updateListenerStatus();
            }

            public void onStatusChanged(String provider, int status, Bundle extras)
            {
            }
        };

        EnvironmentDataClass.debugString("InfoT@xi Satelital", "Initiating TorvaRoBkgService requestLocationUpdates() ...");
        // First registration of the listener; whether the 20-second throttle skips it depends on
        // whether a request time is already recorded.
        requestLocationUpdates(true);

        EnvironmentDataClass.debugString("InfoT@xi Satelital", "Initiating TorvaRoBkgService checkSocketConnection() ...");
        // Every 30 seconds: check the socket connection and refresh the notification
        Thread t1 = new Thread()
        {

            public void run()
            {
                while (true)
                {
                    try
                    {
                        // The sleep comes first, so the first socket check and foreground
                        // notification happen 30 seconds after start-up.
                        sleep(30000);

                        if (clientThread != null)
                            clientThread.checkSocketConnection();

                        // CreateNotification2 also calls startForeground, so the service is
                        // promoted to the foreground on the first watchdog pass rather than at
                        // start-up, and re-promoted with fresh content every 30 seconds.
                        CreateNotification2();
                    }
                    catch(Exception ex)
                    {
                        EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), false);
                        EnvironmentDataClass.debugString("InfoT@xi Satelital", "clientThread.checkSocketConnection() Exception: " + ex.getMessage());
                        // The first exception ends this thread. Because bInitiated is already
                        // true, createServiceTorvaRo does not start another.
                        break;
                    }
                }
            }

        };

        t1.start();
        bInitiated = true;
        // Posts the status notification right away so it is visible before the watchdog's first
        // pass; this variant does not call startForeground.
        CreateNotification3();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // context is refreshed on every start before createServiceTorvaRo, which does its work
        // only on the first start in this process. Exceptions go to ShowDialog2 and debugString so
        // the restart mode below is still returned.
        try
        {
            context = getApplicationContext();
            Log.i(TAG, "Service onStartCommand");
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "TorvaRoBkgService onStartCommand()... ");
            createServiceTorvaRo();
        }
        catch(Exception ex)
        {
            EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), false);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "onStartCommand() Exception: " + ex.getMessage());
        }

        // If the process is killed, the service is restarted with the last intent, and
        // createServiceTorvaRo runs again with the static flag back to false.
        return START_REDELIVER_INTENT;
    }

    /**
     * Binding is not supported: null is returned, and other components use the static methods and
     * listener lists instead.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "Service onBind");
        EnvironmentDataClass.debugString("InfoT@xi Satelital", "TorvaRoBkgService onBind()... ");
        return null;
    }

    /**
     * Returns whether the GPS provider is enabled. When it is not, it sends the synthetic message
     * tp=st with s=8 to network listeners and passes a priority warning to ShowDialog2;
     * currentStatus itself is not changed here. Network and passive providers are not considered,
     * so a device with only those on still counts as disabled. An exception also returns false.
     */
    private static boolean checkGPSEnabled()
    {
        try
        {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "TorvaRoBkgService checkGPSEnabled()... ");
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                InfoEventArgs dta = new InfoEventArgs();
                dta.listaMensajes.add(new TagTorvaRo("tp", "st"));
                dta.listaMensajes.add(new TagTorvaRo("s", "8"));  // GPS Desactivado
                notifyDataReceived(dta);

                String gpsMessage = "*** GPS DESACTIVADO ***, las notificaciones GPS est\u00e1n desactivadas. Active el receptor GPS para continuar.Consulte con el administrador.";
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "requestLocationUpdates(): " + gpsMessage);
                EnvironmentDataClass.ShowDialog2(context, gpsMessage, true);
                return false;
            }
            else
                return true;

        }
        catch(Exception ex)
        {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "checkGPSEnabled() error: " + ex.getMessage());
            EnvironmentDataClass.ShowDialog2(context.getApplicationContext(), ex.getMessage(), false);
            return false;
        }

    }

    /**
     * Registers the shared listener for GPS, and for network and passive when their settings allow
     * it or no location is known yet, each with at least 3000 ms and 3 m between updates. Calls
     * within 20 s of the last request return early: a request at t=0 registers, one at t=12 s
     * returns, one at t=25 s registers again. Math.abs also blocks calls when the clock moved back
     * by less than 20 s.
     */
    public  static void requestLocationUpdates(boolean onlyOnce)
    {
        try
        {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // Requests made less than 20 seconds apart are skipped, unless a one-time request is pending and asked for
            if (!(EnvironmentDataClass.onceRequestLocationUpdates && onlyOnce) && EnvironmentDataClass.lastLocationRequestUpdate != null)
            {
                long diffMillis = (Calendar.getInstance().getTimeInMillis() - EnvironmentDataClass.lastLocationRequestUpdate.getTimeInMillis()) ;
                if (Math.abs(diffMillis) < 20000)
                {
                    return;
                }
            }

            // The throttle time is recorded and the one-time flag cleared before the GPS and
            // permission checks, so a call that then fails those checks still blocks further
            // requests for 20 seconds and uses up a pending one-time bypass.
            EnvironmentDataClass.onceRequestLocationUpdates = false;
            EnvironmentDataClass.lastLocationRequestUpdate = Calendar.getInstance();
            if (!checkGPSEnabled()) return;

            EnvironmentDataClass.debugString("InfoT@xi Satelital", "Calling requestLocationUpdates()...");
            // With neither fine nor coarse location permission granted the method returns
            // silently; either one is enough to continue. No listener is registered in that case
            // and nothing is reported to listeners.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Cargamos el listener del GPS
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 3, listener);
            // Red: si la opción está activada o aún no hay localización
            if (EnvironmentDataClass.gpsEnableNetworkProvider || EnvironmentDataClass.currentLocation == null)
                locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 3000, 3, listener);
            // Pasivo: si la opción está activada o aún no hay localización
            if (EnvironmentDataClass.gpsEnablePassiveProvider || EnvironmentDataClass.currentLocation == null)
                locationManager.requestLocationUpdates( LocationManager.PASSIVE_PROVIDER, 3000, 3, listener);
        }
        catch(Exception ex)
        {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "requestLocationUpdates() error: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Returns true when a fix may be used. bOmitEvaluationFakeGPS, set from the fake field of sm,
     * accepts everything, even null. Otherwise null is rejected; from API 18 the fix's own mock
     * flag decides, and on older versions the global allow-mock setting rejects any value other
     * than "0". A rejection sets isMockLocation, which nothing in this class resets, and any
     * exception rejects as well.
     */
    public static boolean checkMockLocation(Location location)
    {
        try
        {
            if (EnvironmentDataClass.bOmitEvaluationFakeGPS)
                return true;

            if (location == null) return false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                if (location.isFromMockProvider())
                {
                    EnvironmentDataClass.isMockLocation = true;
                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "checkMockLocation(): detected MOCK Location");
                    return false;
                }
            }
            else
            {
                if (!Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0"))
                {
                    EnvironmentDataClass.isMockLocation = true;
                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "checkMockLocation(): detected MOCK Location");
                    return false;
                }
            }

            return true;
        }
        catch(Exception ex)
        {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "checkMockLocation() error: " + ex.getMessage());
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Filter for every fix, whether from the listener, checkLastGPSPosition or a new connection.
     * In order it rejects null and mock fixes, holds back non-GPS fixes for 15 s once a zone is
     * known, drops 0,0, applies the accuracy gate, and skips an unchanged position unless onlyOnce
     * is true; an accepted fix is stored, passed to changeCurrentPolygon and given to location
     * listeners. onlyOnce affects only the unchanged-position check.
     */
    public static void processLocationChanged(Location location, boolean onlyOnce)
    {
        try
        {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "OnLocationChanged()");
            if (location == null) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "OnLocationChanged(): null position");
                return;
            }

            // A mock fix stops here before any timing state is touched, so it does not delay the
            // next real fix.
            if (!checkMockLocation(location)) return;

            // Provider rules apply only once a zone is known; before that, any provider's fix is
            // processed, so the first zone can come from a network or passive position.
            if (EnvironmentDataClass.currentPolygon != null)
            {
                    String provider = location.getProvider();
                    long lastPositionMillis = Calendar.getInstance().getTimeInMillis() - EnvironmentDataClass.lastGPSProcessed.getTimeInMillis();
                    // GPS fixes pass every rule in this block. Example with passive disabled in
                    // settings: a passive fix 10 s after the last processed one is dropped with a
                    // ShowDialog message; with passive enabled, the same fix is still dropped,
                    // silently, by the 15-second rule below; at 20 s it passes both.
                    if (provider.equalsIgnoreCase("gps"))
                    {
                    }
                    else if (provider.equalsIgnoreCase("passive") && !EnvironmentDataClass.gpsEnablePassiveProvider && Math.abs(lastPositionMillis) <= 15000)
                    {
                        EnvironmentDataClass.debugString("InfoT@xi Satelital", "OnLocationChanged(): ignoring GPS Position: gpsEnablePassiveProvider");
                        EnvironmentDataClass.ShowDialog(context, "Provider disabled: " + provider);
                        return;
                    }
                    else if (provider.equalsIgnoreCase("network") && !EnvironmentDataClass.gpsEnableNetworkProvider && Math.abs(lastPositionMillis) <= 15000)
                    {
                        EnvironmentDataClass.debugString("InfoT@xi Satelital", "OnLocationChanged(): ignoring GPS Position: gpsEnableNetworkProvider");
                        EnvironmentDataClass.ShowDialog(context, "Provider disabled: " + provider);
                        return;
                    }

                    // Las posiciones que no vienen del GPS se procesan como máximo cada 15 segundos
                    if (!provider.equalsIgnoreCase("gps") && EnvironmentDataClass.lastGPSProcessed != null)
                    {
                        if (Math.abs(Calendar.getInstance().getTimeInMillis() - EnvironmentDataClass.lastGPSProcessed.getTimeInMillis()) <= 15000) return;
                    }
            }

            EnvironmentDataClass.debugString("InfoT@xi Satelital", String.format("onLocationChanged(): Lat:%f, Long:%f, acc:%f, prov: %s", location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getProvider()));

            // Null Lat/Lon readings should be ignored, they are error notifications
            if (location.getLatitude() == 0 && location.getLongitude() == 0)
            {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "OnLocationChanged(): null position");
                return;
            }

            // Verificamos si la señal GPS recibida supera el mínimo de precisión
            if (EnvironmentDataClass.bReceivedFirstGPSNotification && location.hasAccuracy() &&
                            (("gps".equals(location.getProvider()) && location.getAccuracy() >= EnvironmentDataClass.iGPSPrecisionLevel)
                            || (!"gps".equals(location.getProvider()) && location.getAccuracy() >= EnvironmentDataClass.iGPSPrecisionLevel_OtherProviders))
               )
            {
                // Reached for a poor fix after the first fix was accepted, so the very first fix
                // is never rejected for accuracy and a fix without accuracy always passes. GPS
                // fixes are compared with iGPSPrecisionLevel, others with
                // iGPSPrecisionLevel_OtherProviders, and the limit itself counts as poor: with a
                // GPS level of 50, a 50 m fix is poor. bGPSPrecisionSignalReceived records the
                // gate's outcome for the latest fix.
                EnvironmentDataClass.bGPSPrecisionSignalReceived = false;
                // La advertencia de precisión se registra como máximo cada 10 segundos
                boolean bSendWarnMessage = true;

                // The 10-second spacing applies only once lastGPSAccuracyAlert holds a time, and
                // this block renews that time only when a warning is let through, so suppressed
                // warnings do not push the next one further back.
                if (EnvironmentDataClass.lastGPSAccuracyAlert != null)
                {
                    if ((Calendar.getInstance().getTimeInMillis() - EnvironmentDataClass.lastGPSAccuracyAlert.getTimeInMillis()) < 10 * 1000)
                    {
                        bSendWarnMessage = false;
                    }
                    else
                    {
                        EnvironmentDataClass.lastGPSAccuracyAlert = Calendar.getInstance();
                    }
                }

                if (bSendWarnMessage)
                {
                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "Se\u00f1al GPS sin precisi\u00f3n: " + String.valueOf(location.getAccuracy()));
                }

                // Sin importar que este por debajo de la presición deseada, igual se va a calcular la nueva posicion después de 60 segundos.
                if ((Calendar.getInstance().getTimeInMillis() - EnvironmentDataClass.lastGPSProcessed.getTimeInMillis()) < 60000)
                    return;
            }
            else
            {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "OnLocationChanged(): ignoring Signal Precision");
                EnvironmentDataClass.bGPSPrecisionSignalReceived = true;
            }

            // From the first fix that gets here onward, the accuracy gate above applies to every
            // later fix for the rest of the process.
            if (!EnvironmentDataClass.bReceivedFirstGPSNotification) EnvironmentDataClass.bReceivedFirstGPSNotification = true;

            // An exact repeat of the stored coordinates still refreshes lastGPSProcessed and the
            // stored Location, so time and accuracy stay current and the 15 s and 60 s windows
            // restart, but no zone check, report or listener call follows. onlyOnce true forces
            // the full path, which is how a new connection re-sends an unchanged position.
            if (EnvironmentDataClass.currentLocation != null && onlyOnce == false && location.getLatitude() == EnvironmentDataClass.currentLocation.getLatitude() &&
                location.getLongitude() == EnvironmentDataClass.currentLocation.getLongitude())
            {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "Se\u00f1al GPS: " + String.valueOf(location.getAccuracy()) + ", equals to LastPosition. Ignores evaluation");

                EnvironmentDataClass.lastGPSProcessed = Calendar.getInstance();
                EnvironmentDataClass.currentLocation = location;
                return;
            }

            // Stored before changeCurrentPolygon because sendPositionToCentral formats
            // lastGPSProcessed into lastgps and falls back to currentLocation; both then refer to
            // this fix.
            EnvironmentDataClass.lastGPSProcessed = Calendar.getInstance();
            EnvironmentDataClass.currentLocation = location;

            EnvironmentDataClass.debugString("InfoT@xi Satelital", "OnLocationChanged(): starting updateMapPolygons AsyncTask...");
            // Coordinates are narrowed to float for the polygon test, which keeps about seven
            // significant digits, while the full Location goes along for the report.
            changeCurrentPolygon(location, (float)location.getLatitude(), (float)location.getLongitude(), false);

            // Listeners hear of the fix after the zone has been updated and any report sent, so
            // they already see the new currentPolygon.
            notifyNewLocation(location);
            return;
        }
        catch(Exception ex)
        {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "OnLocationChanged() error: " + ex.getMessage());
            EnvironmentDataClass.ShowDialog2(context.getApplicationContext(), ex.getMessage(), false);
        }
    }

    /**
     * Simpler variant of processLocationChanged: no mock check, no provider rules, one accuracy
     * level for every provider, an accuracy warning passed to ShowDialog2 whenever it is let
     * through, a 30-second instead of 60-second override for poor fixes, and no update of
     * bGPSPrecisionSignalReceived.
     */
    public static void processLocationChanged_Test(Location location)
    {
        try
        {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "OnLocationChanged()");
            if (location == null)
            {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "OnLocationChanged(): null position");
                return;
            }
            EnvironmentDataClass.debugString("InfoT@xi Satelital", String.format("onLocationChanged(): Lat:%f, Long:%f", location.getLatitude(), location.getLongitude()));
            if (location.getLatitude() == 0 && location.getLongitude() == 0)
            {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "OnLocationChanged(): null position");
                return;
            }
            // Positions with poor accuracy only warn the user and are processed at most every 30 seconds
            if (EnvironmentDataClass.bReceivedFirstGPSNotification == true && location.hasAccuracy() == true && location.getAccuracy() >= EnvironmentDataClass.iGPSPrecisionLevel)
            {

                boolean bSendWarnMessage = true;
                if (EnvironmentDataClass.lastGPSAccuracyAlert != null)
                {
                    if (Calendar.getInstance().getTimeInMillis() - EnvironmentDataClass.lastGPSAccuracyAlert.getTimeInMillis() < 1000 * 10)
                    {
                        bSendWarnMessage = false;
                    }
                    else
                    {
                        EnvironmentDataClass.lastGPSAccuracyAlert = Calendar.getInstance();
                        bSendWarnMessage = true;
                    }
                }
                if (bSendWarnMessage == true)
                {
                    EnvironmentDataClass.ShowDialog2(context, "Señal GPS sin precisión: " + String.valueOf(location.getAccuracy()), false);
                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "Señal GPS sin precisión: " + String.valueOf(location.getAccuracy()));
                }

                if (Calendar.getInstance().getTimeInMillis() - EnvironmentDataClass.lastGPSProcessed.getTimeInMillis() < 1000 * 30)
                {
                    return;
                }
            }
            else
            {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "OnLocationChanged(): ignoring Signal Precision");
            }
            if(EnvironmentDataClass.bReceivedFirstGPSNotification == false) {
                EnvironmentDataClass.bReceivedFirstGPSNotification = true;
            }

            // Every exact repeat is skipped here, since this variant has no onlyOnce parameter to
            // force a re-send.
            if(EnvironmentDataClass.currentLocation != null  && location.getLatitude() == EnvironmentDataClass.currentLocation.getLatitude() && location.getLongitude() == EnvironmentDataClass.currentLocation.getLongitude())
            {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "Señal GPS: " + String.valueOf(location.getAccuracy()) + ", equals to LastPosition. Ignores evaluation");
                EnvironmentDataClass.lastGPSProcessed = Calendar.getInstance();
                EnvironmentDataClass.currentLocation = location;

                return;
            }
            EnvironmentDataClass.lastGPSProcessed = Calendar.getInstance();
            EnvironmentDataClass.currentLocation = location;

            EnvironmentDataClass.debugString("InfoT@xi Satelital", "OnLocationChanged(): starting updateMapPolygons AsyncTask...");
            changeCurrentPolygon(location, (float) location.getLatitude(), (float) location.getLongitude(), false);

            notifyNewLocation(location);
        }
        catch (Exception e)
        {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "OnLocationChanged() error: " + e.getMessage());
            EnvironmentDataClass.ShowDialog2(context, e.getMessage(), false);
        }
    }

    /**
     * Calls each location listener on the caller's thread while holding cpListenersMutex. A
     * listener's exception is caught and reported so the remaining listeners still run, null
     * entries are skipped, and an empty list is only logged. The lock is released on the
     * empty-list return, at the normal end and in the outer catch.
     */
    static void notifyNewLocation(Location location)
    {
        try
        {
            cpListenersMutex.lock();

            if (listeners.size() <= 0)
            {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "notifyNewLocation() error: no listeners");
                cpListenersMutex.unlock();
                return;
            }
            for (Listener l : listeners)
            {
                if (l != null)
                    try
                    {
                        l.handleNewLocation(location);
                    }
                    catch (Exception e)
                    {
                        String strMessage = e.getMessage();
                        EnvironmentDataClass.ShowDialog2(context, strMessage, true);
                        EnvironmentDataClass.debugString("InfoT@xi Satelital", "notifyNewLocation() handleNewLocation() Exception: " + strMessage);
                    }
            }
            cpListenersMutex.unlock();
        }
        catch (Exception e)
        {
            String strMessage = e.getMessage();
            EnvironmentDataClass.ShowDialog2(context, strMessage, true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "notifyNewLocation() Exception: " + strMessage);
            cpListenersMutex.unlock();
        }


    }

    /**
     * Same pattern as notifyNewLocation for network listeners and under the same lock, so message
     * and location dispatch never interleave. e.GetContent() is called before the list is checked,
     * so a null message from a failed parse ends in the outer catch, which releases the lock and
     * reports the error.
     */
    static void notifyDataReceived(InfoEventArgs e) {
        try {
            cpListenersMutex.lock();
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "notifyDataReceived() data: " + e.GetContent());

            if (TorvaRoBkgService.networkListeners.size() <= 0) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "notifyDataReceived() error: no listeners");
                cpListenersMutex.unlock();
                return;
            }
            for (TorvaRoBkgService.NetworkListener l : TorvaRoBkgService.networkListeners) {
                if (l != null)
                    try {
                        l.handleDataReceived(e);
                    } catch (Exception ex) {
                        String strMessage = ex.getMessage();
                        EnvironmentDataClass.ShowDialog2(context, strMessage, true);
                        EnvironmentDataClass.debugString("InfoT@xi Satelital", "notifyDataReceived() Exception: " + strMessage);
                    }
            }
            cpListenersMutex.unlock();
        }
        catch (Exception ex) {
            String strMessage = ex.getMessage();
            EnvironmentDataClass.ShowDialog2(context, strMessage, true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "notifyDataReceived() Exception: " + strMessage);
            cpListenersMutex.unlock();
        }
    }

    /**
     * Reads the static field once into a local, so the null check and the send use the same object
     * even if another thread replaces the field in between.
     */
    private static boolean sendDataToNetwork(byte[] data) {
        ClientThread currentClientThread = TorvaRoBkgService.clientThread;
        if (currentClientThread == null) {
            return false;
        }
        return currentClientThread.sendDataToNetwork(data);
    }

    /**
     * Sends one already-framed message and returns 1 on success or 0; despite the name it blocks
     * until ClientThread's write finishes. It refuses when the socket is not started or
     * currentSocketState is not 2, counting that in currentFails. static synchronized means one
     * send at a time process-wide, and sendSocketSync holds the same class lock during its whole
     * wait, so other sends queue behind it for up to 20 s.
     */
    public static synchronized int sendSocketAsync2(String data)   {
        try {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "sendSocketAsync2(): data " + data);
             if(clientThread == null) {
                 EnvironmentDataClass.debugString("InfoT@xi Satelital", "clientThread not initiated(), returning error");
                 return 0;
             }

            if (clientThread.bSocketStarted == false || EnvironmentDataClass.currentSocketState != 2) {

                EnvironmentDataClass.currentFails++;
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "sendSocketAsync(): " + data + ". Sent error.");
                return 0;
            }

            try {
                // When isNetworkAvailable reports no network, the socket is closed at most once
                // per 10 s, tracked by lastDataConnectionCheck, so the client thread's blocking
                // read fails and its loop starts over. The dialog is passed on every such call,
                // and this path returns 0 without touching currentFails.
                if (EnvironmentDataClass.isNetworkAvailable(context) == false) {
                    EnvironmentDataClass.ShowDialog2(context, "No existe una conexión de datos activa, por favor verifique", false);
                    if (Calendar.getInstance().getTimeInMillis() - EnvironmentDataClass.lastDataConnectionCheck.getTimeInMillis() >= 10000) {
                        EnvironmentDataClass.lastDataConnectionCheck = Calendar.getInstance();

                        try {
                            if (clientThread.nsocket != null)
                                clientThread.nsocket.close();
                        } catch (Exception e) {
                            EnvironmentDataClass.ShowDialog2(context, e.getMessage(), false);
                            EnvironmentDataClass.debugString("InfoT@xi Satelital", "sendSocketAsync2():  Exception: " + e.getMessage());

                        }
                    }
                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "sendSocketAsync2(): No existe una conexión de datos activa, por favor verifique");
                    return 0;
                }
                // getBytes without a charset uses the platform default, which is UTF-8 on Android.
                if (sendDataToNetwork(data.getBytes()) == true) {
                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "sendSocketAsync(): " + data + ". Sent OK");
                    // Success resets the failure count and records the send time; a failed write
                    // here and the not-connected path above each add one to currentFails.
                    EnvironmentDataClass.lastHeartBeatSent = Calendar.getInstance();
                    EnvironmentDataClass.currentFails = 0;
                    return 1;
                }
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "sendSocketAsync(): " + data + ". Sent error");
                EnvironmentDataClass.currentFails++;
                return 0;
            }
            catch (Exception e)
            {
                EnvironmentDataClass.ShowDialog2(context, e.getMessage(), false);
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "sendDataToNetwork():  Exception: " + e.getMessage());
                return 0;
            }
        } catch (Exception e) {
            EnvironmentDataClass.ShowDialog2(context, e.getMessage(), false);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "sendSocketAsync():  Exception: " + e.getMessage());

        }
        return 0;
    }

    /**
     * Sends one message and waits for the server to acknowledge it. The id goes into
     * syncDataCurrentId before sending, so an ack handled while the send is still returning
     * already matches. Returns 1 only if an ack with the same i arrived within 20 s; each return
     * inside the try resets the id to 0 and the flag to false. The parameter shares the field's
     * name, hence the class prefix on each write.
     */
    public static synchronized int sendSocketSync(String data, int syncDataCurrentId)
    {
        try {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "sendSocketSync(): data " + data);
            TorvaRoBkgService.syncDataCurrentId = syncDataCurrentId;
            TorvaRoBkgService.syncDataACKReceived = false;
            // A failed send returns at once without waiting for an ack.
            if (sendSocketAsync2(data) == 0) {
                TorvaRoBkgService.syncDataCurrentId = 0;
                TorvaRoBkgService.syncDataACKReceived = false;
                return 0;
            }

            // Wait up to 20 seconds for the server ACK of the sync data
            long syncWaitMilliseconds = 20000;
            long elapsedTime = 0;
            Calendar waitStartTime = Calendar.getInstance();
            // The ack has to be handled on another thread, normally the client thread, while this
            // one sleeps; called from the client thread itself, nothing would read the ack and the
            // call would return 0 after 20 s.
            while(elapsedTime < syncWaitMilliseconds && TorvaRoBkgService.syncDataACKReceived == false)
            {
                try
                {
                    Thread.sleep(200);
                    // Elapsed time is measured from the start time instead of summing sleeps, so
                    // slow wake-ups do not stretch the 20 s limit; an interrupted sleep is
                    // reported and the loop continues.
                    elapsedTime = Calendar.getInstance().getTimeInMillis() - waitStartTime.getTimeInMillis();
                }
                catch (Exception e)
                {
                    EnvironmentDataClass.ShowDialog2(context, e.getMessage(), false);
                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "sendSocketSync():  Exception: " + e.getMessage());
                }
            }
            if(TorvaRoBkgService.syncDataACKReceived == false)
            {
                TorvaRoBkgService.syncDataCurrentId = 0;
                TorvaRoBkgService.syncDataACKReceived = false;
                return 0;
            }
            TorvaRoBkgService.syncDataCurrentId = 0;
            TorvaRoBkgService.syncDataACKReceived = false;
            return 1;
        } catch (Exception e) {
            EnvironmentDataClass.ShowDialog2(context, e.getMessage(), false);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "sendSocketSync():  Exception: " + e.getMessage());

        }
        return 0;
    }

    /**
     * Both lists accept duplicates and nulls: adding the same listener twice makes it receive
     * every event twice, and remove drops one occurrence. Registration can happen from any thread
     * during a dispatch; the dispatch keeps iterating the snapshot it started with.
     */
    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public static void addNetworkListener(NetworkListener listener) {
        networkListeners.add(listener);
    }

    public static void removeNetworkListener(NetworkListener listener) {
        networkListeners.remove(listener);
    }

    /**
     * Removes every network listener, including those registered by other components.
     */
    public static void clearNetworkListener() {
        networkListeners.clear();
    }

    /**
     * Brings ServiceActivity1 forward from outside any activity: NEW_TASK is required for
     * startActivity on a non-activity context, and REORDER_TO_FRONT moves an existing instance in
     * the task to the top instead of stacking a new one. It takes cpListenersMutex so the launch
     * does not interleave with listener dispatch.
     */
    static void startServiceActivity() {
        try {
            cpListenersMutex.lock();
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "startServiceActivity(), trying to start Service activity from service ...");
            Intent intent = new Intent(TorvaRoBkgService.context, ServiceActivity1.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            TorvaRoBkgService.context.getApplicationContext().startActivity(intent);
            cpListenersMutex.unlock();
        } catch (Exception e) {
            String strMessage = e.getMessage();
            EnvironmentDataClass.ShowDialog2(context, strMessage, true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "startServiceActivity() Exception: " + strMessage);
            cpListenersMutex.unlock();
        }
    }

    /**
     * Same as startServiceActivity for MainActivity, adding SINGLE_TOP so an instance already on
     * top receives the intent instead of being recreated. The hb and sv commands call it.
     */
    public static void startMainActivity() {
        try {
            cpListenersMutex.lock();
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "startMainActivity(), trying to start main activity from service ...");
            Intent intent = new Intent(TorvaRoBkgService.context, MainActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            TorvaRoBkgService.context.getApplicationContext().startActivity(intent);
            cpListenersMutex.unlock();
        } catch (Exception e) {
            String strMessage = e.getMessage();
            EnvironmentDataClass.ShowDialog2(context, strMessage, true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "startMainActivity() Exception: " + strMessage);
            cpListenersMutex.unlock();
        }
    }

    /**
     * Loads nothing itself: it passes to ShowDialog2 how many zones InitializeSQLCipher put into
     * EnvironmentDataClass.polygons, so its result depends on running after that method, as the
     * map thread does.
     */
    public void loadPolygonsFile(Location location) {
        try
        {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "loadPolygonsFile()");
            EnvironmentDataClass.ShowDialog2(context, "Se ha cargado correctamente la base de Zonas: " + String.format("%d", EnvironmentDataClass.polygons.size()), true);
        } catch (Exception e) {
            EnvironmentDataClass.ShowDialog2(context, e.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "loadPolygonsFile() Exception: " + e.getMessage());
        }
    }

    /**
     * Copies the bundled asset of the same name into the app's database directory, overwriting any
     * earlier copy, in chunks of iBufferSize bytes. mkdirs creates every folder down to a
     * directory at the file's own path, and delete then removes that empty last directory, or an
     * old file, leaving the parent folders for the stream. Errors are logged, not thrown, so a
     * missing asset just leaves no file for the caller.
     */
    public void extractFile(String strOutFileName, int iBufferSize)
    {
        EnvironmentDataClass.debugString("InfoT@xi Satelital", "extractFile() fileName: " + strOutFileName);
        try {
            File outFile = getDatabasePath(strOutFileName);
            outFile.mkdirs();
            outFile.delete();
            InputStream localInputStream = getResources().getAssets().open(strOutFileName);
            OutputStream localOutputStream = new FileOutputStream(outFile);
            byte[] buffer = new byte[iBufferSize];
            while (true) {
                // read returns -1 at the end of the asset; each chunk writes only the bytes
                // actually read, so a short last chunk is not padded.
                int read = localInputStream.read(buffer);
                if (read == -1)
                    break;
                localOutputStream.write(buffer, 0, read);
            }
            localInputStream.close();
            localOutputStream.flush();
            localOutputStream.close();
        }
        catch (FileNotFoundException e)
        {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "extractFile(): " + strOutFileName + " FileNotFoundException: " + e.getMessage());
        }
        catch (IOException e2)
        {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "extractFile(): " + strOutFileName + " IOException: " + e2.getMessage());
        }
        catch (Exception e3)
        {
            EnvironmentDataClass.ShowDialog2(context, e3.getMessage(), false);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "extractFile(): " + strOutFileName + " Exception: " + e3.getMessage());
        }
    }

    /**
     * Feeds the most recent cached fix into processLocationChanged with onlyOnce true, preferring
     * GPS, then network, then passive. It reads the static locationManager without assigning it,
     * so it only works after checkGPSEnabled or requestLocationUpdates has set that field; before
     * that, or with no cached fix, nothing is processed.
     */
    public static void checkLastGPSPosition()
    {
        try
        {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "getLastKnownLocation()");
            Location currentLocation = TorvaRoBkgService.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (currentLocation == null) {
                currentLocation = TorvaRoBkgService.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (currentLocation == null)
            {
                currentLocation = TorvaRoBkgService.locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }

            if(currentLocation != null)
            {
                processLocationChanged(currentLocation, true);
            }
        }
        catch (Exception e)
        {
            EnvironmentDataClass.ShowDialog2(TorvaRoBkgService.context, e.getMessage(), false);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "checkLastGPSPosition() Exception: " + e.getMessage());
        }
    }

    /**
     * Loads all zones from the bundled encrypted database into EnvironmentDataClass.polygons once
     * per process. It clears the list, loads the native libraries, extracts the asset, opens it
     * read-only with the key given here, reads ITZonas (column 0 id, column 1 name) and per zone
     * ITZonasPuntos (columns 3 and 4 as latitude and longitude), then closes and deletes the
     * extracted file. Any failure leaves bInitiatedSQLCipher false, so a later start retries.
     */
    private void InitializeSQLCipher()
    {
        try
        {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "InitializeSQLCipher()");
            if(EnvironmentDataClass.bInitiatedSQLCipher == true) {
                return ;
            }
            // Cleared first so a retry after a partial failure does not keep that earlier
            // attempt's zones twice.
            EnvironmentDataClass.polygons.clear();
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "InitializeSQLCipher() loadlibs");
            SQLiteDatabase.loadLibs(TorvaRoBkgService.context);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "InitializeSQLCipher() extractFile encrypted");
            extractFile("TorvaRo.db3.encrypted", 1024);
            File encryptedFile = getDatabasePath("TorvaRo.db3.encrypted");
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "InitializeSQLCipher() openDatabase: " + encryptedFile.getPath());
            SQLiteDatabase db = SQLiteDatabase.openDatabase(encryptedFile.getPath(), "SQLCIPHER_KEY_PLACEHOLDER", null, SQLiteDatabase.OPEN_READONLY);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "InitializeSQLCipher() query ITZonas" );
            Cursor c = db.query("ITZonas", null, null, null, null, null, null);
            for (c.moveToFirst(); c.isAfterLast() == false; c.moveToNext())
            {
                int id = c.getInt(0);
                String name = c.getString(1);
                Polygon p = new Polygon();
                p.idZona = id;
                p.nombre = name;
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "InitializeSQLCipher() query ITZonasPuntos: " + String.valueOf(id));
                // Points are added in the order the query returns them, and that order becomes the
                // polygon's vertex order for FindPoint. The numeric id is concatenated into the
                // selection, giving for example idZona = 12.
                Cursor vc = db.query("ITZonasPuntos", null, "idZona = " + id, null, null, null, null);
                for (vc.moveToFirst(); vc.isAfterLast() == false; vc.moveToNext())
                {
                    float lat = vc.getFloat(3);
                    float lon = vc.getFloat(4);
                    p.points.add(new PolygonPoint(lat, lon));
                }
                EnvironmentDataClass.polygons.add(p);
                vc.close();
            }
            // The flag is set once every zone is read, before the closes, so a later start will
            // not reload even if a close below throws.
            EnvironmentDataClass.bInitiatedSQLCipher = true;
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "InitializeSQLCipher() closing cursor ... ");
            c.close();
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "InitializeSQLCipher() closing database ... ");
            db.close();
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "InitializeSQLCipher() deleting database file... ");
            // After deletion the zones exist only in memory; a new process extracts the asset
            // again.
            encryptedFile.delete();
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "InitializeSQLCipher() finished. ");
            return ;
        }
        catch (SQLiteException e) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "InitializeSQLCipher() SQLiteException: " + e.getMessage());
        }
        catch (Exception e) {
            EnvironmentDataClass.ShowDialog2(context, e.getMessage(), false);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "InitializeSQLCipher() Exception: " + e.getMessage());
        }
        EnvironmentDataClass.bInitiatedSQLCipher = false;
    }

    /**
     * Produces strDBName plus .encrypted beside a plain database in the app's database directory,
     * the same naming the asset read by InitializeSQLCipher has: it opens the source, attaches the
     * target with the key, copies everything with sqlcipher_export and detaches. mkdirs and delete
     * prepare the target path as in extractFile. Only SQLiteException is caught.
     */
    private void SQLCipher_EncryptDatabase(String strDBName)
    {
        try {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "SQLCipher_EncryptDatabase(): " + strDBName);
            SQLiteDatabase.loadLibs(this);
            File databaseFile = getDatabasePath(strDBName);
            File encryptedFile = getDatabasePath(strDBName + ".encrypted");
            encryptedFile.mkdirs();
            encryptedFile.delete();
            SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFile.getPath(), "", null, SQLiteDatabase.OPEN_READWRITE);
            db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s'", encryptedFile.getAbsolutePath(), "SQLCIPHER_KEY_PLACEHOLDER"));
            db.rawExecSQL("select sqlcipher_export('encrypted')");
            db.rawExecSQL("DETACH DATABASE encrypted");
            db.close();

        } catch (SQLiteException e){
            String strMessage = e.getMessage();
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "SQLCipher_EncryptDatabase() Exception:" + strMessage);
            EnvironmentDataClass.ShowDialog2(context, strMessage, true);
        }


    }

    /**
     * Chooses the zone for a fix, remotely when bEnableChangeCurrentPolygonOnNet is set, otherwise
     * against the loaded polygons. While the point stays inside the current polygon it only
     * reports, honouring forceSend. When it leaves, or no zone is known, iTurno goes to 0 and the
     * first polygon in list order containing the point becomes current. If none contains it,
     * currentPolygon keeps its old value and nothing is sent. The notification is refreshed either
     * way.
     */
    public static void changeCurrentPolygon(Location loc, float latitude, float longitude, boolean forceSend) {
        EnvironmentDataClass.debugString("InfoT@xi Satelital", String.format("changeCurrentPolygon(): Lat:%f, Long:%f", latitude, longitude));
        if(EnvironmentDataClass.bEnableChangeCurrentPolygonOnNet)
            changeCurrentPolygonOnNet(loc, latitude, longitude, forceSend);
        else {
            try {
                // FindPoint takes longitude first, then latitude, the reverse of this method's
                // parameter order.
                if (EnvironmentDataClass.currentPolygon == null || !EnvironmentDataClass.currentPolygon.FindPoint(longitude, latitude)) {
                    EnvironmentDataClass.iTurno = 0;
                    for (Polygon p : EnvironmentDataClass.polygons) {
                        if (p.FindPoint(longitude, latitude)) {
                            EnvironmentDataClass.currentPolygon = p;
                            EnvironmentDataClass.debugString("InfoT@xi Satelital", "changeCurrentPolygon(): " + EnvironmentDataClass.currentPolygon.nombre);
                            // A new zone in status 1 notifies location listeners again and forces
                            // a report; in any other status the report still waits for the
                            // interval. Example with no service held and iGPSIntervalTime 30000:
                            // entering a zone 10 s after the last report sends at once in status 1
                            // and nothing in status 3.
                            if (EnvironmentDataClass.currentStatus == 1) {
                                notifyNewLocation(loc);
                                sendPositionToCentral(true, loc);
                            } else
                                sendPositionToCentral(false, loc);
                            break;
                        }
                    }
                } else
                    sendPositionToCentral(forceSend, loc);

                CreateNotification3();
            } catch (Exception ex) {
                EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), true);
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "changeCurrentPolygon() Exception: " + ex.getMessage());
            }
        }
    }

    /**
     * Remote variant: outside the current zone it sends tp=zr with id, status, coordinates,
     * provider and accuracy and leaves the zone change to the server's zr reply, which
     * processIncomingMessage turns into currentPolygon and a report. Inside the zone it reports
     * like the local path. It returns at once when remote mode is off, so it only acts in that
     * mode even if called directly.
     */
    public static void changeCurrentPolygonOnNet(Location loc, float latitude, float longitude, boolean forceSend) {
        EnvironmentDataClass.debugString("InfoT@xi Satelital", String.format("changeCurrentPolygonOnNet(): Lat:%f, Long:%f", latitude, longitude));
        if(!EnvironmentDataClass.bEnableChangeCurrentPolygonOnNet)
            return;
        try {
            String sCh;
            if(EnvironmentDataClass.currentPolygon == null || !EnvironmentDataClass.currentPolygon.FindPoint(longitude, latitude))
            {
                EnvironmentDataClass.iTurno = 0;
                // Locale.US keeps a period as decimal separator in any device language. %6f is
                // width 6 with the default six decimals and %2f width 2 with six decimals, so a
                // latitude of -1.5 becomes -1.500000 and an accuracy of 5 becomes 5.000000;
                // accuracy is 0 when the fix has none.
                sCh = String.format(Locale.US, "id=%d\r\n" +
                        "tp=zr\r\n" +
                        "st=%d\r\n" +
                        "lat=%6f\r\n" +
                        "lon=%6f\r\n" +
                        "prov=%s\r\n" +
                        "acc=%2f\r\n",
                        EnvironmentDataClass.idMovil,
                        EnvironmentDataClass.currentStatus,
                        loc.getLatitude(),
                        loc.getLongitude(),
                        loc.getProvider(),
                        loc.hasAccuracy() ? loc.getAccuracy() : 0);
                sCh = encrypt2(sCh, "ENCRYPTION_KEY_PLACEHOLDER");
                // The encrypted text is followed by \r\n\r\n, the same separator
                // ClientThread.parseCommands uses to cut incoming frames. lastReportDate moves
                // only on success, so the interval in sendPositionToCentral counts from the last
                // successful report.
                if (TorvaRoBkgService.sendSocketAsync2(sCh + "\r\n\r\n") == 1)
                    EnvironmentDataClass.lastReportDate = Calendar.getInstance();
                else {
                    EnvironmentDataClass.ShowDialog2(context, "Error en la comunicación", false);
                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "changeCurrentPolygonOnNet(): Error en la comunicación");
                }
            } else
                sendPositionToCentral(forceSend, loc);

            CreateNotification3();
        } catch (Exception ex) {
            EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "changeCurrentPolygonOnNet() Exception: " + ex.getMessage());
        }
    }

    /**
     * Builds and sends a tp=pos report. While idMovil is 0 it sends the identity message instead,
     * at most once per 10 s, and no position goes out until an id is assigned. A null loc falls
     * back to currentLocation, and with neither it returns. Unless forceSend, a report is skipped
     * when the last successful one is newer than iGPSIntervalTimeOnService while a service is
     * held, or iGPSIntervalTime otherwise, both in milliseconds.
     */
    public static void sendPositionToCentral(boolean forceSend, Location loc)
    {
    	// Fixed version literal sent as the iv field; SendIMEIData sends the same literal, so both
    	// must change together. The installed package's versionName is sent separately as v.
    	String sCh,version = "3.54";
    	
        try

{
	    	EnvironmentDataClass.debugString("InfoT@xi Satelital", "sendPositionToCentral()");
            if (EnvironmentDataClass.idMovil == 0) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "sendPositionToCentral() movil not assigned");
                boolean bSendIMEIData = EnvironmentDataClass.lastIMEIReportDate == null || (Calendar.getInstance().getTimeInMillis() - EnvironmentDataClass.lastIMEIReportDate.getTimeInMillis()) >= 10000;
                if (bSendIMEIData) {
                    EnvironmentDataClass.ShowDialog2(context, context.getText(R.string.txt_MovilNoAsignado).toString(), false);
                    SendIMEIData();
                    EnvironmentDataClass.lastIMEIReportDate = Calendar.getInstance();
                }
            }

            // Callers without a fix of their own pass null or currentLocation; both end up using
            // the stored fix.
            if (loc == null)
                loc = EnvironmentDataClass.currentLocation;

            if (loc == null)
                return;

            // Skip the report if the last one is more recent than the interval that applies
            if (!forceSend && EnvironmentDataClass.lastReportDate != null &&
                    (EnvironmentDataClass.currentServiceDispatched != null
                            ? (Calendar.getInstance().getTimeInMillis() - EnvironmentDataClass.lastReportDate.getTimeInMillis()) < EnvironmentDataClass.iGPSIntervalTimeOnService
                            : (Calendar.getInstance().getTimeInMillis() - EnvironmentDataClass.lastReportDate.getTimeInMillis()) < EnvironmentDataClass.iGPSIntervalTime)) {
                return;
            }

        // Only positive ids send; a negative idMovil, like 0, produces no report here.
        if (EnvironmentDataClass.idMovil > 0)
        {
        	String sModel = android.os.Build.MODEL;
            String sManufacturer = Build.MANUFACTURER;

            // Device identifiers are read on every report: getDeviceIDString goes into did and
            // getIMEIString into imei, each empty when unavailable.
            String sDeviceID = getDeviceIDString();
            String sIMEI = getIMEIString();
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

        	// Field notes: z is defaultZoneGPS when positive, else the current zone id or 0; cc
        	// carries cedulaNumero only while cedulaValidez is positive; m is the manufacturer, d
        	// the model, and s is always empty; idorder is the held service's order or 0; lastgps
        	// is lastGPSProcessed with milliseconds and zone offset; pos puts longitude first,
        	// while the sc messages in this class put latitude first.
        	sCh = String.format(Locale.US, "id=%d\r\n" +
        							"tp=pos\r\n" +
        							"z=%d\r\n" +
        							"st=%d\r\n" +
        							"r=%d\r\n" +
        							"v=%s\r\n" +
        	                        "iv=%s\r\n" +
        	                        "cc=%s\r\n" +
        	                        "app=%s\r\n" +
                                    "imei=%s\r\n" +
                                    "m=%s\r\n" +
                                    "s=%s\r\n" +
                                    "d=%s\r\n" +
                                    "did=%s\r\n" +
        	                        "acc=%2f\r\n" +
        	                        "alt=%2f\r\n" +
        	                        "prov=%s\r\n" +
        	                        "speed=%2f\r\n" +
        	                        "idorder=%s\r\n" +
          							"lastgps=%s\r\n" +
        							"pos=%6f:%6f",
        			EnvironmentDataClass.idMovil,
        			EnvironmentDataClass.defaultZoneGPS > 0 ? EnvironmentDataClass.defaultZoneGPS : ((EnvironmentDataClass.currentPolygon != null) ? EnvironmentDataClass.currentPolygon.idZona : 0),
        			EnvironmentDataClass.currentStatus,
        			EnvironmentDataClass.prefOfertaRadio,
        			versionName,
        			EnvironmentDataClass.checkStringEmpty(version) ? "" : version,
        			EnvironmentDataClass.cedulaValidez > 0 ? EnvironmentDataClass.cedulaNumero : "",
        			EnvironmentDataClass.getApplicationLabel(context),
                    sIMEI,
                    sManufacturer ==  null ? "" : sManufacturer,
                    "",
                    sModel == null ? "" : sModel,
                    sDeviceID == null ? "" : sDeviceID,
        			loc.hasAccuracy() ? loc.getAccuracy() : 0,
        			loc.hasAltitude() ? loc.getAltitude(): 0,
        			loc.getProvider(),
                    loc.hasSpeed() ? loc.getSpeed(): 0,
                    EnvironmentDataClass.currentServiceDispatched != null && EnvironmentDataClass.currentServiceDispatched.idOrder > 0 ? EnvironmentDataClass.currentServiceDispatched.idOrder : 0L,
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(EnvironmentDataClass.lastGPSProcessed.getTime()),
        			loc.getLongitude(), loc.getLatitude());

            sCh = encrypt2(sCh, "ENCRYPTION_KEY_PLACEHOLDER");

	        if (TorvaRoBkgService.sendSocketAsync2(sCh + "\r\n\r\n") == 1) {
				EnvironmentDataClass.lastReportDate = Calendar.getInstance();
            }
	        else {
                EnvironmentDataClass.ShowDialog2(context, "Error en la comunicación", false);
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "sendPositionToCentral(): Error en la comunicación");
            }
        }
        }
        catch (Exception ex)
{
            EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), false);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "sendPositionToCentral() Exception: " + ex.getMessage());
        }
    }

    /**
     * Returns s encrypted and Base64-encoded, s unchanged when bEncryptCommunications is off, or
     * null on any failure. The 16-byte MD5 digest of pass is the DESede key, used in ECB mode with
     * PKCS5 padding. The plaintext is Base64-encoded before encryption and the ciphertext again
     * after it, so the receiver gets Base64 of encrypted Base64.
     */
    public static String encrypt2(String s, String pass) {
        String result = null;

        try {

            EnvironmentDataClass.debugString("InfoT@xi Satelital", "encrypt2()");

            // With encryption off the text goes out unchanged, and the framing the callers append
            // is its only wrapping.
            if(!EnvironmentDataClass.bEncryptCommunications)
            {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "encrypt2() disabled...");
                return s;
            }

            final byte[] digestOfPassword = md5(pass);
            final SecretKey key = new SecretKeySpec(digestOfPassword, "DESede");

            final Cipher cipher = Cipher.getInstance("DESEDE/ECB/PKCS5Padding");

            cipher.init(Cipher.ENCRYPT_MODE, key);
            try {

                // The inner Base64 layer turns any text into ASCII before encryption; decrypt2
                // removes it again when the decrypted text decodes.
                byte[] plainTextBytes = Base64.encodeToString(s.getBytes(), Base64.DEFAULT).getBytes();
                byte[] plainTextBytesEncrypted = cipher.doFinal(plainTextBytes);
                // Base64.DEFAULT wraps lines with a bare \n every 76 characters and ends with one,
                // so the output never contains the \r\n\r\n frame separator.
                result = Base64.encodeToString(plainTextBytesEncrypted, Base64.DEFAULT);

            } catch (IllegalBlockSizeException e) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "encrypt2() IllegalBlockSizeException: " + e.getMessage());
                result = null;
            } catch (BadPaddingException e) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "encrypt2() BadPaddingException: " + e.getMessage());
                result = null;
            } catch (Exception e) {
                EnvironmentDataClass.ShowDialog2(context, e.getMessage(), true);
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "encrypt2() Exception: " + e.getMessage());
                result = null;
            }

        } catch (NoSuchAlgorithmException e) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "encrypt2() NoSuchAlgorithmException: " + e.getMessage());
            result = null;
        } catch (NoSuchPaddingException e) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "encrypt2() NoSuchPaddingException: " + e.getMessage());
            result = null;
        } catch (InvalidKeyException e) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "encrypt2() InvalidKeyException: " + e.getMessage());
            result = null;
        } catch (Exception e) {
            EnvironmentDataClass.ShowDialog2(context, e.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "encrypt2() Exception: " + e.getMessage());
            result = null;
        }

        return result;
    }

    /**
     * Decrypts with the same key derivation and cipher as encrypt2, then removes the inner Base64
     * layer when IsBase64Encoded accepts the result. There is no on/off switch: every failure
     * returns s unchanged, so text that was never encrypted usually comes back as is once decoding
     * or decryption rejects it. The generic exception paths also pass the error to ShowDialog2.
     */
    public static String decrypt2(String s, String pass) {
        String result = null;

        try {

            EnvironmentDataClass.debugString("InfoT@xi Satelital", "decrypt2()");

            final byte[] digestOfPassword = md5(pass);
            final SecretKey key = new SecretKeySpec(digestOfPassword, "DESede");

            final Cipher cipher = Cipher.getInstance("DESEDE/ECB/PKCS5Padding");

            cipher.init(Cipher.DECRYPT_MODE, key);
            try {

                byte[] message = cipher.doFinal(Base64.decode(s.getBytes(), Base64.DEFAULT));
                String resultDecoded = new String(message);
                // The check only asks whether decoding succeeds, so a decrypted plaintext that
                // happens to be valid Base64 would also be decoded.
                if(IsBase64Encoded(resultDecoded))
                {
                    resultDecoded = new String(Base64.decode(resultDecoded, Base64.DEFAULT));
                }
                result = resultDecoded;

            } catch (IllegalBlockSizeException e) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "decrypt2() IllegalBlockSizeException: " + e.getMessage());
                result = s;
            } catch (BadPaddingException e) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "decrypt2() BadPaddingException: " + e.getMessage());
                result = s;
            } catch (Exception e) {
                EnvironmentDataClass.ShowDialog2(context, e.getMessage(), true);
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "decrypt2() Exception: " + e.getMessage());
                result = s;
            }

        } catch (NoSuchAlgorithmException e) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "decrypt2() NoSuchAlgorithmException: " + e.getMessage());
            result = s;
        } catch (NoSuchPaddingException e) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "decrypt2() NoSuchPaddingException: " + e.getMessage());
            result = s;
        } catch (InvalidKeyException e) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "decrypt2() InvalidKeyException: " + e.getMessage());
            result = s;
        } catch (Exception e) {
            EnvironmentDataClass.ShowDialog2(context, e.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "decrypt2() Exception: " + e.getMessage());
            result = s;
        }

        return result;
    }

    /**
     * Returns true when Base64 decoding succeeds after CR and LF are removed, and false for null,
     * empty per checkStringEmpty, or a decoding error. It cannot tell whether the text was meant
     * as Base64: for example abcd decodes to three bytes and is accepted.
     */
    public static boolean IsBase64Encoded(String s) {
        try {
            if (s != null && !EnvironmentDataClass.checkStringEmpty(s)) {
                Base64.decode(s.replace("\r", "").replace("\n", ""), Base64.DEFAULT);
                return true;
            }
        } catch(Exception e) {}
        return false;
    }

    /**
     * MD5 of the UTF-8 bytes of s, always 16 bytes on success; null on failure, which makes the
     * SecretKeySpec constructor in encrypt2 and decrypt2 throw so those methods take their error
     * paths.
     */
    private static final byte[] md5(final String s) {
        MessageDigest digest;
        byte[] result = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            final byte[] bytes = s.getBytes("UTF-8");
            result = digest.digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "md5() NoSuchAlgorithmException: " + e.getMessage());
            result = null;
        } catch (UnsupportedEncodingException e) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "md5() UnsupportedEncodingException: " + e.getMessage());
            result = null;
        } catch (Exception e) {
            EnvironmentDataClass.ShowDialog2(context, e.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "md5() Exception: " + e.getMessage());
            result = null;
        }
        return result;
    }

    /**
     * Limits the message sounds to one per 12 s: it returns true and restarts the window only when
     * 12 s or more have passed since the last true. Example: with the last true at 0 s, messages
     * at 5 s and 13 s give false and true. Math.abs treats a clock moved back the same way, and an
     * exception returns true.
     */
    private static boolean checkPlayMessage()
    {
        try {
            long nowMillis = Calendar.getInstance().getTimeInMillis();
            long diff;

            diff = Math.abs(nowMillis - EnvironmentDataClass.messagePlayLastValidation.getTimeInMillis());
            if(diff >= 12000L)
            {
                EnvironmentDataClass.messagePlayLastValidation = Calendar.getInstance();
                return true;
            }
        } catch (Exception e) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "checkPlayMessage() Exception: " + e.getMessage());
            return true;
        }
        return false;
    }


    /**
     * Called when an InfoT@xi protocol message has been received.
     *
     * @param args the received event data
     */

    private static void processIncomingMessage(InfoEventArgs args) {
        // Handles one frame of text. A frame containing the fixed marker string is dropped; the
        // rest goes through decrypt2 and parseCommands. The first group of commands runs only when
        // Id is numeric and equals idMovil; sv2, sm, bl, mg2, zr and zi run for any Id. Afterwards
        // the message reaches network listeners, including ones addressed to other ids, except
        // after an early return or a refused offer.
        EnvironmentDataClass.debugString("InfoT@xi Satelital", "TorvaRoBkgService processIncomingMessage(): " + args.data);


        if (args.data.contains("InfoT@xi"))
            return;

        // args2 is null when the text yields no tags; the branches are then skipped but the null
        // is still passed to notifyDataReceived.
        InfoEventArgs args2 = parseCommands(decrypt2(args.data, "ENCRYPTION_KEY_PLACEHOLDER"));

        boolean notifyArgs = true;

        int localIdMovil = 0;
        String tp = "";
        boolean parseCode = true;

        try {

            if (args2 != null) {

                // tp is lower-cased here and every branch uses equalsIgnoreCase anyway, so
                // mixed-case keys such as offerDisp still match.
                tp = args2.BuscarCampo("tp").toLowerCase();

                if (tp != "") {

                    // A missing or non-numeric Id only turns off the first group; sm then takes
                    // the 0 left in localIdMovil as the new idMovil.
                    if (args2.BuscarCampo("Id") != "") {
                        if (EnvironmentDataClass.isNumericValue(args2.BuscarCampo("Id")))
                            localIdMovil = Integer.parseInt(args2.BuscarCampo("Id"));
                        else
                            parseCode = false;
                    } else
                        parseCode = false;

                    if (tp == "")
                        parseCode = false;
                    if (localIdMovil != EnvironmentDataClass.idMovil)
                        parseCode = false;

                    // Commands addressed to this mobile only
                    if (parseCode) {

                        // hb sets the one-time flag so the request below skips the 20 s throttle,
                        // re-registers location updates, and brings MainActivity forward.
                        if (tp.equalsIgnoreCase("hb")) {
                            EnvironmentDataClass.onceRequestLocationUpdates = true;

                            requestLocationUpdates(true);

                            startMainActivity();

                        } else if (tp.equalsIgnoreCase("qp")) {
                            // qp asks for the position: a report with the stored fix goes out at
                            // once, ignoring the interval.
                            sendPositionToCentral(true, EnvironmentDataClass.currentLocation);
                        } else if (tp.equalsIgnoreCase("cc")) {
                            // cc stores the validity value and the time it arrived;
                            // sendPositionToCentral puts cedulaNumero in its cc field only while
                            // this value is positive. A non-numeric v changes nothing.
                            String strValidez = args2.BuscarCampo("v");

                            if (EnvironmentDataClass.isNumericValue(strValidez)) {
                                EnvironmentDataClass.cedulaValidez = Integer.parseInt(strValidez);
                                EnvironmentDataClass.cedulaValidezLastValidation = Calendar.getInstance();
                            }

                        } else if (tp.equalsIgnoreCase("cf")) {
                            // cf confirms an order. An empty o returns without notifying
                            // listeners, and a non-numeric one throws into the outer catch, which
                            // still notifies them. The 500 ms pause blocks the calling thread,
                            // normally the client thread's reader.
                            String Horden = args2.BuscarCampo("o");
                            long order = 0;

                            if (Horden == "")
                                return;
                            else
                                order = Long.parseLong(Horden);

                            Thread.sleep(500);

                            // Only a held service with the same order id at state 9 is confirmed:
                            // the 65 s confirmation timer is cancelled, state becomes 1 and status
                            // 5 is set through setInternalState, which reports and refreshes the
                            // notification. A cf for any other order or state changes nothing.
                            if (EnvironmentDataClass.currentServiceDispatched != null && EnvironmentDataClass.currentServiceDispatched.idOrder == order && EnvironmentDataClass.currentServiceDispatched.state == 9) {

                                try {
                                    if (EnvironmentDataClass.timerCF != null)
                                        EnvironmentDataClass.timerCF.cancel();
                                } catch (Exception ie) {
                                    String mensaje = ie.getMessage();
                                    EnvironmentDataClass.ShowDialog2(context, mensaje, true);

                                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "processIncomingMessage() Exception: " + mensaje);
                                }

                                EnvironmentDataClass.currentServiceDispatched.state = 1;
                                EnvironmentDataClass.ShowDialog2(context, "Servicio Confirmado", true);
                                setInternalState(5);
                            }

                        } else if (tp.equalsIgnoreCase("ro")) {

                            EnvironmentDataClass.debugString("InfoT@xi Satelital", "TorvaRoBkgService processService(): processing data ...");

                            // ro releases the held service when o matches its order id and leaves
                            // status as it is; a non-numeric o throws into the outer catch.
                            String Horden = args2.BuscarCampo("o");

                            if (Horden != "" && EnvironmentDataClass.currentServiceDispatched != null && Long.parseLong(Horden) == EnvironmentDataClass.currentServiceDispatched.idOrder) {
                                EnvironmentDataClass.currentServiceDispatched = null;
                            }

                        } else if (tp.equalsIgnoreCase("sv")) {
                            // sv offers a service. processService stores it and sets status 5 only
                            // when no other service is held or it is the same order; the offer is
                            // then announced through Player, its state set to 0, the reject timer
                            // started, and both activities brought forward. A refused offer is not
                            // forwarded to listeners.
                            EnvironmentDataClass.debugString("InfoT@xi Satelital", "TorvaRoBkgService processService(): processing data ...");
                            if (processService(args2)) {
                                if (context != null) {
                                    CreateNotification3();
                                    Player.Vibrate2(context, true, 500);
                                    Player.playRing(context, 0, false);
                                    Player.playFile(context, EnvironmentDataClass.wavServicePrompt, true, true);
                                    // State 0 is what onRejectServiceTimerControl looks for; if it
                                    // is still 0 after bTimerToRejectService + 2000 ms, an sc
                                    // reply with m=2 releases the offer.
                                    EnvironmentDataClass.currentServiceDispatched.state = 0;
                                    initRejectTimerTask();

                                    startMainActivity();
                                    startServiceActivity();
                                }
                            } else
                                notifyArgs = false;
                        } else if (tp.equalsIgnoreCase("offerDisp")) {
                            EnvironmentDataClass.debugString("InfoT@xi Satelital", "TorvaRoBkgService processService(): processing data ...");

                        } else if (tp.equalsIgnoreCase("sv3")) {
                            // sv3 assigns a service directly: it is stored, status set to 5 and
                            // state to 9, and the sa reply goes out at once; status becomes 7 only
                            // if that send succeeds. State 9 is what cf, onCFTimerControl and
                            // SendServiceReConfirmation check for.
                            EnvironmentDataClass.debugString("InfoT@xi Satelital", "TorvaRoBkgService processService(): processing data ...");
                            if (processService(args2)) {
                                if (context != null) {
                                    CreateNotification3();
                                    Player.Vibrate2(context, false, 100);
                                    Player.playRing(context, 1000, false);
                                    Player.playFile(context, EnvironmentDataClass.wavServicePrompt, false, false);

                                    setInternalState(5);

                                    EnvironmentDataClass.currentServiceDispatched.state = 9;

                                /*
                                 * Automatically sends the response for the dispatched order
                                 * to the control center.
                                 */
                                    if (sendSocketAsync2(encrypt2(String.format("id=%d\r\ntp=sa\r\no=%d", EnvironmentDataClass.idMovil, EnvironmentDataClass.currentServiceDispatched.idOrder), "ENCRYPTION_KEY_PLACEHOLDER") + "\r\n\r\n") == 1) {
                                        EnvironmentDataClass.currentServiceDispatched.state = 9;
                                        setInternalState(7);

                                    }
                                }
                            } else
                                notifyArgs = false;
                        } else if (tp.equalsIgnoreCase("sv4")) {
                            // sv4 restores a pending service: stored with status 5, and a state of
                            // 0 or less becomes 1, so a positive orderstatus from the message is
                            // kept.
                            EnvironmentDataClass.debugString("InfoT@xi Satelital", "TorvaRoBkgService processService(): processing pending service data ...");
                            if (processService(args2)) {
                                if (context != null) {
                                    CreateNotification3();
                                    Player.Vibrate2(context, false, 100);
                                    Player.playRing(context, 1000, false);
                                    Player.playFile(context, EnvironmentDataClass.wavServicePrompt, false, false);

                                    setInternalState(5);

                                    if (EnvironmentDataClass.currentServiceDispatched.state <= 0)
                                        EnvironmentDataClass.currentServiceDispatched.state = 1;
                                }
                            } else
                                notifyArgs = false;
                        } else if (tp.equalsIgnoreCase("sv5")) {
                            // sv5 is handled like sv4, except that the state is always set to 2
                            // whatever orderstatus said.
                            EnvironmentDataClass.debugString("InfoT@xi Satelital", "TorvaRoBkgService processService(): processing pending VALE service data ...");
                            if (processService(args2)) {
                                if (context != null) {
                                    CreateNotification3();
                                    Player.Vibrate2(context, false, 100);
                                    Player.playRing(context, 1000, false);
                                    Player.playFile(context, EnvironmentDataClass.wavServicePrompt, false, false);

                                    setInternalState(5);

                                    EnvironmentDataClass.currentServiceDispatched.state = 2;
                                }
                            } else
                                notifyArgs = false;
                        } else if (tp.equalsIgnoreCase("mg")) {

                            // mg stores a non-empty message and announces it. Vibration happens
                            // every time; text containing :: plays voicem.wav on every message,
                            // while other text plays the ring and mensaje.wav at most once per 12
                            // s through checkPlayMessage. um is passed to MessageNotification as
                            // the type.
                            String mensaje = args2.BuscarCampo("m");
                            String datos = args2.BuscarCampo("um");
                            TagTorvaRo Mens = new TagTorvaRo("1", mensaje);

                            if (!EnvironmentDataClass.checkStringEmpty(mensaje)) {
                                EnvironmentDataClass.listMessages.AddTag(Mens);

                                Player.Vibrate2(context, true, 100);
                                if (mensaje.indexOf("::") >= 0) {
                                    Player.playFile(context, "voicem.wav", false, false);
                                } else if (checkPlayMessage()) {
                                    Player.playRing(context, 2000, false);
                                    Player.playFile(context, "mensaje.wav", false, false);
                                }

                                MessageNotification(mensaje, datos);
                            }
                        } else if (tp.equalsIgnoreCase("mg3")) {

                            // mg3 stores a non-empty message without sound or notification.
                            String mensaje = args2.BuscarCampo("m");
                            TagTorvaRo Mens = new TagTorvaRo("1", mensaje);
                            if (!EnvironmentDataClass.checkStringEmpty(mensaje)) {
                                EnvironmentDataClass.listMessages.AddTag(Mens);
                            }
                        } else if (tp.equalsIgnoreCase("zp")) {

                            // zp sets iTurno for a zone. It is accepted only when z matches the
                            // current polygon's id or defaultZoneGPS, status is 1 and p is above
                            // 0; then the zone id, s and u are stored too and the notification
                            // shows iTurno as its number. Every other case sets iTurno to 0.
                            String sTurno = args2.BuscarCampo("p");
                            String strZonaId = args2.BuscarCampo("z");
                            String strTurnoServicios = args2.BuscarCampo("s");
                            String strTurnoUltimo = args2.BuscarCampo("u");


                            if (EnvironmentDataClass.isNumericValue(strZonaId) && Integer.parseInt(strZonaId) > 0)  {

                                if (Integer.parseInt(strZonaId) == EnvironmentDataClass.currentPolygon.idZona
                                || Integer.parseInt(strZonaId) == EnvironmentDataClass.defaultZoneGPS) {
                                    if (EnvironmentDataClass.currentStatus == 1 && EnvironmentDataClass.isNumericValue(sTurno) && Integer.parseInt(sTurno) > 0) {
                                        EnvironmentDataClass.iTurno = Integer.parseInt(sTurno);
                                        EnvironmentDataClass.iTurnoZona = Integer.parseInt(strZonaId);
                                        EnvironmentDataClass.iTurnoServicios = strTurnoServicios;
                                        EnvironmentDataClass.iTurnoUltimo = strTurnoUltimo;
                                        CreateNotification3();
                                    } else {
                                        EnvironmentDataClass.iTurno = 0;
                                    }
                                } else {
                                    EnvironmentDataClass.iTurno = 0;
                                }

                            } else {
                                EnvironmentDataClass.iTurno = 0;
                            }

                            updateListenerStatus();

                        } else if (tp.equalsIgnoreCase("ack")) {
                            // ack completes a sendSocketSync wait when i equals the published id:
                            // it sets the flag that ends the wait, cancels the syncData timeout
                            // timer and passes a confirmation to ShowDialog2. Any other id is
                            // ignored; an empty i returns without notifying listeners.
                            String instruccion = args2.BuscarCampo("i");
                            long autoId = 0;

                            if (instruccion == "")
                                return;
                            else
                                autoId = Long.parseLong(instruccion);

                            if (syncDataCurrentId == autoId) {
                                try {
                                    syncDataACKReceived = true;
                                    if (EnvironmentDataClass.syncData != null)
                                        EnvironmentDataClass.syncData.cancel();
                                } catch (Exception ie) {
                                    String mensaje = ie.getMessage();
                                    EnvironmentDataClass.ShowDialog2(context, mensaje, true);
                                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "processIncomingMessage() Exception: " + mensaje);
                                }

                                EnvironmentDataClass.ShowDialog2(context, "Comando procesado", true);

                            }
                        }

                    }

                    // Commands processed regardless of the mobile Id
                    if (tp.equalsIgnoreCase("sv2")) {
                        // sv2 is handled for any Id and only while prefOfertaRadio is above 0. An
                        // order id listed in blockedOfferingServices returns without notifying
                        // listeners. With no held service and prefOfertaOnTop set,
                        // ServiceActivity1 is brought forward at most every 15 s. The message is
                        // then added to listServices, or replaces the entry with the same o.
                        if (EnvironmentDataClass.prefOfertaRadio > 0) {

                            String or = args2.BuscarCampo("o");

                            if (EnvironmentDataClass.isNumericValue(or)) {
                                long orden = Long.parseLong(or);

                                if (orden > 0 && EnvironmentDataClass.blockedOfferingServices.contains(orden)) {
                                    // Servicio bloqueado, ignorar la entrada del viaje
                                    return;
                                }

                            }

                            if (EnvironmentDataClass.currentServiceDispatched == null) {
                                if (EnvironmentDataClass.prefOfertaOnTop) {
                                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "processIncomingMessage() prefOfertaOnTop evaluation...");

                                    // Bring the offer on top at most every 15 seconds
                                    long timeDiff = Calendar.getInstance().getTimeInMillis() - EnvironmentDataClass.lastOfertaOnTOPRequest.getTimeInMillis();

                                    if (Math.abs(timeDiff) >= 15000) {
                                        EnvironmentDataClass.debugString("InfoT@xi Satelital", "processIncomingMessage() prefOfertaOnTop evaluation 2...");
                                        EnvironmentDataClass.lastOfertaOnTOPRequest = Calendar.getInstance();
                                        EnvironmentDataClass.debugString("InfoT@xi Satelital", "processIncomingMessage() prefOfertaOnTop starting startServiceActivity() ...");
                                        startServiceActivity();
                                    }

                                }
                            }

                            if (!EnvironmentDataClass.listServices.buscarOrder(or))
                                EnvironmentDataClass.listServices.AddTag(args2);
                            else
                                EnvironmentDataClass.listServices.updateOrder(or, args2);

                        }
                    } else if (tp.equalsIgnoreCase("sm")) { // Asigna el Id de movil
                        // sm assigns idMovil from the Id parsed above and copies settings: numbers
                        // only when they parse and most strings only when not empty, so absent
                        // fields keep earlier values. Exceptions: the switches from p52, p53,
                        // p100, p6301 and highPrec fall back to off or 0 when absent, and xp and
                        // xtax are copied even when empty.
                        String Sensibilidad1, Sensibilidad2, Sensibilidad3, Sensibilidad4, Sensibilidad5, Sensibilidad6, Sensibilidad7, Sensibilidad8, Sensibilidad9, Sensibilidad10, Sensibilidad11, Sensibilidad12, Sensibilidad13, Sensibilidad14, Sensibilidad15, Sensibilidad16, Sensibilidad17, Sensibilidad18, Sensibilidad19, Sensibilidad20, Sensibilidad21, Sensibilidad22, Sensibilidad23, Sensibilidad24, Sensibilidad25, Sensibilidad30, Sensibilidad31, Sensibilidad32, Sensibilidad33, Sensibilidad34, Sensibilidad35, Sensibilidad36, Sensibilidad37, Sensibilidad38, Sensibilidad39, Sensibilidad40, SensibilidadApi1, SensibilidadApi2, SensibilidadApi3, SensibilidadFake, SensibilidadZona, SensibilidadZonaNombre, c43a, c44a, sEnable49, sEnable50, sEnable51, sEnable52, sEnable53, sEnable54, Sensibilidad52, Sensibilidad6301, SensibilidadHighPrecision;

                        EnvironmentDataClass.idMovil = localIdMovil;

                        // Variable numbers do not match the keys, for example Sensibilidad15 holds
                        // p13, Sensibilidad30 holds p24 and Sensibilidad52 holds p100, so go by
                        // the BuscarCampo key when changing a setting.
                        Sensibilidad1 = args2.BuscarCampo("p1");
                        Sensibilidad2 = args2.BuscarCampo("p2");
                        Sensibilidad3 = args2.BuscarCampo("p3");
                        Sensibilidad4 = args2.BuscarCampo("p4");
                        Sensibilidad5 = args2.BuscarCampo("p5");
                        Sensibilidad6 = args2.BuscarCampo("p6");
                        Sensibilidad7 = args2.BuscarCampo("p7");
                        Sensibilidad8 = args2.BuscarCampo("p8");
                        Sensibilidad9 = args2.BuscarCampo("p9");
                        Sensibilidad10 = args2.BuscarCampo("p10");
                        Sensibilidad11 = args2.BuscarCampo("p11");
                        Sensibilidad12 = args2.BuscarCampo("p12");
                        Sensibilidad13 = args2.BuscarCampo("xp");
                        Sensibilidad14 = args2.BuscarCampo("xtax");
                        Sensibilidad15 = args2.BuscarCampo("p13");
                        Sensibilidad16 = args2.BuscarCampo("p14");
                        Sensibilidad17 = args2.BuscarCampo("p15");
                        Sensibilidad18 = args2.BuscarCampo("p16");
                        Sensibilidad19 = args2.BuscarCampo("p17");
                        Sensibilidad20 = args2.BuscarCampo("p18");
                        Sensibilidad21 = args2.BuscarCampo("p19");
                        Sensibilidad22 = args2.BuscarCampo("p20");
                        Sensibilidad23 = args2.BuscarCampo("p21");
                        Sensibilidad24 = args2.BuscarCampo("p22");
                        Sensibilidad25 = args2.BuscarCampo("p23");
                        Sensibilidad30 = args2.BuscarCampo("p24");
                        Sensibilidad31 = args2.BuscarCampo("p25");
                        Sensibilidad32 = args2.BuscarCampo("p30");
                        Sensibilidad33 = args2.BuscarCampo("p31");
                        Sensibilidad34 = args2.BuscarCampo("p32");
                        Sensibilidad35 = args2.BuscarCampo("p33");
                        Sensibilidad36 = args2.BuscarCampo("p34");
                        Sensibilidad37 = args2.BuscarCampo("p35");
                        Sensibilidad38 = args2.BuscarCampo("p36");
                        Sensibilidad39 = args2.BuscarCampo("p37");
                        Sensibilidad40 = args2.BuscarCampo("p38");

                        SensibilidadApi1 = args2.BuscarCampo("api1");
                        SensibilidadApi2 = args2.BuscarCampo("api2");
                        SensibilidadApi3 = args2.BuscarCampo("api3");

                        SensibilidadFake = args2.BuscarCampo("fake");
                        SensibilidadZona = args2.BuscarCampo("z1");
                        SensibilidadZonaNombre = args2.BuscarCampo("z2");

                        c43a = args2.BuscarCampo("p43a");
                        c44a = args2.BuscarCampo("p44a");

                        // p43a and p44a may arrive Base64-encoded; they are decoded whenever
                        // decoding succeeds, and trimmed later before being stored.
                        if (IsBase64Encoded(c43a))
                            c43a = new String(Base64.decode(c43a, Base64.DEFAULT));

                        if (IsBase64Encoded(c44a))
                            c44a = new String(Base64.decode(c44a, Base64.DEFAULT));

                        sEnable49 = args2.BuscarCampo("p49");
                        sEnable50 = args2.BuscarCampo("p50");
                        sEnable51 = args2.BuscarCampo("p51");
                        sEnable52 = args2.BuscarCampo("p52");
                        sEnable53 = args2.BuscarCampo("p53");
                        sEnable54 = args2.BuscarCampo("p54");
                        Sensibilidad52 = args2.BuscarCampo("p100");
                        Sensibilidad6301 = args2.BuscarCampo("p6301");
                        SensibilidadHighPrecision = args2.BuscarCampo("highPrec");

                        if (!EnvironmentDataClass.checkStringEmpty(SensibilidadZonaNombre))
                            EnvironmentDataClass.defaultZoneGPSNombre = SensibilidadZonaNombre;

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad1))
                            EnvironmentDataClass.centralPermitirChat = Integer.parseInt(Sensibilidad1);

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad2))
                            EnvironmentDataClass.centralPermitirVerificar = Integer.parseInt(Sensibilidad2);

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad4))
                            EnvironmentDataClass.bAllowOnUserCall = Integer.parseInt(Sensibilidad4);

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad5))
                            EnvironmentDataClass.bAllowOnUserMessage = Integer.parseInt(Sensibilidad5);

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad6))
                            EnvironmentDataClass.bAllowOnl500 = Integer.parseInt(Sensibilidad6);

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad8))
                            EnvironmentDataClass.bPermitirRegistrarValeOcasional = Integer.parseInt(Sensibilidad8);

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad10))
                            EnvironmentDataClass.iISTiempoDefectoEnOferta = Integer.parseInt(Sensibilidad10);

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad9))
                            EnvironmentDataClass.bISListaTiemposEnOferta = Integer.parseInt(Sensibilidad9);

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad11))
                            EnvironmentDataClass.bISPermitirCancelarServicio = Integer.parseInt(Sensibilidad11);

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad12))
                            EnvironmentDataClass.bTimerToRejectService = Integer.parseInt(Sensibilidad12);

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad15))
                            EnvironmentDataClass.bAllowOnVoiceCentralCall = Integer.parseInt(Sensibilidad15);

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad16))
                            EnvironmentDataClass.bISPermitirHRDesconocido = Integer.parseInt(Sensibilidad16);

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad17))
                            EnvironmentDataClass.bISPermitirMovilConfiguration = Integer.parseInt(Sensibilidad17);

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad19))
                            EnvironmentDataClass.bOmitirInformacionServicioOnDispatch = Integer.parseInt(Sensibilidad19);

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad20))
                            EnvironmentDataClass.bValePinXVale = (Integer.parseInt(Sensibilidad20) > 0);

                        // Interval and precision values are taken only when above 0, so a 0 from
                        // the server cannot switch the report spacing or the accuracy gate off;
                        // the same rule holds for the minTime and maxReemplazo values below.
                        if (EnvironmentDataClass.isNumericValue(Sensibilidad21) && Integer.parseInt(Sensibilidad21) > 0)
                            EnvironmentDataClass.iGPSIntervalTime = Integer.parseInt(Sensibilidad21);

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad22) && Integer.parseInt(Sensibilidad22) > 0)
                            EnvironmentDataClass.iGPSIntervalTimeOnService = Integer.parseInt(Sensibilidad22);

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad23) && Integer.parseInt(Sensibilidad23) > 0)
                            EnvironmentDataClass.iGPSPrecisionLevel = Integer.parseInt(Sensibilidad23);

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad24) && Integer.parseInt(Sensibilidad24) > 0)
                            EnvironmentDataClass.iGPSPrecisionLevel_OtherProviders = Integer.parseInt(Sensibilidad24);

                        // tycMethod, unlike most numeric settings here, also accepts 0.
                        if (EnvironmentDataClass.isNumericValue(sEnable51) && Integer.parseInt(sEnable51) >= 0)
                            EnvironmentDataClass.tycMethod = Integer.parseInt(sEnable51);

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad25))
                            EnvironmentDataClass.valesPermitirDecimales = Integer.parseInt(Sensibilidad25);

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad30))
                            EnvironmentDataClass.valesPermitirExtras = Integer.parseInt(Sensibilidad30);

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad31))
                            EnvironmentDataClass.solicitarClave = Integer.parseInt(Sensibilidad31);

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad32))
                            EnvironmentDataClass.vozCentralMethod = Integer.parseInt(Sensibilidad32);

                        if (!EnvironmentDataClass.checkStringEmpty(Sensibilidad33))
                            EnvironmentDataClass.vozCentralDialString = Sensibilidad33;

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad34))
                            EnvironmentDataClass.solicitarConfirmacionEmergencia = Integer.parseInt(Sensibilidad34);

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad35) && Integer.parseInt(Sensibilidad35) > 0)
                            EnvironmentDataClass.minTimeToConfirmAlFrente = Integer.parseInt(Sensibilidad35);

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad36) && Integer.parseInt(Sensibilidad36) > 0)
                            EnvironmentDataClass.minTimeToConfirm = Integer.parseInt(Sensibilidad36);

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad37) && Integer.parseInt(Sensibilidad37) > 0)
                            EnvironmentDataClass.minTimeToOptions = Integer.parseInt(Sensibilidad37);

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad38) && Integer.parseInt(Sensibilidad38) > 0)
                            EnvironmentDataClass.maxReemplazoIntervalTime = Integer.parseInt(Sensibilidad38);

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad39) && Integer.parseInt(Sensibilidad39) > 0)
                            EnvironmentDataClass.minTimeToConfirmMensajeria = Integer.parseInt(Sensibilidad39);

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad40) && Integer.parseInt(Sensibilidad40) > 0)
                            EnvironmentDataClass.minTimeToL500 = Integer.parseInt(Sensibilidad40);


                        if (EnvironmentDataClass.isNumericValue(SensibilidadFake))
                            EnvironmentDataClass.bOmitEvaluationFakeGPS = (Integer.parseInt(SensibilidadFake) > 0);

                        if (!EnvironmentDataClass.checkStringEmpty(SensibilidadApi1))
                            EnvironmentDataClass.strURLReporteServicios = SensibilidadApi1;

                        if (!EnvironmentDataClass.checkStringEmpty(SensibilidadApi2))
                            EnvironmentDataClass.strURLReporteServiciosAjax = SensibilidadApi2;

                        if (EnvironmentDataClass.isNumericValue(SensibilidadApi3) && Integer.parseInt(SensibilidadApi3) > 0)
                            EnvironmentDataClass.api3MostrarServiciosoValores = Integer.parseInt(SensibilidadApi3);

                        if (!EnvironmentDataClass.checkStringEmpty(sEnable49))
                            EnvironmentDataClass.strURLAyuda = sEnable49;

                        if (!EnvironmentDataClass.checkStringEmpty(sEnable50))
                            EnvironmentDataClass.strURLTerminosYCondiciones = sEnable50;

                        if (EnvironmentDataClass.isNumericValue(sEnable52) && Integer.parseInt(sEnable52) > 0) {
                            EnvironmentDataClass.bShowCalificationLayout = true;
                        } else {
                            EnvironmentDataClass.bShowCalificationLayout = false;
                        }

                        if (EnvironmentDataClass.isNumericValue(sEnable53) && Integer.parseInt(sEnable53) > 0) {
                            EnvironmentDataClass.bValeValorxUnidades = true;
                        } else {
                            EnvironmentDataClass.bValeValorxUnidades = false;
                        }

                        if (!EnvironmentDataClass.checkStringEmpty(sEnable54)) {
                            EnvironmentDataClass.strURLConsultaCartera = sEnable54;
                        }

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad52) && Integer.parseInt(Sensibilidad52) > 0) {
                            EnvironmentDataClass.mapTypeOnApp = Integer.parseInt(Sensibilidad52);
                        } else {
                            EnvironmentDataClass.mapTypeOnApp = 0;
                        }

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad6301) && Integer.parseInt(Sensibilidad6301) > 0) {
                            EnvironmentDataClass.bSCREEN_ORIENTATION = Integer.parseInt(Sensibilidad6301);
                        } else {
                            EnvironmentDataClass.bSCREEN_ORIENTATION = 0;
                        }

                        // p16 names the sound file passed to Player.playFile for service offers.
                        if (!EnvironmentDataClass.checkStringEmpty(Sensibilidad18))
                            EnvironmentDataClass.wavServicePrompt = Sensibilidad18;

                        // The reject time is clamped on every sm, whether or not p12 was sent:
                        // 3000 becomes 5000 and 250000 becomes 200000. initRejectTimerTask adds
                        // 2000 ms to the clamped value.
                        if (EnvironmentDataClass.bTimerToRejectService < 5000) {
                            EnvironmentDataClass.bTimerToRejectService = 5000;
                        } else if (EnvironmentDataClass.bTimerToRejectService > 200000) {
                            EnvironmentDataClass.bTimerToRejectService = 200000;
                        }

                        // Any numeric z1, 0 included, replaces defaultZoneGPS. A positive value is
                        // sent as z in position reports instead of the polygon id, and zp also
                        // accepts it.
                        if (EnvironmentDataClass.isNumericValue(SensibilidadZona)) {
                            EnvironmentDataClass.defaultZoneGPS = Integer.parseInt(SensibilidadZona);
                        }

                        EnvironmentDataClass.strURLExtraApps = Sensibilidad13;
                        EnvironmentDataClass.strURLConsultaTarifasApps = Sensibilidad14;


                        if (EnvironmentDataClass.isNumericValue(Sensibilidad3)) {
                            if (Integer.parseInt(Sensibilidad3) > 0) {
                                EnvironmentDataClass.bAllowOnStopService = true;
                            } else {
                                EnvironmentDataClass.bAllowOnStopService = false;
                            }

                        }

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad7)) {
                            if (Integer.parseInt(Sensibilidad7) > 0) {
                                EnvironmentDataClass.bAllowCancelOptionsService = true;
                            } else {
                                EnvironmentDataClass.bAllowCancelOptionsService = false;
                            }

                        }

                        if (!EnvironmentDataClass.checkStringEmpty(c43a))
                            EnvironmentDataClass.comandosCentral = c43a.trim();

                        if (!EnvironmentDataClass.checkStringEmpty(c44a))
                            EnvironmentDataClass.comandosUsuario = c44a.trim();

                        if (EnvironmentDataClass.isNumericValue(SensibilidadHighPrecision)) {
                            EnvironmentDataClass.enableLocationHighPrecisionCheck = Integer.parseInt(SensibilidadHighPrecision);
                        } else {
                            EnvironmentDataClass.enableLocationHighPrecisionCheck = 0;
                        }
                        EnvironmentDataClass.ShowDialog2(context, "Movil asignado: " + String.valueOf(EnvironmentDataClass.idMovil), true);
                    } else if (tp.equalsIgnoreCase("bl")) {

                        // bl passes the block reason to ShowDialog with the service object as
                        // context; the branch does nothing else and the message still goes on to
                        // listeners.
                        String mensaje = args2.BuscarCampo("m");
                        EnvironmentDataClass.ShowDialog(EnvironmentDataClass.serviceContext, "El dispositivo ha sido bloqueado. La aplicación se cerrará. El motivo de cierre es: " + mensaje);


                    } else if (tp.equalsIgnoreCase("mg2")) {
                        // mg2 stores the message for any Id, even when empty, unlike mg and mg3.
                        String mensaje = args2.BuscarCampo("m");
                        TagTorvaRo Mens = new TagTorvaRo("1", mensaje);
                        EnvironmentDataClass.listMessages.AddTag(Mens);
                    } else if (tp.equalsIgnoreCase("zr")) {

                        // zr answers changeCurrentPolygonOnNet: z1 is the id, z2 the name and z3
                        // the point count, with points in la0/lo0 up to la(n-1)/lo(n-1). Commas
                        // are accepted as decimal separators, and a point is dropped when either
                        // coordinate is 0 or not a float, so z3=3 with lo1=0 gives a two-point
                        // polygon. The result replaces currentPolygon without joining polygons; a
                        // missing id or name, or a count of 0 or less, returns without notifying
                        // listeners.
                        String strZonaId = args2.BuscarCampo("z1");
                        String strZonaNombre = args2.BuscarCampo("z2");
                        String strZonaPuntos = args2.BuscarCampo("z3");

                        if (!EnvironmentDataClass.isNumericValue(strZonaId) || EnvironmentDataClass.checkStringEmpty(strZonaNombre))
                            return;

                        int iZonaPuntos = 0;

                        if (EnvironmentDataClass.isNumericValue(strZonaPuntos))
                            iZonaPuntos = Integer.parseInt(strZonaPuntos);

                        if (iZonaPuntos <= 0)
                            return;

                        // Zona info
                        Polygon newPolygonInfo = new Polygon();
                        newPolygonInfo.idZona = Integer.parseInt(strZonaId);
                        newPolygonInfo.nombre = strZonaNombre;

                        for (int i = 0; i < iZonaPuntos; i++) {
                            String strLatitud = args2.BuscarCampo("la" + String.valueOf(i));
                            String strLongitud = args2.BuscarCampo("lo" + String.valueOf(i));


                            strLatitud = strLatitud.replace(",", ".");
                            strLongitud = strLongitud.replace(",", ".");

                            float La = 0F;
                            float Lo = 0F;

                            if (!EnvironmentDataClass.checkStringEmpty(strLatitud) && EnvironmentDataClass.isFloatValue(strLatitud)) {
                                La = Float.parseFloat(strLatitud);
                            }

                            if (!EnvironmentDataClass.checkStringEmpty(strLongitud) && EnvironmentDataClass.isFloatValue(strLongitud)) {
                                Lo = Float.parseFloat(strLongitud);
                            }


                            if (La != 0 && Lo != 0) {
                                PolygonPoint auxPoint = new PolygonPoint(La, Lo);
                                newPolygonInfo.points.add(auxPoint);
                            }

                        }

                        // Put new polygon info
                        EnvironmentDataClass.currentPolygon = newPolygonInfo;
                        EnvironmentDataClass.debugString("InfoT@xi Satelital", "changeCurrentPolygon: " + EnvironmentDataClass.currentPolygon.nombre);

                        // Reporting follows changeCurrentPolygon: status 1 notifies location
                        // listeners and forces a report, other statuses wait for the interval.
                        if (EnvironmentDataClass.currentStatus == 1) {

                            notifyNewLocation(EnvironmentDataClass.currentLocation);
                            sendPositionToCentral(true, EnvironmentDataClass.currentLocation);


                        } else {
                            sendPositionToCentral(false, EnvironmentDataClass.currentLocation);
                        }
                        CreateNotification3();


                    } else if (tp.equalsIgnoreCase("zi")) {

                        // zi only validates i: an invalid value returns without notifying
                        // listeners, a valid one falls through to the dispatch.
                        String strZonaId = args2.BuscarCampo("i");

                        if (!EnvironmentDataClass.isNumericValue(strZonaId) || EnvironmentDataClass.checkStringEmpty(strZonaId))
                            return;
                    }
                }
            }

            if (!notifyArgs)
                return;

            notifyDataReceived(args2);
        } catch (Exception e) {
            String mensaje = e.getMessage();
            EnvironmentDataClass.ShowDialog2(context, mensaje, true);

            EnvironmentDataClass.debugString("InfoT@xi Satelital", "processIncomingMessage() Exception: " + mensaje);

            // Even when a branch throws, listeners still get the message, unless a refused offer
            // had already cleared notifyArgs.
            if (notifyArgs)
                notifyDataReceived(args2);
        }
    }

        /**
         * Posts EnvironmentDataClass.ShowDialog2 to the service's handler from a zero-delay Timer,
         * so the caller returns at once; the dialog gets the application context, not the context
         * argument.
         */
        private void ShowDialog2(final Context context, final String message, final boolean priority) {
		Timer t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
                                                EnvironmentDataClass.ShowDialog2(getApplicationContext(), message, priority);
					}
				});
			}
		}, 0L);
	}

        /**
         * This returns null for empty input, when no tag is produced, or when anything throws.
         * Otherwise the result holds the raw text in data and one TagTorvaRo per line.
         */
        public static InfoEventArgs parseCommands(String data) {
		InfoEventArgs ArgReceivedData = null;
		try {
			EnvironmentDataClass.debugString("InfoT@xi Satelital","parseCommands(): " + data);
			if ( data.equalsIgnoreCase("") )
				return null;
			// Splitting on \n and removing \r below lets both CRLF and LF text parse. A line
			// without = becomes a tag with an empty value, and only the first = splits key from
			// value, so a=b=c gives key a and value b=c; ClientThread.parseCommands skips both
			// kinds of line instead.
			String comandos[] = data.split("\n");
			if (comandos.length < 1)
				return null;

			if (comandos.length == 1 && comandos[0].equalsIgnoreCase(""))
				return parseCommands(data);

			ArgReceivedData = new InfoEventArgs();
			ArgReceivedData.data = data;

			for (String comando : comandos) {
				comando = comando.replace("\r","");
				comando = comando.trim();
				// Blank lines and lines of only spaces are skipped, so a trailing newline adds no
				// tag.
				if ( !comando.isEmpty() ) {
					String cmd_parts[] = comando.split("=");
					if ( cmd_parts.length > 0 ) {
						String cmd = "";
						String param = "";

						if (cmd_parts.length >= 1)
							cmd = cmd_parts[0];

						if (cmd_parts.length >= 2)
							param = cmd_parts[1];

						// values may themselves contain '='
						if (cmd_parts.length >= 3) {
							for (int i = 2; i<cmd_parts.length; i++) {
								param += "=" + cmd_parts[i];
							}
						}

						TagTorvaRo info = new TagTorvaRo(cmd.trim(), param.trim());
						ArgReceivedData.listaMensajes.add(info);
					}
				}
			}

			if (ArgReceivedData.listaMensajes.size() <= 0) {
				return null;
			}
		}
		catch(Exception e) {
			String error = e.getMessage();
                        EnvironmentDataClass.ShowDialog2(context, error, true);
			EnvironmentDataClass.debugString("InfoT@xi Satelital","parseCommands() Exception: " + error);
			return null;
		}

		return ArgReceivedData;
		
	}
        
        /**
         * Sends tp=imei with the device identifiers: data holds whatever getIMEIString returns,
         * which may be a SIM serial, Build.SERIAL or ANDROID_ID, plus version, manufacturer,
         * serial, model, the fixed iv literal, ANDROID_ID and getDeviceIDString.
         * sendPositionToCentral calls it at most every 10 s while idMovil is 0. An empty result,
         * or the text null, stops before sending.
         */
        public static void SendIMEIData() {
		String command = "";
		String IMEI = "";
        
		try {
			EnvironmentDataClass.debugString("InfoT@xi Satelital","SendIMEIData(): ");
			
			IMEI = getIMEIString();
			if ( IMEI == null || IMEI.equals("") || IMEI.equalsIgnoreCase("null") ) {
                            EnvironmentDataClass.debugString("InfoT@xi Satelital","SendIMEIData(): No IMEI data, pls check your SIM Card or data connection");
                            EnvironmentDataClass.ShowDialog2(context, "SendIMEIData(): No IMEI data, pls check your SIM Card or data connection", true);
                            return;
                        }

				String Model        = Build.MODEL;
				String Serial       = Build.SERIAL;
				String Manufacturer = Build.MANUFACTURER;
				String sDeviceID  = getDeviceIDString();
                                String AndroidId  = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                                PackageManager manager = context.getPackageManager();
                                String name = context.getPackageName();
                                PackageInfo info = manager.getPackageInfo(name, 0);
                                String version = info.versionName;

				command = String.format("id=%d\r\n" +
				                        "tp=imei\r\n" +
				                        "data=%s\r\n" +
									    "v=%s\r\n" +
                                        "m=%s\r\n" +
                                        "s=%s\r\n" +
                                        "d=%s\r\n" +
                                        "iv=%s\r\n" +
                                        "aid=%s\r\n" +
                                        "i=%s",
							             EnvironmentDataClass.idMovil,
							             IMEI,
                                        version,
                                        ((Manufacturer != null? Manufacturer:"")),
                                        ((Serial != null? Serial:"")),
                                        ((Model != null? Model:"")),
									    "3.54",
									    ((AndroidId != null? AndroidId:"")),
									    ((sDeviceID != null? sDeviceID:""))
							             );
									
							                // Encrypted and framed like every other TCP message; a
							                // failure goes to ShowDialog2 but is not retried here,
							                // and the 10 s spacing in sendPositionToCentral brings
							                // the next attempt.
							                int r = sendSocketAsync2(encrypt2(command,"ENCRYPTION_KEY_PLACEHOLDER") + "\r\n\r\n");
                                                                                        if( r != 1 ) {
                                                                                            EnvironmentDataClass.ShowDialog2(context, "Error haciendo la validación del Móvil, por favor verificar", false);
                                                                                            EnvironmentDataClass.debugString("InfoT@xi Satelital","SendIMEIData(): Error haciendo la validación del Móvil, por favor verificar");
                                                                                        }
				}
		catch(Exception e) {
			EnvironmentDataClass.ShowDialog2(context, e.getMessage(), false);
			EnvironmentDataClass.debugString("InfoT@xi Satelital","SendIMEIData() Exception: " + e.getMessage());
		}
	}
        
        /**
         * Despite the name it returns no IMEI: below API 29, the SIM serial when READ_PHONE_STATE
         * is granted and it is non-empty, else Build.SERIAL unless empty or unknown, else an empty
         * string; from API 29 on, the ANDROID_ID setting. An exception gives an empty string.
         */
        public static String getIMEIString() {
            try {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "getIMEIString()");
                String IMEI = "";
                TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                Integer sdkVersion = Build.VERSION.SDK_INT;
                if ( sdkVersion < Build.VERSION_CODES.Q && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    IMEI = manager.getSimSerialNumber(); 
                    if (IMEI == null || EnvironmentDataClass.checkStringEmpty(IMEI)) {}
                    else {
                        EnvironmentDataClass.debugString("InfoT@xi Satelital", "getIMEIString(): " + IMEI);
                        return (IMEI != null ? IMEI:"");
                    }
                }
         
                if ( sdkVersion < Build.VERSION_CODES.Q ) {
                    IMEI = getSERIALString();
                    if (IMEI != null && !EnvironmentDataClass.checkStringEmpty(IMEI) && !IMEI.equalsIgnoreCase("unknown")) {
                        return IMEI;
                    }
                    else
                        return "";
                }
                else
                    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "getIMEIString() Exception: " + e.getMessage());
                return "";
            }
        }
        
        /**
         * Build.SERIAL, or an empty string below API 9, when empty, when the text is null, or on
         * an exception.
         */
        public static String getSERIALString() {
        try {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "getSERIALString()");
                Integer sdkVersion = Build.VERSION.SDK_INT;
                if ( sdkVersion < Build.VERSION_CODES.GINGERBREAD ) return "";
                String IMEI = Build.SERIAL;
                if ( IMEI != null && !EnvironmentDataClass.checkStringEmpty(IMEI) && !IMEI.equals("") && !IMEI.equalsIgnoreCase("null") ) 
                    return IMEI;
                else
                    return "";
            } catch (Exception e) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "getSERIALString() Exception: " + e.getMessage());
                return "";
            }
        }
        
        /**
         * TelephonyManager.getDeviceId when READ_PHONE_STATE is granted, otherwise an empty
         * string, and null also becomes empty. From API 29 that call throws SecurityException for
         * ordinary apps, and the catch turns it into an empty string.
         */
        public static String getDeviceIDString() {
            try {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "getDeviceIDString()");
                String IMEI = "";
                TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    IMEI = manager.getDeviceId();  
                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "getDeviceIDString(): " + IMEI);
                    
                    if (IMEI == null || EnvironmentDataClass.checkStringEmpty(IMEI))
                        return "";
                    else {
                        return IMEI;
                    }
                }
                else
                    return "";
            }
         
            catch (Exception e) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital","getDeviceIDString() Exception: " + e.getMessage());
                return "";
            }
        }
		
	public static String getIMEIString(Context context) {
            try {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "getIMEIString()");
                String IMEI = "";
                TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                IMEI = manager.getSimSerialNumber(); 
                if (EnvironmentDataClass.checkStringEmpty(IMEI))
                    return getDeviceIDString().trim();
                    
                else {
                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "getIMEIString(): " + IMEI);
                    return IMEI;
                }
            }
         
            catch (Exception e) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "getIMEIString() Exception: " + e.getMessage());
                return "";
            }
        }
        
        public static String getDeviceIDString(Context context) {
            try {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "getDeviceIDString()");
                TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "getDeviceIDString(): " + manager.getDeviceId());
                return manager.getDeviceId();  
            }
         
            catch (Exception e) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "getDeviceIDString() Exception: " + e.getMessage());
                return "";
            }
        }

	public static void initCFTimerTask() {
            try {
                
                if ( EnvironmentDataClass.timerCF != null) EnvironmentDataClass.timerCF.cancel();
                
                final Handler handler = new Handler();
                TimerTask doTimerCF = new TimerTask() {
                    
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onCFTimerControl();
                            }
                        });
                    }
                };
                EnvironmentDataClass.timerCF = new Timer();
                EnvironmentDataClass.timerCF.schedule(doTimerCF, 65000L);
            }
            catch (Exception e) {
                String error = e.getMessage();
                EnvironmentDataClass.ShowDialog2(context, error, true);
                EnvironmentDataClass.debugString("InfoT@xi Satelital","initCFTimerTask() Exception: " + e.getMessage());
            }
	}
        
        public static void initSyncDataTimerTask() {
            try {
                
                if ( EnvironmentDataClass.syncData != null) EnvironmentDataClass.syncData.cancel();
                
                final Handler handler = new Handler();
                TimerTask doTimerSyncData = new TimerTask() {
                    
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onSyncDataControl();
                            }
                        });
                    }
                };
                EnvironmentDataClass.syncData = new Timer();
                EnvironmentDataClass.syncData.schedule(doTimerSyncData, 15000L);
            }
            catch (Exception e) {
                String error = e.getMessage();
                EnvironmentDataClass.ShowDialog2(context, error, true);
                EnvironmentDataClass.debugString("InfoT@xi Satelital","initSyncDataTimerTask() Exception: " + e.getMessage());
            }
	}

	public static void onCFTimerControl ()
	{
            try {
                if (EnvironmentDataClass.currentServiceDispatched != null &&
                        EnvironmentDataClass.currentServiceDispatched.state == 9) {
                        InfoEventArgs ArgReceivedData = new InfoEventArgs();
                        ArgReceivedData.listaMensajes.add(new TagTorvaRo("tp", "bt"));
                        notifyDataReceived(ArgReceivedData);

                        EnvironmentDataClass.currentServiceDispatched = null;
                        EnvironmentDataClass.currentStatus = 3;

                        //Notificar estado disponible
                        ArgReceivedData = new InfoEventArgs();
                        ArgReceivedData.listaMensajes.add(new TagTorvaRo("tp", "st"));
                        ArgReceivedData.listaMensajes.add(new TagTorvaRo("s", "3"));

                        notifyDataReceived(ArgReceivedData);
                        EnvironmentDataClass.ShowDialog(EnvironmentDataClass.serviceContext, "Disculpenos, por problemas de comunicación no puede confirmar éste servicio. Por favor Verifique su conexión de datos. Gracias.");

                }
            }
            catch(Exception e) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital","onCFTimerControl() error: " + e.getMessage() );
                e.printStackTrace();
            }
	}
    
        public static void initRejectTimerTask() {
            try {
                
                try {
                    if ( EnvironmentDataClass.rejectServCF != null) EnvironmentDataClass.rejectServCF.cancel();
                } catch(Exception ex) {}
                
                final Handler handler = new Handler(Looper.getMainLooper());
                TimerTask doTimerReject = new TimerTask() {
                    
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onRejectServiceTimerControl();
                            }
                        });
                    }
                };
                EnvironmentDataClass.rejectServCF = new Timer();
                EnvironmentDataClass.rejectServCF.schedule(doTimerReject, EnvironmentDataClass.bTimerToRejectService+2000);
            }
            catch (Exception e) {
                String error = e.getMessage();
                EnvironmentDataClass.ShowDialog2(context, error, true);
                EnvironmentDataClass.debugString("InfoT@xi Satelital","initCFTimerTask() Exception: " + e.getMessage());
            }
	}
    
        public static void onRejectServiceTimerControl ()
	{
            try {
                EnvironmentDataClass.debugString("InfoT@xi Satelital","onRejectServiceTimerControl() initiating: " );
                if (EnvironmentDataClass.currentServiceDispatched != null &&
                        EnvironmentDataClass.currentServiceDispatched.state == 0) {
                        Player.stopPlay();
                        Calendar now = Calendar.getInstance();
                        SimpleDateFormat dt = new SimpleDateFormat("HH:mm:ss");
                        TagTorvaRo tag = new TagTorvaRo("1", dt.format(now.getTime()) + "- Rechaza servicio en: "+EnvironmentDataClass.currentServiceDispatched.zonaGPS);
                        EnvironmentDataClass.listMessages.AddTag(tag);
                        String sMessage = encrypt2(String.format(Locale.US, "id=%d\r\n" +
                                                "tp=sc\r\n" +
                                                "o=%d\r\n" + 
                                                "m=%d\r\n" +
                                                "pos=%6f:%6f",
                                                 EnvironmentDataClass.idMovil,
                                                 (EnvironmentDataClass.currentServiceDispatched!=null? EnvironmentDataClass.currentServiceDispatched.idOrder:0L),
                                                 2,
                                                 (EnvironmentDataClass.currentLocation!=null? EnvironmentDataClass.getLatitude():0.0),
                                                 (EnvironmentDataClass.currentLocation!=null? EnvironmentDataClass.getLongitude():0.0)),
                                                 "ENCRYPTION_KEY_PLACEHOLDER") + "\r\n\r\n"; 
                                                
                        sendSocketAsync2(sMessage);
                        EnvironmentDataClass.debugString("InfoT@xi Satelital","onRejectServiceTimerControl(): error, service is timeout..." );
                        EnvironmentDataClass.currentServiceDispatched = null;
                        setInternalState(3);
                        EnvironmentDataClass.currentStatus = 3;

                        //Notificar estado disponible
                        InfoEventArgs ArgReceivedData = new InfoEventArgs();
                        ArgReceivedData.listaMensajes.add(new TagTorvaRo("tp", "st"));
                        ArgReceivedData.listaMensajes.add(new TagTorvaRo("s", "3"));
                        notifyDataReceived(ArgReceivedData);

                }
            }
            catch(Exception e) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital","onRejectServiceTimerControl() error: " + e.getMessage() );
                e.printStackTrace();
            }
	}

        public static void onSyncDataControl() {

            try {
                hideProgress();
                syncDataCurrentId =0;
                syncDataACKReceived=false;
                EnvironmentDataClass.ShowDialog(EnvironmentDataClass.serviceContext, "Disculpenos, por problemas de comunicación no se puede completar su solicitud. Por favor Verifique su conexión de datos e intente nuevamente. Gracias.");
            }
            catch(Exception e) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital","onCFTimerControl() error: " + e.getMessage() );
                e.printStackTrace();
            }
	}
    
    public void disableNotification() {
        if ( notificationManager!=null) notificationManager.cancelAll();
        if (notificationManager != null)
                notificationManager.cancel(EnvironmentDataClass.notifyIDTorvaRoBkgService);
    }  
    
    public static void CreateNotification3() {
        NotificationCompat.Builder nBuilder = null;
        cpNotificationMutex.lock();
        try {
            if ( !EnvironmentDataClass.bShowNotificationService ) {
                cpNotificationMutex.unlock();
                return;
            }
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
                cpNotificationMutex.unlock();
                return;
            }
            EnvironmentDataClass.debugString("InfoT@xi Satelital","CreateNotification() initiating... " );
        
            int iconResource = R.drawable.icon47;

            
            switch(EnvironmentDataClass.currentStatus) {
                case 1:
                    iconResource = R.drawable.icon39;
                    break;
                
                case 3:
                    iconResource = R.drawable.cabs;
                    break;
                
                case 5:
                case 7:
                    iconResource = R.drawable.icon47;
                    break;
                
                case 8:
                    iconResource = R.drawable.dialogwarning;
                    break;

                default:
                    iconResource = R.drawable.cabs;
                    break;
            }
            String strStatus = EnvironmentDataClass.getStatus();
            

            nBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(iconResource) //a resource for your custom small icon
                    .setContentTitle("InfoT@xi Satelital")
                    .setContentText("Zona: "+(EnvironmentDataClass.currentPolygon!=null?EnvironmentDataClass.currentPolygon.nombre:"Calculando...\r\nEstado: "+strStatus));
            
            if (EnvironmentDataClass.iTurno > 0)
                nBuilder = nBuilder.setNumber(EnvironmentDataClass.iTurno);

            Intent intentTorvaRoMainActivity = new Intent(context, MainActivity.class);
            intentTorvaRoMainActivity.setAction(Intent.ACTION_MAIN);
            intentTorvaRoMainActivity.addCategory(Intent.CATEGORY_LAUNCHER);
            intentTorvaRoMainActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            PendingIntent pending = PendingIntent.getActivity(context, 0, intentTorvaRoMainActivity , PendingIntent.FLAG_UPDATE_CURRENT); //pending intent to launch the main activity when the notification is clicked

            nBuilder.setContentIntent(pending); 
            NotificationManager nManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // From API 26 a notification without a channel is dropped: same quiet channel as
            // CreateNotification2, created here too because this one is posted first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel("com.myApp", "InfoT@xi Status Channel", NotificationManager.IMPORTANCE_LOW);
                mChannel.enableVibration(false);
                nManager.createNotificationChannel(mChannel);
                nBuilder.setChannelId("com.myApp");
            }

            Notification notification = nBuilder.build();
            nManager.notify(EnvironmentDataClass.notifyIDTorvaRoBkgService, notification);
            cpNotificationMutex.unlock();
            } catch(Exception e) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital","CreateNotification() error: " + e.getMessage());
                e.printStackTrace();
                cpNotificationMutex.unlock();
            }
    }
    
    public void CreateNotification2() {
        cpNotificationMutex.lock();
        try {
            if ( !EnvironmentDataClass.bShowNotificationService ) {
                cpNotificationMutex.unlock();
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
                cpNotificationMutex.unlock();
                return;
            }
            EnvironmentDataClass.debugString("InfoT@xi Satelital","CreateNotification() initiating... " );
        
            int iconResource = R.drawable.icon47;

            
            switch(EnvironmentDataClass.currentStatus) {
                case 1:
                    iconResource = R.drawable.icon39;
                    break;
                
                case 3:
                    iconResource = R.drawable.cabs;
                    break;
                
                case 5:
                case 7:
                    iconResource = R.drawable.icon47;
                    break;
                
                case 8:
                    iconResource = R.drawable.dialogwarning;
                    break;

                default:
                    iconResource = R.drawable.cabs;
                    break;
            }
            
            String strCompany = EnvironmentDataClass.getApplicationLabel(TorvaRoBkgService.this);
            String strStatus = EnvironmentDataClass.getStatus();
            String strMessage = "Zona: "+(EnvironmentDataClass.currentPolygon!=null?EnvironmentDataClass.currentPolygon.nombre:"Calculando...\r\nEstado: "+strStatus);
            
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            
            PendingIntent contentIntent = PendingIntent.getActivity(this, /*Request code*/ 0, notificationIntent, 0 /*flag*/);
                
            NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(iconResource) //a resource for your custom small icon
                    .setContentTitle(strCompany)
                    .setContentText(strMessage)
                    .setVibrate(new long[] { 
                                    0 /*pause*/, 
                                    0 /*vibrate*/,
                                    0 /*sleep*/, 
                                    0 /*vibrate*/, 
                                    0 /*sleep*/})
                    .setContentIntent(contentIntent);
            
            
            
            if (EnvironmentDataClass.iTurno > 0)
                nBuilder.setNumber(EnvironmentDataClass.iTurno);
            
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nBuilder.setChannelId("com.myApp");
            }
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("com.myApp", "InfoT@xi Status Channel",
                    importance);
            mChannel.enableVibration(false);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }    
            }

 
            Notification notification = nBuilder.build();
            
            notificationManager.notify(EnvironmentDataClass.notifyIDTorvaRoBkgService, notification);
            startForeground(EnvironmentDataClass.notifyIDTorvaRoBkgService, notification);
            cpNotificationMutex.unlock();
            } catch(Exception e) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital","CreateNotification() error: " + e.getMessage());
                e.printStackTrace();
                cpNotificationMutex.unlock();
            }
    }


    public static void MessageNotification(String strMessage, String type) {
        int priority = NotificationCompat.PRIORITY_MAX;
        try {
            if (EnvironmentDataClass.activeActivity != null) {

                String strActivity = EnvironmentDataClass.activeActivity.getClass().getSimpleName();
                if (strActivity.compareToIgnoreCase("MainActivity") == 0)
                {
                    return;
                }
            }

            Intent notifIntent = new Intent(context, Mensajes.class);
            if (type.equalsIgnoreCase("1")) {
                notifIntent.putExtra("id", "2");
            } else {
                notifIntent.putExtra("id", "1");
            }
            notifIntent.setAction(Intent.ACTION_VIEW);
            notifIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notifIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            notifIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, 0,
                    notifIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), EnvironmentDataClass.channel_id)
                    .setSmallIcon(R.drawable.chat)
                    .setContentTitle("Mensaje")
                    .setContentText(strMessage)
                    .setPriority(priority)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = EnvironmentDataClass.channel_name;
                String description = EnvironmentDataClass.channel_description;
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel(EnvironmentDataClass.channel_id, name, importance);
                channel.setDescription(description);
                channel.setShowBadge(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
                notificationManager.notify(
                        EnvironmentDataClass.notifyIDTorvaRoMessageService,
                        builder.build());
            } else
                NotificationManagerCompat.from(context.getApplicationContext()).notify(EnvironmentDataClass.notifyIDTorvaRoMessageService, builder.build());

        } catch (Exception ex) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "CreateNotification() error: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    private static void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = EnvironmentDataClass.channel_name;
            String description = EnvironmentDataClass.channel_description;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(EnvironmentDataClass.channel_id, name, importance);
            channel.setDescription(description);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public static String getCurrentServerAddress() {
        String strResult = "";
        if (!EnvironmentDataClass.prefTestingMode) {
            if (EnvironmentDataClass.currentServer == 1) {
                strResult = EnvironmentDataClass.strServer1;
            } else {
                strResult = EnvironmentDataClass.strServer2;
            }
        } else {
            if (EnvironmentDataClass.currentServer == 1) {
                strResult = EnvironmentDataClass.strTestServer1;
            } else {
                strResult = EnvironmentDataClass.strTestServer2;
            }
        }
        return strResult;
    }

    public static int getCurrentUDPPort() {
        int idResult = 0;
        if (!EnvironmentDataClass.prefTestingMode) {
            idResult = EnvironmentDataClass.idUDPPort;
        } else {
            idResult = EnvironmentDataClass.idUDPTestPort;
        }
        return idResult;
    }

    public static int getCurrentTCPPort() {
        int idResult = 0;
        if (!EnvironmentDataClass.prefTestingMode) {
            if (EnvironmentDataClass.currentServer == 1) {
                idResult = EnvironmentDataClass.idPortServer1;
            } else {
                idResult = EnvironmentDataClass.idPortServer2;
            }
        } else {
            if (EnvironmentDataClass.currentServer == 1) {
                idResult = EnvironmentDataClass.idPortTestServer1;
            } else {
                idResult = EnvironmentDataClass.idPortTestServer2;
            }
        }
        return idResult;
    }

    public static void SendServiceReConfirmation() {
        Thread thread = new Thread() {
            public void run() {
                try {
                    sleep(7000);

                    for (int i = 0; i < 3; i++) {
                        if (EnvironmentDataClass.currentServiceDispatched == null) {
                            break;
                        }

                        if (EnvironmentDataClass.currentServiceDispatched.state != 9) {
                            break;
                        }

                        try {
                            String strRequest = String.format("id=%d\r\ntp=sa\r\no=%d\r\n\r\n", EnvironmentDataClass.idMovil, EnvironmentDataClass.currentServiceDispatched.idOrder);

                            int serverPort = getCurrentUDPPort();
                            String serverAddr = getCurrentServerAddress();
                            //--- send to server
                            DatagramSocket datagramSocket = new DatagramSocket();//create new socket to send the data
                            InetAddress address = InetAddress.getByName(serverAddr);//get the address of the server
                            byte[] data = strRequest.getBytes();
                            int len = data.length;
                            DatagramPacket datagramPacket = new DatagramPacket(
                                    data,
                                    len,
                                    address,
                                    serverPort
                            );
                            datagramSocket.send(datagramPacket);

                            byte[] dataReceived = new byte[2048];
                            DatagramPacket datagramPacketReceived = new DatagramPacket(dataReceived, dataReceived.length);
                            datagramSocket.setSoTimeout(10000);
                            datagramSocket.receive(datagramPacketReceived);
                            String strResult = new String(datagramPacketReceived.getData(), 0, datagramPacketReceived.getLength());

                            datagramSocket.close();

                            if (strResult != "") {
                                InfoEventArgs msgArgs = new InfoEventArgs();
                                msgArgs.data = strResult;
                                processIncomingMessage(msgArgs);
                            }
                        } catch (Exception ex) {
                            EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), false);
                            EnvironmentDataClass.debugString("InfoT@xi Satelital", "SendServiceReConfirmation() Exception: " + ex.getMessage());

                        }
                        sleep(8000);
                    }
                } catch (Exception ex) {
                    EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), false);
                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "SendServiceReConfirmation() Exception: " + ex.getMessage());
                }
            }
        };
        thread.start();
    }

    public static int SendDataUDP(final String data, final boolean receiveData, final int receiveTimeout) {
        Thread thread = new Thread() {
            public void run() {
                try {
                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "TorvaRoBkgService SendDataUDP(): " + data);
                    try {
                        int serverPort = getCurrentUDPPort();
                        String serverAddr = getCurrentServerAddress();
                            //--- send to server
                            DatagramSocket datagramSocket = new DatagramSocket();//create new socket to send the data
                            InetAddress address = InetAddress.getByName(serverAddr);//get the address of the server
                            byte[] dataBytes = data.getBytes();
                            int len = dataBytes.length;
                            DatagramPacket datagramPacket = new DatagramPacket(
                                    dataBytes,
                                    len,
                                    address,
                                    serverPort
                            );
                            datagramSocket.send(datagramPacket);

                            if (receiveData) {
                                byte[] dataReceived = new byte[2048];
                                DatagramPacket datagramPacketReceived = new DatagramPacket(dataReceived, dataReceived.length);
                                datagramSocket.setSoTimeout(receiveTimeout);
                                datagramSocket.receive(datagramPacketReceived);
                                String strResult = new String(datagramPacketReceived.getData(), 0, datagramPacketReceived.getLength());

                                datagramSocket.close();

                                if (strResult != "") {
                                    InfoEventArgs msgArgs = new InfoEventArgs();
                                    msgArgs.data = strResult;
                                    processIncomingMessage(msgArgs);
                                }
                            } else {
                                datagramSocket.close();
                            }
                    } catch (Exception ex) {
                        EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), false);
                        EnvironmentDataClass.debugString("InfoT@xi Satelital", "SendServiceReConfirmation() Exception: " + ex.getMessage());

                    }
                } catch (Exception ex) {
                    EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), false);
                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "SendServiceReConfirmation() Exception: " + ex.getMessage());
                }
            }
        };
        thread.start();
        return 1;
    }

    private static boolean processService(InfoEventArgs e) {
        boolean bServiceAccepted = false;
        try {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity processService(): " + e.data);
            long idServiceDispatched = Long.valueOf(e.BuscarCampo("o"));
            if ((EnvironmentDataClass.currentServiceDispatched == null || EnvironmentDataClass.currentServiceDispatched.idOrder == idServiceDispatched)
                    && idServiceDispatched > 0) {
                    EnvironmentDataClass.currentStatus = 5;
                    sendPositionToCentral(true, EnvironmentDataClass.currentLocation);

                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity processService(): processing data");
                    EnvironmentDataClass.currentServiceDispatched = new InfoServiceData();
                    EnvironmentDataClass.currentServiceDispatched.state = -1;
                    EnvironmentDataClass.currentServiceDispatched.idOrder = idServiceDispatched;
                    EnvironmentDataClass.currentServiceDispatched.tiempo = Integer.valueOf(e.BuscarCampo("t"));
                    EnvironmentDataClass.currentServiceDispatched.idZona = Integer.valueOf(e.BuscarCampo("z"));
                    EnvironmentDataClass.currentServiceDispatched.address = e.BuscarCampo("a");
                    EnvironmentDataClass.currentServiceDispatched.addressProcessed = e.BuscarCampo("ap");
                    EnvironmentDataClass.currentServiceDispatched.username = e.BuscarCampo("u");
                    EnvironmentDataClass.currentServiceDispatched.barrio = e.BuscarCampo("n");
                    EnvironmentDataClass.currentServiceDispatched.zonaGPS = e.BuscarCampo("g");
                    EnvironmentDataClass.currentServiceDispatched.referencia = e.BuscarCampo("r");
                    EnvironmentDataClass.currentServiceDispatched.observacion = e.BuscarCampo("c");
                    EnvironmentDataClass.currentServiceDispatched.confirmation = e.BuscarCampo("k");
                    EnvironmentDataClass.currentServiceDispatched.telephone = e.BuscarCampo("ph");
                    EnvironmentDataClass.currentServiceDispatched.offeringInfo = e.BuscarCampo("offeringInfo");
                    EnvironmentDataClass.currentServiceDispatched.multidest = e.BuscarCampo("multidest");
                    EnvironmentDataClass.currentServiceDispatched.tipoServicio = e.BuscarCampo("s");
                    EnvironmentDataClass.currentServiceDispatched.tipoServicioDesc = e.BuscarCampo("st");
                    EnvironmentDataClass.currentServiceDispatched.movilType = e.BuscarCampo("m");
                    EnvironmentDataClass.currentServiceDispatched.movilTypeDesc = e.BuscarCampo("mt");
                    EnvironmentDataClass.currentServiceDispatched.m0 = e.BuscarCampo("m0");
                    EnvironmentDataClass.currentServiceDispatched.m1 = e.BuscarCampo("m1");
                    EnvironmentDataClass.currentServiceDispatched.m2 = e.BuscarCampo("m2");
                    EnvironmentDataClass.currentServiceDispatched.m3 = e.BuscarCampo("m3");
                    EnvironmentDataClass.currentServiceDispatched.m4 = e.BuscarCampo("m4");
                    EnvironmentDataClass.currentServiceDispatched.m5 = e.BuscarCampo("m5");
                    EnvironmentDataClass.currentServiceDispatched.m6 = e.BuscarCampo("m6");
                    EnvironmentDataClass.currentServiceDispatched.m7 = e.BuscarCampo("m7");
                    EnvironmentDataClass.currentServiceDispatched.pago = e.BuscarCampo("pago");
                    EnvironmentDataClass.currentServiceDispatched.v1 = e.BuscarCampo("v1");
                    EnvironmentDataClass.currentServiceDispatched.v2 = e.BuscarCampo("v2");
                    EnvironmentDataClass.currentServiceDispatched.v3 = e.BuscarCampo("v3");
                    EnvironmentDataClass.currentServiceDispatched.v4 = e.BuscarCampo("v4");
                    EnvironmentDataClass.currentServiceDispatched.v5 = e.BuscarCampo("v5");
                    EnvironmentDataClass.currentServiceDispatched.v6 = e.BuscarCampo("v6");
                    EnvironmentDataClass.currentServiceDispatched.bValePinXVale = e.BuscarCampo("v7");
                    EnvironmentDataClass.currentServiceDispatched.v8 = e.BuscarCampo("v8");
                    EnvironmentDataClass.currentServiceDispatched.v9 = e.BuscarCampo("v9");
                    EnvironmentDataClass.currentServiceDispatched.strAirline = e.BuscarCampo("strAirline");
                    EnvironmentDataClass.currentServiceDispatched.strVuelo = e.BuscarCampo("strVuelo");
                    EnvironmentDataClass.currentServiceDispatched.numUsuarios = e.BuscarCampo("numUsuarios");
                    EnvironmentDataClass.currentServiceDispatched.numMaletas = e.BuscarCampo("numMaletas");
                    EnvironmentDataClass.currentServiceDispatched.numEquipajeMano = e.BuscarCampo("numEquipajeMano");
                    EnvironmentDataClass.currentServiceDispatched.nota = e.BuscarCampo("nota");
                    EnvironmentDataClass.currentServiceDispatched.destino = e.BuscarCampo("dest");
                    EnvironmentDataClass.currentServiceDispatched.destinoRef = e.BuscarCampo("destref");
                    EnvironmentDataClass.currentServiceDispatched.destinoLat = EnvironmentDataClass.isFloatValue(e.BuscarCampo("destLat")) ? Float.valueOf(e.BuscarCampo("destLat")) : 0.0f;
                    EnvironmentDataClass.currentServiceDispatched.destinoLong = EnvironmentDataClass.isFloatValue(e.BuscarCampo("destLong")) ? Float.valueOf(e.BuscarCampo("destLong")) : 0.0f;
                    EnvironmentDataClass.currentServiceDispatched.pax = e.BuscarCampo("pax");
                    EnvironmentDataClass.currentServiceDispatched.vmin = EnvironmentDataClass.isFloatValue(e.BuscarCampo("vmin")) ? Float.valueOf(e.BuscarCampo("vmin")) : 0.0f;
                    EnvironmentDataClass.currentServiceDispatched.vmax = EnvironmentDataClass.isFloatValue(e.BuscarCampo("vmax")) ? Float.valueOf(e.BuscarCampo("vmax")) : 0.0f;
                    EnvironmentDataClass.currentServiceDispatched.r1 = e.BuscarCampo("r1");
                    EnvironmentDataClass.currentServiceDispatched.r2 = e.BuscarCampo("r2");
                    EnvironmentDataClass.currentServiceDispatched.tipoPago = e.BuscarCampo("tpago");
                    EnvironmentDataClass.lastOrigen = EnvironmentDataClass.currentServiceDispatched.address;
                    EnvironmentDataClass.lastDestino = EnvironmentDataClass.currentServiceDispatched.destino;
                    EnvironmentDataClass.lastTarifa = EnvironmentDataClass.currentServiceDispatched.m4;
                    EnvironmentDataClass.lastPrefijoTarifa = "S./";

                    if (EnvironmentDataClass.checkStringEmpty(EnvironmentDataClass.currentServiceDispatched.v4)) {
                        EnvironmentDataClass.currentServiceDispatched.v4 = "1";
                    }
                    if (EnvironmentDataClass.checkStringEmpty(EnvironmentDataClass.currentServiceDispatched.v5)) {
                        EnvironmentDataClass.currentServiceDispatched.v5 = "1";
                    }
                    if (EnvironmentDataClass.checkStringEmpty(EnvironmentDataClass.currentServiceDispatched.v6)) {
                        EnvironmentDataClass.currentServiceDispatched.v6 = "0";
                    }
                    if (EnvironmentDataClass.checkStringEmpty(EnvironmentDataClass.currentServiceDispatched.v8)) {
                        EnvironmentDataClass.currentServiceDispatched.v8 = "1";
                    }
                    if (EnvironmentDataClass.checkStringEmpty(EnvironmentDataClass.currentServiceDispatched.v9)) {
                        EnvironmentDataClass.currentServiceDispatched.v9 = "0";
                    }

                    EnvironmentDataClass.currentServiceDispatched.p1 = e.BuscarCampo("p1");
                    String strAux = e.BuscarCampo("la");
                    strAux = strAux.replace(",", ".");
                    if (!EnvironmentDataClass.checkStringEmpty(strAux) && EnvironmentDataClass.isFloatValue(strAux)) {
                        EnvironmentDataClass.currentServiceDispatched.lat = Float.valueOf(strAux);
                        if (EnvironmentDataClass.currentServiceDispatched.lat < -90.0f || EnvironmentDataClass.currentServiceDispatched.lat > 90.0f) {
                            EnvironmentDataClass.currentServiceDispatched.lat = 0.0f;
                        }
                    }
                    strAux = e.BuscarCampo("lo");
                    strAux = strAux.replace(",", ".");
                    if (!EnvironmentDataClass.checkStringEmpty(strAux) && EnvironmentDataClass.isFloatValue(strAux)) {
                        EnvironmentDataClass.currentServiceDispatched.lng = Float.valueOf(strAux);
                        if (EnvironmentDataClass.currentServiceDispatched.lng < -180.0f || EnvironmentDataClass.currentServiceDispatched.lng > 180.0f) {
                            EnvironmentDataClass.currentServiceDispatched.lng = 0.0f;
                        }
                    }
                    EnvironmentDataClass.currentServiceDispatched.wazeAddr = e.BuscarCampo("waze");
                    strAux = e.BuscarCampo("orderstatus");
                    if (EnvironmentDataClass.isNumericValue(strAux)) {
                        int idOrderStatus = Integer.parseInt(strAux);
                        if (idOrderStatus > 0) {
                            EnvironmentDataClass.currentServiceDispatched.state = idOrderStatus;
                        }
                    }

                    strAux = e.BuscarCampo("movilstatus");
                    if (EnvironmentDataClass.isNumericValue(strAux)) {
                        int idMovilStatus = Integer.parseInt(strAux);
                        if (idMovilStatus == 4) {
                            EnvironmentDataClass.currentServiceDispatched.alFrente = 1;
                        }
                    }

                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity processService(): processing data finished...");
                    bServiceAccepted = true;
            } else {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity processService(): Pending service, ignores currently received");
                String strOrder = String.format(Locale.US, 
                        "id=%d\r\ntp=sc\r\no=%d\r\nm=%d\r\npos=%6f:%6f",
                        EnvironmentDataClass.idMovil,
                        idServiceDispatched,
                        1,
                        (EnvironmentDataClass.currentLocation != null ? EnvironmentDataClass.currentLocation.getLatitude() : 0.0),
                        (EnvironmentDataClass.currentLocation != null ? EnvironmentDataClass.currentLocation.getLongitude() : 0.0)
                );
                strOrder = encrypt2(strOrder, "ENCRYPTION_KEY_PLACEHOLDER");
                strOrder = strOrder + "\r\n\r\n";
                if (sendSocketAsync2(strOrder) == 1) {
                    EnvironmentDataClass.lastReportDate = Calendar.getInstance();
                } else {
                    EnvironmentDataClass.ShowDialog2(context, "Error en la comunicación", false);
                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity processService(): Error en la comunicación");
                }
                return false;
            }
        } catch (Exception ex) {
            String strError = ex.getMessage();
            EnvironmentDataClass.ShowDialog2(context, strError, true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity processService() Exception: " + ex.getMessage());
        }
        return bServiceAccepted;
    }

    public static void updateListenerStatus() {
        try {
            InfoEventArgs msgArgs = new InfoEventArgs();
            msgArgs.listaMensajes.add(new TagTorvaRo("tp", "bt"));
            notifyDataReceived(msgArgs);
        } catch (Exception ex) {
            String strError = ex.getMessage();
            EnvironmentDataClass.ShowDialog2(context, strError, false);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "TorvaRoBkgService updateListenerStatus() Exception: " + ex.getMessage());
        }
    }

    /*
     * Esta función se utiliza para actualizar el status interno de la aplicación
     */
    public static int setInternalState(int iStatus) {
        try {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "TorvaRoBkgService setInternalState(): " + String.valueOf(iStatus));

            //Si el estado es menor o igual a cero salimos
            if (iStatus <= 0) {
                updateListenerStatus();
                CreateNotification3();
                return iStatus;
            }

            if (iStatus != 1) {
                //Borramos el turno
                EnvironmentDataClass.iTurno = 0;
            }

            switch (iStatus) {
                case 1: {
                    EnvironmentDataClass.currentStatus = 1;
                    updateListenerStatus();
                    sendPositionToCentral(true, EnvironmentDataClass.currentLocation);
                    break;
                }
                case 7: {
                    EnvironmentDataClass.currentStatus = 7;
                    updateListenerStatus();
                    sendPositionToCentral(true, EnvironmentDataClass.currentLocation);
                    break;
                }
                case 8: {
                    EnvironmentDataClass.currentStatus = 8;
                    updateListenerStatus();
                    sendPositionToCentral(true, EnvironmentDataClass.currentLocation);
                    break;
                }
                case 9: {
                    //El estado no se cambia
                    updateListenerStatus();
                    break;
                }
                case 11: {
                    EnvironmentDataClass.currentStatus = 11;
                    updateListenerStatus();
                    sendPositionToCentral(true, EnvironmentDataClass.currentLocation);
                    break;
                }
                case 10: {
                    EnvironmentDataClass.currentStatus = 10;
                    updateListenerStatus();
                    sendPositionToCentral(true, EnvironmentDataClass.currentLocation);
                    break;
                }
                case 12: {
                    EnvironmentDataClass.currentStatus = 12;
                    updateListenerStatus();
                    sendPositionToCentral(true, EnvironmentDataClass.currentLocation);
                    break;
                }
                case 3: {
                    EnvironmentDataClass.currentStatus = 3;
                    updateListenerStatus();
                    sendPositionToCentral(true, EnvironmentDataClass.currentLocation);
                    break;
                }
                case 5: {
                    EnvironmentDataClass.currentStatus = 5;
                    updateListenerStatus();
                    sendPositionToCentral(true, EnvironmentDataClass.currentLocation);
                    break;
                }
                default: {
                    updateListenerStatus();
                    return (iStatus);
                }
            }

            CreateNotification3();
            //Devolvemos el status actual
            return EnvironmentDataClass.currentStatus;
        } catch (Exception ex) {
            //Mostramos un mensaje al usuario
            EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), false);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "TorvaRoBkgService setInternalState() Exception: " + ex.getMessage());
        }
        return 0;
    }

    // Creamos Socket Object
    public class ClientThread implements Runnable {
        Socket nsocket;
        volatile int sendResult = 0;
        volatile boolean sendRunning = false;
        String command = "";
        boolean bSocketStarted = false;
        InputStream nis = null;
        OutputStream nos = null;

        @Override
        public void run() {
            // Indica si la última conexión llegó a establecerse; decide si se rota de servidor
            boolean connected = false;
            while (true) {
                try {
                    // Let's wait a little bit before re-starting this process.
                    Thread.sleep(2000);
                    // Re-set command
                    command = "";
                    // re-set variables
                    nsocket = null;
                    nis = null;
                    nos = null;
                    connected = false;
                    bSocketStarted = false;
                    //Marcamos el estado de la conexión como "Idle"
                    EnvironmentDataClass.currentSocketState = 0;
                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "Initiating AsynTask NetworkTask2 ...");
                    updateListenerStatus();

                    // Comprobamos si existe un canal de datos activo
                    if (!EnvironmentDataClass.isNetworkAvailable(context)) {
                        String strError = "No existe una conexión de datos activa, por favor verifique";
                        EnvironmentDataClass.ShowDialog2(context, strError, false);
                        EnvironmentDataClass.debugString("InfoT@xi Satelital", "sendSocketAsync2(): " + strError);
                        //Nos detenemos bastante tiempo si no existe una conexión de datos activa
                        Thread.sleep(5000);
                        continue;
                    }

                    //Comprobamos que la conexión remota esté definida
                    if (EnvironmentDataClass.checkStringEmpty(getCurrentServerAddress())) {
                        String strError = "No se ha definido la conexión remota, por favor realice la validación";
                        EnvironmentDataClass.ShowDialog2(context, strError, false);
                        EnvironmentDataClass.debugString("InfoT@xi Satelital", "sendSocketAsync2(): No existe una conexión de datos activa, por favor verifique: " + strError);
                        Thread.sleep(5000);
                        continue;
                    }
                    String sAddress = getCurrentServerAddress();
                    int nPort = getCurrentTCPPort();
                    InetSocketAddress address = new InetSocketAddress(sAddress, nPort);

                    // Mandamos el mensaje
                    EnvironmentDataClass.ShowDialog2(context, "NetworkTask2: Connecting to server: " + String.valueOf(EnvironmentDataClass.currentServer), true);
                    EnvironmentDataClass.currentSocketState = 1;

                    // Creamos el socket
                    if (address.isUnresolved()) {
                        nsocket = new Socket(sAddress, nPort);
                        nsocket.setTcpNoDelay(true);
                    }
                    else {
                        nsocket = new Socket();
                        nsocket.setTcpNoDelay(true); // Lets send small TCP packets out immediately! Reduce latency
                        nsocket.connect(address, 10000);
                    }

                    if (!nsocket.isConnected() || nsocket.isInputShutdown() || nsocket.isOutputShutdown()) {
                        bSocketStarted = false;
                        EnvironmentDataClass.currentSocketState = 0;
                        EnvironmentDataClass.debugString("InfoT@xi Satelital", "NetworkTask2 closing connection (read() error)");
                        // Let's wait a little bit before re-starting this process (is is disconnected)
                        Thread.sleep(3000);
                        continue;
                    }
                    connected = true;
                    bSocketStarted = true;
                    EnvironmentDataClass.currentSocketState = 2;

                    EnvironmentDataClass.lastDataConnectionSuccess = Calendar.getInstance();

                    nis = nsocket.getInputStream();
                    nos = nsocket.getOutputStream();
                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "NetworkTask2: Socket created, streams assigned");
                    updateListenerStatus();

                    //Procesamos la posición actual del GPS
                    processLocationChanged(EnvironmentDataClass.currentLocation, true);
                    //Enviamos la posición al central
                    sendPositionToCentral(true, EnvironmentDataClass.currentLocation);

                    // Create buffer to receive data
                    byte[] buffer = new byte[4096];
                    int read = nis.read(buffer, 0, 4096); // This is blocking until new data arrives

                    while (read > 0) {
                        if (read > 0) {
                            // Write bytes of data into buffer
                            byte[] data = new byte[read];
                            System.arraycopy(buffer, 0, data, 0, read);
                            String commandRead = new String(data);
                            command += commandRead;
                            EnvironmentDataClass.debugString("InfoT@xi Satelital", "NetworkTask2 received data: " + commandRead);
                            //Anotamos la hora de la última información recibida
                            EnvironmentDataClass.lastDataReceived = Calendar.getInstance();

                            //Parsing de comandos recibidos
                            parseCommands();
                        }
                        // Let's read again
                        read = nis.read(buffer, 0, 4096);
                    }
                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "NetworkTask2 ending received data: closing connection...");
                    bSocketStarted = false;
                    EnvironmentDataClass.currentSocketState = 0;
                    Thread.sleep(5000);
                } catch (IOException ex) {
                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "NetworkTask IOException: " + ex.getMessage());
                } catch (Exception ex) {
                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "NetworkTask Exception: " + ex.getMessage());
                } finally {
                    // Stop, we are shutting down network stuff
                    try {
                        bSocketStarted = false;
                        EnvironmentDataClass.currentSocketState = 0;
                        // Si no se pudo conectar rotamos de servidor
                        if (!connected) {
                            if (EnvironmentDataClass.currentServer != 0 && EnvironmentDataClass.currentServer != 2)
                                EnvironmentDataClass.currentServer = 2;
                            else
                                EnvironmentDataClass.currentServer = 1;
                        }

                        if (nsocket != null) { nsocket.close(); }
                        if (nis != null) { nis.close(); }
                        if (nos != null) { nos.close(); }
                        nsocket = null;
                        updateListenerStatus();
                        Thread.sleep(3000);
                    } catch (IOException ex) {
                        EnvironmentDataClass.debugString("InfoT@xi Satelital", "NetworkTask IOException: " + ex.getMessage());
                    } catch (Exception ex) {
                        EnvironmentDataClass.debugString("InfoT@xi Satelital", "NetworkTask Exception: " + ex.getMessage());
                    }
                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "NetworkTask finished");
                } //End finally
            } //End While
        } //End run

        protected boolean parseCommands() {
            try {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "NetworkTask parseCommands(): " + this.command);

                if(command.equalsIgnoreCase("\r\n"))
                    command = "";


                if(command.equalsIgnoreCase(""))
                    return false;
                else
                    command = command.replace('\0', ' ');

                // \r\n\r\n divide comandos o parametros de un comando.
                int idx = command.indexOf("\r\n\r\n");
                if(idx<0)
                    return false;
                if(idx==0) {
                    // Solo encontro un comando vacio, borrar y continuar
                    int nextIdx = idx + 4;
                    if(command.length() > nextIdx)
                        command = command.substring(nextIdx, command.length());
                    else
                        command = "";
                    // Continua el procesamiento
                    return parseCommands();
                }

                String command_parse = command.substring(0, idx);
                int nextIdx = idx + 4;
                if(command.length() > nextIdx)
                    command = command.substring(nextIdx, command.length());
                else
                    command = "";

                // Check si es un echo de vida
                if("\u00a1\u00a1".equals(command_parse)) {
                    // Es un echo de vida mantener conexión
                    // Actualizar fecha de KEEPALIVE y continuar
                    EnvironmentDataClass.lastHeartBeatReceived = Calendar.getInstance();
                    return parseCommands();
                }

                // Separar los parametros con un split por \n
                String[] lines = command_parse.split("\n");
                if(lines.length < 1)
                    return parseCommands();
                if(lines.length==1)
                    if(lines[0].equalsIgnoreCase(""))
                        return parseCommands();

                InfoEventArgs param = new InfoEventArgs();
                param.data = command_parse;

                for(int i=0; i<lines.length;i++) {
                    String line = lines[i];
                    line = line.replace('\r', ' ');
                    if(line=="")
                        continue;
                    int pos = line.indexOf("=");
                    if(pos<0)
                        continue;
                    String[] tuple = line.split("=");
                    if(tuple.length != 1 && tuple.length != 2)
                        continue;
                    String key = "";
                    String value = "";
                    if(tuple.length>=1)
                        key = tuple[0];
                    if(tuple.length>=2)
                        value = tuple[1];
                    TagTorvaRo msg = new TagTorvaRo(key.trim(), value.trim());
                    param.listaMensajes.add(msg);
                }

                processIncomingMessage(param);

                if(command != "")
                    return parseCommands();

                return true;
            }
            catch (Exception ex) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "NetworkTask parseCommands() error: " + ex.getMessage());

                return false;
            }
        }

        public synchronized void checkSocketConnection() {
            try {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "checkSocketConnection() initiating... ");

                // Si el socket no esta listo, actualizar el estado de los listeners
                if (bSocketStarted == false || EnvironmentDataClass.currentSocketState != 2 || nsocket==null ||
                        EnvironmentDataClass.lastDataConnectionSuccess==null) {
                    updateListenerStatus();
                    return;
                }

                Calendar cNow = Calendar.getInstance();
                if(Math.abs(cNow.getTimeInMillis() - EnvironmentDataClass.lastDataConnectionSuccess.getTimeInMillis())<=30000)
                    // Connection is ok. No action required
                    return;

                if(Math.abs(cNow.getTimeInMillis() - EnvironmentDataClass.lastDataReceived.getTimeInMillis())>=150000 && nsocket != null) {
                    // Reset TCP connection
                    // No communication over 150 seconds
                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "checkSocketConnection() resetting connection... ");

                    nsocket.close();
                }


            }
            catch (Exception ex) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "checkSocketConnection() error: " + ex.getMessage());
            }
        }

        public synchronized boolean sendDataToNetwork(final byte[] cmd) {
            try {
                if (bSocketStarted == false || EnvironmentDataClass.currentSocketState != 2 || nsocket==null) {
                    // Not connected
                    return false;
                }

                if (!nsocket.isConnected()) {
                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "NetworkTask SendDataToNetwork() error: Cannot send message. Socket is closed");
                    return false;
                }

                sendResult = 0;
                sendRunning = true;

                EnvironmentDataClass.debugString("InfoT@xi Satelital", "NetworkTask2 SendDataToNetwork() ...");

                new Thread(new Runnable() {
                    public void run() {
                        try {
                            nsocket.getOutputStream().write(cmd);
                            nsocket.getOutputStream().flush();
                            sendResult = 1;
                            sendRunning = false;
                        }
                        catch (Exception ex) {
                            EnvironmentDataClass.debugString("InfoT@xi Satelital", "NetworkTask SendDataToNetwork() error: " + ex.getMessage());
                            try {
                                sendResult = 0;
                                sendRunning = false;
                                if(nsocket != null) {
                                    nsocket.shutdownInput();
                                    nsocket.shutdownOutput();
                                    nsocket.close();
                                }
                            }
                            catch (Exception ex1) {
                                EnvironmentDataClass.debugString("InfoT@xi Satelital", "NetworkTask SendDataToNetwork() error: " + ex1.getMessage());
                            }
                        }
                    }
                }).start();

                // Espera a que termine el hilo de envio
                while(sendRunning)
                    Thread.sleep(50);

                return sendResult>0;
            }
            catch (Exception ex) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "NetworkTask SendDataToNetwork() error: " + ex.getMessage());

                return false;
            }
        }

        public boolean waitForSocketToConnect() {
            try {
                if(bSocketStarted==true && EnvironmentDataClass.currentSocketState==2)
                    return true;

                int nT = 0;

                while(bSocketStarted==false && nT<5000) {
                    try {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e) {
                    }

                    nT += 500;
                }

                return bSocketStarted;
            }
            catch (Exception ex) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "NetworkTask SendDataToNetwork() error: " + ex.getMessage());

                return false;
            }
        }

    } //End Thread
} // End class
