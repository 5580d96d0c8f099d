/*
 * Shows the live offers in a RecyclerView and re-opens the screen of the service under way while
 * this activity is in front. onCreate registers it as a static network listener so that status
 * frames (tp=st) update the service's internal state, and onDestroy unregisters it. onCreate then
 * starts the service, or first asks for location permission, and the service is started once the
 * user answers. onResume marks this activity as the active one and starts a 5 s refresh loop on
 * the main thread; onPause stops the loop and clears the mark. refresh only jumps to the service
 * screen while that mark points here.
 */
package com.torvaro.satelital355.driver;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Launcher: starts TorvaRoBkgService, lists the offers kept in EnvironmentDataClass.listServices, takes the
 * status events (tp=st) and, while in front, brings the service under way back on screen.
 */
public class MainActivity extends AppCompatActivity implements TorvaRoBkgService.NetworkListener {

    private RecyclerViewAdapter adapter;
    /**
     * Bound to the main looper, so refreshTask always runs on the UI thread, where
     * notifyDataSetChanged must be called.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // While resumed, the list is refreshed every 5 s, so offers past 45 s drop with no frame arriving
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refresh();
            // The task posts itself again, so the chain runs until onPause removes it; starting it
            // a second time without that removal would run two chains at once.
            handler.postDelayed(this, 5000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            RecyclerView recyclerView = new RecyclerView(this);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            adapter = new RecyclerViewAdapter(this);
            recyclerView.setAdapter(adapter);
            setContentView(recyclerView);

            // The listener list is static and is cleaned only in onDestroy, not in onPause, so
            // status frames still update the internal state while another screen is in front.
            TorvaRoBkgService.addNetworkListener(this);

            // The service requests location updates only once at start, so the permission goes first.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1; onRequestPermissionsResult does not check it or the grant
                // results.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            } else {
                startService(new Intent(this, TorvaRoBkgService.class));
            }
        } catch (Exception ex) {
            // Any failure while building the screen is only logged, and the activity stays open.
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "MainActivity onCreate() Exception: " + ex.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The service starts whatever the user chose in the permission dialog.
        startService(new Intent(this, TorvaRoBkgService.class));
    }

    @Override
    public void handleDataReceived(InfoEventArgs e) {
        // Status events: the central's and the app's own (processVale, the GPS check, the reject timers)
        if (e.BuscarCampo("tp").equalsIgnoreCase("st") && EnvironmentDataClass.isNumericValue(e.BuscarCampo("s")))
            TorvaRoBkgService.setInternalState(Integer.parseInt(e.BuscarCampo("s")));
        // The event may come on a thread other than the UI thread, so the refresh is posted to the
        // UI thread.
        runOnUiThread(this::refresh);
    }

    private void refresh() {
        try {
            // debugOrders removes expired offers; its true/false result is ignored because the
            // adapter is notified in every case.
            EnvironmentDataClass.listServices.debugOrders();
            adapter.notifyDataSetChanged();
            // The service under way (1: to the pickup, 3: to the destination) comes back on screen
            InfoServiceData service = EnvironmentDataClass.currentServiceDispatched;
            // The 5 s loop calls this check again, so while the service stays in state 1 or 3 and
            // this activity is in front, the service screen is asked for again on each tick; state
            // 0, a new dispatch still awaiting the driver, does not trigger it.
            if (EnvironmentDataClass.activeActivity == this && service != null && (service.state == 1 || service.state == 3))
                TorvaRoBkgService.startServiceActivity();
        } catch (Exception ex) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "MainActivity refresh() Exception: " + ex.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the first refresh, so that the immediate tick already counts this activity as
        // being in front.
        EnvironmentDataClass.activeActivity = this;
        refreshTask.run();
    }

    @Override
    protected void onPause() {
        // Stopping the loop first means no tick can run after activeActivity is cleared.
        handler.removeCallbacks(refreshTask);
        EnvironmentDataClass.activeActivity = null;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        TorvaRoBkgService.removeNetworkListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, 1, Menu.NONE, "Reportes");
        menu.add(Menu.NONE, 2, Menu.NONE, "Reporte semanal");
        menu.add(Menu.NONE, 3, Menu.NONE, "Último servicio");
        menu.add(Menu.NONE, 4, Menu.NONE, "Mensajes");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The ids match the four items added in onCreateOptionsMenu; for example, id 3 ("Último
        // servicio") opens MessageDlg, and any other id goes to the superclass.
        Class<?> target = item.getItemId() == 1 ? ReportesDlg.class
                : item.getItemId() == 2 ? MainActivity_Reporte.class
                : item.getItemId() == 3 ? MessageDlg.class
                : item.getItemId() == 4 ? Mensajes.class : null;
        if (target == null)
            return super.onOptionsItemSelected(item);
        startActivity(new Intent(this, target));
        return true;
    }
}
