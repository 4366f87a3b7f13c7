package com.fenvabex.utils;

public class LogUtils {

	/**
	 * These values match android.util.Log priorities, so printLog can pass them directly to
	 * println.
	 */
	public static final int V = 2;
	public static final int D = 3;
	public static final int I = 4;
	public static final int W = 5;
	public static final int E = 6;
	public static final int A = 7;
	private static final int LOW = 0xf;
	private static final int HEIGHT = 0xf0;

	public static Config getCONFIG() {
		return CONFIG;
	}

	public static void V(Object empty) {
		Log(V, CONFIG.logTag, empty);
	}

	public static void VTag(String tag, Object empty) {
		Log(V, tag, empty);
	}

	public static void D(Object empty) {
		Log(D, CONFIG.logTag, empty);
	}

	public static void DTag(String tag, Object empty) {
		Log(D, tag, empty);
	}

	public static void I(Object empty) {
		Log(I, CONFIG.logTag, empty);
	}

	public static void ITag(String tag, Object empty) {
		Log(I, tag, empty);
	}

	public static void W(Object empty) {
		Log(W, CONFIG.logTag, empty);
	}

	public static void WTag(String tag, Object empty) {
		Log(W, tag, empty);
	}

	public static void E(Object empty) {
		Log(E, CONFIG.logTag, empty);
	}

	public static void ETag(String tag, Object empty) {
		Log(E, tag, empty);
	}

	public static void A(Object empty) {
		Log(A, CONFIG.logTag, empty);
	}

	public static void ATag(String tag, Object empty) {
		Log(A, tag, empty);
	}

	/**
	 * Output stops when logSwitch is off or when the level is below logFilter; the default config
	 * prints every level.
	 */
	private static void Log(int level,String tag,Object empty){
		int fl = level & LOW;
		if(!CONFIG.logSwitch){
			return;
		}
		if(fl < CONFIG.logFilter){
			return;
		}
		// A non-String message prints as its toString(); null prints as an empty message.
		String msg = empty == null?"":empty.toString();
		printLog(level,tag,msg);
	}

	private static void printLog(int level, String tag, String msg) {
		android.util.Log.println(level,tag,msg);
	}

	public static class Config {
		private String logTag;
		private boolean logSwitch;
		private int logFilter;


		public Config setLogFilter(int logFilter) {
			this.logFilter = logFilter;
			return this;
		}

		public Config setLogTag(String logTag) {
			this.logTag = logTag;
			return this;
		}

		public Config setLogSwitch(boolean setSwitch) {
			this.logSwitch = setSwitch;
			return this;
		}

	}

	/**
	 * getCONFIG returns this same instance, so its setters change logging for every caller.
	 */
	private static final Config CONFIG = new LogUtils.Config().setLogTag("WJUtilsAndroid").setLogSwitch(
			true).setLogFilter(V);

}
