/*
 * Binds the order-option widgets of a caller activity to shared Repository state: a radio group
 * for the car count and checkboxes for bits of companyMask. onCreate must run after the caller has
 * set a layout holding these ids, because each view is looked up and used at once. Every widget is
 * first set from the repository, then given a listener that writes changes straight back.
 * getFormattedAddress joins the repository's address fields into one line.
 */
package ro.velverex.android.clevertaxi.extension;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import ro.velverex.android.clevertaxi.core.Repository;
import ro.velverex.android.clevertaxi.granttaxi.R;

public class DateClientExtension {

	private static Repository repository = Repository.getInstance();
	
	public static void onCreate(Activity callerActivity) {
		// Resets the count to one on every call, so of the checks below only the one-car button is
		// selected when the screen opens.
		repository.number = 1; 
		RadioGroup rgNoCars = (RadioGroup) callerActivity.findViewById(R.id.rgNoCars);
		if (repository.number == 1) {
			rgNoCars.check(R.id.radio1Car);
		}
		if (repository.number == 2) {
			rgNoCars.check(R.id.radio2Car);
		} 
		if (repository.number == 3) {
			rgNoCars.check(R.id.radio3Car);
		}
		rgNoCars.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.radio1Car) {
					repository.number = 1;
				}
				else if (checkedId == R.id.radio2Car) {
					repository.number = 2;
				}
				else if (checkedId == R.id.radio3Car) {
					repository.number = 3;
				}
			}
		});
		
		// Each checkbox gets its state before its listener is attached, so this first setChecked
		// does not feed back into companyMask. Example: a mask of 0x11 checks checkTarif1 (bit
		// 0x1) and checkTarif2 (bit 1 << 4, that is 0x10) and leaves checkTarif3 (bit 0x2) clear.
		CheckBox cb = (CheckBox) callerActivity.findViewById(R.id.checkTarif1);       
        if ((repository.companyMask & 1) != 0L) {
			cb.setChecked(true);
		} else {
			cb.setChecked(false);
		}
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					repository.companyMask |= 1;
				} else {
					repository.companyMask &= ~1;
				}
			}
		});

        cb = (CheckBox) callerActivity.findViewById(R.id.checkTarif2);       
        if ((repository.companyMask & (1 << 4)) != 0L) {
			cb.setChecked(true);
		} else {
			cb.setChecked(false);
		}
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					repository.companyMask |= (1 << 4);
				} else {
					repository.companyMask &= ~(1 << 4);
				}
			}
		});

        cb = (CheckBox) callerActivity.findViewById(R.id.checkTarif3);       
        if ((repository.companyMask & 2) != 0L) {
			cb.setChecked(true);
		} else {
			cb.setChecked(false);
		}
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					repository.companyMask |= 2;
				} else {
					repository.companyMask &= ~2;
				}
			}
		});
        
        // 0x800 set means card payment is off; 0x400 is always set
        cb = (CheckBox) callerActivity.findViewById(R.id.checkPayByCard);       
        if ((repository.companyMask & 0x800) != 0L) {
			cb.setChecked(false);
		} else {
			cb.setChecked(true);
		}
        // Example: with mask 0x11 the card box shows checked, since 0x800 is clear, and the mask
        // becomes 0x411 here even if the user never touches the box.
        repository.companyMask |= 0x400;
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				repository.companyMask |= 0x400;
				if (isChecked) {
					repository.companyMask &= ~0x800;
				} else {
					repository.companyMask |= 0x800;
				}
			}
		});        
	}
	
	public static void onResume(Activity callerActivity) {
	}
	
	/**
	 * Requires building, entrance and localityName to be non-null, since equals is called on them.
	 * Example: street Main, number 5, building A, empty entrance and locality Town give "Main 5
	 * bl.A, Town".
	 */
	public static String getFormattedAddress() {
		String address = repository.street + " " + repository.streetNo;
		if (!repository.building.equals("")) {
			address += " bl." + repository.building;
		}
		if (!repository.entrance.equals("")) {
			address += " sc." + repository.entrance;
		}
		if (!repository.localityName.equals("")) {
			address +=", " + repository.localityName;
		}
		return address;
	}
}
