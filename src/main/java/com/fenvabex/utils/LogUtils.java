/*
 * Wraps android.util.Log with level filtering. Each public method passes a fixed level, plus
 * either the configured tag or a tag of its own, to log. log drops the message when the shared
 * Config has logging off or the level is below the filter, and prints it otherwise. The Config
 * starts with logging on, a default tag and the lowest filter, and changes made through getConfig
 * apply at once to every later call.
 */
package com.fenvabex.utils;

public class LogUtils {

	public static final int V = android.util.Log.VERBOSE;
	public static final int D = android.util.Log.DEBUG;
	public static final int I = android.util.Log.INFO;
	public static final int W = android.util.Log.WARN;
	public static final int E = android.util.Log.ERROR;
	public static final int A = android.util.Log.ASSERT;
	private static final int LOW = 0xf;
	private static final int HIGH = 0xf0;

	public static Config getConfig() {
		return CONFIG;
	}

	public static void V(Object message) {
		log(V, CONFIG.logTag, message);
	}

	public static void VTag(String tag, Object message) {
		log(V, tag, message);
	}

	public static void D(Object message) {
		log(D, CONFIG.logTag, message);
	}

	public static void DTag(String tag, Object message) {
		log(D, tag, message);
	}

	public static void I(Object message) {
		log(I, CONFIG.logTag, message);
	}

	public static void ITag(String tag, Object message) {
		log(I, tag, message);
	}

	public static void W(Object message) {
		log(W, CONFIG.logTag, message);
	}

	public static void WTag(String tag, Object message) {
		log(W, tag, message);
	}

	public static void E(Object message) {
		log(E, CONFIG.logTag, message);
	}

	public static void ETag(String tag, Object message) {
		log(E, tag, message);
	}

	public static void A(Object message) {
		log(A, CONFIG.logTag, message);
	}

	public static void ATag(String tag, Object message) {
		log(A, tag, message);
	}

	private static void log(int level,String tag,Object message){
		// Android levels run from 2 to 7, so masking with LOW leaves them unchanged.
		int priority = level & LOW;
		if(!CONFIG.logSwitch){
			return;
		}
		// A priority equal to the filter passes, so the default filter of V lets every level
		// through.
		if(priority < CONFIG.logFilter){
			return;
		}
		// A non-String message prints as its toString(); null prints as an empty message.
		String msg = message == null?"":message.toString();
		printLog(level,tag,msg);
	}

	private static void printLog(int level, String tag, String msg) {
		// The unmasked level is passed to println as the priority.
		android.util.Log.println(level,tag,msg);
	}

	public static class Config {
		private String logTag;
		private boolean logSwitch;
		/**
		 * Compared against the masked level, so a value above A silences every message.
		 */
		private int logFilter;


		public Config setLogFilter(int logFilter) {
			this.logFilter = logFilter;
			return this;
		}

		public Config setLogTag(String logTag) {
			this.logTag = logTag;
			return this;
		}

		/**
		 * false stops all output whatever the filter is.
		 */
		public Config setLogSwitch(boolean logSwitch) {
			this.logSwitch = logSwitch;
			return this;
		}

	}

	/**
	 * getConfig returns this same instance, so its setters change logging for every caller.
	 */
	private static final Config CONFIG = new LogUtils.Config().setLogTag("WJUtilsAndroid").setLogSwitch(
			true).setLogFilter(V);

}
