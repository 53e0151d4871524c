/*
 * Runs the taxi order screen: after checking the launching intent's token against the shared
 * Repository, it sets the order to pending, starts TaxiService and fills a search progress bar
 * once a second until a status broadcast arrives or ORDER_TIMEOUT runs out. Accepted, rejected and
 * service-unavailable broadcasts switch the visible layout panels. An accepted order starts an
 * ACCEPT_ORDER_TIMEOUT countdown in which the user accepts or rejects; either choice, or the
 * countdown ending, writes repository.orderStatus and calls waitForUserAction.countDown().
 * Accepting also starts TimerService and an arrival timer of maxETA minutes, while the three
 * Runnables share mStartTimer and orderScreenVisible decides whether events also raise a
 * notification.
 */
package ro.velverex.android.clevertaxi.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;

import ro.velverex.android.clevertaxi.granttaxi.R;

/**
 * Holds no order data of its own: status, timeouts, ETA, display texts and the client socket are
 * all read from and written to the Repository singleton.
 */
public class OrderWindow extends Activity
{
	/**
	 * Set only after the token check passes; the receiver, the timers and soundAndVibrate use it
	 * to build intents, notifications and the MediaPlayer.
	 */
	private Context mContext;
	private Repository repository = Repository.getInstance();

	//Timer Stuff
	private Handler mSearchTaxiHandler = new Handler();
	private Handler mHandlerCountdown = new Handler();
	private Handler mHandlerTimer = new Handler();
	
	/**
	 * Start of the current phase in elapsedRealtime milliseconds, which wall-clock changes do not
	 * shift. onCreate resets it for the search, the accepted broadcast for the countdown and the
	 * Accept click for the arrival timer, and each Runnable measures from it.
	 */
	private long mStartTimer = 0;			//in ms
	
	/**
	 * Kept so an accepted broadcast can close an open cancel dialog; it keeps the last dialog
	 * built, even after that dialog is closed.
	 */
	private AlertDialog cancelSearchDialog = null;

	//true once the status receiver has been registered in onCreate
	private boolean receiverRegistered = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.order_window);
	    
	    // A missing token reads as -1. On a mismatch the Activity finishes before setting the
	    // visibility flag, registering receivers or starting services, so receiverRegistered stays
	    // false and onDestroy skips unregistering.
	    int intent_security_code = getIntent().getIntExtra("token", -1);
	    if(intent_security_code != repository.intent_security_code)
	    {
	    	//Intent security token does not match
	    	finish();
	    	return;
	    }
	    
	    mContext = this;
	    repository.orderScreenVisible = true;
	        
	    ProgressBar pBarSearchTaxi = (ProgressBar) findViewById(R.id.pBarSearchTaxi);
	    // The bar's maximum equals ORDER_TIMEOUT, so the progress set by mUpdateSearchProgressTask
	    // is simply the elapsed seconds.
	    pBarSearchTaxi.setMax(Repository.ORDER_TIMEOUT);
	   
	    Button b = (Button) findViewById(R.id.bCancel);
		b.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				cancelSearchDialog();
			}
		});
	    
	    b = (Button) findViewById(R.id.bReject);
		b.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				//Reject button
				mSearchTaxiHandler.removeCallbacks(mUpdateSearchProgressTask);
				// Both the search and the countdown tasks are stopped so neither can later
				// overwrite the canceled status or the reject panel.
				mHandlerCountdown.removeCallbacks(mUpdateCountdownTask);
										
				repository.orderStatus = repository.STATUS_ORDER_CANCELED;

				// Signals waitForUserAction with the canceled status already stored, so whatever
				// reads it after the signal sees the rejection.
				repository.waitForUserAction.countDown();
				TextView tv = (TextView) findViewById(R.id.tvReject);
				tv.setVisibility(View.VISIBLE);

				LinearLayout linearLayoutOrderActions = (LinearLayout) findViewById(R.id.linearLayoutOrderActions);
				linearLayoutOrderActions.setVisibility(View.GONE);
						
				Button b = (Button) findViewById(R.id.bMenu);
				b.setVisibility(View.VISIBLE);
			}
		});

        
	    b = (Button) findViewById(R.id.bAccept);
		b.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				//Accept button
				mHandlerCountdown.removeCallbacks(mUpdateCountdownTask);
										
				// Only the countdown is stopped here; the search task was already removed when the
				// accepted broadcast arrived.
				repository.orderStatus = repository.STATUS_ORDER_CONFIRMED;
				
				repository.waitForUserAction.countDown();
				TextView tv = (TextView) findViewById(R.id.tvConfirm);
				tv.setVisibility(View.VISIBLE);
										
				LinearLayout linearLayoutOrderActions = (LinearLayout) findViewById(R.id.linearLayoutOrderActions);
				linearLayoutOrderActions.setVisibility(View.GONE);
						
				//Start timer
				ProgressBar pBarTaxiArrivalTimer = (ProgressBar) findViewById(R.id.pBarTaxiArrivalTimer);
				pBarTaxiArrivalTimer.setVisibility(View.VISIBLE);		
				// The maximum is in seconds; with maxETA 12 it is 720, matching the remainder
				// computed in mUpdateTaxiArrivalTimerTask.
				pBarTaxiArrivalTimer.setMax(Repository.maxETA * 60);
						
				TextView tvTaxiArrivalTimer = (TextView) findViewById(R.id.tvTaxiArrivalTimer);
				tvTaxiArrivalTimer.setVisibility(View.VISIBLE);

				//start time service
				startService(new Intent(mContext, TimerService.class));
				
				// Restarting the clock makes the arrival timer count from acceptance rather than
				// from when the offer arrived.
				mStartTimer = SystemClock.elapsedRealtime();		//in ms
				mHandlerTimer.removeCallbacks(mUpdateTaxiArrivalTimerTask);
				mHandlerTimer.postDelayed(mUpdateTaxiArrivalTimerTask, 1000);
			}
		});

		Button bMenu = (Button) findViewById(R.id.bMenu);
		bMenu.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
        IntentFilter intentFilterAccepted = new IntentFilter(repository.STATUS_ORDER_ACCEPTED);
        IntentFilter intentFilterRejected = new IntentFilter(repository.STATUS_ORDER_REJECTED);
        IntentFilter intentFilterServiceUnavailable = new IntentFilter(repository.SERVICE_UNAVAILABLE_INTENT);
        // One receiver is registered under three filters; the single unregisterReceiver call in
        // onDestroy removes all three registrations.
        registerReceiver(taxiServiceStatusReceiver, intentFilterAccepted);
        registerReceiver(taxiServiceStatusReceiver, intentFilterRejected);
        registerReceiver(taxiServiceStatusReceiver, intentFilterServiceUnavailable);
        receiverRegistered = true;
			   
        mStartTimer = SystemClock.elapsedRealtime();         //in ms
        // Removing each task before posting keeps at most one pending copy of each, even if
        // onCreate runs again for a new instance.
        mSearchTaxiHandler.removeCallbacks(mUpdateSearchProgressTask);
        mHandlerCountdown.removeCallbacks(mUpdateCountdownTask);
        mHandlerTimer.removeCallbacks(mUpdateTaxiArrivalTimerTask);
        mSearchTaxiHandler.postDelayed(mUpdateSearchProgressTask, 1000);									//update progress bar every 1 second  
        
        // onKeyDown reads this status: while it is pending, the back key opens the cancel dialog.
        repository.orderStatus = repository.STATUS_ORDER_PENDING;
        
        Intent serviceIntent = new Intent(mContext, TaxiService.class);
        startService(serviceIntent);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Stops every timer task so none runs findViewById or posts again after the Activity is
		// destroyed.
		mSearchTaxiHandler.removeCallbacks(mUpdateSearchProgressTask);
        mHandlerCountdown.removeCallbacks(mUpdateCountdownTask);
        mHandlerTimer.removeCallbacks(mUpdateTaxiArrivalTimerTask);
        if(receiverRegistered)
        {
        	unregisterReceiver(taxiServiceStatusReceiver);
        	receiverRegistered = false;
        }
	}
	
	private BroadcastReceiver taxiServiceStatusReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{        		
			// Broadcasts without the matching token are dropped entirely: no notification and no
			// change to the screen.
			int intent_security_code = intent.getIntExtra("token", -1);
			if(intent_security_code != repository.intent_security_code)
			{
				//Message did not originate from within the application
				return;
			}
			
			// orderScreenVisible is cleared in onPause and set in onResume, so a notification is
			// posted only while the screen is paused.
			boolean backgroundMode = !repository.orderScreenVisible;
			
			if(backgroundMode)
			{
				//order screen not visible, show notification
				int icon = R.drawable.icon; 			// icon from resources
				CharSequence tickerText = repository.companyName;      // ticker-text
				long when = System.currentTimeMillis();          // notification time
				CharSequence contentTitle = repository.companyName;      // expanded message title
				CharSequence contentText = "click for details";  // expanded message text
				
				// The notification text is picked by action; if none of the three matches, the
				// default text set above is kept.
				String intentAction = intent.getAction();
				if(intentAction.contentEquals(repository.STATUS_ORDER_ACCEPTED))
       		 	{
       		 		contentText = repository.notifOrderAccepted;
       		 	}
				else
				if(intentAction.contentEquals(repository.STATUS_ORDER_REJECTED))
       		 	{
       		 		contentText = repository.notifOrderRejected;
       		 	}
				else
				if(intentAction.contentEquals(repository.SERVICE_UNAVAILABLE_INTENT))
       		 	{
       		 		contentText = repository.notifServiceUnavailable;
       		 	}
				
				Intent notificationIntent = new Intent(mContext, OrderWindow.class);
				// Request code 0 and no flags; tapping the notification opens OrderWindow.
				PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);		

				Notification notification = new Notification(icon, tickerText, when);

				notification.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);
				// DEFAULT_ALL adds the default sound, vibration and lights, and FLAG_AUTO_CANCEL
				// removes the notification when it is tapped; the shared NOTIFICATION_ID makes a
				// later notification replace this one.
				notification.defaults |= Notification.DEFAULT_ALL;
				notification.flags |= Notification.FLAG_AUTO_CANCEL;

				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
				mNotificationManager.notify(Repository.NOTIFICATION_ID, notification);        				
			}
        	
       		//Stop search progress promptly
			mSearchTaxiHandler.removeCallbacks(mUpdateSearchProgressTask);		
			// The search stops for any of the three actions, since each one ends the search phase.
			LinearLayout linearLayoutSearching = (LinearLayout) findViewById(R.id.linearLayoutSearching);
			linearLayoutSearching.setVisibility(View.GONE);

       		// Service unavailable only shows its panel and the menu button, with no sound or
       		// vibration.
       		if(intent.getAction().compareTo(repository.SERVICE_UNAVAILABLE_INTENT) == 0)
       		{
       			LinearLayout linearLayoutServiceUnavailable = (LinearLayout) findViewById(R.id.linearLayoutServiceUnavailable);
       			linearLayoutServiceUnavailable.setVisibility(View.VISIBLE);
       			
       			Button b = (Button) findViewById(R.id.bMenu);
				b.setVisibility(View.VISIBLE);			
       		}
       		else
       		{
       			// Both a rejection and an acceptance alert the user with sound and vibration
       			// before their panels are shown.
       			soundAndVibrate();

       			if(intent.getAction().compareTo(repository.STATUS_ORDER_REJECTED) == 0)
           		{
       				// The message extra is optional; without it, the text already in the rejected
       				// panel's layout stays as it is.
       				String message = intent.getStringExtra("message");
       				if(message != null)
       				{
       					TextView tvRejectedMessage = (TextView) findViewById(R.id.tvRejectedMessage);
       					tvRejectedMessage.setText(message);
       				}
       				
       				LinearLayout linearLayoutRejected = (LinearLayout) findViewById(R.id.linearLayoutRejected);
       				linearLayoutRejected.setVisibility(View.VISIBLE);
           			
           			Button b = (Button) findViewById(R.id.bMenu);
       				b.setVisibility(View.VISIBLE);			
           		}
       			else
       			if(intent.getAction().compareTo(repository.STATUS_ORDER_ACCEPTED) == 0)
           		{
           			//Dismiss the cancel dialog if it is open
           			if(cancelSearchDialog != null)
           				cancelSearchDialog.cancel();
           			
           			//start countdown
           			mStartTimer = SystemClock.elapsedRealtime();         //in ms
           			// The countdown starts about one second after the offer arrives, measured from
           			// the mStartTimer reset just before.
           			mHandlerCountdown.removeCallbacks(mUpdateCountdownTask);
           			mHandlerCountdown.postDelayed(mUpdateCountdownTask, 1000);

           			LinearLayout linearLayoutAccepted = (LinearLayout) findViewById(R.id.linearLayoutAccepted);
           			linearLayoutAccepted.setVisibility(View.VISIBLE);
           			
           			LinearLayout linearLayoutOrderActions = (LinearLayout) findViewById(R.id.linearLayoutOrderActions);
           			linearLayoutOrderActions.setVisibility(View.VISIBLE);
           			
           			// Up to three car and ETA pairs; each value is shown only if it is non-null,
           			// non-empty and not the literal text "null", and either value of a pair makes
           			// that car's row visible.
           			String carID1 = intent.getStringExtra("car1");
           			String eta1 = intent.getStringExtra("eta1");
           			String carID2 = intent.getStringExtra("car2");
           			String eta2 = intent.getStringExtra("eta2");
           			String carID3 = intent.getStringExtra("car3");
           			String eta3 = intent.getStringExtra("eta3");

           			if(carID1 != null)
           	 		if((carID1.compareTo("") != 0) && (carID1.compareTo("null") != 0))
           	 		{
           	 			LinearLayout linearLayoutCar1 = (LinearLayout) findViewById(R.id.linearLayoutCar1);
           	 			linearLayoutCar1.setVisibility(View.VISIBLE);
           	 			TextView tvCarID1 = (TextView) findViewById(R.id.tvCarID1);
           	 			tvCarID1.setText(carID1);
           	 		}
           			if(eta1 != null)
           	 		if((eta1.compareTo("") != 0) && (eta1.compareTo("null") != 0))
					{
           	 			LinearLayout linearLayoutCar1 = (LinearLayout) findViewById(R.id.linearLayoutCar1);
           	 			linearLayoutCar1.setVisibility(View.VISIBLE);
           	 			TextView tvETA1 = (TextView) findViewById(R.id.tvETA1);
           	 			tvETA1.setText(eta1 + " min");
           	 			try
          		   		{
          					// maxETA takes eta1 only if it parses as an integer; otherwise it
          					// keeps its earlier value, while the ETA text is still shown.
          					Repository.maxETA = Integer.parseInt(eta1);
          		   		} catch(NumberFormatException e) { }
					}
           			
           			if(carID2 != null)
           			if((carID2.compareTo("") != 0) && (carID2.compareTo("null") != 0))
           			{
           				LinearLayout linearLayoutCar2 = (LinearLayout) findViewById(R.id.linearLayoutCar2);
           				linearLayoutCar2.setVisibility(View.VISIBLE);
           				TextView tvCarID2 = (TextView) findViewById(R.id.tvCarID2);
           				tvCarID2.setText(carID2);
           			}
           			if(eta2 != null)
               		if((eta2.compareTo("") != 0) && (eta2.compareTo("null") != 0))
               		{
               			LinearLayout linearLayoutCar2 = (LinearLayout) findViewById(R.id.linearLayoutCar2);
               			linearLayoutCar2.setVisibility(View.VISIBLE);
               			TextView tvETA2 = (TextView) findViewById(R.id.tvETA2);
               			tvETA2.setText(eta2 + " min");
               			try
              		   	{
                    		// eta2 and eta3 can only raise maxETA. With eta1 "7", eta2 "12" and
                    		// eta3 "x", maxETA ends at 12, and "x min" is shown but not parsed.
                    		Integer temp = Integer.parseInt(eta2);
                    		if(Repository.maxETA < temp)
                    			Repository.maxETA = temp;
              		   	} catch(NumberFormatException e) { }
               		}
           			
           	 		if(carID3 != null)
           			if((carID3.compareTo("") != 0) && (carID3.compareTo("null") != 0))
           			{
           				LinearLayout linearLayoutCar3 = (LinearLayout) findViewById(R.id.linearLayoutCar3);
           				linearLayoutCar3.setVisibility(View.VISIBLE);
           				TextView tvCarID3 = (TextView) findViewById(R.id.tvCarID3);
           				tvCarID3.setText(carID3);
           			}
           			if(eta3 != null)
               		if((eta3.compareTo("") != 0) && (eta3.compareTo("null") != 0))
               		{
               			LinearLayout linearLayoutCar3 = (LinearLayout) findViewById(R.id.linearLayoutCar3);
               			linearLayoutCar3.setVisibility(View.VISIBLE);
               			TextView tvETA3 = (TextView) findViewById(R.id.tvETA3);
               			tvETA3.setText(eta3 + " min");
               			try
              		   	{
                    		Integer temp = Integer.parseInt(eta3);
                    		if(Repository.maxETA < temp)
                    			Repository.maxETA = temp;
              		   	} catch(NumberFormatException e) { }
               		}

           			TextView tvTaxiArrivalTimer = (TextView) findViewById(R.id.tvTaxiArrivalTimer);
           			// The initial label uses whole minutes of the largest parsed ETA, for example
           			// "12m 0s"; the arrival task rewrites it each second after Accept.
           			tvTaxiArrivalTimer.setText(Repository.maxETA + "m 0s");
           		}
       		}
		}
	};
	
	private Runnable mUpdateSearchProgressTask = new Runnable() 
	{
		public void run() 
		{
			// The millisecond difference is divided by 1000 with truncation: 2999 ms counts as 2
			// seconds.
			int timeElapsed = (int)(SystemClock.elapsedRealtime() - mStartTimer) / 1000;		  	//in seconds
			int remainingSeconds = Repository.ORDER_TIMEOUT - timeElapsed;
	
			// A tick with exactly 0 seconds remaining still posts again, so the timeout branch
			// first runs once at least ORDER_TIMEOUT + 1 seconds have passed.
			if(remainingSeconds >= 0)
			{
				ProgressBar pBarWaitForSearch = (ProgressBar) findViewById(R.id.pBarSearchTaxi);
				pBarWaitForSearch.setProgress((pBarWaitForSearch.getMax() * timeElapsed) /Repository.ORDER_TIMEOUT);
				mSearchTaxiHandler.postDelayed(mUpdateSearchProgressTask, 1000);
			}
			else
			{							
				mSearchTaxiHandler.removeCallbacks(mUpdateSearchProgressTask);
				
				// On timeout the order is marked canceled and the socket's input is shut down, so
				// a read waiting on the server stops.
				repository.orderStatus = repository.STATUS_ORDER_CANCELED;
				
				try 
				{
					repository.clientSocket.shutdownInput();		//abort read operation from server
				}
				catch(IOException e)
				{
				}
				
				//hide search progress promptly
				LinearLayout linearLayoutSearching = (LinearLayout) findViewById(R.id.linearLayoutSearching);
				// The searching panel is replaced by the timeout panel, and the menu button is
				// shown as the way out.
				linearLayoutSearching.setVisibility(View.GONE);

				LinearLayout linearLayoutTimeout = (LinearLayout) findViewById(R.id.linearLayoutTimeout);
				linearLayoutTimeout.setVisibility(View.VISIBLE);
				
				Button b = (Button) findViewById(R.id.bMenu);
				b.setVisibility(View.VISIBLE);			
			}
			
		}
	};

	private Runnable mUpdateCountdownTask = new Runnable() 
	{
		public void run() 
		{
			int timeElapsed = (int)(SystemClock.elapsedRealtime() - mStartTimer) / 1000;		  	//in seconds
			// With ACCEPT_ORDER_TIMEOUT of 30, the first tick about one second in shows 29; labels
			// run down to 1, and the tick at 30 elapsed seconds rejects automatically.
			int remainingSeconds = Repository.ACCEPT_ORDER_TIMEOUT - timeElapsed;
    
			if(remainingSeconds >= 1)
			{
				Button bReject = (Button) findViewById(R.id.bReject);
				// The remaining seconds are appended to the reject button's label, for example
				// "Reject   (12)" if rejectOrderButton were "Reject".
				bReject.setText(repository.rejectOrderButton + "   (" + remainingSeconds + ")");
				mHandlerCountdown.postDelayed(mUpdateCountdownTask, 1000);
			}
			else
			{				
				mHandlerCountdown.removeCallbacks(mUpdateCountdownTask);
				
				// Running out of time sets the same status, signal and panels as pressing Reject.
				repository.orderStatus = repository.STATUS_ORDER_CANCELED;
				repository.waitForUserAction.countDown();

				TextView tv = (TextView) findViewById(R.id.tvReject);
				tv.setVisibility(View.VISIBLE);

				LinearLayout linearLayoutOrderActions = (LinearLayout) findViewById(R.id.linearLayoutOrderActions);
				linearLayoutOrderActions.setVisibility(View.GONE);
						
				Button b = (Button) findViewById(R.id.bMenu);
				b.setVisibility(View.VISIBLE);			
			}
			
		}
	};
	
	private Runnable mUpdateTaxiArrivalTimerTask = new Runnable() 
	{
		public void run() 
		{
			int timeElapsed = (int)(SystemClock.elapsedRealtime() - mStartTimer) / 1000;		  	//in seconds
			// With maxETA 12, the budget is 720 s; after 125 s the remainder is 595, shown as "9 m
			// 55 s" with progress 125 on a 720 maximum.
			int remainingSeconds = (Repository.maxETA * 60) - timeElapsed;							//in seconds
			int minutes;
			int seconds;

			if(remainingSeconds >= 0)
			{
				minutes = remainingSeconds / 60;
				seconds = remainingSeconds % 60;

				ProgressBar pBarTaxiArrivalTimer = (ProgressBar) findViewById(R.id.pBarTaxiArrivalTimer);
				pBarTaxiArrivalTimer.setProgress((pBarTaxiArrivalTimer.getMax() * timeElapsed) / (Repository.maxETA * 60));

				TextView tvTaxiArrivalTimer = (TextView) findViewById(R.id.tvTaxiArrivalTimer);
				tvTaxiArrivalTimer.setText(minutes + " m " + seconds + " s");

				// The one-minute alert fires only on a tick whose computed remainder is exactly
				// 60.
				if(remainingSeconds == 60)
				{
					//Vibrate and sound
					soundAndVibrate();

					//generate a notification if screen is not visible
					sendNotification(repository.progressETADialogMessage);		
					TextView tv = (TextView) findViewById(R.id.tvConfirm);
					tv.setText(repository.progressETADialogMessage);		//Arrival time estimation
				}

				mHandlerTimer.postDelayed(mUpdateTaxiArrivalTimerTask, 1000);

			}
			else
			{
				// Once the remainder goes negative, the task stops posting, alerts the user, hides
				// the timer, shows the menu and stops TimerService.
				mHandlerTimer.removeCallbacks(mUpdateTaxiArrivalTimerTask);
				
				soundAndVibrate();

				//generate a notification if screen is not visible
				sendNotification(repository.progressCarArrivalDialogMessage);		
				TextView tv = (TextView) findViewById(R.id.tvConfirm);
				tv.setText(repository.progressCarArrivalDialogMessage);		//Car has arrived

				tv = (TextView) findViewById(R.id.tvTaxiArrivalTimer);
				tv.setVisibility(View.INVISIBLE);

				Button b = (Button) findViewById(R.id.bMenu);
				b.setVisibility(View.VISIBLE);

				stopService(new Intent(mContext, TimerService.class));
			}

		}
	};

	/**
	 * Opened by the Cancel button and by the back key while the order is pending; not cancelable
	 * by touch or back, so one of its two buttons must be chosen.
	 */
	public void cancelSearchDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(repository.cancelOrderQuery).setCancelable(false)
			.setPositiveButton(repository.cancelOrderButton, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					//User wants to cancel order
					if(repository.clientSocket != null)
					{
						try 
						{
							repository.orderStatus = repository.STATUS_ORDER_CANCELED;

							repository.clientSocket.shutdownInput();		//abort read operation from server
						}
						catch(IOException e)
						{
						}
					}
					finish();
				}
			})
			.setNegativeButton(repository.bNo, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					//User wants to continue waiting for the order, just dismiss the dialog
					dialog.cancel();
				} 
			});																				        

		cancelSearchDialog = builder.create();
		cancelSearchDialog.show();
	}
	
	/**
	 * Opened by the back key while the status is STATUS_ORDER_ACCEPTED; its confirm path sets the
	 * canceled status, signals waitForUserAction and closes the screen.
	 */
	public void rejectOrderDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(repository.rejectOrderQuery).setCancelable(false)
			.setPositiveButton(repository.rejectOrderButton, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					repository.orderStatus = repository.STATUS_ORDER_CANCELED;
					repository.waitForUserAction.countDown();
					finish();
				}
			})
			.setNegativeButton(repository.bNo, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					//User wants to continue his order
					dialog.cancel();
				} 
			});																				        

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// The back key is handled only while the order is not confirmed: pending opens the cancel
		// dialog, accepted opens the reject dialog, and any other status does nothing.
		if(repository.orderStatus.compareTo(repository.STATUS_ORDER_CONFIRMED) != 0)
			if (keyCode == KeyEvent.KEYCODE_BACK) 
			{
				if(repository.orderStatus.compareTo(repository.STATUS_ORDER_PENDING) == 0)
					cancelSearchDialog();
				else
					if(repository.orderStatus.compareTo(repository.STATUS_ORDER_ACCEPTED) == 0)
						rejectOrderDialog();
			}
	
		// Returning true also swallows the default back behaviour, so the menu button or a dialog
		// is the only way to leave the screen.
		return true;	// key presses are always consumed
	}
    
	@Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) 
	{
        return true;            // long presses are always consumed
    }
	
	/**
	 * Posts the arrival-timer messages as notifications, but only while the screen is paused; it
	 * shares NOTIFICATION_ID with the receiver, so each new notification replaces the previous
	 * one.
	 */
	private void sendNotification(CharSequence contentText)
    {
		boolean backgroundMode = !repository.orderScreenVisible;

		if(backgroundMode)
		{
			//order screen not visible, show notification
			int icon = R.drawable.icon; 			// icon from resources
			CharSequence tickerText = repository.companyName;      // ticker-text
			long when = System.currentTimeMillis();          // notification time
			CharSequence contentTitle = repository.companyName;      // expanded message title

			Intent notificationIntent = new Intent(this, OrderWindow.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);		

			Notification notification = new Notification(icon, tickerText, when);

			notification.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);
			notification.defaults |= Notification.DEFAULT_ALL;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
			mNotificationManager.notify(Repository.NOTIFICATION_ID, notification);        		        	
		}
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	// Returning to the screen marks it visible and removes any notification posted while it
    	// was in the background.
    	repository.orderScreenVisible = true;
    	
    	NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	mNotificationManager.cancel(Repository.NOTIFICATION_ID);
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	
    	// From here on, receiver events and timer alerts also raise notifications.
    	repository.orderScreenVisible = false;
    }
    
    private void soundAndVibrate()
    {
    	//Vibrate and sound
		MediaPlayer player = MediaPlayer.create(mContext, Settings.System.DEFAULT_NOTIFICATION_URI);
		// null when the device has no notification sound
		if(player != null)
		{
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				public void onCompletion(MediaPlayer mp)
				{
					mp.release();
				}
			});
			player.start();
		}
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// The vibration lasts 1000 ms and is made even when no sound could be played.
		v.vibrate(1000);
    }   
}
