/*
 * Shows the company_info layout as a screen whose only behaviour is the back button, which
 * finishes the activity and returns to whichever screen started it.
 */
package ro.velverex.android.clevertaxi.extension;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import ro.velverex.android.clevertaxi.granttaxi.R;

public class CompanyInfo extends Activity {
	
	private Button b;
	private Context mContext;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.company_info);
        
        b = (Button) findViewById(R.id.bBack);
        b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
        
        mContext = this;
    }
}
