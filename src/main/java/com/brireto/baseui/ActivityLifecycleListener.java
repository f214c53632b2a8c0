package com.brireto.baseui;

/**
 * Connects to the activity lifecycle events
 */
public interface ActivityLifecycleListener {
    
    /**
     * Each method is called for the host activity's lifecycle event of the same name.
     */
    void onResume();
    
    void onDestroy();
    
    void onPause();
    
    void onLowMemory();

}
