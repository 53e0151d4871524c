package ro.velverex.android.clevertaxi.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ro.velverex.android.clevertaxi.core.Main;
import ro.velverex.android.clevertaxi.core.OrderTest;
import ro.velverex.android.clevertaxi.core.Repository;
import ro.velverex.android.clevertaxi.granttaxi.R;
import standin.WebServices;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private WebServices web;

	@Before
	public void setUpDevice() throws Exception {
		web = new WebServices();
		shadowOf(AccountManager.get(app)).addAccount(new Account("ana@example.com", "com.google"));
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
	}

	@After
	public void stopWebServices() {
		web.close();
	}

	/**
	 * Clicks Main's feedback button and starts Feedback from the intent Main fired. It then types
	 * a comment holding an ampersand; the stub splits the form on "&", so the comment arriving
	 * whole shows the app encodes it.
	 */
	private Feedback openFromMain() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.bFeedback).performClick();
		Feedback screen = Robolectric.buildActivity(Feedback.class, shadowOf(main).getNextStartedActivity()).setup().get();
		((EditText) screen.findViewById(R.id.etFeedback)).setText("Quick & friendly driver");
		return screen;
	}

	@Test
	public void sentCommentReachesTheWebServiceAndThanks() throws Exception {
		Feedback screen = openFromMain();
		screen.findViewById(R.id.bSendFeedback).performClick();
		// device_id carries the ANDROID_ID and imei the telephony device ID set up above, not the
		// other way round.
		assertEquals("comment=Quick & friendly driver email=ana@example.com device_id=a1b2c3d4 imei=356938035643809 model="
				+ Build.MODEL + " app-version=1 company_id=1", web.nextLine());
		// The line can arrive before the screen finishes, so this waits up to ten seconds (500 ×
		// 20 ms). Only after that does it idle the main looper, which shows the toast.
		for (int i = 0; i < 500 && !screen.isFinishing(); i++)
			Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.feedbackThankYouToast), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aDeviceWithoutAccountOrDeviceIdStillSends() throws Exception {
		shadowOf(AccountManager.get(app)).removeAllAccounts();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		Feedback screen = openFromMain();
		// The blank email set after the screen opens goes out as "email=" and is expected to stay
		// blank after sending; with no device ID, imei goes out empty too.
		Repository.getInstance().email = "";
		screen.findViewById(R.id.bSendFeedback).performClick();
		assertEquals("comment=Quick & friendly driver email= device_id=a1b2c3d4 imei= model=" + Build.MODEL
				+ " app-version=1 company_id=1", web.nextLine());
		assertEquals("", Repository.getInstance().email);
	}

	@Test
	public void aFailedSendSaysSoAndKeepsTheComment() throws Exception {
		// Closing the servers before the click makes the post fail. idleUntil runs the looper
		// until some toast appears, and the screen is expected to stay open.
		web.close();
		Feedback screen = openFromMain();
		screen.findViewById(R.id.bSendFeedback).performClick();
		OrderTest.idleUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.notifServiceUnavailable), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void withoutNetworkNothingIsSentAndBackCloses() throws Exception {
		// With no active network, the toast is checked without idling the looper. The 200 ms sleep
		// gives any sending thread time to finish the screen before the check that it did not.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Feedback screen = openFromMain();
		screen.findViewById(R.id.bSendFeedback).performClick();
		assertEquals(app.getString(R.string.internetNotConnected), ShadowToast.getTextOfLatestToast());
		Thread.sleep(200);
		// the sending thread always closes the screen; here none ran
		assertFalse(screen.isFinishing());
		screen.findViewById(R.id.bBack).performClick();
		assertTrue(screen.isFinishing());
	}
}
