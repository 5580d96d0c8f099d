package com.torvaro.satelital355.driver;

import android.app.Service;
import android.content.Context;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Calendar;

/**
 * Background service whose static members drive the driver status and the persistent TCP link to
 * the central.
 */
public class TorvaRoBkgService extends Service {
    /**
     * Shared by the static status code and the connection thread for dialogs and the network
     * check.
     */
    static Context context;

    /*
     * Esta función se utiliza para actualizar el status interno de la aplicación
     */
    public static int setInternalState(int iStatus) {
        // Returns the status now in effect: currentStatus for known codes, the argument for
        // unknown or non-positive codes, and 0 after any exception.
        try {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "TorvaRoBkgService setInternalState(): " + String.valueOf(iStatus));

            //Si el estado es menor o igual a cero salimos
            if (iStatus <= 0) {
                updateListenerStatus();
                CreateNotification();
                return iStatus;
            }

            // This runs before the switch, so every positive code except 1 clears the shift,
            // including 9 and unknown codes.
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
                // Code 9 only refreshes listeners and the notification, and sends no position.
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
                // Unknown codes return early, so no notification is created for them.
                default: {
                    updateListenerStatus();
                    return (iStatus);
                }
            }

            CreateNotification();
            //Devolvemos el status actual
            return EnvironmentDataClass.currentStatus;
        } catch (Exception ex) {
            //Mostramos un mensaje al usuario
            EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), false);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "TorvaRoBkgService setInternalState() Exception: " + ex.getMessage());
        }
        // Reached only after an exception, so the caller gets the same value as a non-positive
        // request.
        return 0;
    }

    public static void CreateNotification() {
    }

    /**
     * Runs forever, opening one connection per pass, reading until the peer closes, then
     * reconnecting.
     */
    public class ClientThread implements Runnable {
        Socket nsocket;
        int sendResult = 0;
        boolean sendRunning = false;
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
                    // Cleared on every pass so the finally block only rotates servers when this
                    // pass's attempt failed.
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
                        // A continue inside the try still runs the finally block. Without network
                        // the wait is 5 s here, plus 3 s in finally, plus 2 s at the top, so a
                        // check runs every 10 s. Because connected is false, the server also
                        // rotates each time.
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

                    // Leaving here with connected still false makes the finally block switch to
                    // the other server.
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

                    // read returns -1 when the peer closes the stream, which ends this connection.
                    // Errors leave through the catch blocks instead.
                    while (read > 0) {
                        if (read > 0) {
                            // Write bytes of data into buffer
                            byte[] data;
                            data = new byte[read];
                            System.arraycopy(buffer, 0, data, 0, read);
                            // Each chunk is decoded on its own with the platform default charset.
                            String commandRead = new String(data);
                            // Chunks are appended because TCP can split or merge messages. command
                            // is only reset at the start of a new connection pass.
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
                    // After an orderly close the wait is 5 s here, plus 3 s in finally, plus 2 s
                    // at the top: 10 s before reconnecting.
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
                            // Rotation after a failed attempt: 1 becomes 2, while 2 and 0 become
                            // 1. Only servers 1 and 2 are used after the first failure.
                            if (EnvironmentDataClass.currentServer != 0 && EnvironmentDataClass.currentServer != 2)
                                EnvironmentDataClass.currentServer = 2;
                            else
                                EnvironmentDataClass.currentServer = 1;
                        }

                        // Closing the socket also closes its streams, so the later close calls do
                        // nothing more.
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
    } //End Thread
} // End class
