package com.fenvabex.modules;

import com.fenvabex.IActivityLifecycle;

/**
 * A game module: gets the activity's lifecycle, the application's start and end, and the
 * engine's messages (through wj.utils.WJUtils).
 */
public interface IModule extends IActivityLifecycle {

    /**
     * Application-level: the modules outlive the activities, so this is not tied to any one
     * activity.
     */
    void onApplicationCreate();

    void onTerminate();

    /** A message from the engine; every module sees it, on the UI thread. */
    void onReceiveCppMessage(int type, String str);

    /** A question from the engine; null means "not mine", and the next module is asked. */
    String onReceiveCppMessageAndReturn(int type, String data);
}
