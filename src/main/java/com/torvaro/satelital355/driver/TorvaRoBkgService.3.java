package com.torvaro.satelital355.driver;

import android.app.Service;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.util.Base64;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class TorvaRoBkgService extends Service  {

    static Context context;

    public static void changeCurrentPolygon(Location loc, float latitude, float longitude, boolean forceSend) {
        EnvironmentDataClass.debugString("InfoT@xi Satelital", String.format("changeCurrentPolygon(): Lat:%f, Long:%f", latitude, longitude));
        if(EnvironmentDataClass.bEnableChangeCurrentPolygonOnNet)
            changeCurrentPolygonOnNet(loc, latitude, longitude, forceSend);
        else {
            try {
                if (EnvironmentDataClass.currentPolygon == null || !EnvironmentDataClass.currentPolygon.FindPoint(longitude, latitude)) {
                    EnvironmentDataClass.iTurno = 0;
                    for (Polygon p : EnvironmentDataClass.polygons) {
                        if (p.FindPoint(longitude, latitude)) {
                            EnvironmentDataClass.currentPolygon = p;
                            EnvironmentDataClass.debugString("InfoT@xi Satelital", "changeCurrentPolygon(): " + EnvironmentDataClass.currentPolygon.nombre);
                            if (EnvironmentDataClass.currentStatus == 1) {
                                notifyNewLocation(loc);
                                sendPositionToCentral(true, loc);
                            } else
                                sendPositionToCentral(false, loc);
                            break;
                        }
                    }
                } else
                    sendPositionToCentral(false, loc);

                CreateNotification();
            } catch (Exception ex) {
                EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), true);
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "changeCurrentPolygon() Exception: " + ex.getMessage());
            }
        }
    }

    public static void changeCurrentPolygonOnNet(Location loc, float latitude, float longitude, boolean forceSend) {
        EnvironmentDataClass.debugString("InfoT@xi Satelital", String.format("changeCurrentPolygonOnNet(): Lat:%f, Long:%f", latitude, longitude));
        if(!EnvironmentDataClass.bEnableChangeCurrentPolygonOnNet)
            return;
        try {
            String sCh;
            if(EnvironmentDataClass.currentPolygon == null || !EnvironmentDataClass.currentPolygon.FindPoint(longitude, latitude))
            {
                EnvironmentDataClass.iTurno = 0;
                sCh = String.format("id=%d\r\n" +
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
                if (TorvaRoBkgService.sendSocketAsync2(sCh + "\r\n\r\n") == 1)
                    EnvironmentDataClass.lastReportDate = Calendar.getInstance();
                else {
                    EnvironmentDataClass.ShowDialog2(context, "Error en la comunicación", false);
                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "changeCurrentPolygonOnNet(): Error en la comunicación");
                }
            } else
                sendPositionToCentral(false, loc);

            CreateNotification();
        } catch (Exception ex) {
            EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "changeCurrentPolygonOnNet() Exception: " + ex.getMessage());
        }
    }

    public static void sendPositionToCentral(boolean forceSend, Location loc)
    {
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

        if (EnvironmentDataClass.idMovil > 0)
        {
        	String sModel = android.os.Build.MODEL;
            String sManufacturer = Build.MANUFACTURER;

            String sDeviceID = getDeviceIDString();
            String sIMEI = getIMEIString();
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

        	sCh = String.format("id=%d\r\n" +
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

    public static String encrypt2(String s, String pass) {
        String result = null;

        try {

            EnvironmentDataClass.debugString("InfoT@xi Satelital", "encrypt2()");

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

                byte[] plainTextBytes = Base64.encodeToString(s.getBytes(), Base64.DEFAULT).getBytes();
                byte[] plainTextBytesEncrypted = cipher.doFinal(plainTextBytes);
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

    public static boolean IsBase64Encoded(String s) {
        try {
            if (s != null && !EnvironmentDataClass.checkStringEmpty(s)) {
                Base64.decode(s.replace("\r", "").replace("\n", ""), Base64.DEFAULT);
                return true;
            }
        } catch(Exception e) {}
        return false;
    }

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

    private static boolean checkPlayMessage()
    {
        try {
            long lastMatchMillis = Calendar.getInstance().getTimeInMillis();
            long diff;

            diff = Math.abs(lastMatchMillis - EnvironmentDataClass.messagePlayLastValidation.getTimeInMillis());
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

}
