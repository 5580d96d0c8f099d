/*
 * Shows the stored message list in a ListView and marks it as read each time the screen comes to
 * the front. onNewIntent replaces the held intent, so an "id" extra sent when the screen is
 * relaunched is read on the next onResume.
 */
package com.torvaro.satelital355.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

/**
 * Lists EnvironmentDataClass.listMessages. Extra "id" is "2" when bAllowOnUserMessage or the message's "um" is set, else "1".
 */
public class Mensajes extends Activity {

    String strId = "1";
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        setContentView(listView);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this call, getIntent in onResume would still return the intent of the first
        // launch.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            String id = getIntent().getStringExtra("id");
            // If the extra is missing, the previous value is kept, and it starts as "1".
            if (id != null)
                strId = id;
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "Mensajes onResume() id: " + strId);
            InfoEventArgs list = EnvironmentDataClass.listMessages.listaMensajes;
            listView.setAdapter(new MobileArrayAdapter(this, list.GetValores(), list));
            // The new-message counter is cleared only after the adapter is set; if an earlier step
            // throws, the counter stays as it was.
            EnvironmentDataClass.listMessages.hasNewMessages = 0;
        } catch (Exception ex) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "Mensajes onResume() Exception: " + ex.getMessage());
        }
    }
}
