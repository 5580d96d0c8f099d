/*
 * Shows a summary of the last trip's origin, destination and fare, read from static fields in
 * EnvironmentDataClass, and closes when the user accepts. finalizarServicio reports the dispatched
 * service as finished. It builds a CRLF-separated key=value message, encrypts it with
 * TorvaRoBkgService and hands it to an AsyncTask, which sends it while a non-cancelable progress
 * dialog is shown. The activity finishes only when that send returns 1; any other result opens an
 * alert asking the user to retry. When the user leaves the screen, it may switch to
 * picture-in-picture if the shared prefOfertaPIPMode flag allows it.
 */
package com.torvaro.satelital355.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class MessageDlg extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        try {

            // Inflation and every view lookup sit inside the try, so a missing view only prints a
            // stack trace and leaves the screen partly filled.
            setContentView(R.layout.messagedlg);

            TextView tv = findViewById(R.id.serviceOrigen);
            // These static fields must be set before this activity starts; a null one shows as the
            // word null, because Java string concatenation renders null that way.
            tv.setText("Origen: " + EnvironmentDataClass.lastOrigen + "\r\n");
            tv = findViewById(R.id.serviceDestino);
            tv.setText("Destino: " + EnvironmentDataClass.lastDestino + "\r\n");
            tv = findViewById(R.id.formaPago);
            // The fare line joins the prefix and the amount with one space, e.g. prefix "$" and
            // amount "12.50" show as "$ 12.50".
            tv.setText(EnvironmentDataClass.lastPrefijoTarifa + " " + EnvironmentDataClass.lastTarifa);

            ImageView iv = findViewById(R.id.logoPago);
            // The payment logo is hidden on every creation of this screen, whatever the payment
            // type.
            iv.setVisibility(View.GONE);


        }  catch (Exception ex) {
            ex.printStackTrace();


        }


    }

    /**
     * Click handler that only closes the activity; if finish throws, the message goes to a dialog
     * and the debug log.
     */
    public void onAcepta(View v1){
        try {

            finish();

        }  catch (Exception ex) {
            EnvironmentDataClass.ShowDialog2(MessageDlg.this, ex.getMessage(), true);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ServiceActivity onAcepta() Exception: " + ex.getMessage());

        }


    }

    /**
     * Called when the user navigates away, e.g. with Home. It enters picture-in-picture only when
     * prefOfertaPIPMode is set and the device runs API 24 (N) or later, because the
     * picture-in-picture methods do not exist before that. Any exception is swallowed.
     */
    @Override
    protected void onUserLeaveHint() {

        super.onUserLeaveHint();

        try {


            if (!EnvironmentDataClass.prefOfertaPIPMode)
                return;


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                if (!isInPictureInPictureMode())
                    enterPictureInPictureMode();
            }// end if API

        }catch(Exception ex){}
    }

    /**
     * The message and its unique id are built here on the UI thread, and only the network send
     * runs in task_ServicioCompletado. Any Throwable before task.execute is swallowed, so nothing
     * is sent and no dialog appears.
     */
    public void finalizarServicio(){
        ProgressDialog progressDialog;

        try {

            progressDialog = new ProgressDialog(MessageDlg.this);
            progressDialog.setMessage("Un momento por favor ...");
            progressDialog.setTitle("Procesando solicitud");
            progressDialog.setCancelable(false);

            String m = "Servicio Finalizado";
            // Service type "2" switches m to the longer courier text, and every other type keeps
            // the plain text. A null currentServiceDispatched or tipoServicio throws here and ends
            // in the silent catch.
            if (EnvironmentDataClass.currentServiceDispatched.tipoServicio.equalsIgnoreCase("2"))
                // es mensajeria
                m = "Servicio Finalizado, Mensajería completada";

            // The same id goes into the ack= line and is also passed to sendSocketSync together
            // with the encrypted text.
            int iuniqueID = TorvaRoBkgService.GetUniqueId();
            // %6f prints six decimals, so a latitude of 4.6 becomes 4.600000. Locale.US keeps the
            // dot as decimal separator on any device locale. The k line is always 0.
            String strEncrip = String.format(Locale.US, "id=%d\r\ntp=sf2\r\npos=%6f:%6f\r\nk=%d\r\nack=%d\r\nm=%s\r\no=%d\r\n",
                    EnvironmentDataClass.idMovil,
                    EnvironmentDataClass.getLatitude(),
                    EnvironmentDataClass.getLongitude(),
                    0,
                    iuniqueID,
                    m,
                    EnvironmentDataClass.currentServiceDispatched.idOrder);

            String strResult = TorvaRoBkgService.encrypt2(strEncrip, "ENCRYPTION_KEY_PLACEHOLDER");

            // Two CRLFs are appended to the encrypted text, so the payload ends with a blank line.
            task_ServicioCompletado task = new task_ServicioCompletado(progressDialog, strResult + "\r\n\r\n", iuniqueID);
            task.execute();
        } catch (Throwable ex) {


        }

    }

    /**
     * The callbacks run in order: onPreExecute shows the dialog on the UI thread, doInBackground
     * stores the send result in iRet, and onPostExecute, back on the UI thread, dismisses the
     * dialog. It then either finishes the activity when iRet is 1 or shows the retry alert.
     */
    public class task_ServicioCompletado extends AsyncTask<Void, Void, Void> {
        ProgressDialog progress;
        String strData;
        int iuniqueID;
        /**
         * Stays 0 unless doInBackground assigns it; any value other than 1 is treated as no
         * connection to the server.
         */
        int iRet = 0;


        public task_ServicioCompletado(ProgressDialog p, String data, int iuniqueID) {

            progress = p;
            strData = data;
            this.iuniqueID = iuniqueID;

        }

        @Override
        public void onPreExecute() {
            progress.show();
        }

        @Override
        public void onPostExecute(Void param) {

            progress.dismiss();

            if (iRet == 1) {
                MessageDlg.this.finish();
            } else {
                AlertDialog("Aviso: ", "No existe comunicación con el servidor, por favor intente nuevamente. Gracias", false);

            }



        }

        @Override
        protected Void doInBackground(Void... params) {


            // Blocks this worker thread until sendSocketSync returns, and its result decides what
            // onPostExecute does.
            iRet = TorvaRoBkgService.sendSocketSync(strData, iuniqueID);// OjO aqui se duerme

            return null;
        }

    }


    /**
     * Non-cancelable alert whose back button only dismisses it and whose yes button also finishes
     * the activity when finishActivity is true. The failed-send path passes false, so the user
     * stays here and can try again.
     */
    public void AlertDialog(String strTitle, String strMessage, final boolean finishActivity){
        try {

            new AlertDialog.Builder(MessageDlg.this)
            		.setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(strTitle)
                    .setMessage(strMessage)
                    .setNegativeButton(R.string.desc_Volver, null)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                if (finishActivity)
                                    MessageDlg.this.finish();

                            }catch(Throwable ex){

                            }
                        }

                    })

            .setCancelable(false)
            .show();


        }  catch (Exception ex) {
                ex.printStackTrace();

        }


    }


}
