/*
 * Offers five buttons that each open the phone dialer with a number taken from that button's own
 * label, plus a back button that finishes the activity. The label is read at click time, passed
 * through repository.getOnlyNumerics and put into a tel: URI for ACTION_DIAL, which opens the
 * dialer pre-filled without placing the call.
 */
package ro.velverex.android.clevertaxi.extension;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import ro.velverex.android.clevertaxi.core.Repository;
import ro.velverex.android.clevertaxi.granttaxi.R;

public class PhoneOrder extends Activity {
	
	private Button b1;
	private Button b2;
	private Button b3;
	private Button b4;
	private Button b5;
	private Button bBack;
	private Context mContext;
	private Repository repository = Repository.getInstance();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_order);
        
        mContext = this;
        
        // The buttons are kept in fields so each listener can read its own label, so changing a
        // label's text changes the number dialed.
        b1 = (Button) findViewById(R.id.bPhone1);
        b1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Any failure, such as no activity able to handle ACTION_DIAL, is swallowed, so
				// the tap simply does nothing.
				try {
					// Perform action on click
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + repository.getOnlyNumerics(b1.getText().toString()))));
				} catch (Exception e) {
				}
			}
		});
        
        b2 = (Button) findViewById(R.id.bPhone2);
        b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				try {
					// Perform action on click
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + repository.getOnlyNumerics(b2.getText().toString()))));
				} catch (Exception e) {
				}
			}
		});
		
        b3 = (Button) findViewById(R.id.bPhone3);
        b3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				try {
					// Perform action on click
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + repository.getOnlyNumerics(b3.getText().toString()))));
				} catch (Exception e) {
				}
			}
		});
		
        b4 = (Button) findViewById(R.id.bPhone4);
        b4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				try {
					// Perform action on click
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + repository.getOnlyNumerics(b4.getText().toString()))));
				} catch (Exception e) {
				}
			}
		});
		
        b5 = (Button) findViewById(R.id.bPhone5);
        b5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				try {
					// Perform action on click
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + repository.getOnlyNumerics(b5.getText().toString()))));
				} catch (Exception e) {
				}
			}
		});
		
        // Back only finishes this activity, returning to the screen that started it.
        bBack = (Button) findViewById(R.id.bBack);
        bBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
    }
}
