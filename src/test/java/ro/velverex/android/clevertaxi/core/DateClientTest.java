/*
 * Drives the order-details screen, DateClient, under Robolectric against the shared Repository
 * singleton. Each test starts Main, writes a profile and pickup address into the repository, and
 * opens the screen. It then checks what the screen shows, what it writes back to the repository
 * and to the "settings" preferences, and which screen it starts. Tests that need other data
 * overwrite fields after @Before and before open().
 */
package ro.velverex.android.clevertaxi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ro.velverex.android.clevertaxi.granttaxi.R;

@RunWith(RobolectricTestRunner.class)
public class DateClientTest {
	/**
	 * The same instance the app's screens use; tests read and write its fields directly.
	 */
	private final Repository repository = Repository.getInstance();
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void openMain() {
		// Main is started before the fields are written, so these values, not any that Main sets
		// while starting, are what DateClient sees.
		Robolectric.buildActivity(Main.class).setup();
		repository.firstName = "Ana";
		repository.lastName = "Pop";
		repository.phone = "0721000111";
		repository.email = "";
		repository.street = "Main Street";
		// An empty street number with streetNumberWarning on means the first Send order press
		// warns instead of sending.
		repository.streetNo = "";
		repository.localityName = "Springfield";
		repository.streetNumberWarning = true;
	}

	private DateClient open() {
		// setup() runs create, start and resume, so the views are filled from the repository
		// before the test reads them.
		return Robolectric.buildActivity(DateClient.class).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheOrderAndItsChoicesChangeCarsAndMask() {
		repository.email = "ana@example.com";
		DateClient screen = open();
		assertEquals("Ana Pop", text(screen, R.id.tvName));
		assertEquals("0721000111", text(screen, R.id.tvPhone));
		assertEquals("ana@example.com", text(screen, R.id.tvEmail));
		assertEquals("Main Street", text(screen, R.id.tvStreet));
		// no mask saved yet: -1, every tariff on, card off (0x800 set)
		assertTrue(((CheckBox) screen.findViewById(R.id.checkTarif2)).isChecked());
		assertFalse(((CheckBox) screen.findViewById(R.id.checkPayByCard)).isChecked());

		((RadioButton) screen.findViewById(R.id.radio3Car)).setChecked(true);
		// Picking the three-car radio writes repository.number at once; no Save is needed.
		assertEquals(3, repository.number);
		((CheckBox) screen.findViewById(R.id.checkTarif1)).setChecked(false);
		((CheckBox) screen.findViewById(R.id.checkTarif2)).setChecked(false);
		((CheckBox) screen.findViewById(R.id.checkPayByCard)).setChecked(true);
		// Unchecking tariff 1 clears bit 0 and tariff 2 clears bit 4, while checking card clears
		// 0x800. -1 with bits 0, 4 and 11 cleared is -2066.
		assertEquals(-1L & ~1 & ~(1 << 4) & ~0x800, repository.companyMask);
		((CheckBox) screen.findViewById(R.id.checkTarif1)).setChecked(true);
		// Rechecking tariff 1 sets bit 0 again: -2066 + 1 = -2065.
		assertEquals(-1L & ~(1 << 4) & ~0x800, repository.companyMask);

		// Back keeps the typed street number and saves the mask
		((EditText) screen.findViewById(R.id.etStreetNo)).setText("12");
		screen.findViewById(R.id.bBack).performClick();
		assertTrue(screen.isFinishing());
		assertEquals("12", repository.streetNo);
		// The mask is stored as a long under "mask", equal to the value held in memory.
		assertEquals(repository.companyMask, app.getSharedPreferences("settings", 0).getLong("mask", 0));
	}

	@Test
	public void saveAddressWithBlankNameUsesStreetNumberAndLocality() {
		DateClient screen = open();
		((EditText) screen.findViewById(R.id.etStreetNo)).setText("7");
		// The screen's Save opens a naming dialog whose own button also has the id bSave, so that
		// button is looked up through the dialog.
		screen.findViewById(R.id.bSave).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.bSave).performClick();
		assertFalse(dialog.isShowing());
		int last = repository.myAddressList.size() - 1;
		// With the name left blank, the name is built from street, number and locality: "Main
		// Street", "7" and "Springfield" give "Main Street 7, Springfield".
		assertEquals("Main Street 7, Springfield", repository.myAddressList.get(last).name);
		// The new address is also written to the preferences under "myAddresses".
		assertTrue(app.getSharedPreferences("settings", 0).getString("myAddresses", "").contains("Main Street 7, Springfield"));
	}

	@Test
	public void editOpensTheProfileEditor() {
		DateClient screen = open();
		screen.findViewById(R.id.bEdit).performClick();
		assertEquals(EditDateClient.class, shadowOf(shadowOf(screen).getNextStartedActivity()).getIntentClass());
	}

	@Test
	public void sendOrderWarnsOnceForStreetNumberThenStartsOrderAndClosesMap() {
		// The order is reached through MapPosition's Order button, so DateClient receives the
		// map's own intent and the test can check that the map closes as well.
		MapPosition map = Robolectric.buildActivity(MapPosition.class).setup().get();
		map.findViewById(R.id.bOrder).performClick();
		Intent opened = shadowOf(map).getNextStartedActivity();
		DateClient screen = Robolectric.buildActivity(DateClient.class, opened).setup().get();

		screen.findViewById(R.id.bSendOrder).performClick();
		assertEquals(repository.streetNumberWarningToast, ShadowToast.getTextOfLatestToast());
		// The first press with an empty number shows the warning toast, turns the street-number
		// label yellow and starts nothing.
		assertEquals(Color.YELLOW, ((TextView) screen.findViewById(R.id.tvStreetNo)).getCurrentTextColor());
		assertNull(shadowOf(screen).getNextStartedActivity());

		// The second press, with the number still empty, goes ahead: the warning is given only
		// once.
		screen.findViewById(R.id.bSendOrder).performClick();
		Intent order = shadowOf(screen).getNextStartedActivity();
		assertEquals(OrderWindow.class, shadowOf(order).getIntentClass());
		// The token must equal intent_security_code; OrderTest shows that OrderWindow closes on a
		// mismatch.
		assertEquals(repository.intent_security_code, order.getIntExtra("token", -1));
		assertTrue(screen.isFinishing());
		assertTrue(map.isFinishing());
	}

	@Test
	public void sendOrderWithIncompleteProfileOpensEditorAndWithoutNetworkShowsToast() {
		DateClient screen = open();
		((EditText) screen.findViewById(R.id.etStreetNo)).setText("3");
		// An empty phone counts as an incomplete profile, so the editor opens instead of an order.
		repository.phone = "";
		screen.findViewById(R.id.bSendOrder).performClick();
		assertEquals(EditDateClient.class, shadowOf(shadowOf(screen).getNextStartedActivity()).getIntentClass());

		repository.phone = "0721000111";
		// A null active network means no connection: the screen shows a toast, starts nothing and
		// stays open.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		screen.findViewById(R.id.bSendOrder).performClick();
		assertEquals(repository.internetNotConnected, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void firstEntryWithEmptyProfileFillsItFromTheDeviceAndOpensEditor() {
		shadowOf(AccountManager.get(app)).addAccount(new Account("ana@example.com", "com.google"));
		// The provider is registered under the contacts authority, so the screen's contact queries
		// reach this table.
		ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		contacts.addContact(4, "Someone", null, "Else", "else@example.com", "0700");
		contacts.addContact(7, "Ana", "Maria", "Pop", "ana@example.com", "0733");
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("0744555666");
		// The blank name and phone make this the first entry with an empty profile, so the screen
		// fills it from the device.
		repository.firstName = repository.lastName = repository.phone = "";

		DateClient screen = open();
		// Contact 7's email matches the Google account, so it is chosen over contact 4. Its given
		// and middle names joined give "Ana Maria".
		assertEquals("Ana Maria", repository.firstName);
		assertEquals("Pop", repository.lastName);
		// The phone comes from the line-1 number, not from the contact's "0733".
		assertEquals("0744555666", repository.phone);
		assertEquals("ana@example.com", repository.email);
		assertEquals(EditDateClient.class, shadowOf(shadowOf(screen).getNextStartedActivity()).getIntentClass());
	}
}
