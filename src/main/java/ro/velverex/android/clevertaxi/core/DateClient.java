/*
 * A screen that shows the client's contact data and collects the pickup address details before a
 * taxi order is sent. onCreate fills the address fields from the shared Repository and wires the
 * Edit, Save, Send Order and Back buttons. onResume refreshes the name, phone, email and street
 * labels each time the screen returns, so values changed in EditDateClient appear here. Before an
 * address is saved or an order is sent, the typed address fields are copied into the repository.
 * sendTaxiOrder requires a complete name and phone, may warn once about a missing street number,
 * and then opens OrderWindow with a random token.
 */
package ro.velverex.android.clevertaxi.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.Random;

import ro.velverex.android.clevertaxi.extension.Address;
import ro.velverex.android.clevertaxi.extension.DateClientExtension;
import ro.velverex.android.clevertaxi.granttaxi.R;

public class DateClient extends Activity{
	/**
	 * Shared singleton, so values written here are the same ones that EditDateClient, Main and the
	 * order screen read.
	 */
	private Repository repository = Repository.getInstance();
	private Context mContext;
	private Button button;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_client);
        
        // Keeps the keyboard closed on opening, so the filled-in form is visible instead of a
        // focused field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        mContext=this;
		// Pre-fills from the repository, so address details typed earlier are kept after leaving
		// and coming back.
		EditText etStreetNo = (EditText) findViewById(R.id.etStreetNo);
		etStreetNo.setText(repository.streetNo);
		EditText etBuilding = (EditText) findViewById(R.id.etBuilding);
		etBuilding.setText(repository.building);
		EditText etEntrance = (EditText) findViewById(R.id.etEntrance);
		etEntrance.setText(repository.entrance);
		EditText etAddressDetails = (EditText) findViewById(R.id.etAddressDetails);
		etAddressDetails.setText(repository.address_details);
		
		// When all three contact fields are empty, as on a first run, the code tries to fill them
		// from the device and then opens the edit screen anyway; onResume shows whatever was found
		// once the user returns.
		if(repository.firstName.equals("")&&repository.lastName.equals("")&&repository.phone.equals("")){
			Repository.getDefaultAccountData(this);//getting data from default account
			
			Intent intent = new Intent(mContext, EditDateClient.class);
			startActivity(intent);
		}
		
		
		// One field is reused for each button; every listener is attached before the field is
		// reassigned.
		button = (Button) findViewById(R.id.bEdit);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext, EditDateClient.class);
				startActivity(intent);
			}
		});
		// Save first copies the trimmed address fields into the repository, so the stored Address
		// holds what is on screen and not older values.
		button = (Button) findViewById(R.id.bSave);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final Dialog dialog;		
				EditText etStreetNo = (EditText) findViewById(R.id.etStreetNo);
				repository.streetNo = etStreetNo.getEditableText().toString().trim();
				EditText etBuilding = (EditText) findViewById(R.id.etBuilding);
				repository.building = etBuilding.getEditableText().toString().trim();
				EditText etEntrance = (EditText) findViewById(R.id.etEntrance);
				repository.entrance = etEntrance.getEditableText().toString().trim();
				EditText etAddressDetails = (EditText) findViewById(R.id.etAddressDetails);
				repository.address_details = etAddressDetails.getEditableText().toString().trim();
				
				// The dialog is final so the inner listener can read its name field and close it.
				dialog = new Dialog(mContext);				
		        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        dialog.setContentView(R.layout.save_address);
		        Button bSave = (Button) dialog.findViewById(R.id.bSave);
		     	bSave.setOnClickListener(new OnClickListener() {
		    		public void onClick(View v) {		    			
		    			EditText etAddressName = (EditText) dialog.findViewById(R.id.etAddressName);
		    			String address_name = etAddressName.getEditableText().toString().trim();
		    			// An empty name is built from the address, e.g. street "Avenue", number
		    			// "12", locality "Town" gives "Avenue 12, Town".
		    			if (address_name.equals("")) address_name = repository.street + " " + repository.streetNo + ", " + repository.localityName;
		    			Address myAddress = new Address(address_name, repository.street, repository.streetNo, repository.building, 
		    					repository.entrance, repository.localityName, repository.address_details, 
		    					repository.currentLatitude, repository.currentLongitude);		    			
		    			// The list is not checked for duplicates, so saving the same address twice
		    			// stores two entries; saveSettings then persists it.
		    			repository.myAddressList.add(myAddress);		    			
		    			repository.saveSettings(mContext);
		    			dialog.cancel();
		    		}
		    	});
		        dialog.show();				
			}
		});
		button = (Button) findViewById(R.id.bSendOrder);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sendTaxiOrder();
			}
		});
		button = (Button) findViewById(R.id.bBack);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Back stores only the street number before finishing, so it is pre-filled next
				// time.
				EditText etStreetNo = (EditText) findViewById(R.id.etStreetNo);
				repository.streetNo = etStreetNo.getEditableText().toString();
				repository.saveSettings(mContext);
  		  		finish();
			}
		});
		
		// The extension hook runs after all standard fields and listeners are set up.
		DateClientExtension.onCreate(DateClient.this);
    }
    
    /**
     * The order goes ahead only when first name, last name and phone are all non-empty; otherwise
     * the user is sent to the edit screen.
     */
    private void sendTaxiOrder(){
    	if (!repository.firstName.equals("")&&!repository.lastName.equals("")&&!repository.phone.equals("")) 
    	{
    			EditText etStreetNo = (EditText) findViewById(R.id.etStreetNo);
				repository.streetNo = etStreetNo.getEditableText().toString().trim();
				EditText etBuilding = (EditText) findViewById(R.id.etBuilding);
				repository.building = etBuilding.getEditableText().toString().trim();
				EditText etEntrance = (EditText) findViewById(R.id.etEntrance);
				repository.entrance = etEntrance.getEditableText().toString().trim();
				EditText etAddressDetails = (EditText) findViewById(R.id.etAddressDetails);
				repository.address_details = etAddressDetails.getEditableText().toString().trim();
    		
    			// The warning is one-shot: the first attempt with an empty number shows a toast,
    			// colours the field and label, and clears the flag, so a second press with the
    			// number still empty sends the order unless something sets the flag again.
    			if (repository.streetNo.equals("")&&repository.streetNumberWarning) {
        			Toast.makeText(mContext, repository.streetNumberWarningToast, Toast.LENGTH_LONG).show();
        			EditText etStreetNoField = (EditText) findViewById(R.id.etStreetNo);
        			etStreetNoField.setBackgroundResource(R.drawable.box_red_transparent);
        			etStreetNoField.setTextColor(Color.YELLOW);
        			TextView tvStreetNo = (TextView) findViewById(R.id.tvStreetNo);
        			tvStreetNo.setTextColor(Color.YELLOW);
        			repository.streetNumberWarning = false;
        		} else {
        			// Settings are saved before the connectivity check, so the address is kept
        			// even when the order cannot be sent offline.
        			repository.saveSettings(mContext);
        			if(Repository.checkInternetConnection(mContext)){
        				// A fresh random int is stored in the repository and sent as the "token"
        				// extra, so both hold the same value for this launch.
        				Random rand = new SecureRandom();
            			repository.intent_security_code = rand.nextInt();            			
            			Intent intent = new Intent(mContext, OrderWindow.class);
        				intent.putExtra("token", repository.intent_security_code);
        				startActivity(intent);
        				// The map screen, if still referenced, is finished along with this one, so
        				// going back from the order screen does not return to either.
        				if(repository.MapPositionContext!=null)
        					repository.MapPositionContext.finish();
        				finish(); 
        			} else Toast.makeText(mContext, repository.internetNotConnected, Toast.LENGTH_LONG).show();            			
        		}        		
    	} else {
			Intent intent = new Intent(mContext, EditDateClient.class);
			startActivity(intent);
		}
    }
    
    /**
     * Runs on each return to the foreground, which is how edits made in EditDateClient reach these
     * labels.
     */
    @Override
    public void onResume(){
		super.onResume();
		TextView nameView = (TextView) findViewById(R.id.tvName);
		nameView.setText(repository.firstName + " " + repository.lastName);
		
		TextView phoneView = (TextView) findViewById(R.id.tvPhone);
		phoneView.setText(repository.phone);
		
		TextView emailView = (TextView) findViewById(R.id.tvEmail);
		// Email is optional, so its label is hidden rather than shown empty.
		if(!repository.email.equals("")){
			emailView.setVisibility(View.VISIBLE);
			emailView.setText(repository.email);
		} else
			emailView.setVisibility(View.GONE);
		
		TextView streetView = (TextView) findViewById(R.id.tvStreet);
		streetView.setText(repository.street);
		
		DateClientExtension.onResume(DateClient.this);
	}
}
