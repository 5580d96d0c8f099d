package com.torvaro.satelital355.driver;

import android.app.Service;
import android.content.Context;
import android.util.Base64;
import java.util.Calendar;

public class TorvaRoBkgService extends Service {
    /**
     * Static context of the service.
     */
    static Context context;
    /**
     * Syncronization data variables.
     */
    private static int syncDataCurrentId = 0;
    private static boolean syncDataACKReceived = false;

    /**
     * Called when an InfoT@xi protocol message has been received.
     *
     * @param args the received event data
     */

    private static void processIncomingMessage(InfoEventArgs args) {
        EnvironmentDataClass.debugString("InfoT@xi Satelital", "TorvaRoBkgService processIncomingMessage(): " + args.data);


        if (args.data.contains("InfoT@xi"))
            return;

        InfoEventArgs args2 = parseCommands(decrypt2(args.data, "ENCRYPTION_KEY_PLACEHOLDER"));

        boolean notifyArgs = true;

        int localIdMovil = 0;
        String tp = "";
        boolean parseCode = true;

        try {

            if (args2 != null) {

                tp = args2.BuscarCampo("tp").toLowerCase();

                if (tp != "") {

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

                        if (tp.equalsIgnoreCase("hb")) {
                            EnvironmentDataClass.onceRequestLocationUpdates = true;

                            requestLocationUpdates(true);

                            startMainActivity();

                        } else if (tp.equalsIgnoreCase("qp")) {
                            sendPositionToCentral(true, EnvironmentDataClass.currentLocation);
                        } else if (tp.equalsIgnoreCase("cc")) {
                            String strValidez = args2.BuscarCampo("v");

                            if (EnvironmentDataClass.isNumericValue(strValidez)) {
                                EnvironmentDataClass.cedulaValidez = Integer.parseInt(strValidez);
                                EnvironmentDataClass.cedulaValidezLastValidation = Calendar.getInstance();
                            }

                        } else if (tp.equalsIgnoreCase("cf")) {
                            String Horden = args2.BuscarCampo("o");
                            long order = 0;

                            if (Horden == "")
                                return;
                            else
                                order = Long.parseLong(Horden);

                            Thread.sleep(500);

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

                            String Horden = args2.BuscarCampo("o");

                            if (Horden != "" && EnvironmentDataClass.currentServiceDispatched != null && Long.parseLong(Horden) == EnvironmentDataClass.currentServiceDispatched.idOrder) {
                                EnvironmentDataClass.currentServiceDispatched = null;
                            }

                        } else if (tp.equalsIgnoreCase("sv")) {
                            EnvironmentDataClass.debugString("InfoT@xi Satelital", "TorvaRoBkgService processService(): processing data ...");
                            if (processService(args2)) {
                                if (context != null) {
                                    CreateNotification();
                                    Player.Vibrate2(context, true, 500);
                                    Player.playRing(context, 0, false);
                                    Player.playFile(context, EnvironmentDataClass.wavServicePrompt, true, true);
                                    EnvironmentDataClass.currentServiceDispatched.state = 0;

                                    startMainActivity();
                                    startServiceActivity();
                                }
                            } else
                                notifyArgs = false;
                        } else if (tp.equalsIgnoreCase("offerDisp")) {
                            EnvironmentDataClass.debugString("InfoT@xi Satelital", "TorvaRoBkgService processService(): processing data ...");

                            args2.BuscarCampo("o");

                        } else if (tp.equalsIgnoreCase("sv3")) {
                            EnvironmentDataClass.debugString("InfoT@xi Satelital", "TorvaRoBkgService processService(): processing data ...");
                            if (processService(args2)) {
                                if (context != null) {
                                    CreateNotification();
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
                            EnvironmentDataClass.debugString("InfoT@xi Satelital", "TorvaRoBkgService processService(): processing pending service data ...");
                            if (processService(args2)) {
                                if (context != null) {
                                    CreateNotification();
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
                            EnvironmentDataClass.debugString("InfoT@xi Satelital", "TorvaRoBkgService processService(): processing pending VALE service data ...");
                            if (processService(args2)) {
                                if (context != null) {
                                    CreateNotification();
                                    Player.Vibrate2(context, false, 100);
                                    Player.playRing(context, 1000, false);
                                    Player.playFile(context, EnvironmentDataClass.wavServicePrompt, false, false);

                                    setInternalState(5);

                                    EnvironmentDataClass.currentServiceDispatched.state = 2;
                                }
                            } else
                                notifyArgs = false;
                        } else if (tp.equalsIgnoreCase("mg")) {

                            args2.BuscarCampo("i");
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

                            args2.BuscarCampo("i");
                            String mensaje = args2.BuscarCampo("m");
                            TagTorvaRo Mens = new TagTorvaRo("1", mensaje);
                            if (!EnvironmentDataClass.checkStringEmpty(mensaje)) {
                                EnvironmentDataClass.listMessages.AddTag(Mens);
                            }
                        } else if (tp.equalsIgnoreCase("zp")) {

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
                                        CreateNotification();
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
                        if (EnvironmentDataClass.prefOfertaRadio > 0) {

                            args2.BuscarCampo("s");
                            String or = args2.BuscarCampo("o");

                            args2.BuscarCampo("a");

                            args2.BuscarCampo("n");
                            args2.BuscarCampo("c");
                            args2.BuscarCampo("v1");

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
                        String Sensibilidad1, Sensibilidad2, Sensibilidad3, Sensibilidad4, Sensibilidad5, Sensibilidad6, Sensibilidad7, Sensibilidad8, Sensibilidad9, Sensibilidad10, Sensibilidad11, Sensibilidad12, Sensibilidad13, Sensibilidad14, Sensibilidad15, Sensibilidad16, Sensibilidad17, Sensibilidad18, Sensibilidad19, Sensibilidad20, Sensibilidad21, Sensibilidad22, Sensibilidad23, Sensibilidad24, Sensibilidad25, Sensibilidad30, Sensibilidad31, Sensibilidad32, Sensibilidad33, Sensibilidad34, Sensibilidad35, Sensibilidad36, Sensibilidad37, Sensibilidad38, Sensibilidad39, Sensibilidad40, SensibilidadApi1, SensibilidadApi2, SensibilidadApi3, SensibilidadFake, SensibilidadZona, SensibilidadZonaNombre, c43a, c44a, sEnable49, sEnable50, sEnable51, sEnable52, sEnable53, sEnable54, Sensibilidad52, Sensibilidad6301, SensibilidadHighPrecision;

                        EnvironmentDataClass.idMovil = localIdMovil;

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

                        if (IsBase64Encoded(c43a))
                            c43a = new String(Base64.decode(c43a, 0));

                        if (IsBase64Encoded(c44a))
                            c44a = new String(Base64.decode(c44a, 0));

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
                            EnvironmentDataClass.bValePinXVale = (Integer.parseInt(Sensibilidad20) > 0? true : false);

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad21) && Integer.parseInt(Sensibilidad21) > 0)
                            EnvironmentDataClass.iGPSIntervalTime = Integer.parseInt(Sensibilidad21);

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad22) && Integer.parseInt(Sensibilidad22) > 0)
                            EnvironmentDataClass.iGPSIntervalTimeOnService = Integer.parseInt(Sensibilidad22);

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad23) && Integer.parseInt(Sensibilidad23) > 0)
                            EnvironmentDataClass.iGPSPrecisionLevel = Integer.parseInt(Sensibilidad23);

                        if (EnvironmentDataClass.isNumericValue(Sensibilidad24) && Integer.parseInt(Sensibilidad24) > 0)
                            EnvironmentDataClass.iGPSPrecisionLevel_OtherProviders = Integer.parseInt(Sensibilidad24);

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

                        if (!EnvironmentDataClass.checkStringEmpty(Sensibilidad18))
                            EnvironmentDataClass.wavServicePrompt = Sensibilidad18;

                        if (EnvironmentDataClass.bTimerToRejectService < 5000) {
                            EnvironmentDataClass.bTimerToRejectService = 5000;
                        } else if (EnvironmentDataClass.bTimerToRejectService > 200000) {
                            EnvironmentDataClass.bTimerToRejectService = 200000;
                        }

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

                        String mensaje = args2.BuscarCampo("m");
                        EnvironmentDataClass.ShowDialog(EnvironmentDataClass.serviceContext, "El dispositivo ha sido bloqueado. La aplicación se cerrará. El motivo de cierre es: " + mensaje);


                    } else if (tp.equalsIgnoreCase("mg2")) {
                        String mensaje = args2.BuscarCampo("m");
                        TagTorvaRo Mens = new TagTorvaRo("1", mensaje);
                        EnvironmentDataClass.listMessages.AddTag(Mens);
                    } else if (tp.equalsIgnoreCase("zr")) {

                        String strZonaId = args2.BuscarCampo("z1");
                        String strZonaNombre = args2.BuscarCampo("z2");
                        String strZonaPuntos = args2.BuscarCampo("z3");

                        if (!EnvironmentDataClass.isNumericValue(strZonaId) || EnvironmentDataClass.checkStringEmpty(strZonaNombre))
                            return;

                        int sZonaPuntos = 0;

                        if (EnvironmentDataClass.isNumericValue(strZonaPuntos))
                            sZonaPuntos = Integer.parseInt(strZonaPuntos);

                        if (sZonaPuntos <= 0)
                            return;

                        // Zona info
                        Polygon newPolygonInfo = new Polygon();
                        newPolygonInfo.idZona = Integer.parseInt(strZonaId);
                        newPolygonInfo.nombre = strZonaNombre;

                        for (int i = 0; i < sZonaPuntos; i++) {
                            String valla1 = args2.BuscarCampo("la" + String.valueOf(i));
                            String valla2 = args2.BuscarCampo("lo" + String.valueOf(i));


                            valla1 = valla1.replace(",", ".");
                            valla2 = valla2.replace(",", ".");

                            float La = 0F;
                            float Lo = 0F;

                            if (!EnvironmentDataClass.checkStringEmpty(valla1) && EnvironmentDataClass.isFloatValue(valla1)) {
                                La = Float.valueOf(valla1).floatValue();
                            }

                            if (!EnvironmentDataClass.checkStringEmpty(valla2) && EnvironmentDataClass.isFloatValue(valla2)) {
                                Lo = Float.valueOf(valla2).floatValue();
                            }


                            if (La != 0 && Lo != 0) {
                                PolygonPoint auxPoint = new PolygonPoint(La, Lo);
                                newPolygonInfo.points.add(auxPoint);
                            }

                        }

                        // Put new polygon info
                        EnvironmentDataClass.currentPolygon = null;
                        EnvironmentDataClass.currentPolygon = newPolygonInfo;
                        EnvironmentDataClass.debugString("InfoT@xi Satelital", "changeCurrentPolygon: " + EnvironmentDataClass.currentPolygon.nombre);

                        if (EnvironmentDataClass.currentStatus == 1) {

                            notifyNewLocation(EnvironmentDataClass.currentLocation);
                            sendPositionToCentral(true, EnvironmentDataClass.currentLocation);


                        } else {
                            sendPositionToCentral(false, EnvironmentDataClass.currentLocation);
                        }
                        CreateNotification();


                    } else if (tp.equalsIgnoreCase("zi")) {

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

            if (notifyArgs)
                notifyDataReceived(args2);
        }
    }
}
