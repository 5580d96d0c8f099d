package com.torvaro.satelital355.driver;
import android.app.Service;
import android.location.Location;
import java.net.Socket;
import java.util.Calendar;

/**
 * Description: Servicio en background encargado de hacer toda la logica de redes
 */

public class TorvaRoBkgService extends Service {

    public interface Listener {
        void handleNewLocation(Location location);
    }


    public interface NetworkListener {
        void handleDataReceived(InfoEventArgs data);
    }



    // Creamos Socket Object
    public class ClientThread implements Runnable {
        Socket nsocket;
        int sendResult = 0;
        boolean sendRunning = false;
        String command = "";
        boolean bSocketStarted = false;

        /**
         * Consumes one frame terminated by \r\n\r\n, then recurses on the rest of the buffer.
         * Returns false when no complete frame remains. Returns true only after a frame is handled
         * and the buffer is empty. Any exception is logged and gives false.
         */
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
                // An incomplete frame stays in command untouched, so a later call can complete it
                // once more data arrives.
                if(idx<0)
                    return false;
                // A leading \r\n\r\n is an empty frame. Dropping those 4 characters keeps the next
                // frame from being read as empty forever.
                if(idx==0) {
                    // Solo encontro un comando vacio, borrar y continuar
                    int _idx = idx + 4;
                    if(command.length() > _idx)
                        command = command.substring(_idx, command.length());
                    else
                        command = "";
                    // Continua el procesamiento
                    return parseCommands();
                }

                // Example: "A=1\r\n\r\nB=2" gives idx 3, command_parse "A=1" and command "B=2".
                String command_parse = command.substring(0, idx);
                int _idx = idx + 4;
                if(command.length() > _idx)
                    command = command.substring(_idx, command.length());
                else
                    command = "";

                // Check si es un echo de vida
                if("\u00a1\u00a1".equals(command_parse)) {
                    // Es un echo de vida mantener conexión
                    // Actualizar fecha de KEEPALIVE y continuar
                    EnvironmentDataClass.lastHeartBeatReceived = Calendar.getInstance();
                    // A heartbeat only refreshes lastHeartBeatReceived. It is never passed to
                    // processIncomingMessage.
                    return parseCommands();
                }

                // Separar los parametros con un split por \n
                String[] lines = command_parse.split("\n");
                if(lines.length < 1)
                    return parseCommands();
                // Splitting an empty string gives one empty element, so this skips blank frames.
                if(lines.length==1)
                    if(lines[0].equalsIgnoreCase(""))
                        return parseCommands();

                InfoEventArgs param = new InfoEventArgs();
                // The raw frame text travels along with the parsed key/value pairs.
                param.data = command_parse;

                for(int iD=0; iD<lines.length;iD++) {
                    String line = lines[iD];
                    // Carriage returns become spaces so the trim below removes them.
                    line = line.replace('\r', ' ');
                    if(line=="")
                        continue;
                    int pos = line.indexOf("=");
                    if(pos<0)
                        continue;
                    // split drops trailing empties, so "K=" gives one element and an empty value.
                    // "A=B=C" gives three elements and is skipped.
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
                // Math.abs means a clock that moves backwards inside 30000 ms (30 s) also counts
                // as healthy.
                if(Math.abs(cNow.getTimeInMillis() - EnvironmentDataClass.lastDataConnectionSuccess.getTimeInMillis())<=30000)
                    // Connection is ok. No action required
                    return;

                // Only a gap of 150000 ms (150 s) since the last received data forces a close. A
                // null lastDataReceived throws here and is only logged.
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

        /**
         * Synchronized so only one send uses sendResult and sendRunning at a time. The caller
         * blocks until the write thread finishes.
         */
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
                // This must be set before the thread starts, or the wait loop could exit before
                // the write begins.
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
                                // A failed write shuts down and closes the socket, so later sends
                                // fail until it is recreated.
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

        /**
         * Waits at most 5000 ms in 500 ms steps, about 10 checks. The result depends only on
         * bSocketStarted.
         */
        public boolean waitForSocketToConnect() {
            try {
                if(bSocketStarted==true && EnvironmentDataClass.currentSocketState==2)
                    return true;

                int nT = 0;

                while(bSocketStarted==false && nT<5000) {
                    try {
                        // An interruption is swallowed and still counts as 500 ms.
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e) {
                    }

                    nT += 500;
                }

                if(bSocketStarted==true)
                    return true;
                else
                    return false;
            }
            catch (Exception ex) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "NetworkTask SendDataToNetwork() error: " + ex.getMessage());

                return false;
            }
        }

    }


}
