/*
 * Runs whole orders against a DispatchServer on the app's port. OrderWindow asks for TaxiService,
 * and each test starts that service itself with runTaxiService. The test then reads the lines the
 * app sends with dispatch.nextLine and idles the main looper until the window shows the outcome.
 * Robolectric time is advanced with idleFor to run out the order, acceptance and arrival timers.
 * The order is expected first on the wire and any "cancel" after it.
 */
package ro.velverex.android.clevertaxi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ro.velverex.android.clevertaxi.extension.Defines;
import ro.velverex.android.clevertaxi.granttaxi.R;
import standin.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {
	private final Repository repository = Repository.getInstance();
	private final Application app = RuntimeEnvironment.getApplication();
	private DispatchServer dispatch;

	@Before
	public void setUpDevice() throws Exception {
		// The default notification sound gets media info, 500 ms long with no preparation delay,
		// so a MediaPlayer opened on it under Robolectric has something to play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo(500, 0));
		// The device id and ANDROID_ID get fixed values for every run.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		Robolectric.buildActivity(Main.class).setup();
		repository.firstName = "Ana";
		repository.lastName = "Pop";
		repository.phone = "0721000111";
		repository.street = "Main Street";
		repository.localityName = "Springfield";
		// The server listens on the port given by Defines.PORT().
		dispatch = new DispatchServer(Defines.PORT());
	}

	@After
	public void stopDispatch() throws Exception {
		dispatch.close();
	}

	/** The host's part: runs the TaxiService that the window asked for. */
	private void runTaxiService() {
		// Robolectric records startService without running the service. This pops the recorded
		// intent and drives onCreate and onStartCommand, with flags 0 and start id 1. Each call
		// uses up one request.
		Robolectric.buildService(TaxiService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	/** Idles the main looper until done, while the app's background threads work. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 20 ms, about ten seconds, which gives the background threads time.
		// Each round idles the looper so their posted results reach the views.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A condition still false after the last round fails the test here.
		assertTrue(done.getAsBoolean());
	}

	private static boolean shown(OrderWindow window, int id) {
		return window.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(OrderWindow window, int id) {
		return ((TextView) window.findViewById(id)).getText().toString();
	}

	private ActivityController<OrderWindow> orderWindow() {
		// The token matches intent_security_code, so the window stays open;
		// wrongTokenClosesTheWindow sends it off by one.
		Intent intent = new Intent(app, OrderWindow.class).putExtra("token", repository.intent_security_code);
		return Robolectric.buildActivity(OrderWindow.class, intent).setup();
	}

	@Test
	public void orderFromDetailsIsAcceptedAndTheTaxiArrives() throws Exception {
		DateClient details = Robolectric.buildActivity(DateClient.class).setup().get();
		((EditText) details.findViewById(R.id.etStreetNo)).setText("12");
		((RadioButton) details.findViewById(R.id.radio2Car)).setChecked(true);
		details.findViewById(R.id.bSendOrder).performClick();
		OrderWindow window = Robolectric.buildActivity(OrderWindow.class, shadowOf(details).getNextStartedActivity()).setup().get();
		runTaxiService();

		// The order line carries the profile name, phone, the pickup built from street, number and
		// locality, the car count from the radio button and the current tariff mask.
		assertEquals("order name=Ana Pop tel=0721000111 line1=Main Street 12, Springfield number=2 mask=" + repository.companyMask, dispatch.nextLine());
		idleUntil(() -> shown(window, R.id.linearLayoutOrderActions));
		assertEquals("CAB-11", text(window, R.id.tvCarID1));
		assertEquals("3 min", text(window, R.id.tvETA1));
		assertEquals("CAB-21", text(window, R.id.tvCarID2));
		assertEquals("5 min", text(window, R.id.tvETA2));

		window.findViewById(R.id.bAccept).performClick();
		assertTrue(shown(window, R.id.tvConfirm));
		// Accepting sends "acknowledge" and starts TimerService.
		assertEquals("acknowledge", dispatch.nextLine());
		assertEquals(TimerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// Five minutes and two seconds of looper time run the arrival timer out; the window then
		// shows the arrival message and stops TimerService.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).plusSeconds(2));
		assertEquals(repository.progressCarArrivalDialogMessage, text(window, R.id.tvConfirm));
		assertEquals(TimerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void rejectAnswerShowsItsMessage() throws Exception {
		// A blank pickup makes the server reply with a rejection, whose text and menu button the
		// window shows.
		repository.street = repository.streetNo = repository.localityName = "";
		OrderWindow window = orderWindow().get();
		runTaxiService();
		idleUntil(() -> shown(window, R.id.linearLayoutRejected));
		assertEquals("Please give a street for the pickup", text(window, R.id.tvRejectedMessage));
		assertTrue(shown(window, R.id.bMenu));
	}

	@Test
	public void rejectButtonAndCountdownOutCancelTheOrder() throws Exception {
		OrderWindow window = orderWindow().get();
		runTaxiService();
		idleUntil(() -> shown(window, R.id.linearLayoutOrderActions));
		window.findViewById(R.id.bReject).performClick();
		// The first line read is the order itself; the cancel follows it.
		dispatch.nextLine();
		assertEquals("cancel", dispatch.nextLine());
		assertTrue(shown(window, R.id.tvReject));

		OrderWindow second = orderWindow().get();
		runTaxiService();
		idleUntil(() -> shown(second, R.id.linearLayoutOrderActions));
		// ACCEPT_ORDER_TIMEOUT is counted in seconds; one second past it, the unanswered offer is
		// cancelled as if rejected.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Repository.ACCEPT_ORDER_TIMEOUT + 1));
		dispatch.nextLine();
		assertEquals("cancel", dispatch.nextLine());
		assertTrue(shown(second, R.id.tvReject));
	}

	@Test
	public void noAnswerBeforeOrderTimeoutShowsTimeoutAndCancels() throws Exception {
		// The server reads the order but sends no reply, so only the order timeout can end the
		// wait.
		dispatch.holdReplies(true);
		OrderWindow window = orderWindow().get();
		runTaxiService();
		dispatch.nextLine();
		// Two seconds past ORDER_TIMEOUT, the window shows the timeout layout and sends a cancel.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Repository.ORDER_TIMEOUT + 2));
		assertTrue(shown(window, R.id.linearLayoutTimeout));
		assertEquals("cancel", dispatch.nextLine());
	}

	@Test
	public void readTimingOutBeforeTheWindowsTimerStillCancels() throws Exception {
		dispatch.holdReplies(true);
		orderWindow();
		// ORDER_TIMEOUT is set to 1 after the window is set up and before the service starts. The
		// main looper is never idled afterwards, so the cancel read here is sent without the
		// window's timer running.
		Repository.ORDER_TIMEOUT = 1;
		runTaxiService();
		dispatch.nextLine();
		assertEquals("cancel", dispatch.nextLine());
	}

	@Test
	public void backKeyAsksAndCancelsTheSearch() throws Exception {
		dispatch.holdReplies(true);
		OrderWindow window = orderWindow().get();
		runTaxiService();
		dispatch.nextLine();
		// The back key asks for confirmation; its positive button cancels the search and closes
		// the window.
		window.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(window.isFinishing());
		assertEquals("cancel", dispatch.nextLine());
	}

	@Test
	public void serverDownShowsServiceUnavailable() throws Exception {
		// With the server closed before the order, the connection fails and the window shows the
		// service-unavailable layout.
		dispatch.close();
		OrderWindow window = orderWindow().get();
		runTaxiService();
		idleUntil(() -> shown(window, R.id.linearLayoutServiceUnavailable));
	}

	@Test
	public void wrongTokenClosesTheWindow() {
		Intent intent = new Intent(app, OrderWindow.class).putExtra("token", repository.intent_security_code + 1);
		assertTrue(Robolectric.buildActivity(OrderWindow.class, intent).setup().get().isFinishing());
	}

	@Test
	public void answerWhileHiddenPostsNotificationClearedOnResume() throws Exception {
		// The window is paused before the answer arrives, so the answer is posted as a
		// notification instead of being shown on screen.
		ActivityController<OrderWindow> controller = orderWindow().pause();
		runTaxiService();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		idleUntil(() -> shadowOf(notifications).size() == 1);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(repository.notifOrderAccepted, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		controller.resume();
		// Resuming the window clears the notification.
		assertEquals(0, shadowOf(notifications).size());
	}
}
