/*
 * Builds Main under Robolectric with native graphics, so that drawing produces real pixels. It
 * idles the main looper so that work posted while Main starts has run. It prints the text of each
 * of the six launcher buttons, then draws the window's decor view into an ARGB_8888 bitmap of the
 * same size and writes that bitmap as a PNG.
 */
package ro.velverex.android.clevertaxi;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ro.velverex.android.clevertaxi.core.Main;
import ro.velverex.android.clevertaxi.granttaxi.R;

/**
 * The start: launches the app's launcher screen under Robolectric, prints its buttons' texts and
 * saves a picture of it as target/main_screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		int[] buttons = { R.id.bOrderOnline, R.id.bPhoneOrder, R.id.bOrderHistory, R.id.bInfo, R.id.bFeedback, R.id.bMyAddresses };
		for (int id : buttons)
			System.out.println(((Button) main.findViewById(id)).getText());
		View decor = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if target
		// does not exist. The quality argument of 100 has no effect on lossless PNG.
		try (FileOutputStream out = new FileOutputStream("target/main_screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/main_screen.png");
	}
}
