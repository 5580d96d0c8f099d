/*
 * Plain holder for one queued frame: its text, creation and last-send times, send state and
 * attempt count.
 */
package com.torvaro.satelital355.driver;

import java.util.Calendar;

/**
 * One queued transmission of ListDataTx.
 */
public class TagDataTx {
    public int id = 0;
    public String strData = "";
    public Calendar creationDate = Calendar.getInstance();
    public Calendar lastSent = Calendar.getInstance();
    public int estadoEnvio = 0;
    public int intentos = 0;
}
