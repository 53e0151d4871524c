/*
 * Checks that Main's buttons open the phone order, order history and company info screens, each
 * started from the intent Main fired, and that each number button on the phone order screen opens
 * the dialler. Back is expected to finish the screen it is on.
 */
package ro.velverex.android.clevertaxi.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ro.velverex.android.clevertaxi.core.Main;
import ro.velverex.android.clevertaxi.granttaxi.R;

@RunWith(RobolectricTestRunner.class)
public class PhoneOrderTest {

	@Test
	public void eachNumberButtonDialsItsOwnDigitsAndBackCloses() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.bPhoneOrder).performClick();
		PhoneOrder screen = Robolectric.buildActivity(PhoneOrder.class, shadowOf(main).getNextStartedActivity()).setup().get();
		int[] buttons = { R.id.bPhone1, R.id.bPhone2, R.id.bPhone3, R.id.bPhone4, R.id.bPhone5 };
		for (int id : buttons) {
			Button button = (Button) screen.findViewById(id);
			button.performClick();
			// getNextStartedActivity takes the intent off the queue, so each pass reads only the
			// intent of the button it just clicked.
			Intent dial = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_DIAL, dial.getAction());
			// The dialled number must be the button's label with spaces removed; for example, a
			// label "0 21 5" gives tel:0215.
			assertEquals("tel:" + button.getText().toString().replace(" ", ""), dial.getDataString());
		}
		screen.findViewById(R.id.bBack).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void orderHistoryAndCompanyInfoOpenFromMainAndCompanyInfoBackCloses() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.bOrderHistory).performClick();
		OrderHistory history = Robolectric.buildActivity(OrderHistory.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The history screen is expected to set exactly one view as its content.
		assertEquals(1, ((ViewGroup) history.findViewById(android.R.id.content)).getChildCount());

		main.findViewById(R.id.bInfo).performClick();
		CompanyInfo info = Robolectric.buildActivity(CompanyInfo.class, shadowOf(main).getNextStartedActivity()).setup().get();
		info.findViewById(R.id.bBack).performClick();
		assertTrue(info.isFinishing());
	}
}
