/*
 * Fetches the passengers of the current order from the web API with AQuery and lists them. The URL
 * is built from idMovil and the order id. The reply array gives one name per row and is passed
 * whole to the adapter for the other fields. Errors from the request or from parsing the reply are
 * shown in a dialog.
 */
package com.torvaro.satelital355.driver;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.aquery.AQuery;

import org.json.JSONArray;

/**
 * Passengers of the current service, asked from the central's web API.
 */
public class PassengersList extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ListView listView = new ListView(this);
        setContentView(listView);
        try {
            // With idMovil 25 and order 1003 this ends in
            // GetPassengersList?idMovil=25&idOrden=1003; if currentServiceDispatched is null, the
            // NullPointerException reaches the outer catch and is shown.
            String url = EnvironmentDataClass.strURLReporteServiciosAjax + "GetPassengersList?idMovil=" + EnvironmentDataClass.idMovil
                    + "&idOrden=" + EnvironmentDataClass.currentServiceDispatched.idOrder;

            new AQuery(this).ajax(url).get().showLoading().response((json, status) -> {
                try {
                    if (json != null) {
                        // A reply that is not valid JSON gives an empty array, so the list comes
                        // out empty instead of raising an error.
                        JSONArray pax = EnvironmentDataClass.isJSONValid(json) ? new JSONArray(json) : new JSONArray();
                        String[] names = new String[pax.length()];
                        for (int i = 0; i < pax.length(); i++)
                            names[i] = pax.getJSONObject(i).optString("nombre");
                        listView.setAdapter(new MobileArrayPassengersAdapter(this, names, pax));
                    } else if (status != null) {
                        EnvironmentDataClass.ShowDialog(this, "Error, : " + status.getMessage());
                    }
                } catch (Exception e) {
                    EnvironmentDataClass.ShowDialog(this, "Error, : " + e.getMessage());
                }
            });
        } catch (Exception ex) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "PassengersList Exception: " + ex.getMessage());
            EnvironmentDataClass.ShowDialog(this, ex.getMessage());
        }
    }
}
