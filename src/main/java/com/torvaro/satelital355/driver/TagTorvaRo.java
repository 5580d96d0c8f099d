package com.torvaro.satelital355.driver;

/**
 * One key/value of a protocol message.
 */
public class TagTorvaRo {
    public String strfield;
    public String strvalue;

    public TagTorvaRo(String strfield, String strvalue) {
        this.strfield = strfield;
        this.strvalue = strvalue;
    }
}
