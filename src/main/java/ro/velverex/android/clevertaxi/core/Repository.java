/*
 * Keeps one shared instance that holds, in public fields, the company settings, device
 * identifiers, customer profile, order options, saved addresses, order-state action names and
 * localized strings. getInstance creates it on first call. initRepo must then run once with a
 * Context: it fills values from resources and device services, builds the action names, and ends
 * by calling getSettings, which loads the saved profile from the "settings" preferences.
 * saveSettings writes the profile, options and address list back to the same file, and needs
 * myAddressList already loaded. The static helpers check connectivity and location providers
 * without touching the instance.
 */
package ro.velverex.android.clevertaxi.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.android.maps.MapActivity;

import java.net.Socket;
import java.security.SecureRandom;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.velverex.android.clevertaxi.extension.Address;
import ro.velverex.android.clevertaxi.granttaxi.R;

public class Repository {
	private static Repository instance = null;

	public int versionCode = 1;
	
	public int companyID = 1;
	public String companyName = "";
	public String deviceID = "";
	public String IMEI = "";
	/**
	 * Company bit mask read from the preferences key "mask"; it is -1, with all bits set, when
	 * that key has never been saved.
	 */
	public long companyMask = 0;

	/**
	 * Replaced with a fresh Vector on each loadMyAddresses call and null until then, so
	 * saveMyAddresses cannot run before a load.
	 */
	public Vector<Address> myAddressList = null;

	public String firstName = "";
	public String lastName = "";
	public String phone = "";
	public String email = "";

	public String street = "";
	public String streetNo = "";
	public String building = "";
	public String entrance = "";
	public String localityName = "";

	public String address_details = "";

	public int number = 1;
	/**
	 * opt1 to opt9 start from resource strings in getSettings and are then overridden by any value
	 * saved under the same key name.
	 */
	public String opt1 = "";
	public String opt2 = "";
	public String opt3 = "";
	public String opt4 = "";
	public String opt5 = "";
	public String opt6 = "";
	public String opt7 = "";
	public String opt8 = "";
	public String opt9 = "";
	
	public boolean showMapPositionInfo = true;
		
	/**
	 * Drawn from SecureRandom in initRepo, so it changes with each initialization and may be any
	 * int, including a negative one.
	 */
	public int intent_security_code = 0;

	public boolean streetNumberWarning = true;

	public boolean orderScreenVisible = false;

	public long timestamp;
	public String packageName;

	public String orderStatus = null;

	public double currentLatitude;
	public double currentLongitude;
	public double networkLocationLat;
	public double networkLocationLong;
	public double networkLocationAccuracy;

	public MapActivity MapPositionContext = null;

	public Socket clientSocket = null;

	public String security_string = "";

	public CountDownLatch waitForUserAction = null;

	public static int ORDER_TIMEOUT = 176; // overwritten from resources in initRepo
	public static int ACCEPT_ORDER_TIMEOUT = 31;
	public static int NOTIFICATION_ID = 1;
	public static int maxETA = 5;
	
	//socket errors
	public static int ERR_NONE = 0;
	public static int ERR_UNKNOWN_HOST = 1;
	public static int ERR_IO = 2;
	public static int ERR_SOCKET = 3;
	public static int ERR_JSON = 4;
	public static int ERR_SOCKET_TIMEOUT = 5;
	
	public String progressNetLocationDialogMessage;
	public String progressMapLoadDialogMessage;
	public String dialogLocationServicesMessage;
	public String selectPositionToast;
	public String streetNumberWarningToast;
	public String selectPositionSearch;
	public String MyAddressesInfoToast;
	public String internetNotConnected;
	public String notifOrderRejected;
	public String notifOrderAccepted;
	public String notifServiceUnavailable;
	public String cancelOrderQuery;
	public String cancelOrderButton;
	public String rejectOrderQuery;
	public String rejectOrderButton;
	public String bNo;
	public String feedbackThankYouToast;
	public String progressETADialogMessage;
	public String progressCarArrivalDialogMessage;
	
	public static int TYPE_REJECT_ORDER = 2;
	public static int TYPE_CONFIRM_ORDER = 3;
	public static int TYPE_NEW_ORDER_REQUEST = 1;
	public static int TYPE_CANCEL_ORDER = 2;
	public static int TYPE_ACKNOWLEDGE_ORDER = 3;
	
	public static int SOURCE_ANDROID = 1;
	public static int SOURCE_IPHONE = 2;
	public static int SOURCE_WEB = 3;
	public static int SOURCE_PHONE = 4;
	
	/**
	 * Holds a GetDefaultAccountData only when the SDK level, parsed from the string
	 * Build.VERSION.SDK, is ECLAIR or newer; on older releases it stays null.
	 */
	public static final GetDefaultAccountData getDefaultAccountDataInstance = Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR  ? null : new GetDefaultAccountData();

	public String token;

	/**
	 * These action names are null until initRepo builds them from the package name.
	 */
	public String SERVICE_UNAVAILABLE_INTENT;
	public String STATUS_ORDER_PENDING;
	public String STATUS_ORDER_ACCEPTED;
	public String STATUS_ORDER_REJECTED;
	public String STATUS_ORDER_CANCELED;
	public String STATUS_ORDER_CONFIRMED;

	/**
	 * Protected, so code outside this package and its subclasses obtains the object through
	 * getInstance.
	 */
	protected Repository() {
	}

	/**
	 * Creates the object on the first call; every later call returns that same object.
	 */
	public static Repository getInstance() {
		if (instance == null) {
			instance = new Repository();
		}

		return instance;
	}
	
	/**
	 * Must run before the string fields or the action names are read, since all of them stay null
	 * or at their defaults until this call.
	 */
	public void initRepo(Context mContext){
		Resources r = mContext.getResources();
		
		companyID = r.getInteger(R.integer.companyID);
		companyName = r.getString(R.string.companyName);
		packageName = mContext.getPackageName();
		// If the package lookup fails, versionCode keeps its default of 1.
		try {
			PackageInfo pi = mContext.getPackageManager().getPackageInfo( packageName, 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		deviceID = android.provider.Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		IMEI =  telephonyManager.getDeviceId();
		
		// ORDER_TIMEOUT is static, so this resource value replaces the default of 176 for all code
		// that reads it.
		ORDER_TIMEOUT = r.getInteger(R.integer.ORDER_TIMEOUT);

		// Example: with package name a.b, STATUS_ORDER_REJECTED becomes "a.b.order_rejected", so
		// these action names carry the package prefix rather than bare words.
		STATUS_ORDER_REJECTED = packageName + ".order_rejected";
		STATUS_ORDER_ACCEPTED = packageName + ".order_accepted";
		STATUS_ORDER_PENDING = packageName + ".order_pending";
		STATUS_ORDER_CANCELED = packageName + ".order_canceled";
		STATUS_ORDER_CONFIRMED = packageName + ".order_confirmed";
		SERVICE_UNAVAILABLE_INTENT = packageName + ".service_unavailable";
		
		Random generator = new SecureRandom();
		intent_security_code = generator.nextInt();
		
		notifOrderAccepted = r.getString(R.string.notifOrderAccepted);
		notifOrderRejected = r.getString(R.string.notifOrderRejected);
		notifServiceUnavailable = r.getString(R.string.notifServiceUnavailable);
		selectPositionToast = r.getString(R.string.selectPositionToast);
		streetNumberWarningToast = r.getString(R.string.streetNumberWarningToast);
		MyAddressesInfoToast = r.getString(R.string.MyAddressesInfoToast);
		selectPositionSearch = r.getString(R.string.selectPositionSearch);

		progressNetLocationDialogMessage = r.getString(R.string.progressNetLocationDialogMessage);
		progressMapLoadDialogMessage = r.getString(R.string.progressMapLoadDialogMessage);
		internetNotConnected = r.getString(R.string.internetNotConnected);
		cancelOrderQuery = r.getString(R.string.cancelOrderQuery);
		cancelOrderButton = r.getString(R.string.cancelOrderButton);
		rejectOrderQuery = r.getString(R.string.rejectOrderQuery);
		rejectOrderButton = r.getString(R.string.rejectOrderButton);
		bNo = r.getString(R.string.bNo);
		feedbackThankYouToast = r.getString(R.string.feedbackThankYouToast);
		progressETADialogMessage = r.getString(R.string.progressETADialogMessage);
		progressCarArrivalDialogMessage = r.getString(R.string.progressCarArrivalDialogMessage);
		dialogLocationServicesMessage = r.getString(R.string.dialogLocationServicesMessage);
		
		getSettings(mContext);
	}
	
	/**
	 * Each profile read uses the current field as its default, so a key that was never saved keeps
	 * the field's value, an empty string on a fresh instance.
	 */
	public void getSettings(Context mContext){
		
		Resources r = mContext.getResources();

		SharedPreferences settings = mContext.getSharedPreferences("settings", 0);
		firstName = settings.getString("firstName", firstName);
		lastName = settings.getString("lastName", lastName);
		phone = settings.getString("phone", phone);
		email = settings.getString("email", email);
		companyMask = settings.getLong("mask", -1);

		// The resource strings act as defaults: a value saved by saveSettings under the same key
		// wins, otherwise the resource text stays.
		opt1 = r.getString(R.string.opt1);
		opt2 = r.getString(R.string.opt2);
		opt3 = r.getString(R.string.opt3);
		opt4 = r.getString(R.string.opt4);
		opt5 = r.getString(R.string.opt5);
		opt6 = r.getString(R.string.opt6);
		opt7 = r.getString(R.string.opt7);
		opt8 = r.getString(R.string.opt8);
		opt9 = r.getString(R.string.opt9);
		
		opt1 = settings.getString("opt1", opt1);
		opt2 = settings.getString("opt2", opt2);
		opt3 = settings.getString("opt3", opt3);
		opt4 = settings.getString("opt4", opt4);
		opt5 = settings.getString("opt5", opt5);
		opt6 = settings.getString("opt6", opt6);
		opt7 = settings.getString("opt7", opt7);
		opt8 = settings.getString("opt8", opt8);
		opt9 = settings.getString("opt9", opt9);
		showMapPositionInfo = settings.getBoolean("showMapPositionInfo", true);
		
		loadMyAddresses(settings);
	}
	
	/**
	 * Always starts from a new empty Vector, dropping earlier entries; an absent or empty
	 * "myAddresses" string, or one that is not a JSON array, leaves the list empty.
	 */
	public void loadMyAddresses(SharedPreferences settings){
		myAddressList = new Vector<Address>();
				
		String tmp = settings.getString("myAddresses", "");
		JSONArray jsonAddressArray = null;
		
		if(!tmp.equals("")){
			try {
				jsonAddressArray = new JSONArray(tmp);
			} catch (JSONException e) {
				
			}
			
			if(jsonAddressArray != null){
				for(int i = 0; i < jsonAddressArray.length(); i++){
					// optJSONObject yields null for an element that is not an object, such as the
					// JSON null that saveMyAddresses writes for a null entry, and that value is
					// passed to Address.addressFromJSON as is.
					Address tmpAddy = Address.addressFromJSON(jsonAddressArray.optJSONObject(i));
					myAddressList.add(tmpAddy);
				}
			}
		}
	}
	
	/**
	 * All keys go into one editor, and commit at the end writes them together; myAddressList must
	 * be non-null or saveMyAddresses fails first.
	 */
	public void saveSettings(Context mContext){
		SharedPreferences settings = mContext.getSharedPreferences("settings", 0);
		SharedPreferences.Editor settingsEditor = settings.edit();

		settingsEditor.putString("firstName", firstName);
		settingsEditor.putString("lastName", lastName);
		settingsEditor.putString("phone", phone);
		settingsEditor.putString("email", email);
		settingsEditor.putLong("mask", companyMask);
		
		settingsEditor.putString("opt1", opt1);
		settingsEditor.putString("opt2", opt2);
		settingsEditor.putString("opt3", opt3);
		settingsEditor.putString("opt4", opt4);
		settingsEditor.putString("opt5", opt5);
		settingsEditor.putString("opt6", opt6);
		settingsEditor.putString("opt7", opt7);
		settingsEditor.putString("opt8", opt8);
		settingsEditor.putString("opt9", opt9);

		saveMyAddresses(settingsEditor);
		
		settingsEditor.commit();
	}
	
	/**
	 * Each entry is serialized with addressToJSON, and a null entry is stored as JSON null so
	 * positions are kept; the result replaces the whole "myAddresses" string.
	 */
	public void saveMyAddresses(SharedPreferences.Editor settingsEditor){
		JSONArray jsonAddressArray = new JSONArray();
		
		for(int i = 0; i < myAddressList.size(); i++){
			JSONObject jsonObject = null;
			if(myAddressList.get(i) != null){
				jsonObject = myAddressList.get(i).addressToJSON();
			}
			
			jsonAddressArray.put(jsonObject);
		}
		
		settingsEditor.putString("myAddresses", jsonAddressArray.toString());
	}

	
	/**
	 * Example: an active network that is still connecting gives true; when getActiveNetworkInfo
	 * returns null, the result stays false.
	 */
	public static boolean checkInternetConnection(Context context){
		boolean internetOn = false; 

		ConnectivityManager conMgr =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		if (activeNetwork != null) {
			internetOn = activeNetwork.isConnectedOrConnecting();
		}

		return internetOn;
	}
	
	/**
	 * Returns false only when the GPS and network providers are both disabled.
	 */
	public boolean checkLocationServices(Context context){

		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns null for null input. Example: "+40 (721) 123" gives "+40721123", and "*+5" gives
	 * "+5" because the '*' is followed by '+', not a digit.
	 */
	public String getOnlyNumerics(String str) {


		if (str != null) {

			StringBuffer strBuff = new StringBuffer();


			for (int i = 0; i < str.length(); i++) {

				char c = str.charAt(i);

				// keeps digits, plus '*' or '+' only when followed by a digit
				if (Character.isDigit(c) || ((c == '*' || c == '+') && (i+1<str.length() && Character.isDigit(str.charAt(i+1)) )) ) {

					strBuff.append(c);

				}

			}

			return strBuff.toString();

		}


		return null;

	}
	
	/**
	 * Does nothing below ECLAIR, where the field is null; otherwise it calls the static
	 * GetDefaultAccountData.getDefaultAccountData with the given context.
	 */
	public static void getDefaultAccountData(Context mContext){
		if (getDefaultAccountDataInstance != null) {

			GetDefaultAccountData.getDefaultAccountData(mContext);

		}
	}

}
