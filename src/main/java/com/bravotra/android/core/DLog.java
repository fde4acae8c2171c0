/*
 * Wraps android.util.Log at six levels and passes tag and text through unchanged. The wrappers are
 * protected and static, so only classes in this package or subclasses can reach them, while
 * MAIN_TAG is public.
 */
package com.bravotra.android.core;

import android.util.Log;

public class DLog {
	
	public final static String MAIN_TAG = "BravotraSDK";
	
	protected static void e(String tag, String txt) {
		Log.e(tag, txt);
	}
	
	protected static void d(String tag, String txt) {
		Log.d(tag, txt);
	}
	
	protected static void i(String tag, String txt) {
		Log.i(tag, txt);
	}
	
	protected static void v(String tag, String txt) {
		Log.v(tag, txt);
	}
	
	protected static void w(String tag, String txt) {
		Log.w(tag, txt);
	}

	protected static void wtf(String tag, String txt) {
		Log.wtf(tag, txt);
	}
}
