package com.torvaro.satelital355.driver;
import android.Manifest;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class TorvaRoBkgService extends Service
{
    static boolean bInitiated = false;
    static LocationListener listener;
    static ProgressDialog progress;
    static Context context;
    private static LocationManager locationManager;
    private static ReentrantLock cpListenersMutex = new ReentrantLock();
    private static ReentrantLock cpNotificationMutex = new ReentrantLock();
    private static final String TAG = "TorvaRoBkgService";
    public static boolean activity_background = false;
    public static WindowManager mWindowManager;
    public static View mOverlayView;
    public static FloatingActionButton counterFab;
    public static ClientThread clientThread;
    public static int mWidth = 0;
    private static int syncDataCurrentId = 0;
    private static boolean syncDataACKReceived = false;

    NotificationManager notificationManager;
    private Handler handler;

    public interface Listener
    {
        public void handleNewLocation(Location location);
    }
    public interface NetworkListener {
        public void handleDataReceived(InfoEventArgs listaMensajes);
    }
    /**
     * Static and shared by every caller; the service itself only reads these lists.
     */
    public static List<Listener>listeners = new ArrayList<Listener>();
    public static List<NetworkListener>networkListeners = new ArrayList<NetworkListener>();

    public static ListDataTx listData=new ListDataTx();

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (notificationManager!=null) notificationManager.cancelAll();
        if (notificationManager!=null) notificationManager.cancel(11);
        EnvironmentDataClass.debugString("InfoT@xi Satelital", "OnDestroy() TorvaRoBkgService Service ...");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        long timeInMilliseconds;
        long finalTime;

        timeInMilliseconds = System.currentTimeMillis();
        finalTime = timeInMilliseconds%10000;
        int sdk = android.os.Build.VERSION.SDK_INT;
    }

    public static void showProgress(String title, String message)
    {
        try
        {
            // The early return keeps a second dialog from stacking over one already showing.
            if (progress != null && progress.isShowing()) return;

            progress = ProgressDialog.show(context, "Procesando Solicitud", "Por favor espere...", true);
        }
        catch(Exception ex)
        {
            EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), false);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "TorvaRoBkgService.showProgress() Exception: " + ex.getMessage());
        }
    }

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

    private static int internalCounter = 1000;

    // Returns the current counter value and advances it, wrapping back to 1000
    public static synchronized int GetUniqueId()
    {
        try
        {
            int id = internalCounter++;
            // The returned ids run from 1000 to 9998. After 9998 is handed out the counter reaches
            // 9999 and resets, so 9999 itself is never returned.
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

    public void createServiceTorvaRo()
    {
        EnvironmentDataClass.debugString("InfoT@xi Satelital", "Initiating TorvaRoBkgService Service ...");
        EnvironmentDataClass.debugString("InfoT@xi Satelital", "Initiating TorvaRoBkgService Service, Process id: " + String.valueOf(android.os.Process.myPid()));
        // onStartCommand calls this on every start, and the static flag turns later calls into a
        // no-op. It is set only at the end, after the threads and the listener exist.
        if (bInitiated) return;

        // The static helpers below read this context, so it must be set before
        // requestLocationUpdates runs further down.
        context = getApplicationContext();
        EnvironmentDataClass.serviceContext = this;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Log.i(TAG, "Service onCreate");
        EnvironmentDataClass.debugString("InfoT@xi Satelital", "Initiating TorvaRoBkgService Service OnCreate()...");

        Thread t;

        t = new Thread() {

            public void run() {
                try {
                    File mapFile = null;
                    if (!EnvironmentDataClass.isFroyo() && EnvironmentDataClass.mapFileExtract) {
                        EnvironmentDataClass.debugString("InfoT@xi Satelital", "Extracting map");
                        mapFile = TorvaRoBkgService.this.getDatabasePath("mapa.map");
                        // The map is extracted only when no copy exists yet. An existing file is
                        // reused as is.
                        if (!mapFile.exists()) {
                            extractFile("mapa.map", 1048576);
                            mapFile = TorvaRoBkgService.this.getDatabasePath("mapa.map");
                        }
                    } else {
                        File mapDir = new File(Environment.getExternalStorageDirectory(), "Maps");
                        mapFile = new File(mapDir, "mapa.map");
                    }
                    EnvironmentDataClass.mapFile = mapFile;
                    // 1 marks a usable map. The catch below resets it to 0 and the file to null.
                    EnvironmentDataClass.mapFileStarted = 1;
                    loadPolygonsFile(null);
                } catch (Exception ex) {
                    EnvironmentDataClass.mapFileStarted = 0;
                    EnvironmentDataClass.mapFile = null;
                    EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), false);
                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "extractFile() MapFile Exception: " + ex.getMessage());
                }
            }
        };

        // Map loading runs on its own thread and is not joined, so the socket client and location
        // setup proceed at the same time.
        t.start();

        EnvironmentDataClass.debugString("InfoT@xi Satelital", "Initiating TorvaRoBkgService clientThread ...");
        clientThread = new ClientThread();
        new Thread(clientThread).start();

        EnvironmentDataClass.debugString("InfoT@xi Satelital", "Initiating TorvaRoBkgService LocationListener ...");
        // The listener must exist before requestLocationUpdates, which registers it with every
        // provider.
        listener = new LocationListener()
        {
            public void onLocationChanged(Location location)
            {
                // Passing false lets the duplicate-position check suppress repeated coordinates.
                processLocationChanged(location, false);
            }
            public void onProviderDisabled(String provider)
            {
                // Re-checking GPS here posts the "s"="8" status to network listeners when GPS is
                // the provider that went off.
                updateListenerStatus();
                checkGPSEnabled();
            }
            public void onProviderEnabled(String provider){

                // Passing true skips the 20-second throttle only while the one-time request flag
                // is set.
                requestLocationUpdates(true);
                updateListenerStatus();
            }

            public void onStatusChanged(String provider, int status, Bundle extras)
            {
            }
        };

        EnvironmentDataClass.debugString("InfoT@xi Satelital", "Initiating TorvaRoBkgService requestLocationUpdates() ...");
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
                        // The first socket check happens 30 s after start, not immediately.
                        sleep(30000);

                        if (clientThread != null)
                            clientThread.checkSocketConnection();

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
        CreateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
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

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "Service onBind");
        EnvironmentDataClass.debugString("InfoT@xi Satelital", "TorvaRoBkgService onBind()... ");
        // Returning null means clients cannot bind; the service is used only as a started service.
        return null;
    }

    private static boolean checkGPSEnabled()
    {
        try
        {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "TorvaRoBkgService checkGPSEnabled()... ");
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // With GPS off, network listeners get a status message ("tp"="st", "s"="8") and a
            // dialog is shown. The false result stops requestLocationUpdates from registering any
            // provider.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                InfoEventArgs dta = new InfoEventArgs();
                dta.listaMensajes.add(new TagTorvaRo("tp", "st"));
                dta.listaMensajes.add(new TagTorvaRo("s", "8"));  // GPS Desactivado
                notifyDataReceived(dta);

                String gpsMessage = String.format("*** GPS DESACTIVADO ***, las notificaciones GPS est\u00e1n desactivadas. Active el receptor GPS para continuar.Consulte con el administrador.");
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

    public  static void requestLocationUpdates(boolean onlyOnce)
    {
        try
        {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // Requests made less than 20 seconds apart are skipped, unless a one-time request is pending and asked for
            if (!(EnvironmentDataClass.onceRequestLocationUpdates && onlyOnce) && EnvironmentDataClass.lastLocationRequestUpdate != null)
            {
                // The difference is in milliseconds, and Math.abs makes a clock that moved back by
                // less than 20 s count as recent. For example, a last request at 10:00:00 and a
                // call at 10:00:15 gives 15000, so the call is skipped.
                long diff_seconds = (Calendar.getInstance().getTimeInMillis() - EnvironmentDataClass.lastLocationRequestUpdate.getTimeInMillis()) ;
                if (Math.abs(diff_seconds) < 20000)
                {
                    return;
                }
            }

            // The timestamp is recorded before the GPS and permission checks, so a call that stops
            // because GPS is off or permission is missing still starts a new 20-second window.
            EnvironmentDataClass.onceRequestLocationUpdates = false;
            EnvironmentDataClass.lastLocationRequestUpdate = Calendar.getInstance();
            if (!checkGPSEnabled()) return;

            // All providers share one listener with a 3000 ms / 3 m minimum, so
            // processLocationChanged must tell fixes apart by provider. Network and passive are
            // also used while no location is known yet.
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "Calling requestLocationUpdates()...");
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

    public static boolean checkMockLocation(Location location)
    {
        try
        {
            // The bypass returns true before the null check, so with the flag set even a null
            // location passes.
            if (EnvironmentDataClass.bOmitEvaluationFakeGPS)
                return true;

            if (location == null) return false;

            // From API 18 each fix carries its own mock flag. Below that, only the device-wide
            // developer setting can be read, so every fix is rejected while that setting is
            // anything but "0".
            if (Build.VERSION.SDK_INT >= 18)
            {
                if (location.isFromMockProvider())
                {
                    // The flag is only ever set to true here; this method does not clear it.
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
            // Any failure during the check is treated the same as a mock location, so the fix is
            // rejected.
            return false;
        }
    }

    public static void processLocationChanged(Location location, boolean onlyOnce)
    {
        try
        {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "OnLocationChanged()");
            if (location == null) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "OnLocationChanged(): null position");
                return;
            }

            if (!checkMockLocation(location)) return;

            // Provider filtering and the 15-second limit apply only while a current polygon is
            // set. Without one, every provider's fix goes straight to the checks below.
            if (EnvironmentDataClass.currentPolygon != null)
            {
                    String s = location.getProvider();
                    long lastPositionseconds = Calendar.getInstance().getTimeInMillis() - EnvironmentDataClass.lastGPSProcessed.getTimeInMillis();
                    if (s.equalsIgnoreCase("gps"))
                    {
                    }
                    else if (s.equalsIgnoreCase("passive") && !EnvironmentDataClass.gpsEnablePassiveProvider && Math.abs(lastPositionseconds) <= 15000)
                    {
                        // A passive fix is dropped only when the passive option is off and the
                        // last processed fix is at most 15 s old. Older than that, it falls
                        // through to the next check.
                        EnvironmentDataClass.debugString("InfoT@xi Satelital", "OnLocationChanged(): ignoring GPS Position: gpsEnablePassiveProvider");
                        EnvironmentDataClass.ShowDialog(context, "Provider disabled: " + s);
                        return;
                    }
                    else if ((s.equalsIgnoreCase("network") || s.equalsIgnoreCase("network")) && !EnvironmentDataClass.gpsEnableNetworkProvider && Math.abs(lastPositionseconds) <= 15000)
                    {
                        EnvironmentDataClass.debugString("InfoT@xi Satelital", "OnLocationChanged(): ignoring GPS Position: gpsEnableNetworkProvider");
                        EnvironmentDataClass.ShowDialog(context, "Provider disabled: " + s);
                        return;
                    }

                    // Las posiciones que no vienen del GPS se procesan como máximo cada 15 segundos
                    if (!s.equalsIgnoreCase("gps") && EnvironmentDataClass.lastGPSProcessed != null)
                    {
                        // This applies whatever the provider options say. If the last fix was
                        // processed at t=0, a network fix at t=12 s is dropped and one at t=16 s
                        // goes on.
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
                // This is reached only after a first fix has been accepted, so the first fix
                // always passes whatever its accuracy. Accuracy is a radius in metres, so a value
                // at or above the threshold is too coarse. GPS and other providers use separate
                // thresholds.
                EnvironmentDataClass.bGPSPrecisionSignalReceived = false;
                // La advertencia de precisión se registra como máximo cada 10 segundos
                boolean b = true;

                if (EnvironmentDataClass.lastGPSAccuracyAlert != null)
                {
                    if ((Calendar.getInstance().getTimeInMillis() - EnvironmentDataClass.lastGPSAccuracyAlert.getTimeInMillis()) < 10 * 1000)
                    {
                        b = false;
                    }
                    else
                    {
                        EnvironmentDataClass.lastGPSAccuracyAlert = Calendar.getInstance();
                    }
                }

                if (b)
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
                // A fix inside the threshold marks the signal as precise. A coarse fix clears it
                // above, even when that fix is later processed after the 60-second wait.
                EnvironmentDataClass.bGPSPrecisionSignalReceived = true;
            }

            // Once set, every later fix is subject to the accuracy gate above.
            if (!EnvironmentDataClass.bReceivedFirstGPSNotification) EnvironmentDataClass.bReceivedFirstGPSNotification = true;

            // The exact same coordinates refresh the timestamp and stored location but skip
            // polygon evaluation and listener notification. Passing onlyOnce=true forces full
            // processing.
            if (EnvironmentDataClass.currentLocation != null && onlyOnce == false && location.getLatitude() == EnvironmentDataClass.currentLocation.getLatitude() &&
                location.getLongitude() == EnvironmentDataClass.currentLocation.getLongitude())
            {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "Se\u00f1al GPS: " + String.valueOf(location.getAccuracy()) + ", equals to LastPosition. Ignores evaluation");

                EnvironmentDataClass.lastGPSProcessed = Calendar.getInstance();
                EnvironmentDataClass.currentLocation = location;
                return;
            }

            // The timestamp is stored before the polygon and listener steps, so the 15 s and 60 s
            // windows count from acceptance even if those steps throw.
            EnvironmentDataClass.lastGPSProcessed = Calendar.getInstance();
            EnvironmentDataClass.currentLocation = location;

            EnvironmentDataClass.debugString("InfoT@xi Satelital", "OnLocationChanged(): starting updateMapPolygons AsyncTask...");
            Integer.valueOf(Build.VERSION.SDK_INT).intValue();
            // Narrowing to float leaves steps of about 4e-6 degrees near 34°, roughly 0.4 m.
            changeCurrentPolygon(location, (float)location.getLatitude(), (float)location.getLongitude(), false);

            notifyNewLocation(location);
            return;
        }
        catch(Exception ex)
        {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "OnLocationChanged() error: " + ex.getMessage());
            EnvironmentDataClass.ShowDialog2(context.getApplicationContext(), ex.getMessage(), false);
        }
    }


}
