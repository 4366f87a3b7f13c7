// Replacement for the longevitysoft plist parser (not that library): only the members the billing
// managers call, handing the parsing on to dd-plist.
package com.longevitysoft.android.xml.plist;

import com.dd.plist.PropertyListParser;

import java.io.IOException;
import java.io.InputStream;

public class PListXMLParser {
    private PListXMLHandler handler;

    public void setHandler(PListXMLHandler handler) {
        this.handler = handler;
    }

    public PListXMLHandler getHandler() {
        return handler;
    }

    /** Parses the stream into the handler's plist; a malformed plist throws IllegalStateException. */
    public void parse(InputStream in) throws IOException {
        if (handler == null) throw new IllegalStateException("No handler set");
        try {
            handler.setRoot(PropertyListParser.parse(in));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Malformed plist", e);
        }
    }
}
