/*
 * Handles one taxi order per intent. It holds a partial wake lock and a full Wi-Fi lock with the
 * Wi-Fi sleep policy forced to never, then opens a TCP socket to the host and port from Defines.
 * It sends an encoded JSON order and reads one zero-terminated encoded reply. The reply's "type"
 * picks the outcome: a confirmation broadcasts up to three car/ETA pairs and blocks on a latch in
 * Repository until another component sets the order status and counts the latch down; a rejection
 * broadcasts the server's message. The first failure is recorded in errorCode and skips the
 * remaining steps, and any failure other than a timeout ends in a service-unavailable broadcast.
 * State is shared with the rest of the app through the Repository singleton, and the locks and
 * saved sleep policy are restored at the end of each intent and again in onDestroy.
 */
package ro.velverex.android.clevertaxi.core;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.velverex.android.clevertaxi.extension.DateClientExtension;
import ro.velverex.android.clevertaxi.extension.Defines;

/**
 * <p>
 * The main background service. It listens for order responses thru a simple TCP/IP socket.
 * </p>
 */
public class TaxiService extends IntentService {

	/**
	 * Static so that the static sendMessage can reach it. It holds the stream of the socket opened
	 * by the latest onHandleIntent, so sendMessage must only be called after a connection has been
	 * made.
	 */
	private static DataOutputStream outToServer = null;
	private static BufferedReader inFromServer = null;
	
	/**
	 * Holds the sleep policy read before it is overridden; it is written back at the end of
	 * onHandleIntent and in onDestroy.
	 */
	private int defaultWifiSleepPolicy;

	private Repository repository = Repository.getInstance();

	/**
	 * Every step after the connection runs only while this is still ERR_NONE. Its final value
	 * decides whether the unavailability broadcast is sent.
	 */
	private int errorCode = Repository.ERR_NONE;

	private PowerManager.WakeLock wakeLock = null;

	private WifiManager.WifiLock wifiLock = null;

	private JSONObject jsonRequest = null;
	private JSONObject jsonResponse = null;

	/**
	 * Big-endian four-byte encoding, so 258 gives 0x00, 0x00, 0x01, 0x02.
	 */
	private static final byte[] intToByteArray(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16),
				(byte) (value >>> 8), (byte) value };
	}

	/**
	 * Any exception is swallowed, including the NullPointerException thrown when no socket was
	 * ever created, so this can be called from any state.
	 */
	private void closeClientSocket() {
		try {
			repository.clientSocket.close();
		} catch (Exception e) {
		}
	}

	/** Creates the service with its worker thread name. */
	public TaxiService() {
		super("CleverTaxi Service");
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Reset because the same service instance can handle several intents in turn.
		errorCode = Repository.ERR_NONE;
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the worker thread blocks on socket reads
		// with the screen off.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TaxiService wake lock");
	
		if (!wakeLock.isHeld())
			wakeLock.acquire();

		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		
		//Save old wifi_sleep_policy setting
		try {
			// If the setting has never been written, the platform default is remembered so that
			// something valid is restored later.
			defaultWifiSleepPolicy = Settings.System.getInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY);
		} catch (Settings.SettingNotFoundException e){
			defaultWifiSleepPolicy = Settings.System.WIFI_SLEEP_POLICY_DEFAULT;
		}
		//Override the existing settings
		Settings.System.putInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);	
		// A full Wi-Fi lock together with the "never" sleep policy keeps the radio up while the
		// reply is awaited.
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "TaxiService WifiLock");
		
		if (!wifiLock.isHeld())
			wifiLock.acquire();
        
        // Generate an unique ID to identify the process that is trying to send broadcasts
        Random rand = new SecureRandom();		
        // A fresh random int is drawn for every intent and attached as the "token" extra to every
        // broadcast. Receivers can then tell this run's broadcasts apart; any int, including a
        // negative one, is possible.
        repository.intent_security_code = rand.nextInt();
        
        //
        // create socket client and connect
        //
        try {
			// If the constructor throws, repository.clientSocket keeps whatever it held before.
			// That is why the next check also tests errorCode.
			repository.clientSocket = new Socket(Defines.SOCKET(), Defines.PORT());
		} catch (UnknownHostException e) {
			// Error here.
			errorCode = Repository.ERR_UNKNOWN_HOST;
		} catch (IOException e) {
			// Error here.
			errorCode = Repository.ERR_IO;
		}

        if(repository.clientSocket!=null && errorCode == Repository.ERR_NONE) {
	        try {
				// These streams go into the static fields that sendMessage and the reply loop use.
				outToServer = new DataOutputStream(repository.clientSocket.getOutputStream());
		        inFromServer = new BufferedReader(new InputStreamReader(repository.clientSocket.getInputStream()));			
			} catch (IOException e) {
				// Error here.
				errorCode = Repository.ERR_IO;
			}
			
			//
			// Send the new order message to the server
			//		        
	        if(errorCode == Repository.ERR_NONE) {
	    		try {
	    			// Besides building the request, createJSONOrder updates repository.timestamp
	    			// and repository.token.
	    			jsonRequest = createJSONOrder();
	    		} catch (JSONException e) {
	    			// Error here.
	    			errorCode = Repository.ERR_JSON;
	    		}
		        if (outToServer != null && jsonRequest != null && errorCode == Repository.ERR_NONE) {
		        	try {
				        sendMessage(jsonRequest.toString());				        
					} catch (IOException e) {
						// Error here.
						errorCode = Repository.ERR_IO;
					}
		        }
	        	
	            String messageStr;
	            int c=0;
	            if (inFromServer != null && errorCode == Repository.ERR_NONE) {				
	                try {
	            		//
	            		// reading data from server with a time limit
	            		//
						repository.clientSocket.setSoTimeout(Repository.ORDER_TIMEOUT * 1000);

							messageStr = "";
	            		if (errorCode == Repository.ERR_NONE) {
	            		    StringBuilder sb = new StringBuilder();
	            		    try {
	            		    // Characters are read until a zero char marks the end of the message
	            		    // or the stream ends with -1. The zero itself is not kept.
	            		    while(c!=-1) {
	            		    	c = inFromServer.read();
	                            if (c!=-1) {
	                                if(c==0x0){
	                                	//We have finished reading data
	                                	break;
	                                } else {
	                                	sb.append((char) c);


	                                }         
	                            } 
	            		    }
	            		    } catch (SocketTimeoutException e) {
	            		    	// no answer in ORDER_TIMEOUT: the cancel below is sent
	            		    	errorCode = Repository.ERR_SOCKET_TIMEOUT;
	            		    }
	            		    
	            		    // If nothing arrived, messageStr stays "" and is still passed to
	            		    // decode.
	            		    if(sb.length()>0) messageStr = sb.toString();
	            		}
	            		
	            		// Decode the server message
	            		byte[] decoded = Defines.decode(messageStr);
	            		messageStr = null;
	            		try {
	            			messageStr=new String(decoded, "UTF-8");
	            		} catch (UnsupportedEncodingException e){
	            			//Not supported.
	            		}
	            		
	                
	                	// The user's cancel is checked before the timeout, so a cancel made while
	                	// waiting always sends the cancel message, whatever the read produced.
	                	if (repository.orderStatus.equals(repository.STATUS_ORDER_CANCELED)) {
	            			//Client canceled the order. Send a cancel message to the server and exit.
	            			sendMessage(getCancelMessage());
	                		closeClientSocket();
	                	} else if (errorCode == Repository.ERR_SOCKET_TIMEOUT){
	            			// On a timeout the server is told to cancel. errorCode stays
	            			// ERR_SOCKET_TIMEOUT, so no unavailability broadcast follows.
	            			sendMessage(getCancelMessage());
	                		closeClientSocket();
	                	} else {

	            			// Here we parse data from server
	            			if(errorCode==Repository.ERR_NONE){
	            				//parse data
	            				jsonResponse =  new JSONObject(messageStr);
	            				// optInt yields 0 when "type" is missing or not numeric, which
	            				// selects a branch only if a type constant equals 0.
	            				int type = jsonResponse.optInt("type");
	            				if (type == Repository.TYPE_CONFIRM_ORDER) {
			                		repository.orderStatus = repository.STATUS_ORDER_ACCEPTED;
			                		
		            				JSONArray driversObject = jsonResponse.optJSONArray("drivers");
		            				String car1 = null;
		            				String eta1 = null;
		            				String car2 = null;
		            				String eta2 = null;
		            				String car3 = null;
		            				String eta3 = null;									
		            				// Only the first three entries are read: i is 1-based and
		            				// indexes i-1, and any further drivers are ignored.
		            				for(int i=1; i<=(driversObject.length()); i++) {
		            					JSONObject jsonObject;
		            					if(i==1) {
		            						jsonObject = driversObject.optJSONObject(i-1);
		            						if(jsonObject!=null) {
			            						// optString returns "" for a missing key, so car and
			            						// eta are non-null whenever the entry is an object.
			            						// They stay null only when the array is shorter or
			            						// the entry is not an object.
			            						car1 = jsonObject.optString("car_indicative");
			            						eta1 = jsonObject.optString("eta");
		            						}
		            					} else if(i==2) {
		            						jsonObject = driversObject.optJSONObject(i-1);
		            						if(jsonObject!=null) {
			            						car2 = jsonObject.optString("car_indicative");
			            						eta2 = jsonObject.optString("eta");
		            						}           				
		            					} else if(i==3) {
		            						jsonObject = driversObject.optJSONObject(i-1);
		            						if(jsonObject!=null) {
			            						car3 = jsonObject.optString("car_indicative");
			            						eta3 = jsonObject.optString("eta");
		            						}
		            						
		            					}
		            				}
									
		            				//
			                		// send an accepted message broadcast to notify the activity (if it is listening for responses)
			                		//
		                			Intent intentAccepted = new Intent(repository.STATUS_ORDER_ACCEPTED);
		            				
		                			// A pair is added only when both of its values were found, so
		                			// receivers see car1/eta1 only for a first driver, and so on.
		                			if(car1!=null && eta1!=null) {
		                				intentAccepted.putExtra("car1", car1);
		                				intentAccepted.putExtra("eta1", eta1);
		                			}
		                				
		                			if(car2!=null && eta2!=null) {
		                				intentAccepted.putExtra("car2", car2);
		                				intentAccepted.putExtra("eta2", eta2);
		                			}
		                				
		                			if(car3!=null && eta3!=null) {
		                				intentAccepted.putExtra("car3", car3);
		                				intentAccepted.putExtra("eta3", eta3);
		                			}
		                			
		                			// The token lets receivers compare the broadcast against
		                			// repository.intent_security_code.
		                			intentAccepted.putExtra("token", repository.intent_security_code);
		                			
		                			sendBroadcast(intentAccepted);
		                			
		                    		// hangs the thread waiting for user interaction
		                			// (eg from the activity)
		                   			repository.waitForUserAction = new CountDownLatch(1);
		                			
		            				try {
		            					// This blocks with no time limit until something counts
		            					// the latch down, and the order status must be set before
		            					// that. Only CONFIRMED sends an acknowledge and only
		            					// CANCELED sends a cancel; any other status leaves the
		            					// socket for onDestroy to close. If the thread is
		            					// interrupted, the method goes straight on to release the
		            					// locks.
		            					repository.waitForUserAction.await();
			                			if (repository.orderStatus==repository.STATUS_ORDER_CONFIRMED) {
			            					sendMessage(getACKMessage());
			                				closeClientSocket();
			            				} else if (repository.orderStatus==repository.STATUS_ORDER_CANCELED) {
			                				sendMessage(getCancelMessage());
			                				closeClientSocket();
			            				}
		            				} catch (InterruptedException e) {
		            				}
	            				} else if (type == Repository.TYPE_REJECT_ORDER) {
			                		repository.orderStatus = repository.STATUS_ORDER_REJECTED;
				                	// optString yields "" when "message" is absent, so the extra
				                	// is always put. This branch does not close the socket.
				                	String message = jsonResponse.optString("message");
			                		
		                			//
			                		// send a rejected message broadcast to notify the activity (if it is listening for responses)
			                		//
		                			Intent intentRejected = new Intent(repository.STATUS_ORDER_REJECTED);
		            				if (message!=null) {
		                				intentRejected.putExtra("message", message);
		            				}
		                			intentRejected.putExtra("token", repository.intent_security_code);	            				
		            				sendBroadcast(intentRejected);
	            				} else {
	                				//driver didn't send a valid type of response. Clean close the connection
	                				closeClientSocket();	                					            					
	            				}
		                				
	            			}
	            		}  

	      		
	                } catch (SocketTimeoutException e) {
	                	// SocketTimeoutException and SocketException are subclasses of
	                	// IOException, so they must be caught before it to keep their own codes.
	                	errorCode = Repository.ERR_SOCKET_TIMEOUT;
	                } catch (SocketException e) {
	                	errorCode = Repository.ERR_SOCKET;
	                } catch (IOException e) {
	                    //Error. Notify the activity.
	                	errorCode = Repository.ERR_IO;
	                } catch (JSONException e) {
	                	// This also covers a reply that is empty or does not decode into a JSON
	                	// object.
	                	errorCode = Repository.ERR_JSON;
	                }
	            }			
        	} 
		}

        //Notify the activity that service is unavailable because of an error,
        // except for a socket timeout.
        if(errorCode!=Repository.ERR_SOCKET_TIMEOUT && errorCode!=Repository.ERR_NONE) {
	        // Every failure except a timeout marks the order rejected, so code that later reads
	        // orderStatus sees a final state.
	        repository.orderStatus = repository.STATUS_ORDER_REJECTED;
	        Intent unavailabilityIntent = new Intent(repository.SERVICE_UNAVAILABLE_INTENT);
	        unavailabilityIntent.putExtra("token", repository.intent_security_code);
	        sendBroadcast(unavailabilityIntent);
        }

        // The isHeld guards keep a lock that is already released from being released again,
        // because onDestroy runs the same cleanup.
        if(this.wakeLock!=null && this.wakeLock.isHeld()) {
        	this.wakeLock.release();
    	}
        if(this.wifiLock!=null && this.wifiLock.isHeld()) {
        	this.wifiLock.release();
    	}
        //Reassign the old policy for wifi
        Settings.System.putInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, defaultWifiSleepPolicy);		
	}
	
	/**
	 * Destructor for this service
	 */
	@Override
	public void onDestroy(){
		// This repeats the per-intent cleanup so that the socket, locks and sleep policy are
		// restored even if onHandleIntent did not reach its end.
		super.onDestroy();
		//Close the socket.
		closeClientSocket();
		
        //Release wake lock
        if(this.wakeLock!=null && this.wakeLock.isHeld()) {
        	this.wakeLock.release();
    	}
        //Release wifi lock and original policy for wifi
        if(this.wifiLock!=null && this.wifiLock.isHeld()) {
        	this.wifiLock.release();
    	} 
        //Reassign the old policy for wifi
        Settings.System.putInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, defaultWifiSleepPolicy);
	}

	/**
	 * Holds only a type field, the same shape as the cancel message below.
	 */
	private static String getACKMessage() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("type", Repository.TYPE_ACKNOWLEDGE_ORDER); 
		return jsonObject.toString();
	}

	private static String getCancelMessage() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("type", Repository.TYPE_CANCEL_ORDER);
		return jsonObject.toString();
	}

	/**
	 * The message is encoded by Defines.encode and written as is, with no terminator added here.
	 */
	public static void sendMessage(String messageStr) throws IOException {
		outToServer.write(Defines.encode(messageStr));	
	}
	
	private JSONObject createJSONOrder() throws JSONException {
	    Date date= new Date();
		// The timestamp is in milliseconds since the epoch. The same value is hashed below and
		// sent in the request.
		repository.timestamp = date.getTime();		
		Defines.getString(0);
		// The hash input is the timestamp, the device ID and Defines.getString(2) concatenated as
		// text.
		String secure_string = repository.timestamp + repository.deviceID + Defines.getString(2);
		try {
			// If hashing throws, repository.token keeps its previous value and that is what is
			// sent.
			repository.token = AeSimpleMD5.MD5(secure_string);
		} catch (NoSuchAlgorithmException e1) {
			//silently fail
		} catch (UnsupportedEncodingException e1) {
			//silently fail
		}

		JSONObject jsonObject = new JSONObject();
		JSONObject jsonAddressObject = new JSONObject();
		jsonObject.put("type", Repository.TYPE_NEW_ORDER_REQUEST);
		jsonObject.put("name", repository.firstName+" "+repository.lastName);
		jsonObject.put("email", repository.email);
		String formattedAddress = DateClientExtension.getFormattedAddress();
		jsonAddressObject.put("line1", formattedAddress);
		jsonAddressObject.put("desc", repository.address_details);
		jsonAddressObject.put("lat", repository.currentLatitude);
		jsonAddressObject.put("lng", repository.currentLongitude);
		jsonObject.put("address", jsonAddressObject);
		// "details" is always sent as an empty string; the address description travels in "desc"
		// instead.
		jsonObject.put("details", "");
		jsonObject.put("tel", repository.phone);
		jsonObject.put("company_id", repository.companyID);
		jsonObject.put("real_lat", repository.networkLocationLat);
		jsonObject.put("real_lng", repository.networkLocationLong);								
		jsonObject.put("accuracy", repository.networkLocationAccuracy);
		jsonObject.put("number", repository.number);
		jsonObject.put("versioncode", repository.versionCode);		
		jsonObject.put("source", Repository.SOURCE_ANDROID);
		// The keys for the device ID, IMEI, timestamp and token come from Defines.getString rather
		// than literals.
		jsonObject.put(Defines.getString(3), repository.deviceID);
		jsonObject.put(Defines.getString(4), repository.IMEI);
		jsonObject.put(Defines.getString(6), repository.timestamp);
		jsonObject.put(Defines.getString(5), repository.token);
		jsonObject.put("mask", repository.companyMask);		
		// Each optional field is put only when it is a non-empty string.
		if(repository.opt1.compareTo("")!=0) jsonObject.put("opt1", repository.opt1);
		if(repository.opt2.compareTo("")!=0) jsonObject.put("opt2", repository.opt2);
		if(repository.opt3.compareTo("")!=0) jsonObject.put("opt3", repository.opt3);
		if(repository.opt4.compareTo("")!=0) jsonObject.put("opt4", repository.opt4);
		if(repository.opt5.compareTo("")!=0) jsonObject.put("opt5", repository.opt5);
		if(repository.opt6.compareTo("")!=0) jsonObject.put("opt6", repository.opt6);
		if(repository.opt7.compareTo("")!=0) jsonObject.put("opt7", repository.opt7);
		if(repository.opt8.compareTo("")!=0) jsonObject.put("opt8", repository.opt8);
		if(repository.opt9.compareTo("")!=0) jsonObject.put("opt9", repository.opt9);
		
		return jsonObject;
	}
	
}
