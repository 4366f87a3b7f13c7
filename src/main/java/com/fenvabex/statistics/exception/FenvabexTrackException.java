package com.fenvabex.statistics.exception;

/** Thrown when tracking is set up wrongly, e.g. without an app key. */
public class FenvabexTrackException extends RuntimeException {

    /**
     * Unchecked, so setup calls that throw it need not declare it.
     */
    public FenvabexTrackException(String message) {
        super(message);
    }
}
