/*
 * Checks the saved-addresses screen under Robolectric. @Before stores two addresses in the
 * repository and in the "settings" preferences. The tests read the list rows, tap a row to copy
 * that address into Repository and open the order details, and long-press rows to rename or
 * delete. Both changes are checked to reach the preferences.
 */
package ro.velverex.android.clevertaxi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ro.velverex.android.clevertaxi.extension.Address;
import ro.velverex.android.clevertaxi.granttaxi.R;

@RunWith(RobolectricTestRunner.class)
public class MyAddressesTest {
	private final Repository repository = Repository.getInstance();
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void saveTwoAddresses() {
		// Main starts before the list is filled, so the addresses are added to the repository as
		// Main leaves it.
		Robolectric.buildActivity(Main.class).setup();
		// The arguments run name, street, number, block, entrance, locality, a note and the
		// coordinates; the block shows as "bl." and the entrance as "sc.".
		repository.myAddressList.add(new Address("Home", "Main Street", "12", "A1", "", "Springfield", "ring twice", 44.1, 26.1));
		repository.myAddressList.add(new Address("Work", "Oak Road", "3", "", "B", "Shelbyville", "", 44.2, 26.2));
		repository.saveSettings(app);
	}

	private MyAddresses open() {
		MyAddresses screen = Robolectric.buildActivity(MyAddresses.class).setup().get();
		// Idling lets work the screen posts while starting run before the rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	private static String row(ListView list, int position, int id) {
		// getChildAt counts visible rows, so it matches the list position only while the list is
		// scrolled to the top.
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	/** Long-presses a row and picks an item of its context menu. */
	private static void longPressAndPick(ListView list, int position, int item) {
		// The long press opens a context menu as an AlertDialog; item 0 renames and item 1
		// deletes.
		list.getChildAt(position).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void savedAddressesShowAndTappingOneOpensOrderDetailsWithIt() {
		// the list comes back from the preferences, as after a restart
		repository.myAddressList.clear();
		repository.getSettings(app);
		MyAddresses screen = open();
		ListView list = (ListView) screen.findViewById(R.id.listViewAddresses);
		assertEquals("Home", row(list, 0, R.id.tvAddressTitle));
		// A block and no entrance give "12 bl.A1"; "Work" has an entrance and no block, so it
		// shows "3 sc.B".
		assertEquals("Main Street 12 bl.A1, Springfield", row(list, 0, R.id.tvAddress));
		assertEquals("Oak Road 3 sc.B, Shelbyville", row(list, 1, R.id.tvAddress));

		shadowOf(list).performItemClick(1);
		assertEquals(DateClient.class, shadowOf(shadowOf(screen).getNextStartedActivity()).getIntentClass());
		// Tapping row 1 copies the "Work" address, entrance and coordinates included, into the
		// repository before DateClient opens.
		assertEquals("Oak Road", repository.street);
		assertEquals("B", repository.entrance);
		assertEquals("Shelbyville", repository.localityName);
		assertEquals(44.2, repository.currentLatitude, 0);
	}

	@Test
	public void longPressRenamesAndDeletesAndBothAreSaved() {
		MyAddresses screen = open();
		ListView list = (ListView) screen.findViewById(R.id.listViewAddresses);
		longPressAndPick(list, 1, 0);
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.etAddressName)).setText("Office");
		rename.findViewById(R.id.bRenameAddress).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Office", row(list, 1, R.id.tvAddressTitle));
		assertTrue(app.getSharedPreferences("settings", 0).getString("myAddresses", "").contains("Office"));

		// Deleting row 0 removes "Home", leaving one address.
		longPressAndPick(list, 0, 1);
		assertEquals(1, repository.myAddressList.size());
		// Reloading from the preferences shows the rename and the delete were both saved.
		repository.getSettings(app);
		assertEquals("Office", repository.myAddressList.get(0).name);
	}

	@Test
	public void withNoAddressesTheListHidesAndTheTextShows() {
		repository.myAddressList.clear();
		MyAddresses screen = open();
		// The preferences still hold the two addresses from @Before, so the empty screen shows
		// that it reads the in-memory list.
		assertEquals(View.GONE, screen.findViewById(R.id.listViewAddresses).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tvNoAddresses).getVisibility());
	}
}
