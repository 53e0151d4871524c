/*
 * Pre-fills the client-data form of a caller activity from the shared Repository and flags missing
 * required data. Name, surname and phone are required: each present value is copied into its field
 * with a white label, while each empty one gets a red label and turns the tvPlease prompt red.
 * Email is copied only when present and is never flagged.
 */
package ro.velverex.android.clevertaxi.extension;

import android.app.Activity;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import ro.velverex.android.clevertaxi.core.Repository;
import ro.velverex.android.clevertaxi.granttaxi.R;

public class EditDateClientExtension{
	
	private static Repository repository = Repository.getInstance();
	
	static public void checkDataCompletion(Activity callerActivity) {
		// The prompt is only ever set to the warning colours here; when all three required values
		// are present it keeps whatever colours it already had.
		TextView tvPlease = (TextView) callerActivity.findViewById(R.id.tvPlease);	
	
		EditText et = (EditText) callerActivity.findViewById(R.id.etName);
		TextView tvDataType = (TextView) callerActivity.findViewById(R.id.tvName);
		if (!repository.firstName.equals("")) {
			et.setText(repository.firstName);
			tvDataType.setTextColor(Color.WHITE);
		} else {
			tvDataType.setTextColor(Color.RED);
			tvPlease.setBackgroundColor(Color.RED);
			tvPlease.setTextColor(Color.BLACK);
		}
	
		et = (EditText) callerActivity.findViewById(R.id.etSurname);
		tvDataType = (TextView) callerActivity.findViewById(R.id.tvSurname);
		if (!repository.lastName.equals("")) {
			et.setText(repository.lastName);
			tvDataType.setTextColor(Color.WHITE);
		} else {
			tvDataType.setTextColor(Color.RED);
			tvPlease.setBackgroundColor(Color.RED);
			tvPlease.setTextColor(Color.BLACK);
		}
	
		et = (EditText) callerActivity.findViewById(R.id.etPhone);
		tvDataType = (TextView) callerActivity.findViewById(R.id.tvPhone);
		if (!repository.phone.equals("")) {
			et.setText(repository.phone);
			tvDataType.setTextColor(Color.WHITE);
		} else {
			tvDataType.setTextColor(Color.RED);
			tvPlease.setBackgroundColor(Color.RED);
			tvPlease.setTextColor(Color.BLACK);
		}
		
		et = (EditText) callerActivity.findViewById(R.id.etEmail);
		if (!repository.email.equals("")) {
			et.setText(repository.email);
		}
	}
}
