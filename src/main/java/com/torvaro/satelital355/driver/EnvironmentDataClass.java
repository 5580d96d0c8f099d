/*
 * Holds the app's shared settings and runtime state as public static fields that other classes
 * read and assign directly, together with static helpers for messages, parsing and device queries.
 * Apart from the copy-on-write zone list and the synchronized blocked-offer set, the fields have
 * no locking. Every parsing helper catches its exceptions and maps a failure to false, 0 or the
 * input text. The message helpers post to the main thread, so background code can call them. The
 * host runner overwrites the server and port fields before it opens the first activity.
 */
package com.torvaro.satelital355.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * App-wide state and helpers. Values marked "central" are replaced by the central's "sm" message.
 */
public class EnvironmentDataClass {

    // Servers: settings, pointed at this machine by a run
    public static String strServer1 = "localhost";
    public static String strServer2 = "localhost";
    public static String strTestServer1 = "localhost";
    public static String strTestServer2 = "localhost";
    /**
     * All four TCP ports default to 5500, and the UDP ports below default to one more.
     */
    public static int idPortServer1 = 5500;
    public static int idPortServer2 = 5500;
    public static int idPortTestServer1 = 5500;
    public static int idPortTestServer2 = 5500;
    public static int idUDPPort = 5501;
    public static int idUDPTestPort = 5501;
    public static int currentServer = 1; // 1 or 2
    public static boolean prefTestingMode = false;
    public static boolean bEncryptCommunications = true;
    /**
     * Both report URLs default to port 5580 on localhost; the other URLs start empty.
     */
    public static String strURLReporteServicios = "http://localhost:5580/ReporteServicios";
    public static String strURLReporteServiciosAjax = "http://localhost:5580/ajax/";
    public static String strURLAyuda = "";
    public static String strURLTerminosYCondiciones = "";
    public static String strURLConsultaCartera = "";
    public static String strURLExtraApps = "";
    public static String strURLConsultaTarifasApps = "";

    // Connection state
    public static int currentSocketState = 0; // 0 closed, 1 connecting, 2 connected
    public static int currentFails = 0;
    /**
     * These timestamps start at class-load time rather than null, so code comparing against them
     * never meets null; lastDataConnectionSuccess, by contrast, stays null until set.
     */
    public static Calendar lastDataConnectionCheck = Calendar.getInstance();
    public static Calendar lastDataConnectionSuccess = null;
    public static Calendar lastDataReceived = Calendar.getInstance();
    public static Calendar lastHeartBeatSent = Calendar.getInstance();
    public static Calendar lastHeartBeatReceived = Calendar.getInstance();

    // Driver and status
    public static int idMovil = 0;
    public static int currentStatus = 1; // codes: see getStatus()
    public static int iTurno = 0;
    public static int iTurnoZona = 0;
    public static String iTurnoServicios = "";
    public static String iTurnoUltimo = "";
    public static String cedulaNumero = "";
    public static int cedulaValidez = 0;
    public static Calendar cedulaValidezLastValidation = Calendar.getInstance();

    // Location and zones
    public static Location currentLocation = null;
    public static Polygon currentPolygon = null;
    /**
     * Copy-on-write, so one thread can iterate the zones while another replaces them without
     * ConcurrentModificationException.
     */
    public static List<Polygon> polygons = new CopyOnWriteArrayList<Polygon>();
    public static int defaultZoneGPS = 0;
    public static String defaultZoneGPSNombre = "";
    public static boolean bEnableChangeCurrentPolygonOnNet = false;
    public static boolean bInitiatedSQLCipher = false;
    public static boolean gpsEnableNetworkProvider = true;
    public static boolean gpsEnablePassiveProvider = true;
    public static int iGPSIntervalTime = 30000; // ms between reports while free
    public static int iGPSIntervalTimeOnService = 10000; // ms between reports on a service
    public static int iGPSPrecisionLevel = 50; // metres
    public static int iGPSPrecisionLevel_OtherProviders = 200; // metres
    public static int enableLocationHighPrecisionCheck = 0;
    public static boolean bReceivedFirstGPSNotification = false;
    public static boolean bGPSPrecisionSignalReceived = false;
    public static boolean bOmitEvaluationFakeGPS = false;
    public static boolean isMockLocation = false;
    public static boolean onceRequestLocationUpdates = false;
    public static Calendar lastLocationRequestUpdate = null;
    public static Calendar lastGPSProcessed = Calendar.getInstance();
    public static Calendar lastGPSAccuracyAlert = null;
    public static Calendar lastReportDate = null;
    public static Calendar lastIMEIReportDate = null;
    public static File mapFile = null;
    public static boolean mapFileExtract = false;
    public static int mapFileStarted = 0;
    public static int mapTypeOnApp = 0;

    // Services, offers and messages
    public static InfoServiceData currentServiceDispatched = null;
    public static ListServices listServices = new ListServices();
    public static ListMessages listMessages = new ListMessages();
    /**
     * A synchronized wrapper: single calls are atomic, but iterating it still requires holding the
     * set's lock.
     */
    public static Set<Long> blockedOfferingServices = Collections.synchronizedSet(new HashSet<Long>());
    public static Timer timerCF = null;
    public static Timer syncData = null;
    public static Timer rejectServCF = null;
    public static int bTimerToRejectService = 30000; // ms, central clamps to 5000..200000
    public static int prefOfertaRadio = 5; // > 0 keeps "sv2" offers
    public static int prefOfertaOrden = 0;
    public static boolean prefOfertaOnTop = false;
    public static boolean prefOfertaPIPMode = false;
    public static Calendar lastOfertaOnTOPRequest = Calendar.getInstance();
    public static Calendar lastRequestedOnCall = null;
    public static Calendar messagePlayLastValidation = Calendar.getInstance();
    public static String wavServicePrompt = "servicio.wav"; // asset name
    public static String lastOrigen = "";
    public static String lastDestino = "";
    public static String lastTarifa = "";
    public static String lastPrefijoTarifa = "";
    public static int tmpProcessAbordo = 0;
    public static int mostrarQRCode = 0;
    public static int mostrarQRCode_PonerDisponible = 0;

    // Times in seconds (central)
    public static int minTimeToConfirm = 10;
    public static int minTimeToConfirmAlFrente = 60;
    public static int minTimeToConfirmMensajeria = 10;
    public static int minTimeToL500 = 60;
    public static int minTimeToOptions = 10;
    public static int maxReemplazoIntervalTime = 300;

    // Options (central)
    public static boolean bAllowOnStopService = false;
    public static boolean bAllowCancelOptionsService = false;
    public static int bAllowOnUserCall = 1; // 1 dial, 2 ask the central
    public static int bAllowOnUserMessage = 1;
    public static int bAllowOnVoiceCentralCall = 0;
    public static int bAllowOnl500 = 0;
    public static int centralPermitirChat = 1;
    public static int centralPermitirVerificar = 1;
    public static int bISPermitirCancelarServicio = 1;
    public static int bISPermitirHRDesconocido = 0;
    public static int bISPermitirMovilConfiguration = 0;
    public static int bISListaTiemposEnOferta = 0;
    public static int iISTiempoDefectoEnOferta = 0;
    public static int bOmitirInformacionServicioOnDispatch = 0;
    public static int bOmitirMensajesConfirmacion = 0;
    public static int bPermitirRegistrarValeOcasional = 0;
    public static int bShowServiceSubLayout = 0;
    public static boolean bShowCalificationLayout = false;
    public static boolean bValePinXVale = false;
    public static boolean bValeValorxUnidades = false;
    public static int api3MostrarServiciosoValores = 0;
    public static int tycMethod = 0;
    public static int valesPermitirDecimales = 0;
    public static int valesPermitirExtras = 0;
    public static int solicitarClave = 0;
    public static int solicitarConfirmacionEmergencia = 0;
    public static int vozCentralMethod = 0;
    public static String vozCentralDialString = "";
    public static String comandosCentral = "";
    public static String comandosUsuario = "";

    // Screen
    public static int bBigFont = 0; // 1 20dip, 2 25dip
    public static boolean bNightMode = false;
    public static int bSCREEN_ORIENTATION = 0;

    // Android
    public static Context serviceContext = null;
    public static Activity activeActivity = null;
    public static boolean bShowNotificationService = true;
    /**
     * The two notification ids differ, so a notification posted under one does not replace the
     * other.
     */
    public static int notifyIDTorvaRoBkgService = 11;
    public static int notifyIDTorvaRoMessageService = 12;
    /**
     * The channel id, name and description are plain strings passed when the notification channel
     * is registered.
     */
    public static String channel_id = "com.torvaro.satelital355.driver.mensajes";
    public static String channel_name = "Mensajes";
    public static String channel_description = "Mensajes de la central";

    public static void debugString(String tag, String msg) {
        // String.valueOf turns a null msg into "null", so Log.d never receives null.
        Log.d(tag, String.valueOf(msg));
    }

    /** A short Toast on the main thread; callable from any thread, never throws. */
    public static void ShowDialog2(final Context context, final String msg, boolean priority) {
        try {
            // A null context returns silently.
            if (context == null) return;
            // Posting to the main looper lets worker threads call this; the inner catch covers
            // failures that happen later on the main thread, where the outer catch cannot reach.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    try {
                        Toast.makeText(context, String.valueOf(msg), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        debugString("InfoT@xi Satelital", "ShowDialog2() Exception: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            debugString("InfoT@xi Satelital", "ShowDialog2() Exception: " + e.getMessage());
        }
    }

    /** A notice with an OK button on an Activity, a Toast otherwise. */
    public static void ShowDialog(final Context context, final String msg) {
        try {
            // instanceof is false for null, so a null context goes to ShowDialog2, which then
            // returns silently.
            if (!(context instanceof Activity)) {
                ShowDialog2(context, msg, false);
                return;
            }
            final Activity activity = (Activity) context;
            // runOnUiThread runs at once when already on the UI thread and posts otherwise.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // Checked when the task runs, since the activity may begin finishing
                        // between the post and the run; in that case no dialog is shown.
                        if (activity.isFinishing()) return;
                        // A null listener means OK only dismisses the dialog.
                        new AlertDialog.Builder(activity).setMessage(msg).setPositiveButton("OK", null).show();
                    } catch (Exception e) {
                        debugString("InfoT@xi Satelital", "ShowDialog() Exception: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            debugString("InfoT@xi Satelital", "ShowDialog() Exception: " + e.getMessage());
        }
    }

    /** True when null, empty or blank. */
    public static boolean checkStringEmpty(String s) {
        // Examples: "  " and null give true, " a " gives false.
        return s == null || s.trim().isEmpty();
    }

    /** True when Integer.parseInt accepts it. */
    public static boolean isNumericValue(String s) {
        try {
            // parseInt does not trim: " 5" gives false, "-5" gives true, "2147483648" overflows
            // and gives false, and null gives false.
            Integer.parseInt(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isFloatValue(String s) {
        try {
            // Unlike parseInt, Float.parseFloat trims whitespace and accepts forms such as "1e3",
            // "1f" and "NaN".
            Float.parseFloat(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** True when it parses as a JSON object or array. */
    public static boolean isJSONValid(String s) {
        try {
            // An object is tried first and an array second, e.g. "[]" fails as an object and
            // passes as an array, while "" fails both.
            new JSONObject(s);
            return true;
        } catch (Exception e) {
            try {
                new JSONArray(s);
                return true;
            } catch (Exception e2) {
                return false;
            }
        }
    }

    /** 0 when it does not parse. */
    public static double ConvertToDouble(String s) {
        try {
            // A null input throws inside trim and yields 0 as well, so 0 cannot tell "0" apart
            // from bad input.
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0.0;
        }
    }

    /** 0 when it does not parse. */
    public static float ConvertToFloat(String s) {
        try {
            return Float.parseFloat(s.trim());
        } catch (Exception e) {
            return 0.0f;
        }
    }

    /** The amount with grouping and the given decimals (default locale); the text as is when not a number. */
    public static String ProcessCurrencyString(String text, int decimals) {
        try {
            // With 2 decimals, "1234.5" gives "1,234.50" in a comma-grouping locale; a negative
            // decimals value makes the format invalid, and the text is returned.
            return String.format("%,." + decimals + "f", Double.parseDouble(text.trim()));
        } catch (Exception e) {
            // A null text fails in trim and comes back as "".
            return text == null ? "" : text;
        }
    }

    public static double getLatitude() {
        // Copying the field first means a concurrent reset to null between the check and the read
        // cannot cause a NullPointerException; the result is 0.0 when there is no fix.
        Location loc = currentLocation;
        return loc != null ? loc.getLatitude() : 0.0;
    }

    public static double getLongitude() {
        Location loc = currentLocation;
        return loc != null ? loc.getLongitude() : 0.0;
    }

    /** The word for currentStatus, the codes of TorvaRoBkgService.setInternalState. */
    public static String getStatus() {
        // Codes not listed, such as 2, 4, 6 and 9, give "Desconocido".
        switch (currentStatus) {
            case 1: return "Libre";
            case 3: return "Disponible";
            case 5: return "Servicio asignado";
            case 7: return "Servicio aceptado";
            case 8: return "GPS desactivado";
            case 10: return "Al frente";
            case 11: return "Finalizando servicio";
            case 12: return "Servicio finalizado";
            default: return "Desconocido";
        }
    }

    public static String getApplicationLabel(Context context) {
        try {
            // Any failure, including a null context, gives "".
            return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no default network, which counts as
            // unavailable.
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isFroyo() {
        // FROYO is API level 8.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }
}
