/*
 * Checks the profile editor's OK rule under Robolectric: name, surname and phone must be filled,
 * while email may be empty. With all three filled, the editor stores trimmed values in Repository
 * and finishes. When one is missing, it turns that field's label and the "please" banner red and
 * stays open.
 */
package ro.velverex.android.clevertaxi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ro.velverex.android.clevertaxi.granttaxi.R;

@RunWith(RobolectricTestRunner.class)
public class EditDateClientTest {
	private final Repository repository = Repository.getInstance();

	private EditDateClient openWith(String name, String surname, String phone, String email) {
		Robolectric.buildActivity(Main.class).setup();
		// The profile is blanked after Main starts, so the editor opens with empty fields. OK is
		// then pressed with only the texts typed here.
		repository.firstName = repository.lastName = repository.phone = repository.email = "";
		EditDateClient screen = Robolectric.buildActivity(EditDateClient.class).setup().get();
		((EditText) screen.findViewById(R.id.etName)).setText(name);
		((EditText) screen.findViewById(R.id.etSurname)).setText(surname);
		((EditText) screen.findViewById(R.id.etPhone)).setText(phone);
		((EditText) screen.findViewById(R.id.etEmail)).setText(email);
		screen.findViewById(R.id.bOK).performClick();
		return screen;
	}

	@Test
	public void okWithNameSurnameAndPhoneKeepsThemAndCloses() {
		// The spaces around " Ana " are trimmed, and the empty email does not stop OK.
		EditDateClient screen = openWith(" Ana ", "Pop", "0721000111", "");
		assertTrue(screen.isFinishing());
		assertEquals("Ana", repository.firstName);
		assertEquals("Pop", repository.lastName);
		assertEquals("0721000111", repository.phone);
		// A filled field keeps a white label.
		assertEquals(Color.WHITE, ((TextView) screen.findViewById(R.id.tvName)).getCurrentTextColor());
	}

	@Test
	public void okWithSurnameMissingMarksItAndStays() {
		EditDateClient screen = openWith("Ana", "", "0721000111", "ana@example.com");
		assertFalse(screen.isFinishing());
		// Only the missing surname turns red; the filled phone label stays white.
		assertEquals(Color.RED, ((TextView) screen.findViewById(R.id.tvSurname)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) screen.findViewById(R.id.tvPhone)).getCurrentTextColor());
		TextView please = (TextView) screen.findViewById(R.id.tvPlease);
		// The banner is marked through its background colour, not its text colour.
		assertEquals(Color.RED, ((ColorDrawable) please.getBackground()).getColor());
		screen.findViewById(R.id.bBack).performClick();
		assertTrue(screen.isFinishing());
	}
}
