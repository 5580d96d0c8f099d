package com.torvaro.satelital355.driver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * Background service holding static state shared by activities: location and network listener
 * lists, the socket client thread, and the zone polygons loaded from the encrypted database.
 */
public class TorvaRoBkgService extends Service  {
    private static ReentrantLock cpListenersMutex = new ReentrantLock();

    public static List<Listener> listeners = new ArrayList<Listener>();

    public static List<NetworkListener> networkListeners = new ArrayList<NetworkListener>();

    static Context context = null;

    private static LocationManager locationManager = null;

    public static ClientThread clientThread = null;

    static LocationListener listener = null;

    public interface Listener
    {
        void handleNewLocation(Location location);
    }

    /**
     * Filters a new fix (null, 0,0, poor accuracy, unchanged position) before updating the current
     * polygon and notifying location listeners.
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
            // An exact 0,0 coordinate is treated as no fix and dropped.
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
                    // Limits the accuracy warning to once per 10 seconds.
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
            // The flag is set with lastGPSProcessed below, so later poor fixes find a timestamp to
            // compare against.
            if(EnvironmentDataClass.bReceivedFirstGPSNotification == false) {
                EnvironmentDataClass.bReceivedFirstGPSNotification = true;
            }

            // A fix at exactly the stored coordinates refreshes the timestamp and stored location
            // but skips polygon evaluation and listener notification.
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
            if(Integer.valueOf(Build.VERSION.SDK_INT) >= 11) {
                changeCurrentPolygon(location, (float) location.getLatitude(), (float) location.getLongitude(), false);
            }    else {
                            changeCurrentPolygon(location, (float) location.getLatitude(), (float) location.getLongitude(), false);
            }

            notifyNewLocation(location);
        }
        catch (Exception e)
        {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "OnLocationChanged() error: " + e.getMessage());
            EnvironmentDataClass.ShowDialog2(context, e.getMessage(), false);
        }
    }

    public interface NetworkListener
    {
        void handleDataReceived(InfoEventArgs e);
    }

    /**
     * Holds cpListenersMutex while callbacks run. The lock is reentrant, so a handler on the same
     * thread can call back in, while other threads that use the lock wait. Each handler's
     * exception is caught separately so one failing listener does not stop the rest; null entries
     * are skipped.
     */
    static void notifyNewLocation(Location location)
    {
        try
        {
            cpListenersMutex.lock();

            // Every return path releases the lock it took above.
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

    private static int syncDataCurrentId = 0; //0 = means not a syncdata
    private static boolean syncDataACKReceived = false;

    /**
     * Same dispatch pattern as notifyNewLocation, under the same lock, for network data.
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

    private static boolean sendDataToNetwork(byte[] data) {
        // Read once into a local so that clearing the static field on another thread between the
        // null check and the send cannot cause a NullPointerException.
        ClientThread currentClientThread = TorvaRoBkgService.clientThread;
        if (currentClientThread == null) {
            return false;
        }
        return currentClientThread.sendDataToNetwork(data);
    }

    /**
     * Returns 1 when the data was handed to the client thread, 0 on any failure or exception.
     */
    public static synchronized int sendSocketAsync2(String data)   {
        try {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "sendSocketAsync2(): data " + data);
             if(clientThread == null) {
                 EnvironmentDataClass.debugString("InfoT@xi Satelital", "clientThread not initiated(), returning error");
                 return 0;
             }

            // Sending needs both a started socket and socket state 2; otherwise the attempt counts
            // as a failure without touching the network.
            if (clientThread.bSocketStarted == false || EnvironmentDataClass.currentSocketState != 2) {

                EnvironmentDataClass.currentFails++;
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "sendSocketAsync(): " + data + ". Sent error.");
                return 0;
            }

            try {
                if (EnvironmentDataClass.isNetworkAvailable(context) == false) {
                    EnvironmentDataClass.ShowDialog2(context, "No existe una conexión de datos activa, por favor verifique", false);
                    // The dialog is shown on every call with no data connection, but the socket is
                    // closed at most once per 10 seconds. This path returns 0 without incrementing
                    // currentFails.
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
                // Bytes use the platform default charset. A successful send resets the failure
                // counter and records the time as the last heartbeat.
                if (sendDataToNetwork(data.getBytes()) == true) {
                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "sendSocketAsync(): " + data + ". Sent OK");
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

    public static synchronized int sendSocketSync(String data, int syncDataCurrentId)
    {
        try {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "sendSocketSync(): data " + data);
            // The id and ACK flag are shared static state; every exit path below resets them to 0
            // and false so a later call starts clean.
            TorvaRoBkgService.syncDataCurrentId = syncDataCurrentId;
            TorvaRoBkgService.syncDataACKReceived = false;
            // Calls through the same class monitor; Java monitors are reentrant, so this nested
            // synchronized call does not block.
            if (sendSocketAsync2(data) == 0) {
                TorvaRoBkgService.syncDataCurrentId = 0;
                TorvaRoBkgService.syncDataACKReceived = false;
                return 0;
            }

            // Wait up to 20 seconds for the server ACK of the sync data
            long syncWaitMilliseconds = 20000;
            long elapsedTime = 0;
            Calendar currentSTime = Calendar.getInstance();
            // Polls every 200 ms, so the ACK is seen at most about 200 ms late. The method is
            // static synchronized, so sendSocketAsync2 calls from other threads block for the
            // whole wait, up to 20 seconds.
            while(elapsedTime < syncWaitMilliseconds && TorvaRoBkgService.syncDataACKReceived == false)
            {
                try
                {
                    Thread.sleep(200);
                    elapsedTime = Calendar.getInstance().getTimeInMillis() - currentSTime.getTimeInMillis();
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

    public static void clearNetworkListener() {
        networkListeners.clear();
    }

    static void startServiceActivity() {
        // Shares the listener lock, so an activity launch does not run at the same time as a
        // listener dispatch on another thread.
        try {
            cpListenersMutex.lock();
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "startServiceActivity(), trying to start Service activity from service ...");
            Intent intent = new Intent(TorvaRoBkgService.context, ServiceActivity1.class);
            intent.setAction(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity
            // context such as the application context.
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

    public static void startMainActivity() {
        try {
            cpListenersMutex.lock();
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "startMainActivity(), trying to start main activity from service ...");
            Intent intent = new Intent(TorvaRoBkgService.context, MainActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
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

    public void loadPolygonsFile(Location location) {
        try
        {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "loadPolygonsFile()");
            // Only reports the size of the polygon list already loaded by InitializeSQLCipher.
            EnvironmentDataClass.ShowDialog2(context, "Se ha cargado correctamente la base de Zonas: " + String.format("%d", EnvironmentDataClass.polygons.size()), true);
        } catch (Exception e) {
            EnvironmentDataClass.ShowDialog2(context, e.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "loadPolygonsFile() Exception: " + e.getMessage());
        }
    }

    /**
     * Copies the asset of the same name into the app's database folder. iBufferSize must be
     * positive: with 0, read returns 0 and never reaches -1.
     */
    public void extractFile(String strOutFileName, int iBufferSize)
    {
        EnvironmentDataClass.debugString("InfoT@xi Satelital", "extractFile() fileName: " + strOutFileName);
        try {
            File outFile = getDatabasePath(strOutFileName);
            // mkdirs creates a directory at the file path itself along with its parents; the
            // delete then removes that empty directory or any stale copy, leaving only the parent
            // folders for the new file.
            outFile.mkdirs();
            outFile.delete();
            InputStream localInputStream = getResources().getAssets().open(strOutFileName);
            OutputStream localOutputStream = new FileOutputStream(outFile);
            byte[] buffer = new byte[iBufferSize];
            while (true) {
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
     * Tries providers in order GPS, network, then passive, and does nothing when none has a cached
     * fix. locationManager must already be set; otherwise the exception is caught and shown.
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

    private void InitializeSQLCipher()
    {
        try
        {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "InitializeSQLCipher()");
            if(EnvironmentDataClass.bInitiatedSQLCipher == true) {
                return ;
            }
            // Cleared before the reload so a retry after a partial failure does not append
            // duplicate zones.
            EnvironmentDataClass.polygons.clear();
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "InitializeSQLCipher() loadlibs");
            SQLiteDatabase.loadLibs(TorvaRoBkgService.context);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "InitializeSQLCipher() extractFile encrypted");
            extractFile(new String("TorvaRo.db3.encrypted"), 1024);
            File encryptedFile = getDatabasePath("TorvaRo.db3.encrypted");
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "InitializeSQLCipher() openDatabase: " + encryptedFile.getPath());
            // The table reads and the flag below run only if this open succeeds; any failure falls
            // through to reset bInitiatedSQLCipher to false, so the next call retries from a
            // cleared polygon list.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(encryptedFile.getPath(), "SQLCIPHER_KEY_PLACEHOLDER", null, SQLiteDatabase.OPEN_READONLY);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "InitializeSQLCipher() query ITZonas" );
            Cursor c = db.query("ITZonas", null, null, null, null, null, null);
            for (c.moveToFirst(); c.isAfterLast() == false; c.moveToNext())
            {
                // Column 0 of ITZonas is taken as the zone id and column 1 as its name.
                int id = c.getInt(0);
                String name = c.getString(1);
                Polygon p = new Polygon();
                p.idZona = id;
                p.nombre = name;
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "InitializeSQLCipher() query ITZonasPuntos: " + String.valueOf(id));
                Cursor vc = db.query("ITZonasPuntos", null, "idZona = " + id, null, null, null, null);
                for (vc.moveToFirst(); vc.isAfterLast() == false; vc.moveToNext())
                {
                    // Columns 3 and 4 of ITZonasPuntos are read as latitude and longitude. Points
                    // are added in cursor order, since the query gives no ordering.
                    float lati = vc.getFloat(3);
                    float _long = vc.getFloat(4);
                    PolygonPoint ppoint = new PolygonPoint(lati, _long) ;
                    p.points.add(ppoint);
                }
                EnvironmentDataClass.polygons.add(p);
                vc.close();
            }
            // Set only after every zone and its points have been read, so a partly loaded list is
            // never marked as initialized.
            EnvironmentDataClass.bInitiatedSQLCipher = true;
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "InitializeSQLCipher() closing cursor ... ");
            c.close();
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "InitializeSQLCipher() closing database ... ");
            db.close();
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "InitializeSQLCipher() deleting database file... ");
            // Only the in-memory polygons are kept; the extracted copy is removed once loaded, and
            // extractFile recreates it on the next initialization.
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

    private void SQLCipher_EncryptDatabase(String strDBName)
    {
        try {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "SQLCipher_EncryptDatabase(): " + strDBName);
            SQLiteDatabase.loadLibs(this);
            File databaseFile = getDatabasePath(strDBName);
            File encryptedFile = getDatabasePath(strDBName + ".encrypted");
            encryptedFile.mkdirs();
            // Removes any previous output so ATTACH creates a fresh file.
            encryptedFile.delete();
            SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFile.getPath(), "", null, SQLiteDatabase.OPEN_READWRITE);
            // sqlcipher_export copies the schema and data of the open database into the attached
            // encrypted file. The output name, strDBName plus ".encrypted", is the one
            // InitializeSQLCipher extracts and opens.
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
}
