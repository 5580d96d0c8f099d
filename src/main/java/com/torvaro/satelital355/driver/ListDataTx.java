/*
 * Keeps a bounded list of TagDataTx retransmission entries, numbered from a static counter that
 * AddTag and GetUniqueId both advance and that every instance shares. debugList drops entries that
 * are too old or already marked sent. processListSend re-sends an ack frame for each entry that is
 * still pending and has waited long enough.
 */
package com.torvaro.satelital355.driver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * ListDataTx es una lista de retransmisiones
 * */
public class ListDataTx {

    private static int internalCounter = 1000;
    private List<TagDataTx> dataList;
    public int size()
    {
        return dataList.size();
    }

    public ListDataTx()
    {
        dataList = new ArrayList<TagDataTx>();
    }


    /**
     * Stamps the item with the next counter value before storing it, and adding the 100th entry
     * drops the oldest, so at most 99 remain.
     */
    public synchronized void AddTag(TagDataTx item) {
        try {
                item.id = internalCounter;
                internalCounter++;
                dataList.add(item);
                if (dataList.size() >= 100) {
                    dataList.remove(0);
                }
        } catch (Exception e)
        {
                // nothing
        }
    }

    public synchronized  int GetUniqueId()
    {
        try {
            int current = internalCounter;
            internalCounter++;
            // Worked case: with the counter at 9998 this returns 9998, and the counter wraps back
            // to 1000.
            if (internalCounter >= 9999) internalCounter = 1000;
            return current;
        } catch (Exception e)
        {
            return 0;
        }
    }

    public synchronized boolean debugList() {
        try {
            return (idebugList());
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Removes the first entry that is stale (created 200 seconds or more ago) or sent (estadoEnvio
     * above zero), then recurses to rescan from the start, and returns true if anything went.
     */
    private boolean idebugList() {
        try {
            for (int i=0; i< dataList.size(); i++)
            {
                Calendar creationDate = dataList.get(i).creationDate;
                long diff = Math.abs(Calendar.getInstance().getTimeInMillis() - creationDate.getTimeInMillis());
                if ((diff >= 200000) || (dataList.get(i).estadoEnvio > 0)) {
                    // borro y me vuelvo a llamar :-)
                    dataList.remove(i);
                    idebugList();
                    return (true);
                }
            }
        } catch (Exception e1) {

        }
        return (false);
    }

    public synchronized TagDataTx get(int i) {
        try {
            if (i <= dataList.size()-1)
            {
                return dataList.get(i);
            } else {
                return null;
            }
        } catch (Exception e)
        {
            return null;
        }
    }

    public synchronized void clear()
    {
        try{
            dataList.clear();
        } catch (Exception e1)
        {

        }
    }

    /**
     * Esto procesa la lista de envío
     */
    private boolean processListSend() {
        try {
            for (int i=0; i<dataList.size(); i++) {
                TagDataTx tag = get(i);
                Calendar lastSent = tag.lastSent;
                long dif = Math.abs(Calendar.getInstance().getTimeInMillis() - lastSent.getTimeInMillis());
                // Only entries still unconfirmed (estadoEnvio zero or less) and idle for at least
                // 20 seconds are resent: the stored payload is decrypted, wrapped with the mobile
                // id, type ack and entry id, re-encrypted and ended with a blank line.
                if ((dif >= 20000) && (tag.estadoEnvio <= 0)) {
                    // Reviso el estado. NO procesado
                    String final_msg = String.format("id=%d\r\ntp=ack\r\ni=%d\r\ndata=%s", EnvironmentDataClass.idMovil, tag.id, TorvaRoBkgService.decrypt2(tag.strData, "ENCRYPTION_KEY_PLACEHOLDER"));
                    final_msg = TorvaRoBkgService.encrypt2(final_msg, "ENCRYPTION_KEY_PLACEHOLDER");
                    final_msg += "\r\n\r\n";
                    int icode = TorvaRoBkgService.sendSocketAsync2(final_msg);
                    // The attempt counter grows only when the socket send reports code 1.
                    if (icode ==1 ) {
                        dataList.get(i).intentos++;
                    }
                }
            }
            return false;
        } catch (Exception e)
        {
            return false;
        }
    }
}
