package com.torvaro.satelital355.driver;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

public class TorvaRoBkgService extends Service {
    private static int syncDataCurrentId = 0;
    private static boolean syncDataACKReceived = false;
    private Handler  handler;
    NotificationManager notificationManager;
        /**
         * The static methods below read this context, so it must be set before any of them run.
         */
        static Context context;
        
        /**
         * The timer fires immediately on its own thread and then posts to handler, so handler must
         * already be set. The dialog is shown with the application context, not the context
         * argument.
         */
        private void ShowDialog2(final Context context, final String message, final boolean priority) {
		Timer t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
                                                // This runs on the thread that owns handler.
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
			String comandos[] = data.split("\n");
			if (comandos.length < 1)
				return null;

			if (comandos.length == 1 && comandos[0].equalsIgnoreCase(""))
				return parseCommands(data);

			ArgReceivedData = new InfoEventArgs();
			ArgReceivedData.data = data;

			for (String comando : comandos) {
				// Lines are split on "\n" and any "\r" is removed, so both LF and CRLF framing
				// parse the same way.
				comando = comando.replace("\r","");
				comando.trim();
				if ( comando != "") {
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
        
        public static void SendIMEIData() {
		String command = "";
		String IMEI = "";
        
		try {
			EnvironmentDataClass.debugString("InfoT@xi Satelital","SendIMEIData(): ");
			
			IMEI = getIMEIString();
			// getIMEIString returns "" on failure. The literal "null" is also rejected, in case a
			// null was turned into text along the way.
			if ( IMEI == null || IMEI.equals("") || IMEI.equalsIgnoreCase("null") ) {
                            EnvironmentDataClass.debugString("InfoT@xi Satelital","SendIMEIData(): No IMEI data, pls check your SIM Card or data connection");
                            EnvironmentDataClass.ShowDialog2(context, "SendIMEIData(): No IMEI data, pls check your SIM Card or data connection", true);
                            return;
                        }

				String Model        = Build.MODEL;
				String Product      = Build.SERIAL;
				String Manufacturer = Build.MANUFACTURER;
				String sDeviceID  = getDeviceIDString();
                                String Board      = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                                PackageManager manager = context.getPackageManager();
                                String name = context.getPackageName();
                                PackageInfo info = manager.getPackageInfo(name, 0);
                                String version = info.versionName;

				// Fields are joined with CRLF and the last field has no line ending. Null model,
				// serial or manufacturer values are sent as empty strings, so every key is always
				// present. The keys map as v=version name, m=manufacturer, s=Build.SERIAL,
				// d=model, iv=the fixed "3.54", aid=ANDROID_ID and i=device id.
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
                                        ((Product != null? Product:"")),
                                        ((Model != null? Model:"")),
									    (EnvironmentDataClass.checkStringEmpty("3.54")? "": "3.54"),
									    ((Board != null? Board:"")),
									    ((sDeviceID != null? sDeviceID:""))
							             );
									
							                // Only the command body is encrypted; the CRLF CRLF
							                // pair is appended afterwards in clear. Any return
							                // value other than 1 is treated as a failed send and
							                // reported to the driver.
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
         * The id source is tried in order: the SIM serial (below API 29, with READ_PHONE_STATE),
         * then Build.SERIAL (below API 29), and otherwise ANDROID_ID. The result is "" when
         * nothing usable is found or anything throws.
         */
        public static String getIMEIString() {
            try {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "getIMEIString()");
                String IMEI = "";
                TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                Integer sdkVersion = Build.VERSION.SDK_INT;
                // SIM serial access is attempted only below API 29 and only when READ_PHONE_STATE
                // is granted.
                if ( sdkVersion < 29 && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    IMEI = manager.getSimSerialNumber(); 
                    if (IMEI == null || EnvironmentDataClass.checkStringEmpty(IMEI)) {}
                    else {
                        EnvironmentDataClass.debugString("InfoT@xi Satelital", "getIMEIString(): " + IMEI);
                        return (IMEI != null ? IMEI:"");
                    }
                }
         
                if ( sdkVersion < 29 ) {
                    IMEI = getSERIALString();
                    // "unknown" is rejected here as well as empty and null values, so it never
                    // reaches the server as an id.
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
        
        public static String getSERIALString() {
        try {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "getSERIALString()");
                Integer sdkVersion = Build.VERSION.SDK_INT;
                // Build.SERIAL only exists from API 9, so older devices get "".
                if ( sdkVersion < 9 ) return "";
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
        
        public static String getDeviceIDString() {
            try {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "getDeviceIDString()");
                String IMEI = "";
                TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                // Without READ_PHONE_STATE no telephony call is made and "" is returned.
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
                // The fallback goes through the no-argument getDeviceIDString, which reads the
                // static context rather than the one passed in.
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

	/**
	 * This (re)arms the confirmation timeout that calls onCFTimerControl.
	 */
	public static void initCFTimerTask() {
            try {
                
                // Any earlier pending timer is cancelled first, so at most one confirmation
                // timeout is ever outstanding.
                if ( EnvironmentDataClass.timerCF != null) EnvironmentDataClass.timerCF.cancel();
                
                // A Handler with no arguments binds to the calling thread's Looper. This must
                // therefore be called from a thread with a Looper, and the timeout callback runs
                // back on that thread rather than on the Timer thread.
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
                // This is a one-shot timeout that fires 65 s (65000 ms) after scheduling.
                EnvironmentDataClass.timerCF.schedule(doTimerCF, 65000L);
            }
            catch (Exception e) {
                String error = e.getMessage();
                EnvironmentDataClass.ShowDialog2(context, error, true);
                EnvironmentDataClass.debugString("InfoT@xi Satelital","initCFTimerTask() Exception: " + e.getMessage());
            }
	}
        
        /**
         * This (re)arms the sync timeout that calls onSyncDataControl.
         */
        public static void initSyncDataTimerTask() {
            try {
                
                if ( EnvironmentDataClass.syncData != null) EnvironmentDataClass.syncData.cancel();
                
                final Handler handler = new Handler();
                TimerTask doTimerCF = new TimerTask() {
                    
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
                // This is a one-shot timeout that fires 15 s after scheduling. The earlier timer
                // is cancelled above, so only one is pending at a time.
                EnvironmentDataClass.syncData.schedule(doTimerCF, 15000L);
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
                // The code acts only if the dispatched service is still in state 9 when the timer
                // fires; otherwise this does nothing.
                if (EnvironmentDataClass.currentServiceDispatched != null &&
                        EnvironmentDataClass.currentServiceDispatched.state == 9) {
                        InfoEventArgs ArgReceivedData = null;
                        ArgReceivedData = new InfoEventArgs();
                        // "tp=bt" is emitted before the current service is cleared. Listeners then
                        // get "tp=st", "s=3" once status has already been set to 3.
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
    
        /**
         * Cancelling the old timer is wrapped separately, so a failure there does not stop the new
         * timer from being armed.
         */
        public static void initRejectTimerTask() {
            try {
                
                try {
                    if ( EnvironmentDataClass.rejectServCF != null) EnvironmentDataClass.rejectServCF.cancel();
                } catch(Exception ex) {}
                
                final Handler handler = new Handler();
                TimerTask doTimerCF = new TimerTask() {
                    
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
                // The timeout is 2000 ms longer than bTimerToRejectService. For example, 30000
                // gives a fire time of 32000 ms.
                EnvironmentDataClass.rejectServCF.schedule(doTimerCF, EnvironmentDataClass.bTimerToRejectService+2000);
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
                // The code acts only if the service is still in state 0 when the timer fires, so a
                // service already handled is left alone.
                if (EnvironmentDataClass.currentServiceDispatched != null &&
                        EnvironmentDataClass.currentServiceDispatched.state == 0) {
                        Player.stopPlay();
                        Calendar now = Calendar.getInstance();
                        SimpleDateFormat dt = new SimpleDateFormat("HH:mm:ss");
                        TagTorvaRo tag = new TagTorvaRo("1", dt.format(now.getTime()) + "- Rechaza servicio en: "+EnvironmentDataClass.currentServiceDispatched.zonaGPS);
                        EnvironmentDataClass.listMessages.AddTag(tag);
                        // This message must be built before currentServiceDispatched is cleared
                        // below, because it reads idOrder from it. "m" is fixed at 2. %6f gives
                        // width 6 with six decimals, so -12.5 becomes "-12.500000". A missing
                        // location is sent as 0.000000.
                        String sMessage = encrypt2(String.format("id=%d\r\n" +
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
                        Calendar.getInstance().getTimeInMillis();
                        EnvironmentDataClass.currentServiceDispatched.creationDate.getTimeInMillis();
                        EnvironmentDataClass.debugString("InfoT@xi Satelital","onRejectServiceTimerControl(): error, service is timeout..." );
                        // The service is cleared and both the internal state and currentStatus are
                        // set to 3 before "tp=st", "s=3" is emitted, so listeners see the new
                        // status.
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
                // The pending sync id and the ACK flag are cleared before the user is told the
                // request failed.
                syncDataCurrentId =0;
                syncDataACKReceived=false;
                EnvironmentDataClass.ShowDialog(EnvironmentDataClass.serviceContext, "Disculpenos, por problemas de comunicación no se puede completar su solicitud. Por favor Verifique su conexión de datos e intente nuevamente. Gracias.");
            }
            catch(Exception e) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital","onCFTimerControl() error: " + e.getMessage() );
                e.printStackTrace();
            }
	}
    
    private static ReentrantLock cpNotificationMutex = new ReentrantLock();
    public void disableNotification() {
        if ( notificationManager!=null) notificationManager.cancelAll();
        if (notificationManager != null)
                notificationManager.cancel(11);
    }  
    
    public static void CreateNotification3() {
        NotificationCompat.Builder nBuilder = null;
        // This lock is shared with CreateNotification2 and is released by hand on every exit path,
        // including the early returns and the catch. Any new return added here must unlock first,
        // or the next notification update blocks forever.
        cpNotificationMutex.lock();
        try {
            if ( !EnvironmentDataClass.bShowNotificationService ) {
                cpNotificationMutex.unlock();
                return;
            }
            
            // Notifications are skipped entirely on API 11 through 13.
            if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <= 13) {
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
            
            // A badge number is set only for a positive turn; 0 or a negative value leaves it
            // unset.
            if (EnvironmentDataClass.iTurno > 0)
                nBuilder = nBuilder.setNumber(EnvironmentDataClass.iTurno);

            Intent intentTorvaRoMainActivity = new Intent(context, MainActivity.class);
            intentTorvaRoMainActivity.setAction(Intent.ACTION_MAIN);
            intentTorvaRoMainActivity.addCategory(Intent.CATEGORY_LAUNCHER);
            // REORDER_TO_FRONT brings an existing MainActivity instance forward instead of
            // starting another one.
            intentTorvaRoMainActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request
            // code 0.
            PendingIntent pending = PendingIntent.getActivity(context, 0, intentTorvaRoMainActivity , PendingIntent.FLAG_UPDATE_CURRENT); //pending intent to launch the main activity when the notification is clicked

            nBuilder.setContentIntent(pending); 
            NotificationManager nManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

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
        // Same rule as CreateNotification3: every return and the catch must unlock the shared
        // mutex explicitly.
        cpNotificationMutex.lock();
        try {
            if ( !EnvironmentDataClass.bShowNotificationService ) {
                cpNotificationMutex.unlock();
                return;
            }
            if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <= 13) {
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
            // Same precedence as in CreateNotification3: the status text appears only while
            // currentPolygon is null.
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
            
            
            // Channels exist only from API 26 (O).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This channel id must equal the one created below, or the notification is posted
                // to a channel that does not exist on API 26 and later.
                nBuilder.setChannelId("com.myApp");
            }
            
            // The channel is created before build and notify, so it exists by the time the
            // notification is posted. IMPORTANCE_LOW with vibration disabled keeps status updates
            // quiet, matching the all-zero vibrate pattern.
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
            
            // This relies on the instance field notificationManager being set. If it is null, the
            // resulting exception goes to the catch, which still unlocks.
            notificationManager.notify(EnvironmentDataClass.notifyIDTorvaRoBkgService, notification);
            // The same id is used for notify and startForeground, so the foreground notification
            // replaces the one just posted instead of adding a second one.
            startForeground(EnvironmentDataClass.notifyIDTorvaRoBkgService, notification);
            cpNotificationMutex.unlock();
            } catch(Exception e) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital","CreateNotification() error: " + e.getMessage());
                e.printStackTrace();
                cpNotificationMutex.unlock();
            }
    }

}
