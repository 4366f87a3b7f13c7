package com.fenvabex.libpromo.tracker;

/**
 * Events of the more-games entry button (entry code 3).
 */
public class PromoteMoreGameEntryTrackerCreator extends PromoteTrackerCreator {

    /**
     * Package-private constructor; every event from it carries currentEntry "3".
     */
    PromoteMoreGameEntryTrackerCreator(PromoteTracker tracker) {
        super(tracker, "3");
    }
}
