// Replacement for the longevitysoft plist parser (not that library): a plist array.
package com.longevitysoft.android.xml.plist.domain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Array extends PListObject implements Iterable<PListObject> {
    private final List<PListObject> items = new ArrayList<>();

    public void add(PListObject item) {
        items.add(item);
    }

    @Override
    public Iterator<PListObject> iterator() {
        return items.iterator();
    }
}
