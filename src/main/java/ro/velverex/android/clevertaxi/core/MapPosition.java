/*
 * Lets the user pick a pickup point by panning a map under a fixed screen center, whose geographic
 * point becomes the selected position. Startup takes one of two paths. It either waits for a first
 * location fix through the getMyLocation runnable, or, with the "show_coords" extra, animates to
 * the coordinates already stored in the Repository. On each redraw the overlay compares the
 * projected center with currentGeoPoint. When the center stops changing after a move and no touch
 * gesture is in progress, it sends message 0 to updateUIHandler, which starts UpdateLocationName.
 * That task reverse-geocodes the center with up to three providers in turn and writes street and
 * locality to the shared Repository. Its onPostExecute then shows the address and reveals the
 * Order button, which opens DateClient.
 */
package ro.velverex.android.clevertaxi.core;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import java.util.List;

import ro.velverex.android.clevertaxi.granttaxi.R;

public class MapPosition extends MapActivity 
{
	private Repository repository = Repository.getInstance();
	
	/**
	 * Half the display's width and height, not the map view's size; this pixel is the one
	 * converted to the selected GeoPoint in both draw and doInBackground.
	 */
	private int center_y, center_x;
	/**
	 * Static, so it is shared by all instances. It is set on ACTION_MOVE and cleared on ACTION_UP,
	 * and draw waits for it to be false before starting a lookup, so no lookup starts while a
	 * finger is still dragging.
	 */
	private static boolean isGesture = false;
	/**
	 * Set when draw sees the center change and cleared once the lookup decision has been made, so
	 * one pan produces at most one lookup.
	 */
	private static boolean getLocation = false;
	/**
	 * Message 0 starts a fresh UpdateLocationName task; message 1 shows the "select position"
	 * toast near the screen center.
	 */
	private Handler updateUIHandler;
	/**
	 * Last fix delivered to getMyLocation; it stays null until a fix arrives, and the target image
	 * does nothing while it is null.
	 */
	private GeoPoint locatedGeoPoint;
	
	private MapView map;
	private MapController mc;
	private Context mContext; 
	/**
	 * Last center seen by draw. While it is null, draw skips change detection; on the location
	 * path it is first set inside UpdateLocationName.doInBackground.
	 */
	private GeoPoint currentGeoPoint;
	private ProgressDialog pNetLocationDialog;
	private EditText etAddress;
	private UpdateLocationName updateLocationName;
	private MyLocationOverlayExtended myLocationOverlay; 
	
	private Runnable getMyLocation;
	
	
	@Override
	protected boolean isRouteDisplayed() 
	{
		return false;
	}
	
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
                
        this.setContentView(R.layout.map_position);
        
        mContext = MapPosition.this;
        repository.MapPositionContext = MapPosition.this;
        // The final true makes the dialog cancelable by the user; otherwise it is dismissed by
        // getMyLocation or by the animateTo callback on the show_coords path.
        pNetLocationDialog = ProgressDialog.show(mContext, repository.companyName, repository.progressNetLocationDialogMessage, true, true);
        
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        // Example: an 800 by 480 display gives center_y 400 and center_x 240.
        center_y = dm.heightPixels/2;
        center_x = dm.widthPixels/2;
        
        updateUIHandler = new Handler()
        {
        	@Override 
        	public void handleMessage(Message msg)
        	{
        		if(msg.what == 0) {
        			updateLocationName = new UpdateLocationName();
        			updateLocationName.execute();
        		}
        		else if(msg.what == 1)
        		{
        			Toast selectPositionToast = Toast.makeText(mContext, repository.selectPositionToast, Toast.LENGTH_LONG);
        			selectPositionToast.setGravity(Gravity.CENTER,0,-50);
        			selectPositionToast.show();
        		}

        		super.handleMessage(msg);
        	}
        };  
        
        map = (MapView)this.findViewById(R.id.mapview);
        map.setBuiltInZoomControls(false);
        
        // Returning false leaves the event unconsumed, so the MapView still pans; the listener
        // only records gesture state.
        map.setOnTouchListener(new View.OnTouchListener()
        {
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			if(event.getAction() == MotionEvent.ACTION_MOVE){
				isGesture = true;
			}
			if(isGesture && event.getAction() == MotionEvent.ACTION_UP){
				isGesture = false;
			}
			
			return false;
		}});
        
        mc = map.getController();
        // Level 17 is above the threshold of 14 in draw, so lookups happen at the starting zoom.
        mc.setZoom(17);
                
        // Queued with runOnFirstFix. Message 1 is sent only when the info dialog is not shown,
        // because that dialog shows the same toast from its OK button. Message 0 is sent even
        // without a fix, so a lookup of the current map center still runs.
        getMyLocation = new Runnable()
    	{
    		@Override
    		public void run() 
    		{
    			GeoPoint myGeoPoint = myLocationOverlay.getMyLocation(); 
    			if(myGeoPoint != null)
    			{
	    			// Microdegrees to degrees, for example 44432250 becomes 44.43225.
	    			repository.networkLocationLat = myGeoPoint.getLatitudeE6()/1E6;
	    			repository.networkLocationLong = myGeoPoint.getLongitudeE6()/1E6;
	    			
	    			repository.currentLatitude = repository.networkLocationLat;
	    			repository.currentLongitude = repository.networkLocationLong;
	    			repository.networkLocationAccuracy = myLocationOverlay.getLastFix().getAccuracy();
	    			
	    			locatedGeoPoint = myGeoPoint;
	    			mc.animateTo(locatedGeoPoint);
    			}
    			pNetLocationDialog.dismiss();
    			if (!(repository.showMapPositionInfo)) 
    				updateUIHandler.sendEmptyMessage(1);
    			updateUIHandler.sendEmptyMessage(0);
    		}
    	};        
    	
        // With show_coords true, no first-fix wait is queued, so locatedGeoPoint stays null and
        // the target image has no effect on this path.
        boolean show_coords = getIntent().getBooleanExtra("show_coords", false);
        myLocationOverlay = new MyLocationOverlayExtended(mContext, map);
        if (show_coords == false) {
             myLocationOverlay.enableMyLocation();
        	 myLocationOverlay.runOnFirstFix(getMyLocation);
            List<Overlay> list = map.getOverlays();
            list.add(myLocationOverlay);
        }
        else {
        	// Degrees to microdegrees, truncated by the cast: 44.432257 times 1E6 becomes
        	// 44432257. Setting currentGeoPoint here lets draw begin comparing centers at once.
        	currentGeoPoint = new GeoPoint((int)(repository.currentLatitude * 1E6),(int)(repository.currentLongitude * 1E6));
        	if (currentGeoPoint != null) {
        		// The overlay is enabled and added, and the dialog dismissed, only after the
        		// animation ends.
        		mc.animateTo(currentGeoPoint, new Runnable () {

					@Override
					public void run() {
						myLocationOverlay.enableMyLocation();
			            List<Overlay> list = map.getOverlays();
			            list.add(myLocationOverlay);
						pNetLocationDialog.dismiss();						
					}});        		
        	}
        }
        
        //<ZoomControls>//
        final ZoomControls zoomControls = (ZoomControls)findViewById(R.id.zoomControls1);
        zoomControls.setOnZoomInClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View view) {
				map.getController().zoomIn();
			}
        });
        zoomControls.setOnZoomOutClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View view) {
				map.getController().zoomOut();
			}
        });
        //</ZoomControls>//
        
        //<Order Button>//
        Button b = (Button)findViewById(R.id.bOrder);
        b.setOnClickListener(new View.OnClickListener()
        {		
			@Override
			public void onClick(View v) 
			{
				// The Order button is hidden while a lookup is pending and made visible again in
				// onPostExecute, so DateClient opens only after an address has been filled in.
				Intent i = new Intent(mContext, DateClient.class);
				startActivity(i);
			}
        });
        //</Order Button>//
        
        //<Cancel Button>//
        Button bCancel = (Button)findViewById(R.id.bCancel);
        bCancel.setOnClickListener(new View.OnClickListener()
        {		
			@Override
			public void onClick(View v) 
			{
				finish();
			}
        });
        //</Cancel Button>//
        
        //<Maps Button>//
        final ImageButton imageButtonMaps = (ImageButton)findViewById(R.id.imageButtonMaps);
        imageButtonMaps.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) {
				map.setSatellite(false);
			}
        });
        //</Maps Button>//
        
        //<Terrain Button>//
        final ImageButton imageButtonTerrain = (ImageButton)findViewById(R.id.imageButtonTerrain);
        imageButtonTerrain.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) {
				map.setSatellite(true);
			}
        });
        //</Terrain Button>//
        
        //<Target>//
        ImageView ivTarget = (ImageView)findViewById(R.id.ivTarget);
        // After animating back to the last fix, a new progress dialog is shown and getMyLocation
        // is queued again; message 0 also looks up the address at the returned center.
        ivTarget.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) {
				if(locatedGeoPoint != null)
				{
					mc.animateTo(locatedGeoPoint,new Runnable()
					{
						@Override
						public void run() 
						{
							pNetLocationDialog = ProgressDialog.show(mContext, "", repository.progressNetLocationDialogMessage, true, true);	
							myLocationOverlay.enableMyLocation();
							myLocationOverlay.runOnFirstFix(getMyLocation);
							updateUIHandler.sendEmptyMessage(0);
						}
					});
				}
			}
        });
        //</Target>//
        
        //<etAddress>//
        etAddress = (EditText)findViewById(R.id.etAddress);
		// A null key listener blocks typing, so the field shows only what UpdateLocationName
		// writes.
		etAddress.setKeyListener(null);
        //</etAddress>//
        
		//<Dialog>//
		if (repository.showMapPositionInfo) {
			final Dialog dialog = new Dialog(mContext);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.map_position_info);
			Button bOk = (Button)dialog.findViewById(R.id.bOk);
			bOk.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox)dialog.findViewById(R.id.cbDontShow);
					SharedPreferences settings = mContext.getSharedPreferences("settings", 0);
					SharedPreferences.Editor settingsEditor = settings.edit();
					settingsEditor.putBoolean("showMapPositionInfo", !cb.isChecked());
					settingsEditor.commit();
					dialog.dismiss();
					Toast.makeText(mContext, repository.selectPositionToast, Toast.LENGTH_LONG).show();
				}
			});
			dialog.show();
		}
		//</Dialog>//
    }
    

    @Override
    public void onResume() {
    	super.onResume();
    	// Starts again the location updates that onStop stopped.
    	myLocationOverlay.enableMyLocation();
    }
    
    @Override
    public void onStop() 
    {
    	super.onStop();
    	// Paired with onResume, so location updates run only while the activity is visible.
    	myLocationOverlay.disableMyLocation();
    }
	
    /**
     * Draws the user's location and, on each redraw, also acts as the detector that decides when
     * the map has stopped panning.
     */
    protected class MyLocationOverlayExtended extends MyLocationOverlay 
    {
	public MyLocationOverlayExtended(Context context, MapView mapView) {
		super(context, mapView); 
	}

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when)
	{
		super.draw(canvas, mapView, shadow, when);
		// Converts the fixed center pixel to the GeoPoint currently under it.
		GeoPoint pannedGeoPoint = mapView.getProjection().fromPixels(center_x, center_y);
			if(currentGeoPoint != null)
			{
				// A changed center means the map is still moving. Two consecutive draws with the
				// same center and no gesture mean it has stopped.
				if (!currentGeoPoint.equals(pannedGeoPoint)) {
					findViewById(R.id.bOrder).setVisibility(View.INVISIBLE);
					currentGeoPoint = pannedGeoPoint;
					getLocation = true;
				}
				else if (getLocation == true && isGesture == false) {
					// the map has stopped moving: look up the address of the new center
					if (map.getZoomLevel() > 14) {
						// Cancelling the earlier task stops it before it calls later providers,
						// but it does not undo values that task already wrote.
						if(updateLocationName != null)
							updateLocationName.cancel(true);
						updateUIHandler.sendEmptyMessage(0);
					}
					getLocation = false;
				}
			}
	    return false;
	    }
    }
    
	/**
	 * Reverse-geocodes the map center. It clears the display before running, tries the providers
	 * in the background, and shows the result on completion.
	 */
	class UpdateLocationName extends AsyncTask <Object, Object, Object> 
	{
		@Override
		protected void onPreExecute()
		{		
			// streetNo is cleared because isAddressListValid sets only street and localityName, so
			// a number left over from an earlier address would otherwise be shown with the new
			// street.
			etAddress.setText(" ");
			findViewById(R.id.bOrder).setVisibility(View.INVISIBLE);
			repository.streetNo = "";
			super.onPreExecute();
		}
		
		@Override
		protected Object doInBackground(Object... arg) 
		{
			boolean bingMapsAddressIsValid = true; 
			boolean osmAddressIsValid = true; 
			
			List<Address> addressList;
			
			if(!isCancelled())
			{
				// Recomputed here rather than reused from draw, so the lookup uses the center at
				// the moment the task runs.
				currentGeoPoint = map.getProjection().fromPixels(center_x, center_y);
			
				synchronized (currentGeoPoint) 
				{
				repository.currentLatitude = currentGeoPoint.getLatitudeE6()/1E6;
				repository.currentLongitude = currentGeoPoint.getLongitudeE6()/1E6;
				
				if(!isCancelled())
				{
			         // try Bing Maps first, then OpenStreetMap, then Google Maps
			         addressList = ReverseGeocodeBingMaps.getFromLocation(repository.currentLatitude, repository.currentLongitude, 1);
			         Log.d("addressList","address="+addressList.toString());
			         // Each provider is tried only when the one before it gave an invalid result,
			         // and a cancellation is checked before every further network call.
			         if(isAddressListValid(addressList) == false)
			        	 bingMapsAddressIsValid = false;
			         
			         if (bingMapsAddressIsValid == false) {
			        	 if (isCancelled())
			        		 return null;
			        	 
				         addressList = ReverseGeocodeOpenStreetMap.getFromLocation(repository.currentLatitude, repository.currentLongitude, 1);
					     Log.d("addressList","address="+addressList);
					     if(isAddressListValid(addressList) == false)
					    	 osmAddressIsValid = false; 
					     
					     if (osmAddressIsValid == false){
					    	 if (isCancelled())
					    		 return null;
					    	 
					         addressList = ReverseGeocodeGoogleMaps.getFromLocation(repository.currentLatitude, repository.currentLongitude, 1);
						     Log.d("addressList","address="+addressList.toString());
						     // When the last provider also fails, street and locality are blanked
						     // so an earlier place's address is not shown.
						     if(isAddressListValid(addressList) == false)
						    	 // no provider found this place: an earlier place's address is not shown
						    	 repository.street = repository.localityName = "";
					         
						     if (isCancelled())
					    		 return null;
					     }
			         }
			    }
			}
		}
		return null;
		}
	
		@Override
		protected void onPostExecute(Object arg) 
		{
			// Nulls become empty strings so the address line never shows the word "null".
			if(repository.street == null)
				repository.street = "";
			if(repository.streetNo == null)
				repository.streetNo = "";
			if(repository.localityName == null)
				repository.localityName = "";
			if(repository.building == null)
				repository.building = "";
			
			// Entrance and details belong to a saved address; clearing them keeps values from an
			// address chosen in MyAddresses out of a newly picked point.
			repository.entrance = "";
			repository.address_details = "";
			
			// Example: street "Main Street", streetNo "" and locality "Springfield" give "Main
			// Street , Springfield".
			etAddress.setText(repository.street+" "+repository.streetNo+", "+repository.localityName);
			findViewById(R.id.bOrder).setVisibility(View.VISIBLE);
			super.onPostExecute(arg);
		}
		
		/**
		 * Only the first entry is checked. It needs an address line or thoroughfare plus a
		 * locality. The street and locality are written to the repository before the length
		 * checks, so a rejected result still stays there, unless the last provider fails too.
		 */
		protected boolean isAddressListValid(List<Address> addressList)
		{
			if(addressList != null && addressList.isEmpty() == false && addressList.get(0) != null)
			{	
			
				if((addressList.get(0).getAddressLine(0) != null || addressList.get(0).getThoroughfare() != null) && addressList.get(0).getLocality() != null)
			    {
					if(addressList.get(0).getAddressLine(0) != null)
						repository.street = addressList.get(0).getAddressLine(0);
					else if(addressList.get(0).getThoroughfare() != null)
						repository.street = addressList.get(0).getThoroughfare();
					repository.localityName = addressList.get(0).getLocality();
					
			    	if(repository.street.equals("") || repository.localityName.equals(""))
			    		return false;
			    	
			    	// Example: "Str 1" has 5 characters and is rejected, while "Str 12" has 6 and
			    	// passes.
			    	if(repository.street.length() <= 5)
			    		return false;
			    	
			    	Log.d("isAddressListValid","address is valid");
			    	
			    	return true;
			    }
				else
					return false;
			}
			return false;
		}
	}

}
