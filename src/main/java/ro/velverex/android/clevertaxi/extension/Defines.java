/*
 * Gathers fixed connection and number-length settings as static accessors and forwards string
 * lookup, encoding and decoding to native code. The static block loads the native library when the
 * class is first used, before any native method can run.
 */
package ro.velverex.android.clevertaxi.extension;

public class Defines {
	final static boolean live = true; 
	public static int PORT() { return 3009; }
	public static String WEBSERVICE() { return "http://app2.cabhub.example/"; }
	public static String SOCKET() { return "cabhub.example"; }
	public static String FOLDER() { return ".CleverTaxi"; };
	public static int MIN_NUMBER_LENGTH() { return 10; };
	public static int MAX_NUMBER_LENGTH() { return 15; };
	
	static native String getStringJNI(int id);
	public static String getString(int id) { return getStringJNI(id); };
	
	static native byte[] encodeJNI(String str);
	public static byte[] encode(String str) { return encodeJNI(str); };

	static native byte[] decodeJNI(String str);
	/**
	 * A null input returns null without reaching native code.
	 */
	public static byte[] decode(String str) { return str == null ? null : decodeJNI(str); };

	static {
        System.loadLibrary("grant-jni");
    }
}
