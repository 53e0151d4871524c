/*
 * The main menu screen. onCreate initialises the shared Repository with this context before any
 * button can use it, then wires each button to open its screen. Online ordering checks the
 * internet connection first and then location services. If both pass, it shows a progress dialog
 * while the map screen starts and dismisses that dialog in onResume when the user comes back. If
 * location is off, a dialog sends the user to the system location settings.
 */
package ro.velverex.android.clevertaxi.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import ro.velverex.android.clevertaxi.extension.PhoneOrder;
import ro.velverex.android.clevertaxi.granttaxi.R;

public class Main extends Activity{
	private Repository repository = Repository.getInstance();
	private Context mContext;
	private ProgressDialog pMapLoadDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_screen);
        
        mContext = this;
        
        // Must run before the listeners below, which read repository texts such as companyName and
        // the dialog messages.
        repository.initRepo(mContext);
       
        Button button = (Button) findViewById(R.id.bOrderOnline);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The internet check comes first, so an offline user gets the toast even when
				// location is also off.
				if(Repository.checkInternetConnection(mContext)){
					if (repository.checkLocationServices(mContext)) {
		        		// The progress dialog stays over this screen while the map loads; the last
		        		// argument makes it cancelable, and onResume dismisses it on return.
		        		pMapLoadDialog = ProgressDialog.show(mContext, repository.companyName, repository.progressMapLoadDialogMessage, true, true);
						Intent intent = new Intent(mContext, MapPosition.class);
						startActivity(intent);
		        		
		        	} else {
		        		// The dialog can't be dismissed by tapping outside it; "Ok" opens the
		        		// location settings, and the user has to press the order button again
		        		// afterwards.
		        		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setMessage(repository.dialogLocationServicesMessage)
							   .setCancelable(false)
							   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								   public void onClick(final DialogInterface dialog, final int id) {
									   Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									   startActivity(myIntent);
								   }
								});
						final AlertDialog alert = builder.create();
						alert.show();
		        	}
				} else Toast.makeText(mContext, repository.internetNotConnected, Toast.LENGTH_LONG).show();				
			}
		});
			
		// The remaining buttons only open their screens, with no checks.
		button = (Button) findViewById(R.id.bPhoneOrder);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
					Intent intent = new Intent(mContext, PhoneOrder.class);
					startActivity(intent);
			}
		});
		
		button = (Button) findViewById(R.id.bOrderHistory);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
					Intent intent = new Intent(mContext, ro.velverex.android.clevertaxi.extension.OrderHistory.class);
					startActivity(intent);
			}
		});
		
		button = (Button) findViewById(R.id.bInfo);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
					Intent intent = new Intent(mContext, ro.velverex.android.clevertaxi.extension.CompanyInfo.class);
					startActivity(intent);
			}
		});
		
		button = (Button) findViewById(R.id.bFeedback);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
					Intent intent = new Intent(mContext, ro.velverex.android.clevertaxi.extension.Feedback.class);
					startActivity(intent);
			}
		});
		
		button = (Button) findViewById(R.id.bMyAddresses);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
					Intent intent = new Intent(mContext, MyAddresses.class);
					startActivity(intent);
			}
		});
	}
	
	/**
	 * Closes the map-loading dialog when the user returns from the map; on the first start no
	 * dialog exists yet, hence the null check.
	 */
	public void onResume(){
		super.onResume();
		if(pMapLoadDialog!=null){
			pMapLoadDialog.dismiss();
		}
	}
}
