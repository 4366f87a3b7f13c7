package com.fenvabex.libpromo.tracker;

/**
 * Events of the more-games list (entry code 2).
 */
public class PromoteMoreGameTrackerCreator extends PromoteTrackerCreator {

    /**
     * Package-private constructor; every event from it carries currentEntry "2".
     */
    PromoteMoreGameTrackerCreator(PromoteTracker tracker) {
        super(tracker, "2");
    }
}
