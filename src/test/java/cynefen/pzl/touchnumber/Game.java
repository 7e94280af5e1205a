package cynefen.pzl.touchnumber;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** Drives the launcher Activity as a player does: touches on the Screen view and the back key. */
class Game {
	static final int MODE = 4, SCENE = 7, TITLE = 1, GAMEPLAY = 6, CLEAR = 11, RANKING = 1000;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	final ActivityController<TouchNumber> controller = Robolectric.buildActivity(TouchNumber.class).setup();
	final TouchNumber activity = controller.get();
	final Screen screen = (Screen) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);

	/** Writes the save file with the given ints from the byte offset on. */
	static void save(int offset, int... values) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(1024);
		for (int i = 0; i < values.length; i++) b.putInt(offset + i * 4, values[i]);
		try (FileOutputStream out = app().openFileOutput("save_kurukuru.bin", 0)) {
			out.write(b.array());
		}
	}

	/** The int at the byte offset of the save file. */
	static int saved(int offset) throws IOException {
		byte[] save = new byte[1024];
		try (DataInputStream in = new DataInputStream(app().openFileInput("save_kurukuru.bin"))) {
			in.readFully(save);
		}
		return ByteBuffer.wrap(save).getInt(offset);
	}

	int mode() {
		return screen.iSys[MODE];
	}

	int scene() {
		return screen.iSys[SCENE];
	}

	static Object field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			idle();
			Thread.sleep(10);
		}
		idle();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A mark in the texts that the game draws on its back buffer. */
	int mark() {
		return ((ShadowLegacyCanvas) Shadow.extract((Canvas) field(screen, "g"))).getTextHistoryCount();
	}

	List<String> drawnSince(int mark) {
		ShadowLegacyCanvas canvas = Shadow.extract((Canvas) field(screen, "g"));
		List<String> texts = new ArrayList<>();
		for (int i = mark, n = canvas.getTextHistoryCount(); i < n; i++) texts.add(canvas.getDrawnTextEvent(i).text);
		return texts;
	}

	void waitForText(int mark, String text) throws InterruptedException {
		waitFor("\"" + text + "\" drawn", () -> drawnSince(mark).contains(text));
	}

	/** A tap at (x, y) of the 480x800 back buffer. */
	void tap(int x, int y) {
		float vx = (x + 0.5f) * screen.getWidth() / 480, vy = (y + 0.5f) * screen.getHeight() / 800;
		long t = SystemClock.uptimeMillis();
		screen.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, vx, vy, 0));
		screen.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, vx, vy, 0));
	}

	/** Title buttons: 0 Game Start, 1 Ranking, 2 More Apps, 3 Exit Game. */
	void press(int button) {
		tap(240, 272 + button * 80);
	}

	void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	void title() throws InterruptedException {
		waitFor("the title", () -> mode() == TITLE && scene() == 1);
	}

	/** From the title through Game Start and the start prompt to play. */
	void play() throws InterruptedException {
		press(0);
		waitFor("the start prompt", () -> mode() == GAMEPLAY && scene() == 1);
		tap(240, 400);
		waitFor("play", () -> scene() == 2);
	}

	/** Touches the cell that shows number + 1. */
	void touch(int number) {
		int[] map = (int[]) field(screen, "m_nMap");
		for (int i = 0; i < 25; i++) if (map[i] == number) tap(i % 5 * 96 + 48, i / 5 * 145 + 72);
	}

	/** Waits for the time on the clear screen, which shows once the best times are saved. */
	void waitForClearTime(int mark) throws InterruptedException {
		waitFor("the clear time", () -> drawnSince(mark).stream().anyMatch(t -> t.matches("\\d\\d:\\d\\d:\\d\\d")));
	}

	void clear() throws InterruptedException {
		int mark = mark();
		play();
		for (int n = 0; n < 25; n++) touch(n);
		waitForClearTime(mark);
	}

	/** Clears a board, then touches the share band once the clear screen takes touches. */
	void clearAndShare() throws InterruptedException {
		clear();
		Thread.sleep(1100);
		tap(240, 60);
	}

	AlertDialog nextDialog(AlertDialog last) throws InterruptedException {
		waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != last
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	Intent nextStarted() throws InterruptedException {
		Intent[] started = new Intent[1];
		waitFor("an Activity started", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	/**
	 * Signs in as the user's browser would: it follows the authorize page to the callback, then
	 * waits for the access token.
	 */
	void signIn(Twitter twitter) throws IOException, InterruptedException {
		twitter.login();
		idle();
		WebView web = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(Twitter.POST_CODE_URL + "?oauth_token="));
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		String callback = page.getHeaderField("Location");
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.shouldOverrideUrlLoading(web, callback);
		client.onPageStarted(web, callback, null);
		client.onPageFinished(web, callback);
		SharedPreferences stored = app().getSharedPreferences("lib_twitter", 0);
		waitFor("the access token stored", () -> twitter.isLogin() && stored.getString("access_token", "").equals(twitter.getAccessToken()));
	}

	static String time(int ms) {
		return String.format("%02d:%02d:%02d", ms / 60000, ms / 1000 % 60, ms / 10 % 100);
	}

	void close() {
		controller.pause().stop().destroy();
	}
}
