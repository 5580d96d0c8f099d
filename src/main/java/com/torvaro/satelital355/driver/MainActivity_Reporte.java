/*
 * Shows a weekly service report in a calendar screen: a week-mode calendar that allows dates from
 * 20 days ago through today, a bar chart with per-day values and totals, and a list of orders.
 * Selecting a date or changing month sends two independent AQuery GET requests built from the base
 * URL and idMovil in EnvironmentDataClass. The weekly response goes to setBarChart, which fills
 * the chart through setData2. The daily response fills the list and the card title. Every chart
 * step looks up the same view, piechart_1, so they all act on one shared chart.
 */
package com.torvaro.satelital355.driver;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alespero.expandablecardview.ExpandableCardView;
import com.aquery.AQuery;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity_Reporte extends AppCompatActivity {

    /**
     * Builds the screen in a fixed order, then runs one first load for today. If setup fails, the
     * catch shows the error and returns early. That return also lets the compiler treat widget as
     * assigned in the second block.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        MaterialCalendarView widget;

        //region INICIO
        try {
            // Window features must be requested before setContentView, or Android throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.reporte_semanal);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // The toolbar is installed as the action bar just above, so getSupportActionBar
            // returns it here; only the title text is hidden.
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            // Today's fields are read before the add below, because that add changes this same
            // Calendar instance.
            Calendar date = Calendar.getInstance();
            int year, month, day, minYear, minMonth, minDay;
            year = date.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based and is passed on unchanged.
            month = date.get(Calendar.MONTH);//obtengo mes
            day = date.get(Calendar.DAY_OF_MONTH);//obtengo día


            // Calendar rolls over month and year itself, so day 5 of a month that follows a 29-day
            // month gives day 14 of that previous month.
            date.add(Calendar.DAY_OF_MONTH, -20);
            minYear = date.get(Calendar.YEAR);
            minMonth = date.get(Calendar.MONTH);//obtengo mes
            minDay = date.get(Calendar.DAY_OF_MONTH);//obtengo día


            widget = findViewById(R.id.calendarView);
            // Weeks start on Monday and only one week row is shown; dates outside the min/max
            // range cannot be selected.
            widget.state().edit()
                    .setFirstDayOfWeek(Calendar.MONDAY) //las semanas empezarán por el lunes
                    .setMinimumDate(CalendarDay.from(minYear, minMonth, minDay))
                    .setMaximumDate(CalendarDay.from(year, month, day))
                    .setCalendarDisplayMode(CalendarMode.WEEKS)
                    .commit();

            // Today is preselected so the first-load block below finds a selected date.
            widget.setDateSelected(CalendarDay.today(), true);
            widget.setBackgroundColor(Color.WHITE);


            //Escucha cuando se seleccona una fecha
            widget.setOnDateChangedListener(new OnDateSelectedListener() {
                @Override
                public void onDateSelected(MaterialCalendarView view, CalendarDay date, boolean selected) {
                    // Both requests take the same Calendar, but their responses arrive
                    // asynchronously in no fixed order.
                    Calendar calendar = date.getCalendar();
                    ajaxQuery_ServiciosSemana(calendar);
                    ajaxQuery_ServiciosDay_Detalle(calendar);
                }
            });


            // registramos evento de cambio de mes
            widget.setOnMonthChangedListener(new OnMonthChangedListener() {
                @Override
                public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                    // Reloads with the date the listener passes in, which is not necessarily the
                    // selected date.
                    Calendar calendar = date.getCalendar();
                    ajaxQuery_ServiciosSemana(calendar);
                    ajaxQuery_ServiciosDay_Detalle(calendar);
                }
            });

            // Returning false declines the drag, so the calendar stops receiving further events
            // from that drag.
            widget.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View view, DragEvent dragEvent) {
                    return false;
                }
            });
        } catch (Exception eX) {

            // The message can be null, in which case the dialog and log get null text.
            String strMessage = eX.getMessage();
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "MainActivity Reporte Exception: " + strMessage);
            EnvironmentDataClass.ShowDialog(this, strMessage);
            return;
        }
        //endregion

        // carga inicial con la fecha seleccionada
        try {
            // Any failure in this first load is swallowed without a message.
            CalendarDay selectedDate = widget.getSelectedDate();
            if (selectedDate != null) {
                Calendar calendar = selectedDate.getCalendar();
                ajaxQuery_ServiciosSemana(calendar);
                ajaxQuery_ServiciosDay_Detalle(calendar);
            }
        } catch (Exception e) {
        }
    }


    /**
     * The Up button goes back to MainActivity. CLEAR_TOP removes activities above an existing
     * MainActivity, and finish closes this report.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Removes the chart data so the chart draws the "No hay datos disponibles" placeholder
     * instead.
     */
    public void resetBarChart(){
        try {
            BarChart barChart  = findViewById(R.id.piechart_1);
            barChart.clear();
            barChart.setNoDataText("No hay datos disponibles");
        }  catch (Exception e) {
            EnvironmentDataClass.ShowDialog2(this, e.getMessage(), true);
        }
    }
    /**
     * Expects an array of objects with "servicios" and "total". It sets up the chart look, loads
     * the bars through setData2, then writes the summed totals to the two labels.
     */
    public void setBarChart(final JSONArray jAryListaHistorial) {
        try {
            BarChart barChart = findViewById(R.id.piechart_1);
            barChart.getDescription().setText("Resumen de Servicios");
            barChart.getDescription().setEnabled(true);
            barChart.setDragDecelerationFrictionCoef(0.9f);
            // Bars grow vertically over 1000 ms each time data is loaded.
            barChart.animateY(1000, Easing.EasingOption.EaseInOutCubic);
            barChart.setDrawBarShadow(false);
            barChart.setDrawValueAboveBar(true);

            barChart.getDescription().setEnabled(false);
            Legend l = barChart.getLegend();
            l.setEnabled(false);

            // The formatter casts each x value to int and uses it as an index here. Bars come from
            // setData2 with x equal to the array index, so element 0 is labelled Mon and x values
            // must stay within 0–6.
            final ArrayList<String> xAxisLabel = new ArrayList<>();
            xAxisLabel.add("Mon");
            xAxisLabel.add("Tue");
            xAxisLabel.add("Wed");
            xAxisLabel.add("Thu");
            xAxisLabel.add("Fri");
            xAxisLabel.add("Sat");
            xAxisLabel.add("Sun");


            XAxis xAxis = barChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(true);
            // With granularity 1, labels fall only on whole x values, so two nearby fractional
            // values can't truncate to the same day label.
            xAxis.setGranularity(1f); // only intervals of 1 day
            xAxis.setLabelCount(7);
            xAxis.setGranularityEnabled(true);
            xAxis.setValueFormatter(new IAxisValueFormatter() {

                @Override
                public String getFormattedValue(float value, AxisBase axis) {

                    return xAxisLabel.get((int) value);
                }


            });


            // Both value axes are hidden; bar heights are read from the numbers drawn above each
            // bar.
            YAxis leftAxis = barChart.getAxisLeft();
            leftAxis.setEnabled(false);

            YAxis rightAxis = barChart.getAxisRight();
            rightAxis.setEnabled(false);


            setData2(jAryListaHistorial);

            // Resets any zoom so the new bars fit the view.
            barChart.fitScreen();
            barChart.setDoubleTapToZoomEnabled(false);


            JSONObject jsonObj;
            // optInt gives 0 for a missing "servicios", but optDouble gives NaN for a missing
            // "total", and a single NaN makes the whole sum NaN.
            int servicios = 0;
            float total = 0.0f;
            for (int i = 0; i < jAryListaHistorial.length(); i++) {
                try {
                    jsonObj = jAryListaHistorial.getJSONObject(i);

                    servicios += jsonObj.optInt("servicios");
                    total += (float) jsonObj.optDouble("total");


                } catch (JSONException e) {
                }

            }

            Button button = findViewById(R.id.but);
            // Totals of 12.5 and 7.25 show as "S./ 19.75". String.format uses the default locale,
            // so the decimal separator can be a comma.
            button.setText("S./ " + String.format("%.2f", total));


            TextView textView = findViewById(R.id.but2);
            textView.setText(servicios + " servicio(s)");


        } catch (Exception e) {
            EnvironmentDataClass.ShowDialog2(this, e.getMessage(), true);

        }
    }

       /**
        * Builds count bars at x = 1..count with random heights in [0, range + 1). About one bar in
        * four carries the stats drawable, which is not drawn because drawIcons is off. For
        * example, count 3 gives bars at x 1, 2 and 3.
        */
       private void setData(int count, float range) {
        ArrayList<BarEntry> values = new ArrayList<>();

        for (float i = 1f; i < count + 1; i++) {
            float val = (float) (Math.random() * (range + 1));

            if (Math.random() * 100 < 25) {
                //Sets to a random  image in your drawables
                values.add(new BarEntry(
                        i,
                        val,
                        getResources().getDrawable(R.drawable.stats)));
            } else {
                values.add(new BarEntry(
                        i,
                        val));
            }
        }

        BarChart chart;
        chart = findViewById(R.id.piechart_1);


        // Updates the existing first data set in place when the chart already has data; otherwise
        // it creates a new one.
        if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {
            BarDataSet set1 = (BarDataSet) chart.getData().getDataSetByIndex(0);
            set1.setValues(values);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            BarDataSet set1 = new BarDataSet(values, "");
            set1.setDrawIcons(false);

            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);

            BarData data = new BarData(dataSets);
            data.setValueTextSize(10f);
            data.setBarWidth(0.9f);

            chart.setData(data);
        }
    }

    /**
     * Makes one bar per array element at x = its index. A positive api3MostrarServiciosoValores
     * plots "servicios", any other value plots "total". An element that is not an object is
     * skipped, but its index still counts, so [obj, 5, obj] gives bars at x 0 and 2.
     */
    private  void setData2(JSONArray jAryListaHistorial){
        try {
            ArrayList<BarEntry> values = new ArrayList<>();

            float valor;
            JSONObject jsonObj;

            for (int i = 0; i < jAryListaHistorial.length();i++){
                try {
                    jsonObj = jAryListaHistorial.getJSONObject(i);
                    // A missing key gives NaN from optDouble, and that NaN becomes the bar value.
                    valor = (float) jsonObj.optDouble(EnvironmentDataClass.api3MostrarServiciosoValores>0?"servicios":"total");

                    values.add(new BarEntry(
                        i,
                        valor));



                } catch (JSONException e) {
                }

            }


            // clear() removes the previous week's bars before the new ones are added.
            BarChart  chart = findViewById(R.id.piechart_1);

            // limpia el gráfico antes de cargar los datos
            chart.clear();


            if (chart.getData() != null &&
                    chart.getData().getDataSetCount() > 0) {
                BarDataSet set1 = (BarDataSet) chart.getData().getDataSetByIndex(0);

                set1.setValues(values);
                chart.getData().notifyDataChanged();
                chart.notifyDataSetChanged();
            } else {


                BarDataSet set1 = new BarDataSet(values, "");
                set1.setDrawIcons(false);

                ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                dataSets.add(set1);

                BarData data = new BarData(dataSets);
                data.setValueTextSize(10f);
                // Bars sit one x unit apart, so a width of 0.9 leaves a 0.1 gap between
                // neighbours.
                data.setBarWidth(0.9f);


                chart.setData(data);

            }
        }   catch (Exception e) {
            String strMessage = e.getMessage();
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "MainActivity Reporte Exception: " + strMessage);
            EnvironmentDataClass.ShowDialog(this, strMessage);

        }
    }


    /**
     * Asks for the week's totals for the given date, with cedula sent empty. The response goes to
     * setBarChart, or to a toast when the request fails.
     */
    public void ajaxQuery_ServiciosSemana(Calendar calendar) {

        try {
            AQuery aQuery = new AQuery(this);

            // Locale.US keeps the digits ASCII, so the date needs no URL encoding; only digits and
            // hyphens reach the query string.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String fechaTmp = format.format(calendar.getTime());

            String url = EnvironmentDataClass.strURLReporteServiciosAjax+"GetPendingOrdersList_Week?idMovil="+EnvironmentDataClass.idMovil+"&cedula=&fecha="+fechaTmp;

            aQuery.ajax(url).get().showLoading().response((json, status) -> {
                try {


                    // A null body means the request failed; the status message, when present, is
                    // shown instead.
                    if(json != null) {
                        JSONArray jAryListaHistorial;

                        // A body that fails isJSONValid becomes an empty array, so the chart shows
                        // no bars and the labels show 0.00 and 0. If the JSONArray constructor
                        // throws, the catch below shows the error as a toast.
                        if (EnvironmentDataClass.isJSONValid(json)) {
                            jAryListaHistorial = new JSONArray(json);
                        } else {
                            jAryListaHistorial = new JSONArray();
                        }

                        setBarChart(jAryListaHistorial);
                    } else {
                        if(status != null) {
                            Toast.makeText(this, "Error, : " + status.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                } catch( Exception e) {
                    Toast.makeText(this, "Error, : " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception eX) {

            // Only failures while building or sending the request land here; failures in the
            // response are caught inside the callback.
            String strMessage = eX.getMessage();
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "MainActivity Reporte Exception: " + strMessage);
            EnvironmentDataClass.ShowDialog(this, strMessage);
        }
    }

    /**
     * Asks for the orders of the given day, then shows their "nombre" values in listView2 and
     * their count in the card title.
     */
    public void ajaxQuery_ServiciosDay_Detalle(Calendar calendar) {
        try {
            AQuery aQuery = new AQuery(this);

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String fechaTmp = format.format(calendar.getTime());

            String url = EnvironmentDataClass.strURLReporteServiciosAjax+"GetPendingOrdersList?idMovil="+EnvironmentDataClass.idMovil+"&fechaInicial="+fechaTmp;

            aQuery.ajax(url).get().showLoading().response((json, status) -> {
                try {
                    if (json != null) {
                        JSONArray jAryObjOrden;

                        if(EnvironmentDataClass.isJSONValid(json)) {
                        jAryObjOrden = new JSONArray(json);
                        } else {
                            jAryObjOrden = new JSONArray();
                        }


                        // nombres is filled in step with jAryObjOrden. If an element is not an
                        // object, the loop stops there and the remaining names stay null, yet the
                        // adapter still gets the full array.
                        String[] nombres = new String[jAryObjOrden.length()];


                        try {
                            for (int i = 0; i < jAryObjOrden.length(); i++) {
                                JSONObject obj = jAryObjOrden.getJSONObject(i);
                                // optString returns an empty string when "nombre" is missing.
                                nombres[i] = obj.optString("nombre");
                            }

                        } catch (JSONException e) {

                            String strMessage = e.getMessage();
                            EnvironmentDataClass.debugString("InfoT@xi Satelital", "AsyncTask getPassengersAT() onProgressUpdate Exception: " + strMessage);

                        }


                        ListView listView = findViewById(R.id.listView2);
                        // A new adapter on each response replaces the previous day's list.
                        listView.setAdapter(new MobileArrayPendingOrdersAdapter(this, nombres, jAryObjOrden));


                        ExpandableCardView card = findViewById(R.id.profile);
                        // Three orders give the title "3 servicios"; an empty or invalid response
                        // gives "No tiene servicios".
                        if (jAryObjOrden.length() > 0) {
                            card.setTitle(jAryObjOrden.length() + " servicios");
                        } else {
                            card.setTitle("No tiene servicios");
                        }

                    }  else {
                        if(status != null) {
                            Toast.makeText(this, "Error, : " + status.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                } catch( Exception e) {
                    Toast.makeText(this, "Error, : " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception eX) {

            String strMessage = eX.getMessage();
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "MainActivity Reporte Exception: " + strMessage);
            EnvironmentDataClass.ShowDialog(this, strMessage);
        }
    }
}
