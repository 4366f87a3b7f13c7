// Replacement for the longevitysoft plist parser (not that library): holds the plist that
// PListXMLParser read with dd-plist, as the domain objects the callers read.
package com.longevitysoft.android.xml.plist;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.util.Map;

public class PListXMLHandler {
    private PList plist;

    public PList getPlist() {
        return plist;
    }

    void setRoot(NSObject root) {
        plist = new PList(convert(root));
    }

    /** Arrays and dicts keep their shape; every other value (string, number, ...) becomes a String. */
    private static PListObject convert(NSObject o) {
        if (o instanceof NSArray) {
            Array array = new Array();
            for (NSObject item : ((NSArray) o).getArray()) array.add(convert(item));
            return array;
        }
        if (o instanceof NSDictionary) {
            Dict dict = new Dict();
            for (Map.Entry<String, NSObject> e : ((NSDictionary) o).getHashMap().entrySet()) {
                dict.put(e.getKey(), convert(e.getValue()));
            }
            return dict;
        }
        com.longevitysoft.android.xml.plist.domain.String s = new com.longevitysoft.android.xml.plist.domain.String();
        s.setValue(o == null ? null : o.toJavaObject().toString());
        return s;
    }
}
