/*
 * Shows a pie chart of service totals per state for a chosen date range. onCreate sets the range
 * to the current day, fills the two date fields on the main screen and requests the report through
 * ajaxQuery_Post. The response goes to setPieChart, or to resetPieChart plus a "no data" dialog
 * when it is empty. The calendar button opens procesaFechas, whose pickers (mostrarHora) edit only
 * the tmpfecha pair. Its OK button copies that pair into fechaInicial/fechaFinal and queries
 * again. sendPost2 is a second request path that runs an HTTP call on a HandlerThread and hands
 * the body back to the main thread through a Handler.
 */
package com.torvaro.satelital355.driver;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.aquery.AQuery;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportesDlg extends AppCompatActivity {


    /**
     * Looked up again with findViewById in each chart method, so it does not need to be set before
     * those calls.
     */
    PieChart pieChart;
    /**
     * Working copy of the range, changed by the pickers; it is copied into fechaInicial/fechaFinal
     * only when the dialog's OK check passes.
     */
    Date tmpfechaInicial;
    Date tmpfechaFinal;
    /**
     * Committed range, used for every query and shown in the main screen's two fields.
     */
    Date fechaInicial;
    Date fechaFinal;
    /**
     * After onCreate this is the same object as end, so it holds the end of the day rather than
     * midnight.
     */
    Calendar now = Calendar.getInstance();
    Calendar end;
    ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.testdlg);

            // Truncates to local midnight; for example 14:37:12.450 becomes 00:00:00.000 of the
            // same day.
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND,0);
            fechaInicial = now.getTime();

            // end and now refer to the same Calendar, so the add below also moves now;
            // fechaInicial was captured as a separate Date first. Adding 86399 s to 00:00:00 gives
            // 23:59:59.000.
            end = now;
            end.add(Calendar.SECOND, (3600 * 24) -1); // fin del dia: un segundo antes de 24 horas
            fechaFinal = end.getTime();
            // Sharing the same Date objects is harmless, because the code only reassigns these
            // fields and never mutates a Date.
            tmpfechaInicial = fechaInicial;
            tmpfechaFinal = fechaFinal;

            ImageView obtener_fecha = findViewById(R.id.ib_obtener_fecha);
            obtener_fecha.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resets the working copy so edits left from a cancelled dialog are discarded
                    // before the dialog opens again.
                    tmpfechaInicial = fechaInicial;
                    tmpfechaFinal = fechaFinal;
                    procesaFechas();
                }
            });


            // Day without leading zero, month abbreviated in the device language, 24-hour time;
            // the same pattern is used by every date field in this class.
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy HH:mm", Locale.getDefault());
            EditText fechaInicialET = findViewById(R.id.et_mostrar_fecha_picker1);
            EditText fechaFinalET = findViewById(R.id.et_mostrar_fecha_picker2);
            fechaInicialET.setText(sdf.format(fechaInicial.getTime()));
            fechaFinalET.setText(sdf.format(fechaFinal.getTime()));
            // The first report covers the current day, from 00:00:00 to 23:59:59.
            ajaxQuery_Post(EnvironmentDataClass.strURLReporteServicios, EnvironmentDataClass.idMovil, fechaInicial, fechaFinal);
        }
        catch (Exception ex){
                ex.printStackTrace();
        }
    }


    /**
     * clear() removes the chart data, so the chart draws the no-data text instead of old slices;
     * any failure is shown in a dialog.
     */
    public void resetPieChart (){

        try {
            pieChart = findViewById(R.id.piechart_1);
            pieChart.clear();
            pieChart.setNoDataText("No hay datos disponibles" );
        }
        catch (Exception ex)
        {
            EnvironmentDataClass.ShowDialog2(this, ex.getMessage(), true);
        }
    }


    /**
     * Builds one slice per array element, labelled with its "Estado" string and sized by "Total"
     * converted to float. A missing key makes getString throw JSONException, which shows the
     * message in a dialog and leaves the chart unchanged. A null or empty array gives a data set
     * with no entries.
     */
    public void setPieChart (JSONArray arrayReporte)
    {
        try {
            pieChart = findViewById(R.id.piechart_1);

            // Slices show the raw totals from the server, not percentages.
            pieChart.setUsePercentValues(false);

            pieChart.getDescription().setText("Resumen de Servicios");
            pieChart.getDescription().setEnabled(true);

            pieChart.setExtraOffsets(5, 10, 5, 5);

            pieChart.setDragDecelerationFrictionCoef(0.9f);

            pieChart.setTransparentCircleRadius(61f);

            pieChart.setHoleColor(Color.WHITE);
            pieChart.animateY(1000, Easing.EasingOption.EaseInOutCubic);

            List<PieEntry> yValues = new ArrayList<>();

            if (arrayReporte != null) {
                if (arrayReporte.length() != 0) {
                    for (int i = 0; i < arrayReporte.length(); i++) {
                        JSONObject jsonObj = arrayReporte.getJSONObject(i);
                        String estado = jsonObj.getString("Estado");
                        String totalStr = jsonObj.getString("Total");
                        Float total;
                        // A null string gives a zero-sized slice instead of calling the converter.
                        if (totalStr != null) {
                            total = EnvironmentDataClass.ConvertToFloat(totalStr);
                        } else {
                            total = 0.0F;
                        }
                        yValues.add(new PieEntry(total, estado));
                    }
                }
            }



            PieDataSet dataSet = new PieDataSet(yValues, "Servicios por Estado");

            dataSet.setSliceSpace(3f);
            dataSet.setSelectionShift(5f);

            dataSet.setColors(ColorTemplate.COLORFUL_COLORS);

            PieData data = new PieData(dataSet);
            data.setValueTextSize(10f);
            data.setValueTextColor(Color.YELLOW);

            // Replaces any earlier data; the animateY call set above draws the new slices.
            pieChart.setData(data);
        }
        catch (JSONException ex)
        {
            EnvironmentDataClass.ShowDialog2(this, ex.getMessage(), true);
        }
        catch (Exception ex)
        {
            EnvironmentDataClass.ShowDialog2(this, ex.getMessage(), true);
        }
    }



    /**
     * Takes a View, so it can be wired as a click handler; it just closes this activity and
     * reports any failure.
     */
    public void onAcepta (View view){

        try{
            finish();//para finalizar la Activity
        }
        catch (Exception ex)
        {
            EnvironmentDataClass.ShowDialog2(this, ex.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity onAcepta() Exception: " + ex.getMessage());
        }
    }


    /**
     * The negative button only dismisses. The positive button finishes the activity only when
     * finishActivity is true. setCancelable(false) means back or an outside tap cannot close it,
     * so one of the two buttons must be pressed.
     */
    public void AlertDialog(String title, String message, final boolean finishActivity){
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(title)
                    .setMessage(message)
                    .setNegativeButton(R.string.desc_Volver, null)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                if (finishActivity) {
                                    finish();//Stop the activity
                                }
                            } catch (Throwable e) {
                            }
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    private void showProgress() {
        try {
            // A new dialog is made only when none is showing, so repeated calls do not stack
            // progress dialogs.
            if (progress == null || !progress.isShowing()) {
                progress = ProgressDialog.show(this,
                        "Procesando Solicitud","Por favor espere...", true);
            }
        } catch (Exception e) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "showProgress() Failed to get MOCK GPS, Error...: " + e.getMessage());
        }
    }



    /**
     * Hide progress.
     */
    private void hideProgress() {
        // Before the first showProgress the field is null; the exception is caught and only
        // logged. isShowing makes a repeated call a no-op.
        try {
            if (progress.isShowing()) {
                progress.dismiss();
            }
        } catch (Exception e) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "showProgress() Failed to get MOCK GPS, Error...: " + e.getMessage());
        }
    }





    /**
     * Request and response run on different threads. The HTTP call runs on a HandlerThread, and
     * the body goes back through responseHandler on the main looper, where the chart is updated. A
     * failure or non-200 status posts an empty Message, whose null obj shows the "no response"
     * dialog.
     */
    public void sendPost2(final String urlAdress, final int idMovil, final Date fechaInicial, final Date fechaFinal) {
        // Captured so the anonymous Handler can pass the activity to the dialog helpers.
        Context context = this;

        try {

            showProgress();

            // Thread for request, to avoid NetworkOnMainThraed in main run
            HandlerThread handlerThread = new HandlerThread("HandlerThread");
            handlerThread.start();

            // Work posted here runs on the background looper, so the network call stays off the
            // main thread.
            Handler requestHandler = new Handler(handlerThread.getLooper());

            // Clears the chart before the request, so slices from the previous range vanish even
            // if this request fails.
            resetPieChart();


            // Handler for response, runs on the main thread
            final Handler responseHandler = new Handler(Looper.getMainLooper()){
                @Override
                public void handleMessage(Message msg) {
                    try {
                        if (msg.obj == null) {
                            hideProgress();
                            EnvironmentDataClass.ShowDialog(context, "No existe respuesta del servidor");
                            return;
                        } else {
                            // A body that is not a JSON array throws here; the catch below only
                            // logs it and no dialog is shown.
                            final JSONArray arrayReporte = new JSONArray((String) msg.obj);
                            if (arrayReporte.length() == 0) {
                                // no hay resultados
                                EnvironmentDataClass.ShowDialog(context, "No existe informaci\u00f3n de Servicios registrados en el periodo de fechas indicado. \nVerifique las fechas y/o ampl\u00ede su selecci\u00f3n, e intente nuevamente.");
                            } else {
                                // getJSONObject throws if any element is not an object, so such a
                                // body stops before setPieChart and only the log line is written.
                                for (int i = 0; i < arrayReporte.length(); i++) {
                                    arrayReporte.getJSONObject(i);
                                }
                                setPieChart(arrayReporte);
                            }

                            hideProgress();
                        }
                    }
                    catch (Throwable t) {
                        Log.e("My App", "Could not parse malformed JSON: \"" + msg.obj + "\"");
                    }

                    // Also runs after the catch, so the progress dialog closes on a parse failure
                    // too; after the success path the isShowing check makes it a no-op.
                    hideProgress();
                }
            };



            // Request
            requestHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Locale.US keeps the digits in ASCII; Z writes the zone offset as a sign
                        // and four digits, such as -0300.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
                        URL url = new URL(urlAdress);
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();

                        con.setRequestMethod("GET");
                        con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                        con.setRequestProperty("Accept","application/json");

                        con.setDoOutput(true);
                        con.setDoInput(true);

                        JSONObject objRequest;

                        objRequest = new JSONObject();
                        objRequest.put("idMovil", idMovil);
                        objRequest.put("fechaHoraInicial", sdf.format(fechaInicial.getTime()));
                        objRequest.put("fechaHoraFinal", sdf.format(fechaFinal.getTime()));
                        Log.i("JSON", objRequest.toString());
                        String resultadoHttp = "";
                        // DataOutputStream.writeBytes keeps only the low byte of each char; this
                        // body holds only digits, ASCII keys and punctuation.
                        DataOutputStream os = new DataOutputStream(con.getOutputStream());
                        os.writeBytes(objRequest.toString());

                        os.flush();
                        os.close();

                        Log.i("STATUS", String.valueOf(con.getResponseCode()));
                        Log.i("MSG", con.getResponseMessage());

                        Log.i("Content",con.getContent().toString());

                        StringBuilder sb = new StringBuilder();
                        // Only 200 is read; any other status falls through to the empty Message at
                        // the end.
                        int HttpResult =con.getResponseCode();
                        if(HttpResult ==HttpURLConnection.HTTP_OK){
                            BufferedReader br = new BufferedReader(
                                    new InputStreamReader(con.getInputStream(),"utf-8"));
                            String line = null;
                            while ((line = br.readLine()) != null) {
                                // Each line gets a trailing newline; the JSON parser skips that
                                // whitespace.
                                sb.append(line + "\n");
                            }
                            br.close();
                            System.out.println(sb.toString());
                            resultadoHttp = sb.toString();

                            Message msg = new Message();
                            msg.obj = resultadoHttp;
                            responseHandler.sendMessage(msg);
                            System.out.println(resultadoHttp);
                            con.disconnect();
                            // Returning here stops the empty Message below from also being sent
                            // after a good response.
                            return;

                        }else{
                            System.out.println(con.getResponseMessage());
                            con.disconnect();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reached after a non-200 status or any exception, and gives the handler a
                    // null obj.
                    responseHandler.sendMessage(new Message());
                }
            });
            // The request already queued still runs; then the thread ends.
            handlerThread.quitSafely();

        }
        catch (Exception ex)
        {
        }
    }


    /**
     * Sends the range as form fields, with both dates in ASCII digits in the device's zone. A
     * null response shows nothing. A body that isJSONValid rejects is treated as an empty result
     * and gets the same "no data" dialog.
     */
    public void ajaxQuery_Post(final String urlAdress, final int idMovil, final Date fechaInicial, final Date fechaFinal) {

        // AQuery runs the request without blocking the UI, and showLoading displays its own
        // loading indicator while it runs.
        AQuery aq = new AQuery(this);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

        Map<String, String> params = new HashMap();

        params.put("idMovil", String.valueOf(idMovil));
        params.put("fechaHoraInicial", sdf.format(fechaInicial.getTime()));
        params.put("fechaHoraFinal", sdf.format(fechaFinal.getTime()));

        aq.ajax(urlAdress)
                .postForm(params)
                .showLoading()
                .response((response, status) -> {
                    if (response != null) {
                        try {
                            JSONArray arrayReporte;
                            if (EnvironmentDataClass.isJSONValid(response)) {
                                arrayReporte = new JSONArray(response);
                            }
                            else
                            {
                                arrayReporte = new JSONArray();
                            }

                            // Resets the chart so slices from the previous range do not stay under
                            // the "no data" dialog.
                            if (arrayReporte.length() == 0) {
                                // no hay resultados
                                resetPieChart();
                                EnvironmentDataClass.ShowDialog(this, "No existe informaci\u00f3n de Servicios registrados en el periodo de fechas indicado. \nVerifique las fechas y/o ampl\u00ede su selecci\u00f3n, e intente nuevamente.");
                            } else {
                                setPieChart(arrayReporte);
                            }


                        } catch (Exception e) {
                            // Inside the lambda, this is the activity, so the toast and dialogs
                            // use the activity context.
                            Toast.makeText(this, "Error, : " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });

    }



    /**
     * Opens a date-only picker for the start (elemento 1) or the end (any other value). It writes
     * only the tmpfecha pair and the two fields of the dates dialog, and keeps start no later than
     * end.
     */
    private void mostrarHora(int elemento, EditText uiFechaInicial, EditText uiFechaFinal) {

        Calendar cal = Calendar.getInstance();
        if (elemento == 1)
            cal.setTimeInMillis(tmpfechaInicial.getTime());
        else
            cal.setTimeInMillis(tmpfechaFinal.getTime());

        ReportesDlg context = this;

        DatePickerDialog myDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                // codigo de retorno
                try {
                    Calendar cal = Calendar.getInstance();
                    // Month is zero-based from both DatePicker and Calendar. The time fields left
                    // from getInstance are overwritten below.
                    cal.set(year, monthOfYear, dayOfMonth);
                    if (elemento == 1) {
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND,0);
                        tmpfechaInicial = cal.getTime();
                        // If the new start is past the current end, the end moves to 23:59:59 of
                        // the same picked day. For example, a start on day 10 with an end on day 8
                        // gives the range day 10 00:00:00 to day 10 23:59:59.
                        if (cal.getTimeInMillis() > tmpfechaFinal.getTime()) {
                            cal.set(Calendar.HOUR_OF_DAY, 23);
                            cal.set(Calendar.MINUTE, 59);
                            cal.set(Calendar.SECOND, 59);
                            cal.set(Calendar.MILLISECOND,0);
                            tmpfechaFinal = cal.getTime();
                        }
                    } else {
                        cal.set(Calendar.HOUR_OF_DAY, 23);
                        cal.set(Calendar.MINUTE, 59);
                        cal.set(Calendar.SECOND, 59);
                        cal.set(Calendar.MILLISECOND,0);
                        tmpfechaFinal = cal.getTime();
                        // Mirror case: an end before the start pulls the start to 00:00:00 of the
                        // picked day.
                        if (cal.getTimeInMillis() < tmpfechaInicial.getTime()) {
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.set(Calendar.MINUTE, 0);
                            cal.set(Calendar.SECOND, 0);
                            cal.set(Calendar.MILLISECOND,0);
                            tmpfechaInicial = cal.getTime();
                        }
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy HH:mm", Locale.getDefault());
                    // Both fields are rewritten because either date may have been adjusted above.
                    uiFechaInicial.setText(sdf.format(tmpfechaInicial.getTime()));
                    uiFechaFinal.setText(sdf.format(tmpfechaFinal.getTime()));
                } catch (Exception e) {
                    EnvironmentDataClass.ShowDialog2(context, e.getMessage(), false);
                    EnvironmentDataClass.debugString("InfoT@xi Satelital", "procesaFechas() Exception: " + e.getMessage());
                }
            }

        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));

        // rango: desde hace dos meses hasta dentro de una semana.
        Calendar cMin = Calendar.getInstance();
        // Selectable days run from two months before the current moment to seven days after it.
        cMin.add(Calendar.MONTH, -2);
        long minDate = cMin.getTimeInMillis();
        myDialog.getDatePicker().setMinDate(minDate);
        Calendar cMax = Calendar.getInstance();
        cMax.add(Calendar.DAY_OF_MONTH, 7);
        long maxDate = cMax.getTimeInMillis();
        myDialog.getDatePicker().setMaxDate(maxDate);

        myDialog.show();
    }


    /**
     * Date-and-time picker variant. It sets one tmpfecha value and one field with no ordering
     * check; the ordering is checked later by the OK button in procesaFechas.
     */
    private void mostrarHora2(final int elemento, EditText uiFecha) {

        SwitchDateTimeDialogFragment dateTimeDialogFragment = SwitchDateTimeDialogFragment.newInstance(
                (elemento == 1) ? "Fecha Inicial" : "Fecha Final",
                "OK",
                "Cancel"
        );

        dateTimeDialogFragment.startAtCalendarView();

        // 12 hours mode, handles PM/AM
        dateTimeDialogFragment.set24HoursMode(false);

        // Fixed calendar bounds, independent of the current date.
        dateTimeDialogFragment.setMinimumDateTime(new GregorianCalendar(2015, Calendar.JANUARY, 1).getTime());
        dateTimeDialogFragment.setMaximumDateTime(new GregorianCalendar(2025, Calendar.DECEMBER, 31).getTime());

        // The picker opens at the working value for the field being edited.
        if (elemento == 1)
            dateTimeDialogFragment.setDefaultDateTime(tmpfechaInicial);
        else
            dateTimeDialogFragment.setDefaultDateTime(tmpfechaFinal);

        // Define new day and month format
        final SimpleDateFormat myDateFormat = new SimpleDateFormat("d MMM yyyy HH:mm", Locale.getDefault());
        try {
            // If the library rejects the pattern, the exception is logged and the picker keeps its
            // default format.
            dateTimeDialogFragment.setSimpleDateMonthAndDayFormat(myDateFormat);
        } catch (SwitchDateTimeDialogFragment.SimpleDateMonthAndDayFormatException e) {
            Log.e("ContentValues", e.getMessage());
        }
        dateTimeDialogFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(Date date) {
                if (elemento == 1)
                    tmpfechaInicial = date;
                else
                    tmpfechaFinal = date;

                uiFecha.setText(myDateFormat.format(date));
            }
            @Override
            public void onNegativeButtonClick(Date date) {
            }
        });

        dateTimeDialogFragment.show(getSupportFragmentManager(), "dialog_time");
    }



    /**
     * Shows the range dialog built from the fechasdlg layout. Each button opens mostrarHora for
     * its field. OK either reopens the dialog with an error, or commits the range, updates the
     * main screen and queries again.
     */
    public void procesaFechas() {
        try {
            View unForm = LayoutInflater.from(this).inflate(R.layout.fechasdlg, null);

            AlertDialog.Builder alertaDialog = new AlertDialog.Builder(this);
            alertaDialog.setView(unForm);

            // Looked up in the inflated form, not in the activity, because these fields belong to
            // the dialog.
            final EditText uiFechaInicial = unForm.findViewById(R.id.et_fecha_inicial);
            final EditText uiFechaFinal = unForm.findViewById(R.id.et_fecha_final);

            ImageButton bFechaInicial = unForm.findViewById(R.id.ib_fecha_inicial);
            bFechaInicial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mostrarHora(1, uiFechaInicial, uiFechaFinal);
                }
            });

            ImageButton bFechaFinal = unForm.findViewById(R.id.ib_fecha_final);
            bFechaFinal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    mostrarHora(2, uiFechaInicial, uiFechaFinal);
                }
            });

            SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy HH:mm", Locale.getDefault());
            // Filled from the working copy, so after a rejected OK the reopened dialog still shows
            // the user's choices.
            uiFechaInicial.setText(sdf.format(tmpfechaInicial));
            uiFechaFinal.setText(sdf.format(tmpfechaFinal));

            ReportesDlg context = this;

            alertaDialog
                    .setCancelable(true)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {

                                        // Equal dates are rejected too. A single day picked for
                                        // both fields passes, because mostrarHora sets 00:00:00
                                        // and 23:59:59.
                                        if (tmpfechaFinal.compareTo(tmpfechaInicial) <= 0) {
                                            // fecha inicial posterior...
                                            String errorMess = "La fecha final debe ser posterior a la inicial";
                                            // A fresh range dialog opens, with the error dialog
                                            // shown on top of it.
                                            procesaFechas();
                                            EnvironmentDataClass.ShowDialog(context, errorMess);
                                        } else {
                                            // Commit point; from here the pickers' values become
                                            // the range used by later queries.
                                            fechaFinal = tmpfechaFinal;
                                            fechaInicial = tmpfechaInicial;
                                            SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy HH:mm", Locale.getDefault());
                                            EditText fechaInicialET = findViewById(R.id.et_mostrar_fecha_picker1);
                                            EditText fechaFinalET = findViewById(R.id.et_mostrar_fecha_picker2);
                                            fechaInicialET.setText(sdf.format(fechaInicial));
                                            fechaFinalET.setText(sdf.format(fechaFinal));

                                            ajaxQuery_Post(EnvironmentDataClass.strURLReporteServicios, EnvironmentDataClass.idMovil, fechaInicial, fechaFinal);
                                        }

                                    } catch (Exception ex) {
                                        EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), false);
                                        EnvironmentDataClass.debugString("InfoT@xi Satelital", "procesaFechas() Exception: " + ex.getMessage());
                                    }
                                }
                            })
                    .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        // Cancel keeps the working copy as edited; opening the dialog from the
                        // main screen resets it from the committed range.
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            AlertDialog alertDialog = alertaDialog.create();
            alertDialog.show();

        } catch (Exception ex) {
            EnvironmentDataClass.ShowDialog2(this, ex.getMessage(), false);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "procesaFechas() Exception: " + ex.getMessage());
        }
    }

}
