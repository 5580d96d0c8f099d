/*
 * Shows one dispatched service to the driver and turns the driver's choices into commands for the
 * central, from the incoming offer and its countdown to the end of the service. onCreate reads
 * EnvironmentDataClass.currentServiceDispatched and picks labels, visible panels, button roles and
 * timers from its state field, so one layout serves the offer (state 0), the origin stage (state
 * 1) and the destination stage (state 3). Button handlers and dialogs reduce each choice to an
 * integer result code for processActivityResult. That method formats a key=value command, encrypts
 * it, and either sends it at once or hands it to one of the nested AsyncTask classes that send
 * synchronously and act on the reply. On success those tasks change the shared service record and
 * TorvaRoBkgService's internal state, then leave through CloseActivity, which stops the timers and
 * sounds before calling finish.
 */
package com.torvaro.satelital355.driver;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen for the currently dispatched service. All service data and flags live in static
 * EnvironmentDataClass fields, and commands to the central go through TorvaRoBkgService as
 * encrypted key=value lines. timer drives either the elapsed-time display or the offer timeout,
 * and timer2 drives the offer countdown; both are cancelled on every exit path.
 */
public class ServiceActivity1 extends Activity {
    /**
     * Lets anonymous listeners and dialog builders pass the activity as a Context without writing
     * ServiceActivity1.this; most error reports through ShowDialog2 use it.
     */
    final Context context = this;
    /**
     * In states 1 and 3 this timer calls onTimerControl once a second; in any other state onCreate
     * schedules it once, to call onTimeOut after bTimerToRejectService milliseconds. Timer.cancel
     * may be called more than once, so the repeated cancels in onAcepta, CloseActivity and
     * onDestroy do no harm.
     */
    Timer timer;
    /**
     * Created only outside states 1 and 3, where it calls onTimerCountDown every 100 ms; otherwise
     * it stays null, which is why each cancel site checks for null first.
     */
    Timer timer2;
    // The number whose call waits for the CALL_PHONE grant.
    String phoneToCall;
    /**
     * The Handler is built while the activity is constructed on the main thread, so Runnables that
     * Timer threads post here run on the UI thread; the view updates in onTimerControl,
     * onTimerCountDown and onTimeOut depend on that hop.
     */
    Handler handler = new Handler();

    /**
     * Set by addListenerOnRatingBar; finalizarServicio reads the rating through findViewById
     * instead of through this field.
     */
    private RatingBar ratingBar;

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    /**
     * Only logs and delegates; an exception from the super call is shown through ShowDialog2 and
     * logged rather than propagated.
     */
    @Override
    protected void onStop() {
        try {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity onStop()...");
            super.onStop();
        } catch (Exception ex) {
            EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "onStop() Exception: " + ex.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        // A screen left by Back or recreated stops its timers; the next one starts its own.
        if (timer != null)
            timer.cancel();
        if (timer2 != null)
            timer2.cancel();
        super.onDestroy();
    }

    /**
     * Builds the whole screen from EnvironmentDataClass.currentServiceDispatched in one pass. It
     * first leaves when there is no service or when an offer is already older than
     * bTimerToRejectService. It then fills the labels, decides which panels and buttons stay
     * visible, and finally rewires the accept button and starts the timers that fit the state. Any
     * exception in that sequence lands in the catch at the end, which calls onTimeOut, so a broken
     * service record ends like an expired offer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window flags are added before setContentView so the offer can come up over a locked
        // or dark screen.
        unlockScreen();

        EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity1(): processing service...");

        setContentView(R.layout.activity_service_activity1_satelital);

        try {
            // 1 forces portrait and 2 forces landscape; any other value leaves the orientation to
            // the device.
            if (EnvironmentDataClass.bSCREEN_ORIENTATION == 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (EnvironmentDataClass.bSCREEN_ORIENTATION == 2) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            // Every later step dereferences currentServiceDispatched, so a missing service closes
            // the screen before any view is touched.
            if (EnvironmentDataClass.currentServiceDispatched == null) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity1(): error, service is null...");

                CloseActivity();
                return;
            }

            // Cancel reject Timer
            try {
                // EnvironmentDataClass.rejectServCF is cancelled on entry and again in
                // CloseActivity; a failure here is only logged, so the screen still builds.
                if (EnvironmentDataClass.rejectServCF != null)
                    EnvironmentDataClass.rejectServCF.cancel();
            } catch (Exception ex) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity CloseActivity() Exception: " + ex.getMessage());
            }

            // Verificar Tiempo del servicio...
            if (EnvironmentDataClass.currentServiceDispatched.state == 0) {
                // Worked example: with bTimerToRejectService at 30000 and creationDate 31 s ago,
                // elapsed is 31000, which is at least 30000. The service is then cleared,
                // TorvaRoBkgService.setInternalState(3) runs and the screen closes without sending
                // any rejection command. Only state 0 is checked here; services in other states
                // pass regardless of age.
                Calendar currDateTime = Calendar.getInstance();
                long elapsed = currDateTime.getTimeInMillis() - EnvironmentDataClass.currentServiceDispatched.creationDate.getTimeInMillis();
                if (elapsed >= EnvironmentDataClass.bTimerToRejectService) {
                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity1(): error, service is timeout...");

                    EnvironmentDataClass.currentServiceDispatched = null;
                    TorvaRoBkgService.setInternalState(3);
                    CloseActivity();
                    return;
                }
            }

            // The state-3 branch below replaces this title and the address text with the
            // destination ones.
            TextView lbl_Title = findViewById(R.id.lbl_Title);
            lbl_Title.setText("Dirección de origen");

            // Marks the service as displayed (bVisualized = 1) before any layout work; see
            // checkServiceState for the case where it does not.
            checkServiceState();
            //---- Set Screen layout
            LinearLayout lsub1 = findViewById(R.id.footer1);
            LinearLayout lsub2 = findViewById(R.id.layoutCalification);

            // For states above 0, footer1 is shown when bShowServiceSubLayout is positive or
            // bAllowOnStopService is set. Otherwise it appears only with a location fix and
            // nonzero lat and lng, the same inputs calculateDistance needs for a real distance.
            // State 0 hides both the footer and the rating panel.
            if (EnvironmentDataClass.currentServiceDispatched.state > 0) {
                if (EnvironmentDataClass.bShowServiceSubLayout > 0 || EnvironmentDataClass.bAllowOnStopService) {
                    lsub1.setVisibility(LinearLayout.VISIBLE);
                } else {
                    // Check if current location is available...
                    if (EnvironmentDataClass.currentLocation != null && EnvironmentDataClass.currentServiceDispatched.lat != 0 && EnvironmentDataClass.currentServiceDispatched.lng != 0) {
                        lsub1.setVisibility(LinearLayout.VISIBLE);
                    } else {
                        lsub1.setVisibility(LinearLayout.GONE);
                    }
                }

                // The rating panel needs both a state above 1 and bShowCalificationLayout;
                // otherwise it keeps the layout's visibility. finalizarServicio enforces a nonzero
                // rating under the same flag.
                if (EnvironmentDataClass.currentServiceDispatched.state > 1 && EnvironmentDataClass.bShowCalificationLayout) {
                    lsub2.setVisibility(LinearLayout.VISIBLE);
                }

            } else {
                lsub1.setVisibility(LinearLayout.GONE);
                lsub2.setVisibility(LinearLayout.GONE);
            }

            LinearLayout lPassengers = findViewById(R.id.layoutPassengers);

            // isNumericValue runs before Integer.parseInt, so a non-numeric pax hides the panel
            // instead of throwing into the catch, which would end the screen through onTimeOut.
            // For example "3" shows "Pasajeros: 3", while "0" hides the panel.
            if (EnvironmentDataClass.isNumericValue(EnvironmentDataClass.currentServiceDispatched.pax)) {
                if (Integer.parseInt(EnvironmentDataClass.currentServiceDispatched.pax) > 0) {
                    // Show layout
                    lPassengers.setVisibility(LinearLayout.VISIBLE);
                    TextView lbl_Pax = findViewById(R.id.pasajeros);
                    lbl_Pax.setText("Pasajeros: " + EnvironmentDataClass.currentServiceDispatched.pax);

                    // During an offer the count is visible, but the button that opens
                    // PassengersList is hidden.
                    if (EnvironmentDataClass.currentServiceDispatched.state == 0) {
                        Button btn_Pax = findViewById(R.id.button_pax);
                        btn_Pax.setVisibility(Button.GONE);
                    }
                } else {
                    lPassengers.setVisibility(LinearLayout.GONE);
                }
            } else {
                lPassengers.setVisibility(LinearLayout.GONE);
            }

            // This panel is set from offeringInfo first. showMultidestino runs afterwards and
            // makes it visible again when multidest has entries, so the panel can appear even with
            // empty offeringInfo.
            LinearLayout loffering = findViewById(R.id.layoutOffering);
            if (EnvironmentDataClass.checkStringEmpty(EnvironmentDataClass.currentServiceDispatched.offeringInfo)) {
                loffering.setVisibility(LinearLayout.GONE);
            } else {
                // Entries are separated by ";" and each becomes its own line, so "A;B" shows A and
                // B on two lines.
                String strOfferingInfo = EnvironmentDataClass.currentServiceDispatched.offeringInfo.replace(";", "\r\n");
                // Show layout
                loffering.setVisibility(LinearLayout.VISIBLE);
                TextView lbl_InfoOffering = findViewById(R.id.lbl_InfoOffering);
                lbl_InfoOffering.setText(strOfferingInfo);
            }

            // Procesar datos de multidestino
            showMultidestino();

            // Hide buttons if state is not 0
            if (EnvironmentDataClass.currentServiceDispatched.state > 0) {
                // For states above 0, the stop button stays only with bAllowOnStopService, and the
                // reject button only when bISPermitirCancelarServicio is positive. The state-1
                // branch below still relabels the reject button even if it is hidden here.
                if (!EnvironmentDataClass.bAllowOnStopService) {
                    Button btn_Stop = findViewById(R.id.btn_Stop);
                    btn_Stop.setVisibility(Button.GONE);
                }
                if (EnvironmentDataClass.bISPermitirCancelarServicio <= 0) {
                    // desactivar botones
                    Button bCancel = findViewById(R.id.button_rechaza);
                    bCancel.setVisibility(Button.GONE);
                }
            }

            // The stored lastRating is applied before the listener is attached, so restoring it
            // does not fire onRatingChanged and write the same value back.
            RatingBar r = findViewById(R.id.ratingBar);
            r.setRating(EnvironmentDataClass.currentServiceDispatched.lastRating);
            addListenerOnRatingBar();

            TextView lbl_InfoPax = findViewById(R.id.lbl_InfoPasajeros);
            // lastPax is the count that onAddPax and onSubstPax keep between 1 and 5, and that
            // finalizarServicio sends as pax.
            lbl_InfoPax.setText(EnvironmentDataClass.currentServiceDispatched.lastPax + " Pasajero(s)");

            // Calculate Distance
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity1(): Stage: 1 ...");

            // First distance draw; in states 1 and 3 onTimerControl recomputes it every second,
            // while in other states the label keeps this value.
            calculateDistance();
            String strPrefix = "";

            // A non-empty v2 puts "VALE: " before whichever address text is shown below. v2 is
            // also appended to the extra information and is one of the fields processVale tests.
            if (!EnvironmentDataClass.checkStringEmpty(EnvironmentDataClass.currentServiceDispatched.v2)) {
                strPrefix = "VALE: ";
            }

            // Seleccionar Direccion dependiendo del Estado
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity1(): Stage: 2 ...");

            TextView lbl_Direccion = findViewById(R.id.lbl_Direccion);
            if (EnvironmentDataClass.currentServiceDispatched.state == 0) {
                String strValue = "";

                // Without addressProcessed, the address is cut after the second word that holds a
                // digit from 1 to 9. split(" ", 10) yields at most ten pieces, the last holding
                // the remainder, and empty pieces from repeated spaces are skipped. Example:
                // "Calle 45 # 12-30 Centro" gives "Calle 45 # 12-30 ", because "45" and "12-30"
                // are the first two words with such digits. A word made only of zeros, like "0",
                // is not counted.
                if (EnvironmentDataClass.checkStringEmpty(EnvironmentDataClass.currentServiceDispatched.addressProcessed)) {
                    String strCadena1 = EnvironmentDataClass.currentServiceDispatched.address;
                    String[] addrArray = strCadena1.split(" ", 10);

                    String _addressProcessed = "";
                    int iCount = 0;
                    for (String addrPart : addrArray) {
                        String word = addrPart.trim();
                        if (!EnvironmentDataClass.checkStringEmpty(word)) {
                            _addressProcessed += word + " ";
                            if (word.matches(".*[1-9].*")) {
                                iCount++;
                            }

                            // stop after the second word containing a digit
                            if (iCount >= 2) {
                                break;
                            }
                        }
                    }

                    // Only an address made of spaces leaves nothing collected; in that case the
                    // raw address is shown.
                    if (EnvironmentDataClass.checkStringEmpty(_addressProcessed)) {
                        _addressProcessed = EnvironmentDataClass.currentServiceDispatched.address;
                    }

                    strValue = _addressProcessed;
                } else {
                    strValue = EnvironmentDataClass.currentServiceDispatched.addressProcessed;
                }

                lbl_Direccion.setText(strPrefix + strValue);
                // p1 "1" gives green with black text and "2" gives red with white text, compared
                // without case; other values keep the layout's colors. p1 must not be null here,
                // since a null would throw into the catch and end the screen through onTimeOut.
                if (EnvironmentDataClass.currentServiceDispatched.p1.equalsIgnoreCase("1")) {
                    lbl_Direccion.setBackgroundColor(Color.GREEN);
                    lbl_Direccion.setTextColor(Color.BLACK);
                } else if (EnvironmentDataClass.currentServiceDispatched.p1.equalsIgnoreCase("2")) {
                    lbl_Direccion.setBackgroundColor(Color.RED);
                    lbl_Direccion.setTextColor(Color.WHITE);
                }

                // During an offer the verify and navigation buttons are hidden; wazeMaps would
                // return without acting in state 0 anyway.
                Button btn_Verificar = findViewById(R.id.button_verificar);
                btn_Verificar.setVisibility(Button.GONE);

                Button btn_Waze = findViewById(R.id.btn_Waze);
                btn_Waze.setVisibility(Button.GONE);


                // When bOmitirInformacionServicioOnDispatch is positive, the scrolling detail view
                // is replaced by topcontrolbar2 and the reject button is hidden, leaving the
                // countdown and the accept button. Its lbl_Tiempo2 mirrors the countdown that
                // onTimerCountDown writes.
                if (EnvironmentDataClass.bOmitirInformacionServicioOnDispatch > 0) {
                    LinearLayout lay_Info = findViewById(R.id.topcontrolbar2);
                    lay_Info.setVisibility(LinearLayout.VISIBLE);

                    ScrollView sView = findViewById(R.id.scrollviewmain);
                    sView.setVisibility(ScrollView.GONE);

                    TextView lbl_Servicio_In = findViewById(R.id.lbl_ServicioIn);
                    lbl_Servicio_In.setVisibility(TextView.VISIBLE);

                    TextView lbl_Tiempo2 = findViewById(R.id.lbl_Tiempo2);
                    lbl_Tiempo2.setVisibility(Button.VISIBLE);

                    Button bCancel = findViewById(R.id.button_rechaza);
                    bCancel.setVisibility(Button.GONE);
                }
            } else {
                // Past state 0 the full address is shown without shortening, and addressProcessed
                // is ignored.
                lbl_Direccion.setText(strPrefix + EnvironmentDataClass.currentServiceDispatched.address);
            }


            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity1(): Stage: 3 ...");

            if (EnvironmentDataClass.currentServiceDispatched.state != 0) {
                // Mostrar Usuario
                TextView lbl_Direccion_UserName = findViewById(R.id.lbl_NombreUsuario);
                // The user name is shown only once the service has left state 0.
                lbl_Direccion_UserName.setText("Usuario: " + EnvironmentDataClass.currentServiceDispatched.username);
            }

            // Mostrar Barrio
            TextView lbl_Direccion_Barrio = findViewById(R.id.lbl_Direccion_Barrio);
            // These labels concatenate the fields as they are, so a null field prints as the text
            // "null" rather than failing.
            lbl_Direccion_Barrio.setText("Barrio: " + EnvironmentDataClass.currentServiceDispatched.barrio);

            // Mostrar Observacion
            TextView lbl_Direccion_Observacion = findViewById(R.id.lbl_Direccion_Observacion);
            lbl_Direccion_Observacion.setText("Observación: " + EnvironmentDataClass.currentServiceDispatched.observacion);

            // Mostrar Referencia
            TextView lbl_Direccion_Referencia = findViewById(R.id.lbl_Direccion_Referencia);
            lbl_Direccion_Referencia.setText("Referencia: " + EnvironmentDataClass.currentServiceDispatched.referencia);

            // Mostrar Zona GPS
            TextView lbl_Direccion_Zona = findViewById(R.id.lbl_Direccion_Zona);
            lbl_Direccion_Zona.setText("Zona GPS: " + EnvironmentDataClass.currentServiceDispatched.zonaGPS);

            // Mostrar Tipo de Servicio
            TextView lbl_TServicio = findViewById(R.id.serviceType);
            lbl_TServicio.setText("Servicio: " + EnvironmentDataClass.currentServiceDispatched.tipoServicioDesc);

            // Mostrar Tipo de Movil
            TextView lbl_TMovil = findViewById(R.id.movilType);
            lbl_TMovil.setText("Móvil: " + EnvironmentDataClass.currentServiceDispatched.movilTypeDesc);

            // Mostrar Logo Tipo de Carro
            ImageView image = findViewById(R.id.logoCar);
            // Service type "1" picks its logo by vehicle type: "1" keeps the layout's image, "2"
            // uses bag, "4" and "5" use truc, and anything else uses icon47. Service types 2, 3,
            // 4, 5, 6 and 10 each have their own drawable, and any other type falls back to the
            // same one as "5". Both strings are compared with equals, so they must not be null.
            String tMovil = EnvironmentDataClass.currentServiceDispatched.movilType;
            String tServicio = EnvironmentDataClass.currentServiceDispatched.tipoServicio;

            if (tServicio.equals("1")) {
                if (tMovil.equals("1")) {
                    // keep the layout's image
                } else if (tMovil.equals("2")) {
                    image.setImageResource(R.drawable.bag);
                } else if (tMovil.equals("4") || tMovil.equals("5")) {
                    image.setImageResource(R.drawable.truc);
                } else {
                    image.setImageResource(R.drawable.icon47);
                }
            } else if (tServicio.equals("2")) {
                image.setImageResource(R.drawable.courier);
            } else if (tServicio.equals("3")) {
                image.setImageResource(R.drawable.alarmclock);
            } else if (tServicio.equals("4")) {
                image.setImageResource(R.drawable.airport);
            } else if (tServicio.equals("5")) {
                image.setImageResource(R.drawable.important);
            } else if (tServicio.equals("6")) {
                image.setImageResource(R.drawable.clothing);
            } else if (tServicio.equals("10")) {
                image.setImageResource(R.drawable.road);
            } else {
                image.setImageResource(R.drawable.important);
            }

            // Mostrar Logo Tipo de Pago
            String strTipoPago = EnvironmentDataClass.currentServiceDispatched.v1;

            ImageView imageC = findViewById(R.id.logoPago);
            TextView lbl_TipoPago = findViewById(R.id.formaPago);

            // Payment text follows a priority: a non-empty pago is shown as is with the card icon,
            // else a non-empty v1 shows account payment, else cash. v1 also appears below as
            // "Cliente:" and is one of the fields processVale tests.
            if (!EnvironmentDataClass.checkStringEmpty(EnvironmentDataClass.currentServiceDispatched.pago)) {
                lbl_TipoPago.setText(EnvironmentDataClass.currentServiceDispatched.pago);
                imageC.setImageResource(R.drawable.creditcard);
            } else if (!EnvironmentDataClass.checkStringEmpty(strTipoPago)) {
                lbl_TipoPago.setText("Pago con Cuenta");
                // Poner imagen Cuenta
                imageC.setImageResource(R.drawable.bankcheck);
            } else {
                lbl_TipoPago.setText("Pago con EFECTIVO");
                // Poner imagen efectivo
                imageC.setImageResource(R.drawable.dollar);
            }

            // Mostrar Tiempo
            TextView lbl_Tiempo = findViewById(R.id.lbl_Tiempo);
            // tiempo is in minutes; onTimerControl later compares elapsed seconds with tiempo *
            // 60. In states other than 1 and 3, timer2 overwrites this label with the countdown
            // 100 ms after the screen opens.
            lbl_Tiempo.setText("Tiempo(min): " + EnvironmentDataClass.currentServiceDispatched.tiempo);

            // For service type "3" still in state 0, the label shows the service type description
            // instead of the minutes.
            if (EnvironmentDataClass.currentServiceDispatched.state == 0 && EnvironmentDataClass.currentServiceDispatched.tipoServicio.equalsIgnoreCase("3")) {
                lbl_Tiempo.setText(EnvironmentDataClass.currentServiceDispatched.tipoServicioDesc);
            }

            lbl_Tiempo.setBackgroundColor(Color.GREEN);
            lbl_Tiempo.setTextColor(Color.BLACK);

            // Mostrar MPrincipal
            String strValue = "";
            // Each non-empty field adds its own labelled line, and v2 is appended last without a
            // label or line break. Example: m1 "A" and m4 "10" with the rest empty give "Destino
            // 1: A\nCosto: 10\n".
            if (!EnvironmentDataClass.checkStringEmpty(EnvironmentDataClass.currentServiceDispatched.m1)) {
                strValue += "Destino 1: " + EnvironmentDataClass.currentServiceDispatched.m1 + "\n";
            }

            if (!EnvironmentDataClass.checkStringEmpty(EnvironmentDataClass.currentServiceDispatched.m2)) {
                strValue += "Destino 2: " + EnvironmentDataClass.currentServiceDispatched.m2 + "\n";
            }

            if (!EnvironmentDataClass.checkStringEmpty(EnvironmentDataClass.currentServiceDispatched.m3)) {
                strValue += "Obs: " + EnvironmentDataClass.currentServiceDispatched.m3 + "\n";
            }

            if (!EnvironmentDataClass.checkStringEmpty(EnvironmentDataClass.currentServiceDispatched.m4)) {
                strValue += "Costo: " + EnvironmentDataClass.currentServiceDispatched.m4 + "\n";
            }

            if (!EnvironmentDataClass.checkStringEmpty(EnvironmentDataClass.currentServiceDispatched.v1)) {
                strValue += "Cliente: " + EnvironmentDataClass.currentServiceDispatched.v1 + "\n";
            }

            if (!EnvironmentDataClass.checkStringEmpty(EnvironmentDataClass.currentServiceDispatched.v2)) {
                strValue += EnvironmentDataClass.currentServiceDispatched.v2;
            }


            TextView lbl_Direccion_OtraInfo = findViewById(R.id.lbl_Direccion_OtraInfo);
            lbl_Direccion_OtraInfo.setText(strValue);

            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity1(): Stage: 4 ...");

            // m0 "1" turns on the delivery panel. Each of m1, m7, m5 and m6 fills its line, with
            // Html.fromHtml rendering the bold label, and an empty field hides its line. m6 is
            // also the number call(1) dials.
            if (EnvironmentDataClass.currentServiceDispatched.m0.equalsIgnoreCase("1")) {
                LinearLayout ldelivery = findViewById(R.id.layoutDelivery);
                ldelivery.setVisibility(LinearLayout.VISIBLE);

                TextView lbl_Delivery1 = findViewById(R.id.lbl_Delivery1);
                if (!EnvironmentDataClass.checkStringEmpty(EnvironmentDataClass.currentServiceDispatched.m1)) {
                    lbl_Delivery1.setText(Html.fromHtml("<b>Dirección destino: </b>" + EnvironmentDataClass.currentServiceDispatched.m1));
                } else {
                    lbl_Delivery1.setVisibility(TextView.GONE);
                }

                TextView lbl_Delivery1a = findViewById(R.id.lbl_Delivery1a);
                if (!EnvironmentDataClass.checkStringEmpty(EnvironmentDataClass.currentServiceDispatched.m7)) {
                    lbl_Delivery1a.setText(Html.fromHtml("<b>Transporta: </b>" + EnvironmentDataClass.currentServiceDispatched.m7));
                } else {
                    lbl_Delivery1a.setVisibility(TextView.GONE);
                }

                TextView lbl_Delivery2 = findViewById(R.id.lbl_Delivery2);
                if (!EnvironmentDataClass.checkStringEmpty(EnvironmentDataClass.currentServiceDispatched.m5)) {
                    lbl_Delivery2.setText(Html.fromHtml("<b>Contacto destino: </b>" + EnvironmentDataClass.currentServiceDispatched.m5));
                } else {
                    lbl_Delivery2.setVisibility(TextView.GONE);
                }

                TextView lbl_Delivery3 = findViewById(R.id.lbl_Delivery3);
                if (!EnvironmentDataClass.checkStringEmpty(EnvironmentDataClass.currentServiceDispatched.m6)) {
                    lbl_Delivery3.setText(Html.fromHtml("<b>Teléfono destino: </b>" + EnvironmentDataClass.currentServiceDispatched.m6));
                } else {
                    lbl_Delivery3.setVisibility(TextView.GONE);
                }
            } else {
                LinearLayout ldelivery = findViewById(R.id.layoutDelivery);
                ldelivery.setVisibility(LinearLayout.GONE);
            }


            // Mostrar MSecundario
            String strValue2 = "";
            // Like the block above, each non-empty reservation field adds a labelled line and
            // empty fields add nothing, so a service without these fields leaves lbl_InfoReserva
            // empty.
            if (!EnvironmentDataClass.checkStringEmpty(EnvironmentDataClass.currentServiceDispatched.strAirline)) {
                strValue2 += "Aerolinea: " + EnvironmentDataClass.currentServiceDispatched.strAirline + "\n";
            }

            if (!EnvironmentDataClass.checkStringEmpty(EnvironmentDataClass.currentServiceDispatched.strVuelo)) {
                strValue2 += "Vuelo: " + EnvironmentDataClass.currentServiceDispatched.strVuelo + "\n";
            }

            if (!EnvironmentDataClass.checkStringEmpty(EnvironmentDataClass.currentServiceDispatched.numUsuarios)) {
                strValue2 += "Pasajeros: " + EnvironmentDataClass.currentServiceDispatched.numUsuarios + "\n";
            }

            if (!EnvironmentDataClass.checkStringEmpty(EnvironmentDataClass.currentServiceDispatched.numMaletas)) {
                strValue2 += "Maletas: " + EnvironmentDataClass.currentServiceDispatched.numMaletas + "\n";
            }

            if (!EnvironmentDataClass.checkStringEmpty(EnvironmentDataClass.currentServiceDispatched.numEquipajeMano)) {
                strValue2 += "Equip Mano: " + EnvironmentDataClass.currentServiceDispatched.numEquipajeMano + "\n";
            }

            if (!EnvironmentDataClass.checkStringEmpty(EnvironmentDataClass.currentServiceDispatched.nota)) {
                strValue2 += "Nota: " + EnvironmentDataClass.currentServiceDispatched.nota + "\n";
            }


            TextView lbl_InfoReserva = findViewById(R.id.lbl_InfoReserva);
            lbl_InfoReserva.setText(strValue2);


            Button btnAcepta = findViewById(R.id.button_acepta);
            // Only the state-1 and state-3 branches below replace the click listener; any other
            // state keeps the layout's setup, with this check icon.
            btnAcepta.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.check, 0, 0);

            // In state 1 the screen refreshes time and distance every second. The accept button
            // becomes "A Bordo", the reject button opens the options, and the verify button sends
            // result 3, whose meaning depends on alFrente.
            if (EnvironmentDataClass.currentServiceDispatched.state == 1) {

                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onTimerControl();
                            }
                        });
                    }
                };

                timer = new Timer();
                // The first tick comes after one second, so for that second lbl_Tiempo still shows
                // the minutes text set above.
                timer.scheduleAtFixedRate(task, 1000, 1000);

                btnAcepta.setText("A Bordo");
                btnAcepta.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.abordo2, 0, 0);
                btnAcepta.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Calendar currDateTime = Calendar.getInstance();
                        // The gate uses <=, so with minTimeToConfirm at 120 a tap exactly 120000
                        // ms after creation is still refused, while one at 120001 ms passes.
                        // Math.abs makes a creationDate in the future count by its distance as
                        // well.
                        long tSpan = Math.abs(currDateTime.getTimeInMillis() - EnvironmentDataClass.currentServiceDispatched.creationDate.getTimeInMillis());
                        if (tSpan <= (EnvironmentDataClass.minTimeToConfirm * 1000)) {
                            AlertDialog("Aviso: ", "No puede confirmar este servicio si no ha cumplido el tiempo mínimo (" + String.valueOf(EnvironmentDataClass.minTimeToConfirm) + " segs). Gracias.", false);
                        } else {
                            // When r2 is "1" a yes/no confirmation is enough; otherwise the driver
                            // must type the service's confirmation code in the hrprompt dialog.
                            if (EnvironmentDataClass.currentServiceDispatched.r2.equalsIgnoreCase("1")) {
                                // Show confirmation dialog only
                                AlertDialogConfirmar();
                            } else {
                                // Show input panel for the confirmation code
                                LayoutInflater li = LayoutInflater.from(context);
                                View promptsView = li.inflate(R.layout.hrprompt, null);

                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                        context);
                                alertDialogBuilder.setView(promptsView);

                                final EditText userInput = promptsView
                                        .findViewById(R.id.editTextDialogUserInput);

                                // set dialog message
                                alertDialogBuilder
                                        .setCancelable(true)
                                        .setPositiveButton("OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // The typed code is compared with confirmation
                                                        // ignoring case, and a match sends result 4, the pa
                                                        // command with k=1. processActivityResult returns 0
                                                        // once its task has started, so the CloseActivity
                                                        // here runs only when it returns 1, for example
                                                        // after the service was cleared. A mismatch keeps
                                                        // the screen open and shows a message.
                                                        if (userInput.getText().toString().equalsIgnoreCase(EnvironmentDataClass.currentServiceDispatched.confirmation)) {
                                                            if (processActivityResult(4) == 1) {
                                                                CloseActivity();
                                                            }
                                                        } else {
                                                            ShowDialog("La clave no coincide, por favor verifique e intente nuevamente.");
                                                        }
                                                    }
                                                }).setNeutralButton("Volver",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });

                                // The "Desconocido" button exists only when
                                // bISPermitirHRDesconocido is positive. It sends result 5, the
                                // same pa command but with k=0.
                                if (EnvironmentDataClass.bISPermitirHRDesconocido > 0) {
                                    alertDialogBuilder.setNegativeButton("Desconocido", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            if (processActivityResult(5) == 1) {
                                                CloseActivity();
                                            }
                                        }
                                    });
                                }

                                // create alert dialog
                                AlertDialog alertDialog = alertDialogBuilder.create();

                                // show it
                                alertDialog.show();
                            }
                        }
                    }
                });

                Button btnRechaza = findViewById(R.id.button_rechaza);

                // The button reads "Cancelar" when cancel options are off but stopping is allowed.
                // This matches onRechaza, which then shows AlertDialogCancelar2 instead of the
                // menu.
                btnRechaza.setText("Opciones");
                // set the top drawable
                btnRechaza.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.remove, 0, 0);

                if (!EnvironmentDataClass.bAllowCancelOptionsService && EnvironmentDataClass.bAllowOnStopService) {
                    // Show only cancel button
                    btnRechaza.setText("Cancelar");
                }

                if (EnvironmentDataClass.currentServiceDispatched.state == 1) {
                    // Registering the button lets openContextMenu in onRechaza show
                    // context_serviceoptions through onCreateContextMenu.
                    registerForContextMenu(btnRechaza);
                }

                // A positive alFrente turns the verify button into "LINEA", for which
                // processActivityResult(3) sends the tp=pl request; it is enabled only when
                // bAllowOnl500 is positive. Otherwise the button reads "Llegué", and result 3 is
                // turned into result 100, the tp=pu command.
                if (EnvironmentDataClass.currentServiceDispatched.alFrente > 0) {
                    Button btn_Verificar = findViewById(R.id.button_verificar);
                    btn_Verificar.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.users, 0, 0);
                    if (EnvironmentDataClass.bAllowOnl500 > 0) {
                        btn_Verificar.setEnabled(true);
                        btn_Verificar.setText("LINEA");
                    } else {
                        btn_Verificar.setEnabled(false);
                        btn_Verificar.setText("");
                    }
                } else {
                    Button btn_Verificar = findViewById(R.id.button_verificar);
                    btn_Verificar.setText("Llegué");
                    btn_Verificar.setEnabled(true);
                    btn_Verificar.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alfrente2, 0, 0);
                }

                // Cancel and call user
                Button btn_Stop = findViewById(R.id.btn_Stop);
                // The stop, call and message buttons are enabled in states 1 and 3 and disabled in
                // the remaining branch.
                btn_Stop.setEnabled(true);
                Button btn_Call = findViewById(R.id.btn_Call);
                btn_Call.setEnabled(true);
                Button btn_UserMessage = findViewById(R.id.btn_UserMessage);
                btn_UserMessage.setEnabled(true);

                // Verificas si esta programado autoabordo
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity1(): Stage: 5 ...");

                // A tmpProcessAbordo of 1 replays one pending action: with alFrente not positive
                // it runs onVerificar(null), otherwise it clicks the accept button. The time gates
                // in those handlers still apply. The flag is cleared at the end of onCreate, so a
                // rebuilt screen does not repeat the action.
                if (EnvironmentDataClass.tmpProcessAbordo == 1) {
                    if (EnvironmentDataClass.currentServiceDispatched.alFrente <= 0) {
                        onVerificar(null);
                    } else {
                        Button button = findViewById(R.id.button_acepta);
                        button.callOnClick();
                    }
                }
            }
            else  if (EnvironmentDataClass.currentServiceDispatched.state == 3) {
                // In state 3 the destination replaces the origin, the accept button finishes the
                // service through finalizarServicioTarifa, and the verify and reject buttons are
                // hidden.
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onTimerControl();
                            }
                        });
                    }
                };

                timer = new Timer();
                timer.scheduleAtFixedRate(task, 1000, 1000);

                // Service type "2" gets the "Mensajería entregada" wording; every other type reads
                // "Servicio Finalizado".
                if (EnvironmentDataClass.currentServiceDispatched.tipoServicio.equalsIgnoreCase("2")) {
                    btnAcepta.setText("Mensajería entregada");
                } else {
                    btnAcepta.setText("Servicio Finalizado");
                }
                // lbl_Direccion was filled earlier with the origin address; here destino
                // overwrites it, and destinoRef replaces the origin reference.
                lbl_Direccion.setText(EnvironmentDataClass.currentServiceDispatched.destino);

                // Mostrar Referencia
                TextView lbl_Direccion_Referencia2 = findViewById(R.id.lbl_Direccion_Referencia);
                lbl_Direccion_Referencia2.setText("Referencia: " + EnvironmentDataClass.currentServiceDispatched.destinoRef);

                // Ocultar Barrio
                TextView lbl_Direccion_Barrio2 = findViewById(R.id.lbl_Direccion_Barrio);
                lbl_Direccion_Barrio2.setVisibility(View.GONE);

                // Ocultar Zona GPS
                TextView lbl_Direccion_Zona2 = findViewById(R.id.lbl_Direccion_Zona);
                lbl_Direccion_Zona2.setVisibility(View.GONE);

                lbl_Title.setText("Dirección de Destino");

                btnAcepta.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finalizarServicioTarifa();
                    }
                });

                Button btnVerificar = findViewById(R.id.button_verificar);
                btnVerificar.setVisibility(Button.GONE);

                Button btnRechaza = findViewById(R.id.button_rechaza);
                btnRechaza.setVisibility(Button.GONE);

                // Cancel and call user
                Button btn_Stop = findViewById(R.id.btn_Stop);
                btn_Stop.setEnabled(true);
                Button btn_Call = findViewById(R.id.btn_Call);
                btn_Call.setEnabled(true);
                Button btn_UserMessage = findViewById(R.id.btn_UserMessage);
                btn_UserMessage.setEnabled(true);

                // Verificas si esta programado autoabordo
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity1(): Stage: 5 ...");

                // Here any positive tmpProcessAbordo triggers the finish flow, while the state-1
                // branch tests for exactly 1.
                if (EnvironmentDataClass.tmpProcessAbordo > 0) {
                    Button button = findViewById(R.id.button_acepta);
                    button.callOnClick();
                }
            } else {
                // Si el servicio todavia no ha sido aceptado
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onTimeOut();
                            }
                        });
                    }
                };

                timer = new Timer();
                // The one-shot timeout counts bTimerToRejectService from this moment, while
                // onTimerCountDown counts it from creationDate. Example: with 30000 ms and the
                // screen opened 5000 ms after creation, the countdown reaches zero 5 s before
                // onTimeOut fires.
                timer.schedule(task, EnvironmentDataClass.bTimerToRejectService);


                TimerTask task2 = new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onTimerCountDown();
                            }
                        });
                    }
                };

                timer2 = new Timer();
                // The 100 ms period lets the millisecond field of the countdown move visibly; the
                // first tick comes 100 ms after scheduling.
                timer2.scheduleAtFixedRate(task2, 100, 100);

                // Disable buttons
                Button btn_Stop = findViewById(R.id.btn_Stop);
                // While this branch runs, the stop, call and message buttons are disabled; call
                // and onUserMessage also check the state themselves.
                btn_Stop.setEnabled(false);
                Button btn_Call = findViewById(R.id.btn_Call);
                btn_Call.setEnabled(false);
                Button btn_UserMessage = findViewById(R.id.btn_UserMessage);
                btn_UserMessage.setEnabled(false);

                // centralPermitirVerificar lets the driver ask for verification during the offer.
                // processActivityResult(3) handles that in state 0 by sending both a tp=mt text
                // and a tp=sv command.
                if (EnvironmentDataClass.centralPermitirVerificar > 0) {
                    Button btnVerificar = findViewById(R.id.button_verificar);
                    btnVerificar.setEnabled(true);
                } else {
                    Button btnVerificar = findViewById(R.id.button_verificar);
                    btnVerificar.setEnabled(false);
                }
            }

            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity1(): Stage: 6 ...");

            // Cleared on the normal path, so the replay above runs once per request.
            EnvironmentDataClass.tmpProcessAbordo = 0;
        } catch (Exception ex) {
            EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "onCreateContextMenu() Exception: " + ex.getMessage());

            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity1(): Error processing service ...");

            // An error while building the screen is handled as a timeout: a state-0 offer is
            // rejected and the screen closes.
            onTimeOut();
        }
    }

    //============================================================================================================================
    private synchronized int checkServiceState() {

        // Synchronized; for offers it reports the first display only. The first call for a state-0
        // service sets bVisualized to 1 and returns 1, and later calls return 0. Any other state
        // is marked and returns 1 every time, and a missing service returns 0.
        if (EnvironmentDataClass.currentServiceDispatched == null) {
            return 0;
        } else {
            // Verificar si ya se desplego el servicio..
            if (EnvironmentDataClass.currentServiceDispatched.state == 0 && EnvironmentDataClass.currentServiceDispatched.bVisualized == 1) {
                return 0;
            } else {
                EnvironmentDataClass.currentServiceDispatched.bVisualized = 1;
                return 1;
            }
        }
    }

    //============================================================================================================================
    @Override
    public void onPictureInPictureModeChanged(boolean isInPIPMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPIPMode, newConfig);
    }


    //============================================================================================================================
    @Override
    protected void onResume() {
        super.onResume();
        EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity onResume()...");
    }



    //============================================================================================================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returns false when inflation fails, so no options menu is shown.
        try {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity onCreateOptionsMenu()...");

            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.activity_service_activity1, menu);
            return true;
        } catch (Exception ex) {
            EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "onCreateContextMenu() Exception: " + ex.getMessage());
        }


        return false;
    }

    //============================================================================================================================
    public void enviarMensajeDirect2(String mensaje) {
        // Sends free text to the central as a tp=mg command and tells the driver the outcome.
        // finalizarServicio and finalizarServicioObservacion call it before their tp=sf command,
        // so the text goes out even if the finish command later fails.
        try {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "enviarMensajeDirect2(): " + mensaje);

            // Line breaks become dashes because the command is made of CRLF-separated key=value
            // lines. "\r\n" is replaced first so it yields one dash: "a\r\nb" becomes "a-b", not
            // "a--b".
            String strMessage = mensaje.replace("\r\n", "-").replace("\r", "-").replace("\n", "-");
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "enviarMensaje(): " + strMessage);

            String strCmd = String.format("id=%d\r\ntp=mg\r\ni=%d\r\nu=1\r\nm=%s", EnvironmentDataClass.idMovil, 0, strMessage);

            String strCodeKey = "ENCRYPTION_KEY_PLACEHOLDER";
            String strEncripted = TorvaRoBkgService.encrypt2(strCmd, strCodeKey);
            strCmd = strEncripted + "\r\n\r\n";

            // Only a result of 1 counts as sent. Anything else records a tag of type "3" in
            // listMessages and shows both a dialog and a toast naming the current server.
            int iSendResult = TorvaRoBkgService.sendSocketAsync2(strCmd);

            if (iSendResult != 1) {
                String strMessage2 = String.format("Error enviando el mensaje: %s, por favor verificar. Servidor actual: %d", strMessage, EnvironmentDataClass.currentServer);

                TagTorvaRo t = new TagTorvaRo("3", strMessage2);
                EnvironmentDataClass.listMessages.AddTag(t);

                EnvironmentDataClass.ShowDialog(this, strMessage2);
                Toast.makeText(this, strMessage2, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Mensaje enviado ok: " + strMessage, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "enviarMensajeDirect2() Exception: " + ex.getMessage());
        }
    }

    //============================================================================================================================
    private void ShowDialog(String message) {
        // A non-cancelable message with an OK button; the rate-limit refusal and the
        // confirmation-code mismatch use it.
        try {

            AlertDialog alertDialog = new AlertDialog.Builder(ServiceActivity1.this).create();
            alertDialog.setCancelable(false);
            // Setting Dialog Message
            alertDialog.setMessage(message);

            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.show();
        } catch (Exception ex) {
            EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity ShowDialog() Exception: " + ex.getMessage());
        }
    }


    //============================================================================================================================
    public void onAcepta(View view) {
        // Acts only in state 0. Both timers are cancelled first, so the one-shot timeout cannot
        // reject the offer while it is being accepted. The screen then closes whatever
        // processActivityResult(1) returns.
        try {

            if (EnvironmentDataClass.currentServiceDispatched.state == 0) {
                if (timer != null) {
                    timer.cancel();
                }

                if (timer2 != null) {
                    timer2.cancel();
                }

                processActivityResult(1);

                CloseActivity();
            }

        } catch (Exception ex) {
            EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity onAcepta() Exception: " + ex.getMessage());
        }
    }

    //============================================================================================================================
    private void AlertDialogConfirmar() {
        // With bOmitirMensajesConfirmacion positive, the yes/no step is skipped and result 4 is
        // sent directly. In state 1, processActivityResult(4) returns 0 after starting
        // task_ServicioABordo, so the screen then closes from that task rather than from here.
        try {

            // Skip the confirmation dialog
            if (EnvironmentDataClass.bOmitirMensajesConfirmacion > 0) {
                if (processActivityResult(4) == 1) {
                    CloseActivity();
                }

                return;
            }

            new AlertDialog.Builder(ServiceActivity1.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Confirmación del servicio:").setMessage("Desea confirmar el servicio?" + "\r\n")
                    .setNegativeButton("Volver", null).setPositiveButton("Si", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    try {
                        if (processActivityResult(4) == 1) {
                            CloseActivity();
                        }
                    } catch (Throwable t) {
                    }
                }
            }).show();
        } catch (Exception e) {
            EnvironmentDataClass.ShowDialog2(this, e.getMessage(), false);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "setInternalState() Exception: " + e.getMessage());
        }
    }

    //============================================================================================================================
    private void AlertDialogCancelar() {
        // "No gracias" sends cancel reason 120 and "Si por favor" sends 999. Both fall in
        // processActivityResult's branch for codes from 110 up, which puts the code in the r field
        // of the tp=pc command.
        try {
            new AlertDialog.Builder(ServiceActivity1.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Por favor lea atentamente:").setMessage("Ha seleccionado la opción de cancelar el servicio." +
                    "\nEs necesario enviar otro móvil para atender al usuario?")
                    .setNegativeButton("No gracias", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            try {
                                CloseActivity(120, true);
                            } catch (Throwable t) {
                            }
                        }
                    }).setPositiveButton("Si por favor", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    try {
                        CloseActivity(999, true);
                    } catch (Throwable t) {
                    }
                }
            }).show();
        } catch (Exception e) {
            EnvironmentDataClass.ShowDialog2(this, e.getMessage(), false);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "setInternalState() Exception: " + e.getMessage());
        }
    }

    //============================================================================================================================
    private void AlertDialogCancelar2() {
        // Two-step cancel used when cancel options are off but stopping is allowed. "Volver" does
        // nothing, and "Si" sends reason 120 through CloseActivity(120, true).
        try {
            new AlertDialog.Builder(ServiceActivity1.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Por favor lea atentamente:").setMessage("Ha seleccionado la opción de cancelar el servicio. Es posible que la Central aplique bloqueos por usar esta opción." +
                    "\n\n" +
                    "Desea Continuar?")
                    .setNegativeButton("Volver", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    }).setPositiveButton("Si", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    try {
                        CloseActivity(120, true);
                    } catch (Throwable t) {
                    }
                }
            }).show();
        } catch (Exception e) {
            EnvironmentDataClass.ShowDialog2(this, e.getMessage(), false);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "setInternalState() Exception: " + e.getMessage());
        }
    }

    //============================================================================================================================
    public void onRechaza(View view) {
        // In state 1 the button is an options or cancel entry, guarded by
        // bISPermitirCancelarServicio and minTimeToOptions. In any other state it rejects
        // directly, cancelling both timers before processActivityResult(2) so the timeout cannot
        // fire during the rejection.
        try {

            if (EnvironmentDataClass.currentServiceDispatched.state == 1) {

                if (EnvironmentDataClass.bISPermitirCancelarServicio <= 0) {
                    AlertDialog("Aviso: ", "No puede Cancelar servicios. En su defecto intente utilizar la opción de Reemplazo o contacte con el Administrador del Servicio. Gracias.", false);
                    return;
                }

                Calendar currDateTime = Calendar.getInstance();

                long tSpan = Math.abs(currDateTime.getTimeInMillis() - EnvironmentDataClass.currentServiceDispatched.creationDate.getTimeInMillis());
                // Example: with minTimeToOptions at 60, a tap 45 s after creation gives 45000, at
                // most 60000, so the options stay locked.
                if (tSpan <= (EnvironmentDataClass.minTimeToOptions * 1000)) {
                    AlertDialog("Aviso: ", "No puede utilizar opciones para este servicio si no ha cumplido el tiempo mínimo (" + String.valueOf(EnvironmentDataClass.minTimeToOptions) + " segs). Gracias.", false);
                    return;
                }

                if (!EnvironmentDataClass.bAllowCancelOptionsService && EnvironmentDataClass.bAllowOnStopService) {
                    AlertDialogCancelar2();
                } else {
                    Button btn = findViewById(R.id.button_rechaza);
                    openContextMenu(btn);
                }

            } else {
                if (timer != null) {
                    timer.cancel();
                }

                if (timer2 != null) {
                    timer2.cancel();
                }

                processActivityResult(2);
                CloseActivity();
            }
        } catch (Exception ex) {
            EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity onRechaza() Exception: " + ex.getMessage());
        }
    }

    //============================================================================================================================
    public void onVerificar(View view) {
        // Sends result 3 after a minimum time that depends on alFrente: minTimeToConfirmAlFrente
        // while it is not positive, minTimeToL500 once it is. Timers are cancelled and the screen
        // closes only when processActivityResult returns 1. The tp=pu path returns 0 because it
        // hands over to task_ServicioAlFrente.
        try {

            // Verificar al frente no se puede hacer si el tiempo es menor a un minimo.
            if (EnvironmentDataClass.currentServiceDispatched.state == 1 && EnvironmentDataClass.currentServiceDispatched.alFrente <= 0) {
                Calendar currDateTime = Calendar.getInstance();
                long tSpan = Math.abs(currDateTime.getTimeInMillis() - EnvironmentDataClass.currentServiceDispatched.creationDate.getTimeInMillis());
                // This gate refuses a tSpan equal to the limit, while the one below, with <, lets
                // it pass. With both limits at 60, a tap at exactly 60000 ms is refused here but
                // allowed there.
                if (tSpan <= (EnvironmentDataClass.minTimeToConfirmAlFrente * 1000)) {
                    AlertDialog("Aviso: ", "No puede utilizar ésta opción si no ha cumplido el tiempo mínimo (" + String.valueOf(EnvironmentDataClass.minTimeToConfirmAlFrente) + " segs). Gracias.", false);
                    return;
                }
            } else if (EnvironmentDataClass.currentServiceDispatched.state == 1 && EnvironmentDataClass.currentServiceDispatched.alFrente > 0) {
                Calendar currDateTime = Calendar.getInstance();

                // Al Frente no se puede hacer Linea si el tiempo es menor a un minimo...
                long tSpan = Math.abs(currDateTime.getTimeInMillis() - EnvironmentDataClass.currentServiceDispatched.creationDate.getTimeInMillis());
                if (tSpan < (EnvironmentDataClass.minTimeToL500 * 1000)) {
                    AlertDialog("Aviso: ", "No puede utilizar ésta opción si no ha cumplido el tiempo mínimo de servicio (" + String.valueOf(EnvironmentDataClass.minTimeToL500) + " segs). Gracias.", false);
                    return;
                }
            }

            if (processActivityResult(3) == 1) {
                if (timer != null) {
                    timer.cancel();
                }

                if (timer2 != null) {
                    timer2.cancel();
                }

                CloseActivity();
            }

        } catch (Exception ex) {
            EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity onVerificar() Exception: " + ex.getMessage());
        }
    }

    //============================================================================================================================
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // Inflates context_serviceoptions for the reject button and activity_mapsoptions for
        // btn_Waze; any other view gets only the base items.
        try {
            super.onCreateContextMenu(menu, v, menuInfo);
            MenuInflater menuIn = getMenuInflater();

            switch (v.getId()) {

                case R.id.button_rechaza:
                    menuIn.inflate(R.menu.context_serviceoptions, menu);
                    menu.setHeaderTitle("Opciones del Servicio:");
                    break;
                case R.id.btn_Waze:
                    menuIn.inflate(R.menu.activity_mapsoptions, menu);
                    menu.setHeaderTitle("Opciones de Mapas:");
                    break;
            }
        } catch (Exception ex) {
            EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity onCreateContextMenu() Exception: " + ex.getMessage());
        }
    }

    //============================================================================================================================
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Each cancel reason asks for confirmation with its own code from 110 to 124, and
        // confirming runs CloseActivity(code, true), which sends the code as r in a tp=pc command.
        // so_alfrente sends code 100, the tp=pu command. The two map items open navigation with
        // the same appType values that onWaze uses.
        boolean bHandled = true;
        try {
            switch (item.getItemId()) {


                case R.id.so_CancelaDireccionNoExiste: {
                    AlertDialog("Cancelar Servicio:", "", getText(R.string.so_CancelaDireccionNoExiste).toString(), 114, true);
                }
                break;

                case R.id.so_CancelaMascota: {
                    AlertDialog("Cancelar Servicio:", "", getText(R.string.so_CancelaMascota).toString(), 116, true);
                }
                break;

                case R.id.so_CancelaMovil: {
                    AlertDialog("Cancelar Servicio:", "", getText(R.string.so_CancelaMovil).toString(), 110, true);
                }
                break;

                case R.id.so_CancelaMovilAccidente: {
                    AlertDialog("Cancelar Servicio:", "", getText(R.string.so_CancelaMovilAccidente).toString(), 111, true);
                }
                break;

                case R.id.so_CancelaMovilFalla: {
                    AlertDialog("Cancelar Servicio:", "", getText(R.string.so_CancelaMovilFalla).toString(), 117, true);
                }
                break;

                case R.id.so_CancelaMovilObstruccionVial: {
                    AlertDialog("Cancelar Servicio:", "", getText(R.string.so_CancelaMovilObstruccionVial).toString(), 112, true);
                }
                break;

                case R.id.so_CancelaSobrecupo: {
                    AlertDialog("Cancelar Servicio:", "", getText(R.string.so_CancelaSobrecupo).toString(), 118, true);
                }
                break;

                case R.id.so_CancelaUsuario: {
                    AlertDialog("Cancelar Servicio:", "", getText(R.string.so_CancelaUsuario).toString(), 120, true);
                }
                break;

                case R.id.so_CancelaUsuarioCapacidadVehiculo: {
                    AlertDialog("Cancelar Servicio:", "", getText(R.string.so_CancelaUsuarioCapacidadVehiculo).toString(), 121, true);
                }
                break;

                case R.id.so_CancelaUsuarioEbrio: {
                    AlertDialog("Cancelar Servicio:", "", getText(R.string.so_CancelaUsuarioEbrio).toString(), 122, true);
                }
                break;

                case R.id.so_CancelaUsuarioNoAtiende: {
                    AlertDialog("Cancelar Servicio:", "", getText(R.string.so_CancelaUsuarioNoAtiende).toString(), 123, true);
                }
                break;

                case R.id.so_CancelaUsuarioOtroVehiculo: {
                    AlertDialog("Cancelar Servicio:", "", getText(R.string.so_CancelaUsuarioOtroVehiculo).toString(), 124, true);
                }
                break;

                case R.id.so_alfrente: {
                    CloseActivity(100, true);
                }
                break;

                case R.id.so_MapsGoogle: {
                    wazeMaps(1);
                }
                break;

                case R.id.so_MapsWaze: {
                    wazeMaps(0);
                }
                break;

                default:
                    bHandled = false;
                    break;
            }
        } catch (Exception ex) {
            EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity onContextItemSelected() Exception: " + ex.getMessage());
        }

        // bHandled starts true, so after an exception inside a known case the item still counts as
        // handled and super is not consulted.
        if (!bHandled) {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    //============================================================================================================================
    private void onTimerControl() {
        // Runs every second in states 1 and 3, on the UI thread. A service cleared elsewhere
        // closes the screen at the next tick. Otherwise the distance and the elapsed-time label
        // are redrawn, and the message button shows whether unread messages exist.
        try {
            if (EnvironmentDataClass.currentServiceDispatched == null) {
                CloseActivity();
                return;
            }

            // Recalculate Distance
            calculateDistance();

            Calendar currDateTime = Calendar.getInstance();
            long elapsed = currDateTime.getTimeInMillis() - EnvironmentDataClass.currentServiceDispatched.creationDate.getTimeInMillis();

            Calendar timeDifference = Calendar.getInstance();
            // The elapsed milliseconds are formatted as a time from the epoch with "mm:ss". In a
            // time zone with a whole-hour offset, 125000 ms shows "02:05". Hours are not printed,
            // so 65 minutes also shows "05:00".
            timeDifference.setTimeInMillis(elapsed);

            SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
            TextView lbl_Tiempo = findViewById(R.id.lbl_Tiempo);
            lbl_Tiempo.setText("T Actual(min): " + formatter.format(timeDifference.getTime()));

            // Example: with tiempo 10 the label turns red once elapsed / 1000 reaches 600, that is
            // at 600000 ms, and is green before.
            if (elapsed / 1000 >= EnvironmentDataClass.currentServiceDispatched.tiempo * 60) {
                lbl_Tiempo.setBackgroundColor(Color.RED);
                lbl_Tiempo.setTextColor(Color.WHITE);
            } else {
                lbl_Tiempo.setBackgroundColor(Color.GREEN);
                lbl_Tiempo.setTextColor(Color.BLACK);
            }

            // Yellow marks pending messages. Otherwise the gray color and then the default button
            // drawable are applied; the drawable comes last, so the default look wins.
            if (EnvironmentDataClass.listMessages.hasNewMessages > 0) {
                ((Button) findViewById(R.id.btn_UserMessage)).setBackgroundColor(Color.YELLOW);
            } else {
                Button button = findViewById(R.id.btn_UserMessage);
                button.setBackgroundColor(Color.LTGRAY);
                button.setBackgroundResource(android.R.drawable.btn_default);
            }


        } catch (Exception ex) {
            ex.printStackTrace();

            EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity onTimerControl() Exception: " + ex.getMessage());
        }
    }

    //============================================================================================================================
    private void onTimerCountDown() {
        // Redraws the offer countdown every 100 ms. A missing service returns without closing;
        // unlike onTimerControl, this method never calls CloseActivity.
        try {
            if (EnvironmentDataClass.currentServiceDispatched == null) {
                return;
            }

            Calendar currDateTime = Calendar.getInstance();

            // creationDate is cloned because Calendar.add changes the object it is called on;
            // adding to the shared creationDate would push the deadline forward on every tick.
            Calendar limitDateTime = (Calendar) EnvironmentDataClass.currentServiceDispatched.creationDate.clone();
            limitDateTime.add(Calendar.MILLISECOND, EnvironmentDataClass.bTimerToRejectService);
            long remaining = limitDateTime.getTimeInMillis() - currDateTime.getTimeInMillis();

            if (remaining <= 0) {
                // Clamped so a passed deadline shows zero rather than a negative time.
                remaining = 0;
            }

            Calendar timeDifference = Calendar.getInstance();
            timeDifference.setTimeInMillis(remaining);

            // Example in a time zone with a whole-hour offset: 12345 ms remaining formats as
            // "00:12:345".
            SimpleDateFormat formatter = new SimpleDateFormat("mm:ss:SSS");
            String s = formatter.format(timeDifference.getTime());
            TextView lbl_Tiempo = findViewById(R.id.lbl_Tiempo);
            lbl_Tiempo.setText(s);

            TextView lbl_Tiempo2 = findViewById(R.id.lbl_Tiempo2);
            lbl_Tiempo2.setText(s);

            // Red in the last six seconds. remaining/1000 truncates, so 5999 ms gives 5 and is red,
            // while 6000 ms gives 6 and stays green.
            if (remaining / 1000 <= 5) {
                lbl_Tiempo.setBackgroundColor(Color.RED);
                lbl_Tiempo.setTextColor(Color.WHITE);
                lbl_Tiempo2.setBackgroundColor(Color.RED);
                lbl_Tiempo2.setTextColor(Color.WHITE);
            } else {
                lbl_Tiempo.setBackgroundColor(Color.GREEN);
                lbl_Tiempo.setTextColor(Color.BLACK);
                lbl_Tiempo2.setBackgroundColor(Color.GREEN);
                lbl_Tiempo2.setTextColor(Color.BLACK);
            }

        } catch (Exception ex) {
            ex.printStackTrace();

            EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity onTimerCountDown() Exception: " + ex.getMessage());
        }
    }

    //============================================================================================================================
    public void onTimeOut() {
        // Called by the one-shot timer and by onCreate's error path. Both timers stop first. Only
        // a service still in state 0 is rejected with result 2, and the screen closes whatever the
        // state.
        try {
            // process time out
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity onTimeOut()...");

            if (timer != null) {
                timer.cancel();
            }

            if (timer2 != null) {
                timer2.cancel();
            }

            if (EnvironmentDataClass.currentServiceDispatched != null) {
                if (EnvironmentDataClass.currentServiceDispatched.state == 0) {
                    processActivityResult(2);
                }
            }

            CloseActivity();
        } catch (Exception ex) {
            ex.printStackTrace();
            EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity onTimeout() Exception: " + ex.getMessage());
        }
    }

    //============================================================================================================================
    public void CloseActivity() {
        // The shared exit point: stops both timers, cancels rejectServCF, stops the looping and
        // ringing sound through Player, then finishes. The inner try keeps a failure of
        // rejectServCF from skipping the sound stop and finish.
        try {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity CloseActivity()...");

            if (timer != null) {
                timer.cancel();
            }

            if (timer2 != null) {
                timer2.cancel();
            }

            try {
                if (EnvironmentDataClass.rejectServCF != null)
                    EnvironmentDataClass.rejectServCF.cancel();
            } catch (Exception ex) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity CloseActivity() Exception: " + ex.getMessage());
            }

            Player.stopLooping();
            Player.stopRing();

            finish();
        } catch (Exception ex) {
            EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity CloseActivity() Exception: " + ex.getMessage());
        }
    }

    //============================================================================================================================
    public void CloseActivity(int result, boolean autoClose) {
        // Runs processActivityResult(result) and closes only when autoClose is set and the result
        // is 1. Codes that start an AsyncTask return 0, so those screens close from the task on
        // success; a caller passing autoClose false never closes here.
        try {
            int iResult = processActivityResult(result);

            if (autoClose && iResult == 1) {
                CloseActivity();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //============================================================================================================================
    public void AlertDialog(String title, String message, String message2, final int result, final boolean autoClose) {

        // Confirmation for a coded action. An empty message is replaced by the standard cancel
        // warning, the body is message, a space and message2, and only the positive button runs
        // CloseActivity(result, autoClose). call passes result 0 with autoClose false, so its
        // dialogs only inform.
        try {
            if (message == "") {
                message = "Desea cancelar el servicio? Es posible que apliquen bloqueos a su móvil. El motivo es: ";
            }

            new AlertDialog.Builder(ServiceActivity1.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(title).setMessage(message + " " + message2)
                    .setNegativeButton(R.string.desc_Volver, null).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    try {
                        CloseActivity(result, autoClose);
                    } catch (Throwable t) {
                    }
                }
            }).show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //============================================================================================================================
    public void AlertDialog(String title, String message, boolean bCloseActivity) {

        // Non-cancelable notice: "Volver" only dismisses, and the positive button closes the
        // screen when bCloseActivity is true. Every call in this class passes false, so these
        // notices leave the screen open.
        try {
            new AlertDialog.Builder(ServiceActivity1.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(title).setMessage(message)
                    .setNegativeButton(R.string.desc_Volver, null).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        if (bCloseActivity) {
                            CloseActivity();
                        }
                    } catch (Throwable t) {
                    }
                }
            }).setCancelable(false).show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //============================================================================================================================
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // While the service is in state 0, Back is consumed, so the driver must accept, reject or
        // let the countdown run out. A missing service throws inside the try, and the key goes to
        // the default handling.
        try {
            if (EnvironmentDataClass.currentServiceDispatched.state == 0) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        return true;
                    case KeyEvent.KEYCODE_HOME:
                        return true;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();

            EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity onKeyDown() Exception: " + ex.getMessage());
        }

        return super.onKeyDown(keyCode, msg);
    }


    //============================================================================================================================
    protected int processActivityResult(int resultCode) {
        // Carries out one result code for the current service and returns 1 when the caller may
        // close the screen, 0 when it must stay open. A 0 means either an AsyncTask now owns the
        // outcome or the send failed. State 0 handles codes 0 to 3; state 1 handles 1 to 6, 100,
        // 101 and every code from 110 up; anything else falls through to 1 without sending.
        // Exceptions show a dialog and return 0.
        try {

            EnvironmentDataClass.debugString("InfoT@xi Satelital", "processActivityResult() resultCode: " + String.valueOf(resultCode));
            // Verificar
            if (EnvironmentDataClass.currentServiceDispatched == null) {
                // With no service there is nothing to report, so callers are told to close.
                return 1;
            }

            if (EnvironmentDataClass.currentServiceDispatched.state == 0) {

                if (resultCode == 1) {

                    // The tp=sa command carries the order id. A failed first send is retried once.
                    // Each outcome then sets state 9, switches TorvaRoBkgService to internal state
                    // 7, shows the "Acepta" notice, starts its CF timer task and calls
                    // SendServiceReConfirmation.
                    String strCmd = String.format("id=%d\r\ntp=sa\r\no=%d", EnvironmentDataClass.idMovil, EnvironmentDataClass.currentServiceDispatched.idOrder);
                    String strCodeKey = "ENCRYPTION_KEY_PLACEHOLDER";

                    String strEncripted = TorvaRoBkgService.encrypt2(strCmd, strCodeKey);
                    strCmd = strEncripted + "\r\n\r\n";

                    int iSendResult = TorvaRoBkgService.sendSocketAsync2(strCmd);

                    if (iSendResult != 1) {
                        // retry once
                        iSendResult = TorvaRoBkgService.sendSocketAsync2(strCmd);
                        if (iSendResult != 1) {
                            EnvironmentDataClass.currentServiceDispatched.state = 9;
                            TorvaRoBkgService.setInternalState(7);
                            EnvironmentDataClass.ShowDialog2(this, "Acepta", true);
                            TorvaRoBkgService.initCFTimerTask();
                            TorvaRoBkgService.SendServiceReConfirmation();
                        } else {
                            EnvironmentDataClass.currentServiceDispatched.state = 9;
                            TorvaRoBkgService.setInternalState(7);
                            EnvironmentDataClass.ShowDialog2(this, "Acepta", true);
                            TorvaRoBkgService.initCFTimerTask();
                            TorvaRoBkgService.SendServiceReConfirmation();
                        }
                    } else {
                        EnvironmentDataClass.currentServiceDispatched.state = 9;
                        TorvaRoBkgService.setInternalState(7);
                        EnvironmentDataClass.ShowDialog2(this, "Acepta", true);
                        TorvaRoBkgService.initCFTimerTask();
                        TorvaRoBkgService.SendServiceReConfirmation();
                    }
                } else if (resultCode == 2 || resultCode == 0) {
                    // Enviar rechazo
                    Calendar date = Calendar.getInstance();
                    // The rejection is logged in listMessages with the time and GPS zone before
                    // the service record is cleared below.
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                    TagTorvaRo t = new TagTorvaRo("1", formatter.format(date.getTime()) + "- Rechaza servicio en: " + EnvironmentDataClass.currentServiceDispatched.zonaGPS);
                    EnvironmentDataClass.listMessages.AddTag(t);

                    // The command reads idOrder, and the tag above reads zonaGPS, so both are
                    // built before currentServiceDispatched is cleared below. Without a location
                    // fix the position goes out as zeros. %6f means at least six wide with six
                    // decimals, and the separator is always a dot (Locale.US): 4.6 becomes
                    // 4.600000.
                    String strCmd = String.format(Locale.US, "id=%d\r\ntp=sc\r\no=%d\r\nm=%d\r\npos=%6f:%6f", EnvironmentDataClass.idMovil, EnvironmentDataClass.currentServiceDispatched != null ? EnvironmentDataClass.currentServiceDispatched.idOrder : 0L, 2
                            , EnvironmentDataClass.currentLocation != null ? EnvironmentDataClass.getLatitude() : 0.0, EnvironmentDataClass.currentLocation != null ? EnvironmentDataClass.getLongitude() : 0.0
                    );

                    String strCodeKey = "ENCRYPTION_KEY_PLACEHOLDER";
                    String strEncripted = TorvaRoBkgService.encrypt2(strCmd, strCodeKey);
                    strCmd = strEncripted + "\r\n\r\n";

                    // The service is cleared and internal state 3 is set whatever this send
                    // returns.
                    TorvaRoBkgService.sendSocketAsync2(strCmd);

                    EnvironmentDataClass.currentServiceDispatched = null;
                    TorvaRoBkgService.setInternalState(3);

                    EnvironmentDataClass.ShowDialog2(this, "Rechaza", true);
                } else if (resultCode == 3) {
                    // Verification during the offer sends two commands: a tp=mt text naming the
                    // service zone and currentPolygon's name, then tp=sv with m=3 and the
                    // position. currentPolygon must be set; otherwise the exception returns 0 with
                    // a dialog before anything is sent or cleared.
                    Calendar date = Calendar.getInstance();
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                    TagTorvaRo t = new TagTorvaRo("1", formatter.format(date.getTime()) + "- Rechazó/Verificación servicio en: " + EnvironmentDataClass.currentServiceDispatched.zonaGPS);
                    EnvironmentDataClass.listMessages.AddTag(t);

                    String strMessage = String.format("Solicita Verificar servicio: " + EnvironmentDataClass.currentServiceDispatched.zonaGPS + ", Movil ubicado en: " + EnvironmentDataClass.currentPolygon.nombre);
                    String strCmd = String.format("id=%d\r\ntp=mt\r\ni=%d\r\nm=%s", EnvironmentDataClass.idMovil, 0, strMessage);
                    String strCodeKey = "ENCRYPTION_KEY_PLACEHOLDER";
                    String strEncripted = TorvaRoBkgService.encrypt2(strCmd, strCodeKey);
                    strCmd = strEncripted + "\r\n\r\n";
                    TorvaRoBkgService.sendSocketAsync2(strCmd);

                    strCmd = String.format(Locale.US, "id=%d\r\ntp=sv\r\no=%d\r\nm=%d\r\npos=%6f:%6f", EnvironmentDataClass.idMovil, EnvironmentDataClass.currentServiceDispatched.idOrder, 3
                            , EnvironmentDataClass.getLatitude(), EnvironmentDataClass.getLongitude());
                    strCodeKey = "ENCRYPTION_KEY_PLACEHOLDER";
                    strEncripted = TorvaRoBkgService.encrypt2(strCmd, strCodeKey);
                    strCmd = strEncripted + "\r\n\r\n";
                    TorvaRoBkgService.sendSocketAsync2(strCmd);

                    EnvironmentDataClass.currentServiceDispatched = null;
                    TorvaRoBkgService.setInternalState(3);

                    EnvironmentDataClass.ShowDialog2(this, "Verificar", true);
                }
            } else if (EnvironmentDataClass.currentServiceDispatched.state == 1) {
                if (resultCode == 1) {
                    // tp=pa with k=0 and a fresh ack id, sent by task_ServicioABordo.
                    EnvironmentDataClass.ShowDialog2(this, "Servicio Confirmado", true);

                    // The same id goes into the ack field of the command and to sendSocketSync in
                    // the task.
                    int uniqueId = TorvaRoBkgService.GetUniqueId();
                    // Send info to Central
                    String strCmd = String.format(Locale.US, "id=%d\r\ntp=pa\r\npos=%6f:%6f\r\nk=%d\r\nack=%d\r\no=%d\r\n", EnvironmentDataClass.idMovil, EnvironmentDataClass.getLatitude(), EnvironmentDataClass.getLongitude(), 0, uniqueId, EnvironmentDataClass.currentServiceDispatched.idOrder);

                    String strCodeKey = "ENCRYPTION_KEY_PLACEHOLDER";
                    String strEncripted = TorvaRoBkgService.encrypt2(strCmd, strCodeKey);
                    strCmd = strEncripted + "\r\n\r\n";

                    ProgressDialog progress = new ProgressDialog(this);
                    progress.setMessage("Un momento por favor ...");
                    progress.setTitle("Procesando solicitud");
                    progress.setCancelable(false);
                    // Returns 0 right after starting the task, so the caller keeps the screen
                    // open; the task closes it on success or shows a retry notice on failure.
                    new task_ServicioABordo(progress, strCmd, uniqueId).execute();

                    return 0;
                } else if (resultCode == 2) {
                    // Cancel without a reason: tp=pc without an r field, handled by
                    // task_ServicioCancelado, which clears the service on success.
                    EnvironmentDataClass.ShowDialog2(this, "Servicio Cancelado", true);
                    int uniqueId = TorvaRoBkgService.GetUniqueId();
                    String strCmd = String.format(Locale.US, "id=%d\r\ntp=pc\r\npos=%6f:%6f\r\nack=%d\r\no=%d\r\n", EnvironmentDataClass.idMovil, EnvironmentDataClass.getLatitude(), EnvironmentDataClass.getLongitude(), uniqueId, EnvironmentDataClass.currentServiceDispatched.idOrder);
                    String strCodeKey = "ENCRYPTION_KEY_PLACEHOLDER";
                    String strEncripted = TorvaRoBkgService.encrypt2(strCmd, strCodeKey);
                    strCmd = strEncripted + "\r\n\r\n";

                    ProgressDialog progress = new ProgressDialog(this);
                    progress.setMessage("Un momento por favor ...");
                    progress.setTitle("Procesando solicitud");
                    progress.setCancelable(false);
                    new task_ServicioCancelado(progress, strCmd, uniqueId).execute();

                    return 0;

                } else if (resultCode == 3) {
                    // With alFrente positive, result 3 sends tp=pl and then the current position,
                    // and a failed send keeps the screen with a notice. Otherwise the code becomes
                    // 100 and 0 is returned, so onVerificar does not close.
                    if (EnvironmentDataClass.currentServiceDispatched.alFrente > 0) {
                        EnvironmentDataClass.ShowDialog2(this, "Solicita Linea al Usuario", true);

                        String strCmd = String.format("id=%d\r\ntp=pl\r\no=%d", EnvironmentDataClass.idMovil, EnvironmentDataClass.currentServiceDispatched.idOrder);
                        String strCodeKey = "ENCRYPTION_KEY_PLACEHOLDER";
                        String strEncripted = TorvaRoBkgService.encrypt2(strCmd, strCodeKey);
                        strCmd = strEncripted + "\r\n\r\n";
                        int iSendResult = TorvaRoBkgService.sendSocketAsync2(strCmd);
                        if (iSendResult != 1) {
                            AlertDialog("Aviso: ", "No existe comunicación con el servidor, por favor intente nuevamente. Gracias", false);
                            return 0;
                        }

                        // Send Current Position
                        TorvaRoBkgService.sendPositionToCentral(false, EnvironmentDataClass.currentLocation);
                    } else {
                        CloseActivity(100, true);
                        return 0;
                    }
                } else if (resultCode == 4) {
                    // Identical to result 1 except that k is 1.
                    EnvironmentDataClass.ShowDialog2(this, "HR Confirmado con Codigo de seguridad", true);

                    int uniqueId = TorvaRoBkgService.GetUniqueId();
                    // Send info to Central
                    String strCmd = String.format(Locale.US, "id=%d\r\ntp=pa\r\npos=%6f:%6f\r\nk=%d\r\nack=%d\r\no=%d\r\n", EnvironmentDataClass.idMovil, EnvironmentDataClass.getLatitude(), EnvironmentDataClass.getLongitude(), 1, uniqueId, EnvironmentDataClass.currentServiceDispatched.idOrder);

                    String strCodeKey = "ENCRYPTION_KEY_PLACEHOLDER";
                    String strEncripted = TorvaRoBkgService.encrypt2(strCmd, strCodeKey);
                    strCmd = strEncripted + "\r\n\r\n";

                    ProgressDialog progress = new ProgressDialog(this);
                    progress.setMessage("Un momento por favor ...");
                    progress.setTitle("Procesando solicitud");
                    progress.setCancelable(false);
                    new task_ServicioABordo(progress, strCmd, uniqueId).execute();

                    return 0;
                } else if (resultCode == 5) {
                    // The same command as result 1, with k=0.
                    EnvironmentDataClass.ShowDialog2(this, "HR sin Codigo de seguridad", true);


                    int uniqueId = TorvaRoBkgService.GetUniqueId();
                    // Send info to Central
                    String strCmd = String.format(Locale.US, "id=%d\r\ntp=pa\r\npos=%6f:%6f\r\nk=%d\r\nack=%d\r\no=%d\r\n", EnvironmentDataClass.idMovil, EnvironmentDataClass.getLatitude(), EnvironmentDataClass.getLongitude(), 0, uniqueId, EnvironmentDataClass.currentServiceDispatched.idOrder);

                    String strCodeKey = "ENCRYPTION_KEY_PLACEHOLDER";
                    String strEncripted = TorvaRoBkgService.encrypt2(strCmd, strCodeKey);
                    strCmd = strEncripted + "\r\n\r\n";

                    ProgressDialog progress = new ProgressDialog(this);
                    progress.setMessage("Un momento por favor ...");
                    progress.setTitle("Procesando solicitud");
                    progress.setCancelable(false);
                    new task_ServicioABordo(progress, strCmd, uniqueId).execute();

                    return 0;
                } else if (resultCode == 6) {
                    // Delegates to onCallToCentral(2), whose 1, 0 or -1 becomes this method's
                    // return value.
                    return onCallToCentral(2);
                } else if (resultCode == 100) { // enviar a Central al Frente
                    // tp=pu with the position, sent by task_ServicioAlFrente, which sets alFrente
                    // to 1 on success.
                    EnvironmentDataClass.ShowDialog2(this, "Móvil al frente", true);

                    int uniqueId = TorvaRoBkgService.GetUniqueId();
                    String strCmd = String.format(Locale.US, "id=%d\r\ntp=pu\r\npos=%6f:%6f\r\nack=%d\r\no=%d", EnvironmentDataClass.idMovil, EnvironmentDataClass.getLatitude(), EnvironmentDataClass.getLongitude(), uniqueId, EnvironmentDataClass.currentServiceDispatched.idOrder);

                    String strCodeKey = "ENCRYPTION_KEY_PLACEHOLDER";
                    String strEncripted = TorvaRoBkgService.encrypt2(strCmd, strCodeKey);
                    strCmd = strEncripted + "\r\n\r\n";

                    ProgressDialog progress = new ProgressDialog(this);
                    progress.setMessage("Un momento por favor ...");
                    progress.setTitle("Procesando solicitud");
                    progress.setCancelable(false);
                    new task_ServicioAlFrente(progress, strCmd, uniqueId).execute();

                    return 0;
                } else if (resultCode == 101) { // solicitar verificar direccion
                    // tp=pd is sent directly; on success the method returns 1 below and the
                    // service stays unchanged.
                    EnvironmentDataClass.ShowDialog2(this, "Móvil solicita verificar dirección", true);

                    String strCmd = String.format(Locale.US, "id=%d\r\ntp=pd\r\npos=%6f:%6f\r\no=%d", EnvironmentDataClass.idMovil, EnvironmentDataClass.getLatitude(), EnvironmentDataClass.getLongitude(), EnvironmentDataClass.currentServiceDispatched.idOrder);
                    String strCodeKey = "ENCRYPTION_KEY_PLACEHOLDER";
                    String strEncripted = TorvaRoBkgService.encrypt2(strCmd, strCodeKey);
                    strCmd = strEncripted + "\r\n\r\n";
                    int iSendResult = TorvaRoBkgService.sendSocketAsync2(strCmd);
                    if (iSendResult != 1) {
                        AlertDialog("Aviso: ", "No existe comunicación con el servidor, por favor intente nuevamente. Gracias", false);
                        return 0;
                    }

                } else if (resultCode >= 110) { // servicio cancelado con motivo
                    // Cancellation with a reason. Codes 110 to 124 from the options menu and 120
                    // or 999 from the cancel dialogs land here and go out as r. 100 and 101 are
                    // tested earlier, so they never reach this branch.
                    EnvironmentDataClass.ShowDialog2(this, "Móvil cancela el servicio", true);

                    int uniqueId = TorvaRoBkgService.GetUniqueId();
                    String strCmd = String.format(Locale.US, "id=%d\r\ntp=pc\r\npos=%6f:%6f\r\nr=%d\r\nack=%d\r\no=%d", EnvironmentDataClass.idMovil, EnvironmentDataClass.getLatitude(), EnvironmentDataClass.getLongitude(), resultCode, uniqueId, EnvironmentDataClass.currentServiceDispatched.idOrder);
                    String strCodeKey = "ENCRYPTION_KEY_PLACEHOLDER";
                    String strEncripted = TorvaRoBkgService.encrypt2(strCmd, strCodeKey);
                    strCmd = strEncripted + "\r\n\r\n";

                    ProgressDialog progress = new ProgressDialog(this);
                    progress.setMessage("Un momento por favor ...");
                    progress.setTitle("Procesando solicitud");
                    progress.setCancelable(false);
                    new task_ServicioCancelado(progress, strCmd, uniqueId).execute();

                    return 0;
                }
            }

            // Reached by every state-0 code, by the direct sends of results 3 and 101 in state 1,
            // by unmatched codes, and by states other than 0 and 1.
            return 1;
        } catch (Exception ex) {
            EnvironmentDataClass.ShowDialog2(this, ex.getMessage(), false);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "onActivityResult() Exception: " + ex.getMessage());
            return 0;
        }
    }

    //============================================================================================================================
    public class task_ServicioABordo extends AsyncTask<Void, Void, Void> {

        /**
         * Sends a tp=pa command and waits for the reply off the UI thread. onPreExecute shows the
         * non-cancelable progress, and doInBackground stores sendSocketSync's result in iRet.
         * onPostExecute runs back on the UI thread and acts only when iRet is 1; iRet stays 0
         * until the send returns.
         */
        ProgressDialog progress;
        String strData;
        int iuniqueID;
        int iRet = 0;

        public task_ServicioABordo(ProgressDialog progress, String strData, int iuniqueID) {
            this.progress = progress;
            this.strData = strData;
            this.iuniqueID = iuniqueID;
        }

        @Override
        public void onPreExecute() {
            progress.show();
        }

        @Override
        public void onPostExecute(final Void unused) {
            progress.dismiss();
            if (iRet == 1) {
                // Services of type "2" and services with r1 "1" move to state 3 with internal
                // state 11. Every other service is settled by processVale, which also closes the
                // screen.
                if (EnvironmentDataClass.currentServiceDispatched.tipoServicio.equalsIgnoreCase("2") || EnvironmentDataClass.currentServiceDispatched.r1.equalsIgnoreCase("1")) {
                    // Mantener servicio hasta que se notifique a Central que ya se entrego el paquete
                    EnvironmentDataClass.currentServiceDispatched.state = 3;
                    TorvaRoBkgService.setInternalState(11);
                } else {
                    processVale();
                }

                CloseActivity();
            } else {
                // On failure the screen stays open with a notice, so the driver can repeat the
                // action.
                AlertDialog("Aviso: ", "No existe comunicación con el servidor, por favor intente nuevamente. Gracias", false);
            }
        }

        @Override
        protected Void doInBackground(Void... unused) {
            iRet = TorvaRoBkgService.sendSocketSync(strData, iuniqueID);
            return null;
        }
    }

    //============================================================================================================================
    public class task_ServicioCancelado extends AsyncTask<Void, Void, Void> {

        /**
         * Same send-and-wait pattern as task_ServicioABordo. Success clears the service, sets
         * internal state 3 and closes; failure leaves everything unchanged and shows a notice.
         */
        ProgressDialog progress;
        String strData;
        int iuniqueID;
        int iRet = 0;

        public task_ServicioCancelado(ProgressDialog progress, String strData, int iuniqueID) {
            this.progress = progress;
            this.strData = strData;
            this.iuniqueID = iuniqueID;
        }

        @Override
        public void onPreExecute() {
            progress.show();
        }

        @Override
        public void onPostExecute(final Void unused) {
            progress.dismiss();

            if (iRet == 1) {
                EnvironmentDataClass.currentServiceDispatched = null;
                TorvaRoBkgService.setInternalState(3);
                CloseActivity();
            } else {
                AlertDialog("Aviso: ", "No existe comunicación con el servidor, por favor intente nuevamente. Gracias", false);
            }
        }

        @Override
        protected Void doInBackground(Void... unused) {
            iRet = TorvaRoBkgService.sendSocketSync(strData, iuniqueID);
            return null;
        }
    }


    //============================================================================================================================
    public class task_ServicioAlFrente extends AsyncTask<Void, Void, Void> {

        /**
         * Same pattern. Success sets alFrente to 1 and internal state 10 before closing, so the
         * next build of the screen shows the "LINEA" role on the verify button.
         */
        ProgressDialog progress;
        String strData;
        int iuniqueID;
        int iRet = 0;

        public task_ServicioAlFrente(ProgressDialog progress, String strData, int iuniqueID) {
            this.progress = progress;
            this.strData = strData;
            this.iuniqueID = iuniqueID;
        }

        @Override
        public void onPreExecute() {
            progress.show();
        }

        @Override
        public void onPostExecute(final Void unused) {
            progress.dismiss();

            if (iRet == 1) {
                EnvironmentDataClass.currentServiceDispatched.alFrente = 1;
                TorvaRoBkgService.setInternalState(10);
                CloseActivity();
            } else {
                AlertDialog("Aviso: ", "No existe comunicación con el servidor, por favor intente nuevamente. Gracias", false);
            }
        }

        @Override
        protected Void doInBackground(Void... unused) {
            iRet = TorvaRoBkgService.sendSocketSync(strData, iuniqueID);
            return null;
        }
    }

    //============================================================================================================================
    public class task_ServicioCompletado extends AsyncTask<Void, Void, Void> {

        /**
         * Task for the tp=sf finish command. On success both timers are cancelled and processVale
         * decides between state 2 and clearing the service; processVale also closes the screen.
         */
        ProgressDialog progress;
        String strData;
        int iuniqueID;
        int iRet = 0;

        public task_ServicioCompletado(ProgressDialog progress, String strData, int iuniqueID) {
            this.progress = progress;
            this.strData = strData;
            this.iuniqueID = iuniqueID;
        }

        @Override
        public void onPreExecute() {
            progress.show();
        }

        @Override
        public void onPostExecute(final Void unused) {
            progress.dismiss();

            if (iRet == 1) {
                if (timer != null) {
                    timer.cancel();
                }

                if (timer2 != null) {
                    timer2.cancel();
                }

                processVale();
            } else {
                AlertDialog("Aviso: ", "No existe comunicación con el servidor, por favor intente nuevamente. Gracias", false);
            }
        }

        @Override
        protected Void doInBackground(Void... unused) {
            iRet = TorvaRoBkgService.sendSocketSync(strData, iuniqueID);
            return null;
        }
    }

    //============================================================================================================================
    private void unlockScreen() {
        // A failure while adding the window flags is only logged, so the screen still opens.
        EnvironmentDataClass.debugString("InfoT@xi Satelital", "unlockScreen(): starting...");
        try {
            Window window = this.getWindow();

            // These flags dismiss a non-secure keyguard, show the window over the lock screen and
            // turn the screen on, so an offer can appear on a locked or sleeping device. onCreate
            // calls this before setContentView.
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } catch (Exception ex) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "unlockScreen() Exception: " + ex.getMessage());
        }
    }

    //============================================================================================================================
    public void onPassengerList(View view) {
        // Opens PassengersList through startPaxActivity; errors are reported instead of thrown.
        try {
            startPaxActivity();
        } catch (Exception ex) {
            EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity onPassengerList() Exception: " + ex.getMessage());
        }
    }

    //============================================================================================================================
    public void onWaze(View view) {
        // Offers the two navigation choices in a title-less dialog: btn_gmaps calls wazeMaps(1)
        // and btn_waze calls wazeMaps(0), each dismissing the dialog first.
        try {

            // custom dialog
            final Dialog dialog = new Dialog(this);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.opcionesmapa);

            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); // <- Makes xml background transparent
            ImageView iv = dialog.findViewById(R.id.btn_gmaps);

            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    wazeMaps(1);
                }
            });

            iv = dialog.findViewById(R.id.btn_waze);

            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    wazeMaps(0);
                }
            });


            dialog.show();

        } catch (Exception ex) {
            EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "onWaze Exception: " + ex.getMessage());
        }
    }

    //============================================================================================================================
    public void wazeMaps(int appType) {
        Uri navigationUri = null;
        Intent intentUri = null;

        try {
            String url = "";

            if (EnvironmentDataClass.currentServiceDispatched.state == 0) {
                return;
            } else if (EnvironmentDataClass.currentServiceDispatched.state == 1) {
                if (EnvironmentDataClass.currentServiceDispatched.lat != 0 && EnvironmentDataClass.currentServiceDispatched.lng != 0) {
                    navigationUri = Uri.parse("google.navigation:q=" + EnvironmentDataClass.currentServiceDispatched.lat.toString() + "," + EnvironmentDataClass.currentServiceDispatched.lng.toString());

                    url = "waze://?ll=" + EnvironmentDataClass.currentServiceDispatched.lat.toString() + "," + EnvironmentDataClass.currentServiceDispatched.lng.toString() + "&navigate=yes";
                } else {
                    // Without coordinates, a non-empty wazeAddr is preferred over address. The
                    // text is encoded with Uri.encode, so a space becomes %20.
                    if (EnvironmentDataClass.checkStringEmpty(EnvironmentDataClass.currentServiceDispatched.wazeAddr)) {
                        navigationUri = Uri.parse("google.navigation:q=" + Uri.encode(EnvironmentDataClass.currentServiceDispatched.address));
                        url = "waze://?q=" + Uri.encode(EnvironmentDataClass.currentServiceDispatched.address) + "&navigate=yes";
                    } else {
                        navigationUri = Uri.parse("google.navigation:q=" + Uri.encode(EnvironmentDataClass.currentServiceDispatched.wazeAddr));
                        url = "waze://?q=" + Uri.encode(EnvironmentDataClass.currentServiceDispatched.wazeAddr) + "&navigate=yes";
                    }
                }
            } else if (EnvironmentDataClass.currentServiceDispatched.state == 3) {
                if (EnvironmentDataClass.currentServiceDispatched.destinoLat != 0 && EnvironmentDataClass.currentServiceDispatched.destinoLong != 0) {
                    navigationUri = Uri.parse("google.navigation:q=" + EnvironmentDataClass.currentServiceDispatched.destinoLat.toString() + "," + EnvironmentDataClass.currentServiceDispatched.destinoLong.toString());

                    url = "waze://?ll=" + EnvironmentDataClass.currentServiceDispatched.destinoLat.toString() + "," + EnvironmentDataClass.currentServiceDispatched.destinoLong.toString() + "&navigate=yes";
                } else {
                    url = "waze://?q=" + Uri.encode(EnvironmentDataClass.currentServiceDispatched.destino) + "&navigate=yes";

                    navigationUri = Uri.parse("google.navigation:q=" + Uri.encode(EnvironmentDataClass.currentServiceDispatched.destino));
                }
            }

            if (appType == 0) {
                intentUri = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            } else {
                if (navigationUri != null)
                    intentUri = new Intent(Intent.ACTION_VIEW, navigationUri);
            }

            if (intentUri != null) {
                // When no app resolves the intent, the notice appears and startActivity still
                // runs. That throws ActivityNotFoundException into the catch below, which opens
                // the store page.
                if (intentUri.resolveActivity(getPackageManager()) != null) {
                    startActivity(intentUri);
                } else {
                    AlertDialog("Aviso: ", "La App seleccionado no está instalada en éste equipo", false);
                    startActivity(intentUri);
                }
            }
        } catch (Exception ex) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.waze")));
            } catch (Exception ex1) {
            }
        }
    }

    //============================================================================================================================
    public void onCancel(View view) {
        // Only state 1 with bAllowOnStopService qualifies, and only while the service is younger
        // than maxReemplazoIntervalTime seconds. Confirming sends reason 999 through
        // CloseActivity(999, true).
        try {
            if (EnvironmentDataClass.currentServiceDispatched.state == 1 && EnvironmentDataClass.bAllowOnStopService) {
                Calendar creationDate = EnvironmentDataClass.currentServiceDispatched.creationDate;
                long tSpan = Math.abs(Calendar.getInstance().getTimeInMillis() - creationDate.getTimeInMillis());
                // Example: with maxReemplazoIntervalTime at 300, a request at 299 s shows the
                // confirmation, while one at 300 s or later is refused because the test is >=.
                if (tSpan >= EnvironmentDataClass.maxReemplazoIntervalTime * 1000) {
                    AlertDialog("Aviso: ", "Ha pasado mayor tiempo que el permitido para ésta operación y por tanto ha sido desactivada por el Administrador. Por favor cumpla con el servicio. Gracias", false);
                } else {
                    AlertDialog("Solicitar reemplazo: ", "Esta opción le permite cancelar el servicio y que otro móvil pueda atender al usuario. Por favor utilice ésta opción adecuadamente.", " Desea continuar ?", 999, true);
                }
            } else {
                AlertDialog("Aviso: ", "Opción desactivada por el Administrador. Gracias", false);
            }
        } catch (Exception ex) {
            EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity onCancel() Exception: " + ex.getMessage());
        }
    }

    //============================================================================================================================
    public void onLlamarOrigen(View view) {
        // The origin and generic call buttons dial the service's telephone; the destination button
        // dials m6.
        call(0);
    }

    public void onLlamarDestino(View view) {
        call(1);
    }

    //============================================================================================================================
    public void onCall(View view) {
        call(0);
    }

    //============================================================================================================================
    public void call(int tipo) {
        // Acts only from state 1 on. bAllowOnUserCall 1 dials directly, and 2 sends a tp=pl
        // request to the central with type 2 for tipo 0 and 3 otherwise. A value of 0 or less
        // shows the disabled notice, and other positive values do nothing.
        try {
            if (EnvironmentDataClass.currentServiceDispatched.state >= 1) {
                if (EnvironmentDataClass.bAllowOnUserCall > 0) {
                    // Llamada directa desde el equipo
                    if (EnvironmentDataClass.bAllowOnUserCall == 1) {
                        String phoneNumber = (tipo == 1) ? EnvironmentDataClass.currentServiceDispatched.m6 : EnvironmentDataClass.currentServiceDispatched.telephone;
                        if (EnvironmentDataClass.checkStringEmpty(phoneNumber)) {
                            // Result 0 with autoClose false, so this dialog only informs.
                            AlertDialog("Llamar al Usuario", "No existen datos de contacto del usuario, por favor consulte con su Empresa o Administrador del servicio.", " La operacion sera cancelada", 0, false);
                        } else {
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + phoneNumber));
                            // Without CALL_PHONE, the number is kept in phoneToCall and the
                            // permission is requested with code 1000001;
                            // onRequestPermissionsResult places the call once it is granted. A
                            // denial drops the request without a message.
                            if (ContextCompat.checkSelfPermission(this,
                                    Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                phoneToCall = phoneNumber;
                                ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.CALL_PHONE},
                                        1000001);
                            } else {
                                try {
                                    startActivity(callIntent);
                                } catch (SecurityException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // En el otro caso solicitar su llamada al central
                    if (EnvironmentDataClass.bAllowOnUserCall == 2) {
                        // check interval
                        if (!bCheckRequestIntervalOnCall()) {
                            return;
                        }

                        // The interval check runs first, so a second request within 3 s is refused
                        // before anything is sent; only a 1 from onCallToCentral shows the waiting
                        // notice.
                        if (onCallToCentral((tipo == 0) ? 2 : 3) == 1) {
                            AlertDialog("Llamar al Usuario", "En un momento el sistema retornará la llamada. Por favor aguarde. Gracias.", " La operacion está en proceso", 0, false);
                        }
                    }
                } else {
                    AlertDialog("Aviso: ", "Opción desactivada por el Administrador. Gracias", false);
                }
            }
        } catch (Exception ex) {
            EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity onCall() Exception: " + ex.getMessage());
        }
    }

    //============================================================================================================================
    public int onCallToCentral(int type) {
        // Sends tp=pl with the given type and then the current position. Returns 1 when the
        // command was sent, 0 when sending failed and -1 on an exception; processActivityResult
        // passes this value on for result 6.
        try {
            // Enviar info a Central
            EnvironmentDataClass.ShowDialog2(this, "Solicita Linea al Usuario", true);

            String strCmd = String.format("id=%d\r\ntp=pl\r\ntype=%d\r\no=%d", EnvironmentDataClass.idMovil, type, EnvironmentDataClass.currentServiceDispatched.idOrder);

            String strCodeKey = "ENCRYPTION_KEY_PLACEHOLDER";
            String strEncripted = TorvaRoBkgService.encrypt2(strCmd, strCodeKey);
            strCmd = strEncripted + "\r\n\r\n";

            int iSendResult = TorvaRoBkgService.sendSocketAsync2(strCmd);

            if (iSendResult != 1) {
                AlertDialog("Aviso: ", "No existe comunicación con el servidor, por favor intente nuevamente. Gracias", false);
                return 0;
            }

            // Send Current Position
            TorvaRoBkgService.sendPositionToCentral(false, EnvironmentDataClass.currentLocation);

            return 1;

        } catch (Exception ex) {
            EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity onCallToCentral() Exception: " + ex.getMessage());
        }

        return -1;
    }

    //============================================================================================================================
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request 1000001 is handled. grantResults can be empty when the request is
        // interrupted, hence the length check before reading the first result.
        switch (requestCode) {
            case 1000001: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + phoneToCall));
                        startActivity(callIntent);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    }

    //============================================================================================================================
    public boolean bCheckRequestIntervalOnCall() {
        // A request within 3000 ms of the last accepted one returns false with a message, while an
        // accepted one records the time and returns true. Refusals do not move the timestamp:
        // after an accepted request at 0 s, a try at 2 s fails and one at 3.5 s passes. An
        // exception also returns true.
        try {
            boolean bAllowed = true;

            if (EnvironmentDataClass.lastRequestedOnCall != null) {
                Calendar curDate = Calendar.getInstance();
                long tSpan = Math.abs(curDate.getTimeInMillis() - EnvironmentDataClass.lastRequestedOnCall.getTimeInMillis());
                if (tSpan < 3000) { // 3 sec
                    bAllowed = false;
                }
            }

            if (!bAllowed) {
                ShowDialog("No puede realizar tantas solicitudes inmediatas, por favor espere un minuto antes de hacer una nueva solicitud. Gracias");
            } else {
                EnvironmentDataClass.lastRequestedOnCall = Calendar.getInstance();
                return true;
            }

        } catch (Exception ex) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "Mensajes() bCheckRequestInterval() Exception:" + ex.getMessage());
            return true;
        }

        return false;
    }


    //============================================================================================================================
    private void processVale() {
        // Runs after task_ServicioABordo or task_ServicioCompletado succeeds. With v6 other than
        // "0" and either service type "7" or a non-empty v2 or v1, the service stays, in state 2
        // under internal state 11. Otherwise it is cleared: mostrarQRCode and
        // mostrarQRCode_PonerDisponible follow tipoPago "20", internal state 12 is set, and an
        // event may be posted. Both paths close the screen.
        try {

            if (!EnvironmentDataClass.currentServiceDispatched.v6.equalsIgnoreCase("0") && (
                    EnvironmentDataClass.currentServiceDispatched.tipoServicio.equalsIgnoreCase("7") || !EnvironmentDataClass.checkStringEmpty(EnvironmentDataClass.currentServiceDispatched.v2) || !EnvironmentDataClass.checkStringEmpty(EnvironmentDataClass.currentServiceDispatched.v1)
            ))
            {
                EnvironmentDataClass.currentServiceDispatched.state = 2;
                TorvaRoBkgService.setInternalState(11);

            } else {
                // Guardo el estado del servicio...
                int iState = EnvironmentDataClass.currentServiceDispatched.state;
                // The state and tipoPago are read before currentServiceDispatched is set to null,
                // because the notification test below needs them afterwards.
                String strTipoPago = EnvironmentDataClass.currentServiceDispatched.tipoPago;
                if (strTipoPago.equalsIgnoreCase("20")) {
                    EnvironmentDataClass.mostrarQRCode = 1;
                    EnvironmentDataClass.mostrarQRCode_PonerDisponible = 1;
                } else {
                    EnvironmentDataClass.mostrarQRCode = 0;
                    EnvironmentDataClass.mostrarQRCode_PonerDisponible = 0;
                }

                EnvironmentDataClass.currentServiceDispatched = null;
                TorvaRoBkgService.setInternalState(12);

                // el servicio acabo de comenzar, no los notifico...
                if (iState != 1 && !strTipoPago.equalsIgnoreCase("20")) {
                    // A service settled straight from state 1 by task_ServicioABordo posts
                    // nothing, and neither does tipoPago "20". Others, such as one finished from
                    // state 3, post a locally built event with tp=st and s=1 through
                    // notifyDataReceived.
                    InfoEventArgs e1 = new InfoEventArgs();
                    e1.listaMensajes.add(new TagTorvaRo("tp", "st"));
                    e1.listaMensajes.add(new TagTorvaRo("s", "1"));
                    TorvaRoBkgService.notifyDataReceived(e1);
                }
            }

            CloseActivity();

        } catch (Exception ex) {
            EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity processVale() Exception: " + ex.getMessage());
        }
    }

    //============================================================================================================================
    public void onUserMessage(View view) {
        // Opens Mensajes only in state 1; the "id" extra is "2" when bAllowOnUserMessage is
        // positive and "1" otherwise.
        Intent intent = null;
        try {
            if (EnvironmentDataClass.currentServiceDispatched.state == 1) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "onUserMessage()");

                if (EnvironmentDataClass.bAllowOnUserMessage > 0) {
                    // Call activity MessageInput
                    intent = new Intent(this, Mensajes.class);
                    intent.putExtra("id", "2");
                    startActivity(intent);
                } else {
                    intent = new Intent(this, Mensajes.class);
                    intent.putExtra("id", "1");
                    startActivity(intent);
                }
            }
        } catch (Exception ex) {
            EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity onMessage() Exception: " + ex.getMessage());
        }
    }

    //============================================================================================================================
    private void calculateDistance() {

        // Shows the straight-line distance from the current fix to the service's lat and lng. It
        // shows "N/D" on gray when the service or the fix is missing or either coordinate is zero.
        // Location.distanceTo returns meters.
        try {

            EnvironmentDataClass.debugString("InfoT@xi Satelital", "calculateDistance ... ");

            if (EnvironmentDataClass.currentServiceDispatched == null || EnvironmentDataClass.currentLocation == null || EnvironmentDataClass.currentServiceDispatched.lat == 0 || EnvironmentDataClass.currentServiceDispatched.lng == 0) {
                TextView lbl_Distance = findViewById(R.id.lbl_Distance);
                lbl_Distance.setText("N/D");

                lbl_Distance.setBackgroundColor(Color.LTGRAY);
                lbl_Distance.setTextColor(Color.BLACK);
            } else {
                // calculate distance
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "calculateDistance ... currentLocation: " + EnvironmentDataClass.currentLocation.toString());

                String strdistance = "";
                float distance = 0;
                Location destinationLocation = new Location(LocationManager.GPS_PROVIDER);
                destinationLocation.setLongitude(EnvironmentDataClass.currentServiceDispatched.lng);
                destinationLocation.setLatitude(EnvironmentDataClass.currentServiceDispatched.lat);
                destinationLocation.setAccuracy(0);

                EnvironmentDataClass.debugString("InfoT@xi Satelital", "calculateDistance ... destinationLocation: " + destinationLocation.toString());

                distance = EnvironmentDataClass.currentLocation.distanceTo(destinationLocation);
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "calculateDistance ... distance(m): " + String.valueOf(distance));

                // Below 1000 m, whole meters are shown: 842.7 gives "842m". Up to 9999 m the value
                // in km is cut to three characters, so 2345 m gives 2.345 and "2.3Km", and 9998 m
                // gives "9.9Km". From 9999 m on it reads "10+Km".
                if (distance < 1000) { // Redondear a los metros
                    strdistance = String.valueOf((int) distance) + "m";
                } else if (distance < 9999) {
                    distance = (distance) / 1000;
                    strdistance = String.valueOf(distance);
                    strdistance = strdistance.substring(0, 3);
                    strdistance += "Km";
                } else {
                    strdistance = "10+Km";
                }

                TextView lbl_Distance = findViewById(R.id.lbl_Distance);
                lbl_Distance.setText(strdistance);

                lbl_Distance.setBackgroundColor(Color.CYAN);
                lbl_Distance.setTextColor(Color.BLACK);
            }

        } catch (Exception ex) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "calculateDistance() error: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    //============================================================================================================================
    private void startPaxActivity() {
        // Request code 15 identifies results coming back from PassengersList.
        try {
            Intent intent = new Intent(this, PassengersList.class);
            startActivityForResult(intent, 15);
        } catch (Exception ex) {
            EnvironmentDataClass.ShowDialog2(this, ex.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "startPaxActivity() Exception: " + ex.getMessage());
        }
    }

    //============================================================================================================================
    public void finalizarServicioObservacion() {
        // Finish flow with a free-text observation. After the minTimeToConfirmMensajeria gate, the
        // driver types a note, which is sent first as a text message and then inside the tp=sf
        // command handled by task_ServicioCompletado. An empty note is written as "Ninguna".
        try {

            // The progress dialog is made before the input dialog so the OK handler can hand it to
            // the task; it appears only when the task starts.
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage("Un momento por favor ...");
            progress.setTitle("Procesando solicitud");
            progress.setCancelable(false);

            Calendar currDateTime = Calendar.getInstance();
            long tSpan = Math.abs(currDateTime.getTimeInMillis() - EnvironmentDataClass.currentServiceDispatched.creationDate.getTimeInMillis());
            if (tSpan <= (EnvironmentDataClass.minTimeToConfirmMensajeria * 1000)) {
                AlertDialog("Aviso: ", "No puede confirmar este servicio si no ha cumplido el tiempo mínimo de Entrega (" + String.valueOf(EnvironmentDataClass.minTimeToConfirmMensajeria) + " segs). Gracias.", false);
            } else {

                LayoutInflater li = LayoutInflater.from(context);
                View promptsView = li.inflate(R.layout.solicitarservice, null);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        context);
                alertDialogBuilder.setView(promptsView);

                final EditText userInput = promptsView
                        .findViewById(R.id.editTextObservacion);

                // set dialog message
                alertDialogBuilder
                        .setCancelable(true)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // get user input
                                        String value = userInput.getText().toString();
                                        String mensaje = "";

                                        if (EnvironmentDataClass.currentServiceDispatched.tipoServicio.equalsIgnoreCase("2")) {
                                            mensaje = "Mensajería completada, Observación: " + (EnvironmentDataClass.checkStringEmpty(value) ? "Ninguna" : value);
                                        } else {
                                            mensaje = "Servicio Finalizado, Observación: " + (EnvironmentDataClass.checkStringEmpty(value) ? "Ninguna" : value);
                                        }

                                        enviarMensajeDirect2(mensaje);

                                        int uniqueId = TorvaRoBkgService.GetUniqueId();
                                        // Send info to Central
                                        String strCmd = String.format(Locale.US, "id=%d\r\ntp=sf\r\npos=%6f:%6f\r\nk=%d\r\nack=%d\r\nm=%s\r\no=%d\r\n",
                                                EnvironmentDataClass.idMovil, EnvironmentDataClass.getLatitude(), EnvironmentDataClass.getLongitude(), 0, uniqueId, mensaje, EnvironmentDataClass.currentServiceDispatched.idOrder);

                                        String strCodeKey = "ENCRYPTION_KEY_PLACEHOLDER";
                                        String strEncripted = TorvaRoBkgService.encrypt2(strCmd, strCodeKey);
                                        strCmd = strEncripted + "\r\n\r\n";

                                        new task_ServicioCompletado(progress, strCmd, uniqueId).execute();
                                    }
                                })
                        .setNegativeButton("Volver",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            EnvironmentDataClass.ShowDialog2(this, ex.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "startPaxActivity() Exception: " + ex.getMessage());
        }
    }

    //============================================================================================================================
    public void finalizarServicioTarifa() {
        // Finish entry point for state 3. After the minimum time, it runs finalizarServicio
        // directly when bOmitirMensajesConfirmacion is positive, and otherwise after a yes/no
        // confirmation.
        try {

            Calendar currDateTime = Calendar.getInstance();
            long tSpan = Math.abs(currDateTime.getTimeInMillis() - EnvironmentDataClass.currentServiceDispatched.creationDate.getTimeInMillis());
            // The same gate as the observation flow: with minTimeToConfirmMensajeria at 60, a tap
            // at exactly 60 s is refused.
            if (tSpan <= (EnvironmentDataClass.minTimeToConfirmMensajeria * 1000)) {
                AlertDialog("Aviso: ", "No puede confirmar este servicio si no ha cumplido el tiempo mínimo de Entrega (" + String.valueOf(EnvironmentDataClass.minTimeToConfirmMensajeria) + " segs). Gracias.", false);
            } else {
                if (EnvironmentDataClass.bOmitirMensajesConfirmacion > 0) {
                    finalizarServicio();
                } else {
                    new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Confirmación del servicio:").setMessage("Desea confirmar el servicio?" + "\r\n")

                            .setNegativeButton("Volver", null).setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            finalizarServicio();
                        }
                    }).show();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            EnvironmentDataClass.ShowDialog2(this, ex.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "startPaxActivity() Exception: " + ex.getMessage());
        }
    }

    //============================================================================================================================
    public void finalizarServicio() {

        // Sends the finish command with passenger count and rating. With bShowCalificationLayout a
        // rating must be chosen first. The text message goes out before the tp=sf command, and
        // task_ServicioCompletado settles the service on success. Any Throwable is swallowed.
        try {

            // Check rating
            if (EnvironmentDataClass.bShowCalificationLayout) {
                // Check rating has been checked
                float iRating = ((RatingBar) findViewById(R.id.ratingBar)).getRating();
                // A rating of 0 means no star is chosen, so the finish stops with a notice and
                // nothing is sent.
                if (iRating == 0) {
                    AlertDialog("Aviso: ", "Por favor indique la calificación del pasajero. Gracias.", false);
                    return;
                }

                EnvironmentDataClass.currentServiceDispatched.lastRating = iRating;
            }

            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage("Un momento por favor ...");
            progress.setTitle("Procesando solicitud");
            progress.setCancelable(false);
            String mensaje;

            if (EnvironmentDataClass.currentServiceDispatched.tipoServicio.equalsIgnoreCase("2")) {
                mensaje = "Servicio Finalizado, Mensajería completada";
            } else {
                mensaje = "Servicio Finalizado";
            }

            enviarMensajeDirect2(mensaje);

            int uniqueId = TorvaRoBkgService.GetUniqueId();
            // rating=%3f prints six decimals with a dot (Locale.US), so 4.5 becomes 4.500000. pax
            // is lastPax, kept between 1 and 5.
            String strCmd = String.format(Locale.US, "id=%d\r\ntp=sf\r\npos=%6f:%6f\r\nk=%d\r\nack=%d\r\nm=%s\r\no=%d\r\npax=%d\r\nrating=%3f\r\n", EnvironmentDataClass.idMovil, EnvironmentDataClass.getLatitude(), EnvironmentDataClass.getLongitude(), 0, uniqueId, mensaje, EnvironmentDataClass.currentServiceDispatched.idOrder, EnvironmentDataClass.currentServiceDispatched.lastPax, EnvironmentDataClass.currentServiceDispatched.lastRating);

            String strCodeKey = "ENCRYPTION_KEY_PLACEHOLDER";
            String strEncripted = TorvaRoBkgService.encrypt2(strCmd, strCodeKey);
            strCmd = strEncripted + "\r\n\r\n";

            new task_ServicioCompletado(progress, strCmd, uniqueId).execute();
        } catch (Throwable ex) {
        }
    }

    //============================================================================================================================
    public void onAddPax(View view) {
        try {
            // Adds one passenger, up to 5; from 5 the count stays at 5 because 6 is clamped back.
            EnvironmentDataClass.currentServiceDispatched.lastPax += 1;
            if (EnvironmentDataClass.currentServiceDispatched.lastPax > 5) {
                EnvironmentDataClass.currentServiceDispatched.lastPax = 5;
            }

            TextView lbl_InfoPax = findViewById(R.id.lbl_InfoPasajeros);
            lbl_InfoPax.setText(EnvironmentDataClass.currentServiceDispatched.lastPax + " Pasajero(s)");
        } catch (Exception ex) {
            EnvironmentDataClass.ShowDialog2(this, ex.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity onAcepta() Exception: " + ex.getMessage());
        }
    }

    public void onSubstPax(View view) {
        try {
            // Removes one passenger, down to 1; the label shows the clamped value.
            EnvironmentDataClass.currentServiceDispatched.lastPax -= 1;
            if (EnvironmentDataClass.currentServiceDispatched.lastPax < 1) {
                EnvironmentDataClass.currentServiceDispatched.lastPax = 1;
            }

            TextView lbl_InfoPax = findViewById(R.id.lbl_InfoPasajeros);
            lbl_InfoPax.setText(EnvironmentDataClass.currentServiceDispatched.lastPax + " Pasajero(s)");
        } catch (Exception ex) {
            EnvironmentDataClass.ShowDialog2(this, ex.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity onAcepta() Exception: " + ex.getMessage());
        }
    }

    //============================================================================================================================
    public void addListenerOnRatingBar() {
        // Each change of the bar is written straight into lastRating, which finalizarServicio
        // sends. onCreate attaches this after restoring the stored rating.
        try {
            ratingBar = findViewById(R.id.ratingBar);

            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    EnvironmentDataClass.currentServiceDispatched.lastRating = rating;
                }
            });
        } catch (Exception ex) {
            EnvironmentDataClass.ShowDialog2(this, ex.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "addListenerOnRatingBar() Exception: " + ex.getMessage());
        }
    }

    //============================================================================================================================
    private void showMultidestino() {
        // Lists the stops in multidest as table rows, each an icon and the stop text. Entries are
        // separated by ";;", and empty entries are skipped but still counted. The icon depends on
        // position: the first entry gets circle16, the last circle26 and the rest stop16.
        try {
            String strMultidest = EnvironmentDataClass.currentServiceDispatched.multidest;

            if (EnvironmentDataClass.checkStringEmpty(strMultidest)) {
                return;
            }

            TableLayout tab = findViewById(R.id.tableLayout);
            // Rows are removed first, so a second call does not duplicate the list.
            tab.removeAllViews();

            // String.split drops trailing empty strings, so "A;;B;;" gives two entries and B gets
            // the last-stop icon. A single entry is both first and last and takes the last-stop
            // icon, because that test comes first.
            String[] items = strMultidest.split(";;");

            // With at least one entry the offering panel is shown, even when onCreate hid it for
            // empty offeringInfo.
            if (items.length > 0) {
                LinearLayout loffering = findViewById(R.id.layoutOffering);
                loffering.setVisibility(LinearLayout.VISIBLE);
            }

            int i = 0;
            for (String str : items) {
                if (EnvironmentDataClass.checkStringEmpty(str)) {
                    i++;
                    continue;
                }

                ImageView img = new ImageView(this);

                // Create img: last destination, origin, or intermediate stop

                if (i == items.length - 1) {
                    Drawable drawable = getResources().getDrawable(R.drawable.circle26);
                    img.setImageDrawable(drawable);
                } else {
                    if (i == 0) {
                        Drawable drawable = getResources().getDrawable(R.drawable.circle16);
                        img.setImageDrawable(drawable);
                    } else {
                        Drawable drawable = getResources().getDrawable(R.drawable.stop16);
                        img.setImageDrawable(drawable);
                    }
                }

                img.setPadding(5, 0, 10, 5);
                img.requestLayout();

                // "||" is removed from the text before display, so "Stop A||" shows as "Stop A".
                String strDestino = str.replace("||", "");

                // Create destino
                TextView t = new TextView(this);
                t.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                t.setText(strDestino);
                t.setTextSize(15);
                t.setTextColor(Color.BLACK);

                // The text wraps over two to four lines, and rows follow the order of the entries.
                t.setLines(2);
                t.setMaxLines(4);
                t.setMinLines(2);
                t.setElegantTextHeight(true);
                t.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                t.setSingleLine(false);
                t.setTypeface(null, Typeface.BOLD);
                t.setPadding(15, 0, 10, 0);

                // Add TextView to a new TableRow
                TableRow tr = new TableRow(this);

                tr.addView(img);
                tr.addView(t);

                // Add TableRow to TableLayout
                tab.addView(tr);

                i++;
            }
        } catch (Exception ex) {
            EnvironmentDataClass.ShowDialog2(this, ex.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "addListenerOnRatingBar() Exception: " + ex.getMessage());
        }
    }
}
