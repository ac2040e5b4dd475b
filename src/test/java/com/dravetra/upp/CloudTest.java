/*
 * Robolectric tests of the uCloud message board, its background sync and the About screen, run
 * against a UCloudServer that is started before each test. Helpers put a group in the local
 * "uCloud" SQLite database, post messages to the server as another user, and count what the server
 * holds through retrieveWebData. Each test can then compare the server count, the local
 * messagesTable, the bubbles in uCloudLayout and the flags in "allPreferences". Several steps
 * finish on other threads, so tests pass conditions to Support.await instead of asserting at once,
 * and each dialog click is followed by idling the main looper.
 */
package com.dravetra.upp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ucloud.UCloudServer;

/** Jobs J8 uCloud group, J9 uCloud board, J10 uCloud sync and J11 about. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

	/**
	 * The page whose JSON array lists the messages the server holds; held() counts its entries.
	 */
	private static final String FROM_CLOUD = "http://cloud-service.example/upp/cloud/getFromCloud.php";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences file the app reads, so tests can preset or check Last_Cloud_Msg_Id and
	 * NEW_CLOUD_MSG_BOOL.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("allPreferences", Context.MODE_PRIVATE);

	@Before
	public void startServer() throws Exception {
		UCloudServer.start();
	}

	/**
	 * Makes the user a member of a group by adding a row to userTable, creating the table first on
	 * a fresh database; each call adds one more row.
	 */
	private void join(String group) {
		SQLiteDatabase db = app.openOrCreateDatabase("uCloud", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS userTable(cloudGroupes VARCHAR);");
		db.execSQL("INSERT INTO userTable(cloudGroupes) VALUES(?);", new Object[] { group });
	}

	/** Posts a message as another user of the board would. */
	private static void post(String cursus, String message) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://campus-portal.example/upp/cloud/sendOnCloud.php").openConnection();
		connection.setDoOutput(true);
		// Sends a form POST in which only the message is URL-encoded, since cursus and user are
		// single plain words while messages hold spaces and accents; the 200 check stops the test
		// at once if the post fails.
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("cursus=" + cursus + "&user=other&date=lundi&message=" + URLEncoder.encode(message, "UTF-8"))
					.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, connection.getResponseCode());
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static int held() throws Exception {
		// Tests compare this count before and after a send to tell whether the send reached the
		// server.
		return new JSONArray(new retrieveWebData().getData(FROM_CLOUD)).length();
	}

	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Work posted by the dialog's listeners runs only once the looper is idled, so the caller
		// sees its outcome.
		ShadowLooper.idleMainLooper();
	}

	private static String text(View bubble, int line) {
		// Each bubble is a LinearLayout whose child 0 holds the message text and child 1 the
		// "posté le" date line.
		return ((TextView) ((LinearLayout) bubble).getChildAt(line)).getText().toString();
	}

	@Test
	public void boardAsksForAGroupAndKeepsIt() {
		// With no group stored, opening the board asks for one; the neutral button picks Licence2,
		// then the board finishes and starts itself again.
		CloudActivity board = Robolectric.buildActivity(CloudActivity.class).setup().get();
		assertEquals("Bienvenu au uCloud", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		click(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(List.of("Licence2"), Support.groups(app));
		assertTrue(board.isFinishing());

		Intent restart = shadowOf(board).getNextStartedActivity();
		assertEquals(CloudActivity.class.getName(), restart.getComponent().getClassName());
		// The restarted board finds the stored group and greets the user with it instead of asking
		// again.
		Robolectric.buildActivity(CloudActivity.class, restart).setup();
		assertEquals("Vous êtes en Licence2", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sentMessagesShowAsBubblesOfTheUsersCursus() throws Exception {
		join("Licence2");
		// A message for another cursus, so the loop below can check that the board shows only the
		// user's group.
		post("Licence3", "Pour une autre Licence");
		CloudActivity board = Robolectric.buildActivity(CloudActivity.class).setup().get();
		EditText field = board.findViewById(R.id.sendCloudEditText);
		View send = board.findViewById(R.id.sendToCloudButton);
		int before = held();
		field.setText("Partiel lundi");
		send.performClick();
		// An emptied field marks a finished send; the second message is typed only after that, so
		// the two arrive in order.
		Support.await(() -> field.getText().length() == 0);
		field.setText("Salle B12");
		send.performClick();
		Support.await(() -> field.getText().length() == 0);
		assertEquals(before + 2, held());
		assertEquals("", field.getText().toString());

		LinearLayout bubbles = board.findViewById(R.id.uCloudLayout);
		int count = bubbles.getChildCount();
		// The date line is "posté le " followed by the full weekday name and the date as
		// dd/MM/yyyy, in the default locale.
		String today = "posté le " + new SimpleDateFormat("EEEE dd/MM/yyyy").format(new Date());
		// The two sent messages are the last two bubbles, each prefixed with the group name and a
		// newline.
		assertEquals("Alerte Licence2 : \nPartiel lundi", text(bubbles.getChildAt(count - 2), 0));
		assertEquals(today, text(bubbles.getChildAt(count - 2), 1));
		assertEquals("Alerte Licence2 : \nSalle B12", text(bubbles.getChildAt(count - 1), 0));
		for (int i = 0; i < count; i++) {
			assertFalse(text(bubbles.getChildAt(i), 0).contains("autre Licence"));
		}

		// With the field now empty, a click shows a toast and sends nothing, so the server count
		// stays at before + 2.
		send.performClick();
		assertEquals("Champ vide!", ShadowToast.getTextOfLatestToast());
		assertEquals(before + 2, held());
	}

	@Test
	public void boardShowsTwoHundredMessages() {
		join("Licence3");
		SQLiteDatabase db = app.openOrCreateDatabase("uCloud", Context.MODE_PRIVATE, null);
		// Puts 200 Licence3 messages with ids 1 to 200 straight into the local store before the
		// board first opens.
		db.execSQL("CREATE TABLE IF NOT EXISTS messagesTable(id integer auto_increment, messages text,date varchar,year varchar,primary key(id));");
		for (int id = 1; id <= 200; id++) {
			db.execSQL("INSERT INTO messagesTable VALUES(?,?,?,?);", new Object[] { id, "Message " + id, "lundi", "Licence3" });
		}
		CloudActivity board = Robolectric.buildActivity(CloudActivity.class).setup().get();
		LinearLayout bubbles = board.findViewById(R.id.uCloudLayout);
		assertEquals(200, bubbles.getChildCount());
		assertEquals("Message 200", text(bubbles.getChildAt(199), 0));
		// Showing the board records the id of the last message shown; here 200 is both the last id
		// and the row count.
		assertEquals(200, prefs.getInt("Last_Cloud_Msg_Id", 0));
	}

	@Test
	public void sendingOverASlowNetworkLeavesTheBoardResponsive() throws Exception {
		join("Licence1");
		CloudActivity board = Robolectric.buildActivity(CloudActivity.class).setup().get();
		EditText field = board.findViewById(R.id.sendCloudEditText);
		int before = held();
		// This raw socket sends the request line and one header but not the blank line that ends
		// the headers.
		try (Socket slow = new Socket("127.0.0.1", 80)) {
			// The server answers nothing else until this request is complete, 2 s from now.
			slow.getOutputStream().write("GET /upp/cloud/getFromCloud.php HTTP/1.1\r\nHost: x\r\n".getBytes(StandardCharsets.US_ASCII));
			// After 2 seconds this thread sends the closing blank line, which completes the
			// request and frees the server.
			new Thread(() -> {
				try {
					Thread.sleep(2000);
					slow.getOutputStream().write("\r\n".getBytes(StandardCharsets.US_ASCII));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}).start();
			field.setText("Réseau lent");
			long start = System.nanoTime();
			board.findViewById(R.id.sendToCloudButton).performClick();
			// The click must return in under a second even though the server is held for 2 s, so
			// the send cannot wait on the network on the main thread.
			assertTrue(System.nanoTime() - start < 1_000_000_000L);
			Support.await(() -> field.getText().length() == 0);
		}
		// Once the held request completes, the send goes through: one more message on the server
		// and a toast naming the group.
		assertEquals(before + 1, held());
		assertTrue(ShadowToast.showedToast("Posté sur Licence1"));
	}

	@Test
	public void serverDownKeepsStoredMessagesAndSaysSendFailed() throws Exception {
		join("Licence2");
		post("Licence2", "Gardé");
		// executeCloud runs on the test thread here, so "Gardé" is stored locally before the board
		// opens.
		new uCloudSystem().executeCloud(app);
		CloudActivity board = Robolectric.buildActivity(CloudActivity.class).setup().get();
		EditText field = board.findViewById(R.id.sendCloudEditText);
		LinearLayout bubbles = board.findViewById(R.id.uCloudLayout);
		int shown = bubbles.getChildCount();
		// With the server stopped, both the sync and the send below run with no server to answer.
		UCloudServer.stop();
		try {
			new uCloudSystem().executeCloud(app);
			field.setText("Perdu?");
			board.findViewById(R.id.sendToCloudButton).performClick();
			Support.await(() -> "Message non envoyé!".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Runs in finally so the server comes back even when the await or a step in the try
			// throws.
			UCloudServer.start();
		}
		// The failed send leaves the typed text in place for another attempt and shows no success
		// toast.
		assertEquals("Perdu?", field.getText().toString());
		assertFalse(ShadowToast.showedToast("Posté sur Licence2"));
		// A fresh board still shows the same number of bubbles with "Gardé" last, so the failed
		// sync did not drop stored messages.
		LinearLayout stored = Robolectric.buildActivity(CloudActivity.class).setup().get().findViewById(R.id.uCloudLayout);
		assertEquals(shown, stored.getChildCount());
		assertEquals("Gardé", text(stored.getChildAt(shown - 1), 0));
	}

	@Test
	public void offlineBoardOffersHomeOrRetry() throws Exception {
		join("Licence1");
		// A null active network makes the board treat the device as offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		CloudActivity board = Robolectric.buildActivity(CloudActivity.class).setup().get();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Vous n'êtes pas connecté"));
		// The negative button only closes the board.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(board.isFinishing());

		CloudActivity retry = Robolectric.buildActivity(CloudActivity.class).setup().get();
		// The positive button on a second board finishes it and starts a new CloudActivity as a
		// retry.
		click(AlertDialog.BUTTON_POSITIVE);
		Support.await(retry::isFinishing);
		assertEquals(CloudActivity.class.getName(), shadowOf(retry).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void syncServiceNotifiesNewMessageUntilBoardIsSeen() throws Exception {
		join("Licence2");
		post("Licence2", "Examen demain");
		// Starting home sets off its sync loop, which starts ServicesActivity; peeking leaves the
		// intent queued for getNextStartedService below.
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		Support.await(() -> {
			Intent service = shadowOf(app).peekNextStartedService();
			return service != null && ServicesActivity.class.getName().equals(service.getComponent().getClassName());
		});

		// Robolectric records started services without running them, so the service is built from
		// that intent and given one start command, which syncs on a new thread.
		Robolectric.buildService(ServicesActivity.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		Support.await(() -> prefs.getBoolean("NEW_CLOUD_MSG_BOOL", false));
		// The sync posts one notification titled "Nouveau Message uCloud" whose text is the new
		// message.
		Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("Nouveau Message uCloud", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Examen demain", notification.extras.getString(Notification.EXTRA_TEXT));
		int held = held();
		// The sync also copies the messages into the local messagesTable; waiting until its row
		// count equals the server count keeps the next steps from racing the sync.
		Support.await(() -> {
			SQLiteDatabase db = app.openOrCreateDatabase("uCloud", Context.MODE_PRIVATE, null);
			try (Cursor stored = db.rawQuery("SELECT count(*) FROM messagesTable", null)) {
				return stored.moveToFirst() && stored.getInt(0) == held;
			}
		});

		// On resume, home reads NEW_CLOUD_MSG_BOOL and shows the cloudAlert view; clicking that
		// view opens the board.
		home.pause().resume();
		View alert = home.get().findViewById(R.id.cloudAlert);
		assertEquals(View.VISIBLE, alert.getVisibility());
		alert.performClick();
		Intent board = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(CloudActivity.class.getName(), board.getComponent().getClassName());
		// Pausing the board clears the flag, so the next resume of home hides the alert.
		Robolectric.buildActivity(CloudActivity.class, board).setup().pause();
		assertFalse(prefs.getBoolean("NEW_CLOUD_MSG_BOOL", true));
		home.pause().resume();
		assertEquals(View.GONE, alert.getVisibility());
	}

	@Test
	public void pausedHomeStopsItsSyncLoop() throws Exception {
		// The count is taken before setup because loops left by other tests may still be alive.
		long before = syncLoops();
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		Support.await(() -> syncLoops() == before + 1);
		// A pause then resume must not leave a second loop running, and the final pause must end
		// the one that setup started.
		home.pause().resume();
		Support.await(() -> syncLoops() == before + 1);
		home.pause();
		Support.await(() -> syncLoops() == before);
	}

	/** The live threads that start the sync service every 5 minutes. */
	private static long syncLoops() {
		// Matches threads whose class is an inner class of MainActivity with a name starting with
		// cloudTask, such as MainActivity$cloudTask.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread.getClass().getName().startsWith(MainActivity.class.getName() + "$cloudTask")).count();
	}

	@Test
	public void syncNotifiesOnlyMessagesNewerThanTheLastShown() throws Exception {
		join("Licence1");
		post("Licence1", "Déjà lu");
		// Marks every message on the server as already shown by storing the server count as the id
		// of the last one.
		prefs.edit().putInt("Last_Cloud_Msg_Id", held()).commit();
		// A sync with nothing newer posts no notification and leaves the new-message flag unset.
		new uCloudSystem().executeCloud(app);
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
		assertFalse(prefs.getBoolean("NEW_CLOUD_MSG_BOOL", false));

		// A message posted afterwards is newer than the stored id, so the next sync notifies it
		// and sets the flag.
		post("Licence1", "Nouveau");
		new uCloudSystem().executeCloud(app);
		assertEquals("Nouveau", shadowOf(notifications()).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		assertTrue(prefs.getBoolean("NEW_CLOUD_MSG_BOOL", false));
	}

	@Test
	public void aboutOpensAndPostsNotificationThatOpensBoard() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The aboutUs button opens AboutUsActivity, whose layout contains LinearLayoutAboutUs.
		home.findViewById(R.id.aboutUs).performClick();
		Intent about = shadowOf(home).getNextStartedActivity();
		assertEquals(AboutUsActivity.class.getName(), about.getComponent().getClassName());
		assertNotNull(Robolectric.buildActivity(AboutUsActivity.class, about).setup().get().findViewById(R.id.LinearLayoutAboutUs));

		// At this point a notification titled "uCloud Notification" has been posted with the app's
		// small icon and a large icon; firing its content intent opens the board.
		Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("uCloud Notification", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.small_notif_icon, notification.getSmallIcon().getResId());
		assertNotNull(notification.getLargeIcon());
		notification.contentIntent.send();
		assertEquals(CloudActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
