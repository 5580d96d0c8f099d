package com.torvaro.satelital355.driver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.concurrent.locks.ReentrantLock;

public class TorvaRoBkgService extends Service {

    static Context context;

    public static void MessageNotification(String strMessage, String type) {
        int priority = NotificationCompat.PRIORITY_MAX;
        try {
            if (EnvironmentDataClass.activeActivity != null) {

                String strActivity = EnvironmentDataClass.activeActivity.getClass().getSimpleName();
                // Nothing is posted while MainActivity is the active screen.
                if (strActivity.compareToIgnoreCase("MainActivity") == 0)
                {
                    return;
                }
            }

            Intent notifIntent = new Intent(context, Mensajes.class);
            // A type of "1" opens Mensajes with id "2", and any other value opens it with id "1".
            // A null type throws and is only logged by the catch.
            if (type.equalsIgnoreCase("1")) {
                notifIntent.putExtra("id", "2");
            } else {
                notifIntent.putExtra("id", "1");
            }
            notifIntent.setAction(Intent.ACTION_VIEW);
            // NEW_TASK is required because context need not be an Activity. REORDER_TO_FRONT and
            // SINGLE_TOP bring an open Mensajes forward instead of stacking another one.
            notifIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notifIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            notifIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every message,
            // so the extras from the latest call replace the earlier ones.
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

            // The channel id is shared with createNotificationChannel(), which uses
            // IMPORTANCE_DEFAULT. Whichever call registers the id first fixes its importance.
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
                // Every message uses the same notification id, so a new message replaces the one
                // shown before it.
                notificationManager.notify(
                        EnvironmentDataClass.notifyIDTorvaRoMessageService,
                        builder.build());
            } else
                NotificationManagerCompat.from(context.getApplicationContext()).notify(EnvironmentDataClass.notifyIDTorvaRoMessageService, builder.build());

        } catch (Exception ex) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "CreateNotification() error: " + ex.getMessage());
            ex.printStackTrace();
        }
        // unlock() throws IllegalMonitorStateException unless the calling thread already holds
        // cpNotificationMutex, and this method never locks it itself, so callers must take the
        // lock before calling.
        cpNotificationMutex.unlock();
    }

    /**
     * Registers the same channel id as MessageNotification, but at default importance.
     */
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

    /**
     * Testing mode selects the test pair. currentServer 1 selects the first address, and any other
     * value selects the second.
     */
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

    /**
     * The UDP port depends only on testing mode, not on currentServer.
     */
    public static int getCurrentUDPPort() {
        int idResult = 0;
        if (!EnvironmentDataClass.prefTestingMode) {
            idResult = EnvironmentDataClass.idUDPPort;
        } else {
            idResult = EnvironmentDataClass.idUDPTestPort;
        }
        return idResult;
    }

    /**
     * Same selection rules as getCurrentServerAddress(), so the port always matches the chosen
     * address.
     */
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

    /**
     * Runs on its own thread. It waits 7 s, then makes up to 3 tries 8 s apart. It stops as soon
     * as there is no dispatched service or its state is no longer 9. Worst case with every receive
     * timing out: 7 + 3 × (10 + 8) = 61 s.
     */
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
                            String result = "";
                            // The blank line closes the message. For example, idMovil 12 and order
                            // 345 give "id=12\r\ntp=sa\r\no=345\r\n\r\n".
                            result = String.format("id=%d\r\ntp=sa\r\no=%d\r\n\r\n", EnvironmentDataClass.idMovil, EnvironmentDataClass.currentServiceDispatched.idOrder);

                            int serverPort = getCurrentUDPPort();
                            String serverAddr = getCurrentServerAddress();
                            //--- send to server
                            DatagramSocket datagramSocket = new DatagramSocket();//create new socket to send the data
                            InetAddress address = InetAddress.getByName(serverAddr);//get the address of the server
                            int len = result.length();
                            byte[] data = result.getBytes();
                            DatagramPacket datagramPacket = new DatagramPacket(
                                    data,
                                    len,
                                    address,
                                    serverPort
                            );
                            datagramSocket.send(datagramPacket);

                            byte[] dataReceived = new byte[2048];
                            DatagramPacket datagramPacketReceived = new DatagramPacket(dataReceived, dataReceived.length);
                            // receive() blocks for at most 10 s. A timeout lands in the catch
                            // below, and the loop still sleeps and moves on to the next try.
                            datagramSocket.setSoTimeout(10000);
                            datagramSocket.receive(datagramPacketReceived);
                            String strResult = new String(datagramPacketReceived.getData(), 0, datagramPacketReceived.getData().length);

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

    /**
     * Returns 1 as soon as the thread starts, whatever happens to the send. Failures only reach
     * the dialog and the log. receiveTimeout is in milliseconds, and 0 makes receive() wait
     * without limit.
     */
    public static int SendDataUDP(final String data, final boolean receiveData, final int receiveTimeout) {
        Thread thread = new Thread() {
            public void run() {
                try {
                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "TorvaRoBkgService SendDataUDP(): " + data);
                    try {
                        // Below, the name data is redeclared as the byte array, so the outgoing
                        // text is read through result.
                        String result = data;

                        int serverPort = getCurrentUDPPort();
                        String serverAddr = getCurrentServerAddress();
                            //--- send to server
                            DatagramSocket datagramSocket = new DatagramSocket();//create new socket to send the data
                            InetAddress address = InetAddress.getByName(serverAddr);//get the address of the server
                            int len = result.length();
                            byte[] data = result.getBytes();
                            DatagramPacket datagramPacket = new DatagramPacket(
                                    data,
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
                                String strResult = new String(datagramPacketReceived.getData(), 0, datagramPacketReceived.getData().length);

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

    /**
     * Accepts the order only when its id is positive and either no service is current or the id
     * matches the current one. Otherwise it answers tp=sc and returns false. A non-numeric "o"
     * throws inside the try, which shows the error and returns false.
     */
    private static boolean processService(InfoEventArgs e) {
        boolean bServiceAccepted = false;
        try {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity processService(): " + e.data);
            long idServiceDispatched = Long.valueOf(e.BuscarCampo("o"));
            // A repeat of the current order rebuilds the record from scratch, so fields sent only
            // in an earlier message are lost.
            if ((EnvironmentDataClass.currentServiceDispatched == null || EnvironmentDataClass.currentServiceDispatched.idOrder == idServiceDispatched)
                    && idServiceDispatched > 0) {
                    // Status and position are sent before the record is replaced, while
                    // currentServiceDispatched still holds the previous service or null.
                    EnvironmentDataClass.currentStatus = 5;
                    sendPositionToCentral(true, EnvironmentDataClass.currentLocation);

                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity processService(): processing data");
                    EnvironmentDataClass.currentServiceDispatched = new InfoServiceData();
                    // -1 stays unless a positive "orderstatus" arrives further down.
                    EnvironmentDataClass.currentServiceDispatched.state = -1;
                    EnvironmentDataClass.currentServiceDispatched.idOrder = idServiceDispatched;
                    // Integer.valueOf throws on a missing or non-numeric "t" or "z". The method
                    // then returns false with a new record in place that holds only state -1 and
                    // idOrder.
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
                    // Non-numeric destination and fare values fall back to 0.0f instead of
                    // throwing.
                    EnvironmentDataClass.currentServiceDispatched.destinoLat = EnvironmentDataClass.isFloatValue(e.BuscarCampo("destLat")) ? Float.valueOf(e.BuscarCampo("destLat")) : 0.0f;
                    EnvironmentDataClass.currentServiceDispatched.destinoLong = EnvironmentDataClass.isFloatValue(e.BuscarCampo("destLong")) ? Float.valueOf(e.BuscarCampo("destLong")) : 0.0f;
                    EnvironmentDataClass.currentServiceDispatched.pax = e.BuscarCampo("pax");
                    EnvironmentDataClass.currentServiceDispatched.vmin = EnvironmentDataClass.isFloatValue(e.BuscarCampo("vmin")) ? Float.valueOf(e.BuscarCampo("vmin")) : 0.0f;
                    EnvironmentDataClass.currentServiceDispatched.vmax = EnvironmentDataClass.isFloatValue(e.BuscarCampo("vmax")) ? Float.valueOf(e.BuscarCampo("vmax")) : 0.0f;
                    EnvironmentDataClass.currentServiceDispatched.r1 = e.BuscarCampo("r1");
                    EnvironmentDataClass.currentServiceDispatched.r2 = e.BuscarCampo("r2");
                    EnvironmentDataClass.currentServiceDispatched.tipoPago = e.BuscarCampo("tpago");

                    // Empty flags get defaults: v4, v5 and v8 become "1", v6 and v9 become "0".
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
                    // Accepts a comma decimal separator, so "-12,0464" becomes "-12.0464" before
                    // parsing.
                    strAux = strAux.replace(",", ".");
                    if (!EnvironmentDataClass.checkStringEmpty(strAux) && EnvironmentDataClass.isFloatValue(strAux)) {
                        EnvironmentDataClass.currentServiceDispatched.lat = Float.valueOf(strAux);
                        // An out-of-range value such as 95.2 is replaced by 0.0f. A missing or
                        // unparsable value leaves lat as the new record created it.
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
                        // Zero or negative statuses are ignored, so state keeps -1.
                        if (idOrderStatus > 0) {
                            EnvironmentDataClass.currentServiceDispatched.state = idOrderStatus;
                        }
                    }

                    strAux = e.BuscarCampo("movilstatus");
                    if (EnvironmentDataClass.isNumericValue(strAux)) {
                        int idMovilStatus = Integer.parseInt(strAux);
                        // Only movilstatus 4 sets alFrente. Any other value leaves it as the new
                        // record created it.
                        if (idMovilStatus == 4) {
                            EnvironmentDataClass.currentServiceDispatched.alFrente = 1;
                        }
                    }

                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity processService(): processing data finished...");
                    bServiceAccepted = true;
            } else {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity processService(): Pending service, ignores currently received");
                // Rejection reply: m is always 1, and the position falls back to 0.0:0.0 when
                // there is no location fix.
                String strOrder = String.format(
                        "id=%d\r\ntp=sc\r\no=%d\r\nm=%d\r\npos=%6f:%6f",
                        EnvironmentDataClass.idMovil,
                        idServiceDispatched,
                        1,
                        (EnvironmentDataClass.currentLocation != null ? EnvironmentDataClass.currentLocation.getLatitude() : 0.0),
                        (EnvironmentDataClass.currentLocation != null ? EnvironmentDataClass.currentLocation.getLongitude() : 0.0)
                );
                strOrder = encrypt2(strOrder, "ENCRYPTION_KEY_PLACEHOLDER");
                // The terminator is appended after encryption, so the end-of-message blank line
                // stays in clear text.
                strOrder = strOrder + "\r\n\r\n";
                // Only a return of 1 counts as sent, and only then is lastReportDate moved
                // forward.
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

    /**
     * No network traffic here. It only pushes a local message carrying tp=bt to the listeners.
     */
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

    /**
     * Released at the end of MessageNotification.
     */
    private static ReentrantLock cpNotificationMutex = new ReentrantLock();

}
