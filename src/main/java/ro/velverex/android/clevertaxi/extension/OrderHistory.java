/*
 * Shows the order_history layout and nothing more: no views are looked up and no listeners are
 * set, so the screen stays until the system back action closes it.
 */
package ro.velverex.android.clevertaxi.extension;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;

import ro.velverex.android.clevertaxi.granttaxi.R;

public class OrderHistory extends Activity {
	
	Button b;
	public Context mContext;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_history);
        
        mContext = this;
	}
}
