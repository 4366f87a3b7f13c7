// Stand-in for Google User Messaging Platform (UMP): not the real SDK (which is not served here); only the members this program calls.
package com.google.android.ump;

/** Never raised by the stand-in: its requests and forms succeed. */
public class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
