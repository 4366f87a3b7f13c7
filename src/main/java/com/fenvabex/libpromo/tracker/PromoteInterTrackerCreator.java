package com.fenvabex.libpromo.tracker;

/**
 * Events of the interstitial promotion (entry code 1).
 */
public class PromoteInterTrackerCreator extends PromoteTrackerCreator {

    /**
     * Package-private constructor; every event from it carries currentEntry "1".
     */
    PromoteInterTrackerCreator(PromoteTracker tracker) {
        super(tracker, "1");
    }
}
