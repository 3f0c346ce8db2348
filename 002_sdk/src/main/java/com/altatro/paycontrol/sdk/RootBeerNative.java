/*
 * Loads the dsswrapper native library once, when the class initialises, and records whether
 * loading succeeded; both native methods rely on that library being loaded.
 */
package com.altatro.paycontrol.sdk;

class RootBeerNative {

    static boolean libraryLoaded = false;

    static {
        try {
            System.loadLibrary("dsswrapper");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
          e.printStackTrace();
        }
    }

    public boolean isLibraryLoaded() {
        return RootBeerNative.libraryLoaded;
    }

    public native int checkForRoot(Object[] pathsArray);

    public native int setLogDebugMessages(boolean logDebugMessages);
}
