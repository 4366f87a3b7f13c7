// Replacement for the longevitysoft plist parser (not that library): any plist value.
package com.longevitysoft.android.xml.plist.domain;

public abstract class PListObject {
}
