/*
 * Holds two static logging switches and thin wrappers over android.util.Log. setLogFlags sets the
 * switches from a bit mask, and each wrapper writes only while verbose is on: it returns 0
 * otherwise, and Log's own result when it logs.
 */
package com.altatro.paycontrol.sdk;

import android.util.Log;

final class DebugLog {
    
	protected static boolean verbose = false, debugEnabled = false;
	
	/**
	 * Bit 1 sets verbose and bit 2 sets debugEnabled, so flags 3 turns both on and flags 2 turns
	 * on only debugEnabled. On its own, debugEnabled produces no output from the wrappers here.
	 */
	protected static void setLogFlags(final int flags) {
        verbose = ((flags & 1) == 1);
        debugEnabled = ((flags & 2) == 2);
    }
	
	protected static int verboseLog(final String tag, final String msg) {
		if (verbose) {
			return Log.v(tag, msg);
		}
		else {
			return 0;
		}
	}
	
	protected static int debugLog(final String tag, final String msg) {
		if (verbose) {
			return Log.d(tag, msg);
		}
		else {
			return 0;
		}		
	}
	
	protected static int infoLog(final String tag, final String msg) {
		if (verbose) {
			return Log.i(tag, msg);
		}
		else {
			return 0;
		}		
	}
	
	protected static int errorLog(final String tag, final String msg) {
		if (verbose) {
			return Log.e(tag, msg);
		}
		else {
			return 0;
		}		
	}

	protected static int errorLogWithThrowable(final String tag, final String msg, final Throwable tr) {
		if (verbose) {
			return Log.e(tag, msg, tr);
		}
		else {
			return 0;
		}
	}

}
