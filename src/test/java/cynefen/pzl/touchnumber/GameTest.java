package cynefen.pzl.touchnumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	@Test
	public void cellsTouchedInOrderClearTheBoardAndTheTimeTakesItsPlace() throws Exception {
		Game.save(64, 1, 3599999);
		Game game = new Game();
		game.title();
		int mark = game.mark();
		game.play();
		game.waitForText(mark, "Click to Start");
		game.touch(1);
		assertEquals(0, Game.field(game.screen, "m_nPCnt"));
		game.touch(0);
		assertEquals(1, Game.field(game.screen, "m_nPCnt"));
		assertEquals(20, shadowOf(game.screen.mVib).getMilliseconds());
		for (int n = 1; n < 24; n++) game.touch(n);
		int cleared = game.mark();
		game.touch(24);
		game.waitForClearTime(cleared);
		assertEquals(Game.CLEAR, game.mode());
		int time = Game.saved(68);
		assertTrue(time > 0);
		assertTrue(game.drawnSince(cleared).contains(Game.time(time)));
		assertEquals(1, Game.saved(64));
		assertEquals(3599999, Game.saved(72));
		game.back();
		game.title();
		game.close();
	}

	@Test
	public void aTimeSlowerThanAllTenLeavesTheTableAsItWas() throws Exception {
		int[] fast = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
		Game.save(64, fast);
		Game game = new Game();
		game.title();
		game.clear();
		for (int i = 0; i < 10; i++) assertEquals(fast[i], Game.saved(64 + i * 4));
		game.close();
	}

	@Test
	public void rankingShowsTheSavedTimesAndBackReturnsToTheTitle() throws Exception {
		Game.save(64, 83456, 3599999);
		Game game = new Game();
		game.title();
		int mark = game.mark();
		game.press(1);
		game.waitFor("the ranking", () -> game.mode() == Game.RANKING);
		game.waitForText(mark, "--:--:--");
		assertTrue(game.drawnSince(mark).containsAll(List.of("01:23:45", "59:59:99")));
		game.back();
		game.title();
		game.waitFor("the ad shown", () -> game.screen.adView.getVisibility() == View.VISIBLE);
		game.close();
	}

	@Test
	public void backKeyInPlayAsksToReturnAndOnTheTitleExits() throws Exception {
		Game game = new Game();
		game.title();
		game.play();
		assertEquals(View.GONE, game.screen.adView.getVisibility());
		game.back();
		AlertDialog dialog = game.nextDialog(null);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		game.waitFor("the start prompt", () -> game.mode() == Game.GAMEPLAY && game.scene() == 1);
		game.tap(240, 400);
		game.back();
		dialog = game.nextDialog(dialog);
		dialog.cancel();
		game.waitFor("play again", () -> game.mode() == Game.GAMEPLAY && game.scene() == Game.GAMEPLAY);
		game.back();
		game.nextDialog(dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		game.title();
		game.waitFor("the ad shown", () -> game.screen.adView.getVisibility() == View.VISIBLE);
		game.back();
		assertTrue(game.activity.isFinishing());
		game.close();
	}

	@Test
	public void shareHandsTheTimeToTheTwitterAppElseToItsStorePage() throws Exception {
		Game game = new Game();
		game.title();
		game.clearAndShare();
		Intent send = game.nextStarted();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.twitter.android", send.getPackage());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(Game.time(Game.saved(64))));

		shadowOf(Game.app()).checkActivities(true);
		ComponentName browser = new ComponentName("example.browser", "example.browser.Browser");
		IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
		https.addCategory(Intent.CATEGORY_DEFAULT);
		https.addDataScheme("https");
		shadowOf(Game.app().getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(Game.app().getPackageManager()).addIntentFilterForActivity(browser, https);
		game.title();
		game.clearAndShare();
		Intent store = game.nextStarted();
		assertEquals("https://play.google.com/store/apps/details?id=com.twitter.android", store.getDataString());
		game.close();
	}

	@Test
	public void moreAppsOpensTheDeveloperPageAndExitGameFinishes() throws Exception {
		Game game = new Game();
		game.title();
		game.press(2);
		Intent page = game.nextStarted();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString().startsWith("https://play.google.com/store/apps/developer?id="));
		game.press(3);
		game.waitFor("the Activity to finish", game.activity::isFinishing);
		game.close();
	}
}
