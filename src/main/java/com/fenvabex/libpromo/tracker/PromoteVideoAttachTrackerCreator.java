package com.fenvabex.libpromo.tracker;

/**
 * Events of the promotion attached to a video ad (entry code 4).
 */
public class PromoteVideoAttachTrackerCreator extends PromoteTrackerCreator {

    /**
     * Package-private constructor; every event from it carries currentEntry "4".
     */
    PromoteVideoAttachTrackerCreator(PromoteTracker tracker) {
        super(tracker, "4");
    }
}
