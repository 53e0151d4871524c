/*
 * A form where the user enters first name, surname, phone and email. OK copies the trimmed values
 * into the shared Repository and closes the screen only once first name, surname and phone are all
 * filled. Back closes without copying anything. The extension's completion check runs on every
 * resume and after each OK.
 */
package ro.velverex.android.clevertaxi.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import ro.velverex.android.clevertaxi.extension.EditDateClientExtension;
import ro.velverex.android.clevertaxi.granttaxi.R;

public class EditDateClient extends Activity{
	private Repository repository = Repository.getInstance();
	private Context mContext;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_date_client);
		
		mContext = this;
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// The fields are written even when incomplete, so partial input stays in the repository
		// while the screen remains open.
		Button button = (Button) findViewById(R.id.bOK);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				EditText etName = (EditText) findViewById(R.id.etName);
				repository.firstName = etName.getEditableText().toString().trim();
				EditText etSurname = (EditText) findViewById(R.id.etSurname);
				repository.lastName = etSurname.getEditableText().toString().trim();
				EditText etPhone = (EditText) findViewById(R.id.etPhone);
				repository.phone = etPhone.getEditableText().toString().trim();
				EditText etEmail = (EditText) findViewById(R.id.etEmail);
				repository.email = etEmail.getEditableText().toString().trim();
				
				// Runs after the repository is updated and before the completeness test.
				EditDateClientExtension.checkDataCompletion(EditDateClient.this);
				
				// Email is not required: a missing email with the other three filled still closes
				// the screen.
				if(!repository.firstName.equals("")&&!repository.lastName.equals("")&&!repository.phone.equals("")) { 				  		  		  
  		  		  finish(); 
			 	}		  		  		  				
			}
		});
		button = (Button) findViewById(R.id.bBack);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
  		  		// Closing here leaves the repository values unchanged.
  		  		finish(); 
			}
		});	
	}
	@Override
    public void onResume(){
		super.onResume();
		EditDateClientExtension.checkDataCompletion(EditDateClient.this);
	}
}
