/*
 * Checks the launcher screen under Robolectric. Each of its six buttons starts its own screen.
 * Order online is first gated by a network check that shows a toast, then by a location check that
 * offers the system location settings. Robolectric records started activities instead of running
 * them, so each click is checked by popping the next started intent.
 */
package ro.velverex.android.clevertaxi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ro.velverex.android.clevertaxi.extension.CompanyInfo;
import ro.velverex.android.clevertaxi.extension.Feedback;
import ro.velverex.android.clevertaxi.extension.OrderHistory;
import ro.velverex.android.clevertaxi.extension.PhoneOrder;
import ro.velverex.android.clevertaxi.granttaxi.R;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private Main open() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	private Class<?> clickAndGetStarted(Main main, int button) {
		// getNextStartedActivity removes the intent it returns, so each click is checked against
		// only what that click started.
		main.findViewById(button).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		// Returns null when the click started nothing, which is what the gated cases assert.
		return started == null ? null : shadowOf(started).getIntentClass();
	}

	@Test
	public void opensWithSixButtonsEachStartingItsScreen() {
		Main main = open();
		// Main copies the companyName string resource into the repository when it opens.
		assertEquals(main.getString(R.string.companyName), Repository.getInstance().companyName);
		assertEquals(MapPosition.class, clickAndGetStarted(main, R.id.bOrderOnline));
		assertEquals(PhoneOrder.class, clickAndGetStarted(main, R.id.bPhoneOrder));
		assertEquals(OrderHistory.class, clickAndGetStarted(main, R.id.bOrderHistory));
		assertEquals(CompanyInfo.class, clickAndGetStarted(main, R.id.bInfo));
		assertEquals(Feedback.class, clickAndGetStarted(main, R.id.bFeedback));
		assertEquals(MyAddresses.class, clickAndGetStarted(main, R.id.bMyAddresses));
	}

	@Test
	public void orderOnlineWithoutNetworkShowsToastAndStartsNothing() {
		Context app = RuntimeEnvironment.getApplication();
		// With no active network, Order online shows the internetNotConnected toast and starts
		// nothing.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Main main = open();
		assertNull(clickAndGetStarted(main, R.id.bOrderOnline));
		assertEquals(app.getString(R.string.internetNotConnected), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void orderOnlineWithLocationOffAsksToOpenLocationSettings() {
		Context app = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Both the GPS and the network provider must be off for the location dialog to appear.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Main main = open();
		assertNull(clickAndGetStarted(main, R.id.bOrderOnline));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.dialogLocationServicesMessage), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Dialog button clicks are delivered through a handler message, so the looper is idled
		// before the settings intent can be seen.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}
}
