// Replacement for the longevitysoft plist parser (not that library): a plist string value.
package com.longevitysoft.android.xml.plist.domain;

public class String extends PListObject {
    private java.lang.String value;

    public java.lang.String getValue() {
        return value;
    }

    public void setValue(java.lang.String value) {
        this.value = value;
    }
}
