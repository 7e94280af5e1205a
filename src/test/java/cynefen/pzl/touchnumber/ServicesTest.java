package cynefen.pzl.touchnumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.nend.android.NendAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.StubServer;
import utility.CLog;

/** Ads, app links, Twitter and CLog, as the Activity joins them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	private StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start();
		server.consumers.put("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The names on the ad placeholders that show in the ad frame. */
	private static String ad(View v) {
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) return ((TextView) v).getText() + " ";
		String names = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) names += ad(((ViewGroup) v).getChildAt(i));
		return names;
	}

	private static void waitForAd(Game game, String names) throws InterruptedException {
		game.waitFor("the ad " + names, () -> ad(game.screen.adView.getChildAt(0)).trim().equals(names));
	}

	private static void noNetwork() {
		shadowOf((ConnectivityManager) Game.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void theNetworkRankedFirstShows() throws Exception {
		server.priorities.addAll(List.of("AdLantis", "5", "Nend", "0", "i-mobile", "0"));
		Game game = new Game();
		waitForAd(game, "AdLantis");
		game.close();
	}

	@Test
	public void aNendClickOrFailureMovesOnToTheNextNetwork() throws Exception {
		server.priorities.addAll(List.of("Nend", "5", "i-mobile", "0"));
		Game game = new Game();
		waitForAd(game, "Nend");
		((ViewGroup) game.screen.adView.getChildAt(0)).getChildAt(0).performClick();
		waitForAd(game, "i-mobile");
		game.close();

		noNetwork();
		game = new Game();
		waitForAd(game, "i-mobile");
		game.close();
	}

	@Test
	public void withTheAdServerAnsweringNoListOrUnreachableTheBuiltInListIsUsed() throws Exception {
		server.priorities.addAll(List.of("<html>Error", "try again later</html>"));
		builtInListIsUsed();
		server.stop();
		builtInListIsUsed();
	}

	private static void builtInListIsUsed() throws Exception {
		Game game = new Game();
		game.waitFor("an ad", () -> !ad(game.screen.adView.getChildAt(0)).isEmpty());
		List<String> names = new ArrayList<>();
		for (Object p : (List<?>) Game.field(Game.field(game.activity, "ad"), "m_AdList")) names.add((String) Game.field(p, "m_AdName"));
		assertTrue(names.containsAll(List.of("Nend", "AdLantis", "Mediba", "i-mobile")));
		assertEquals(4, names.size());
		game.close();
	}

	@Test
	public void theAppStripShowsOneIconPerAppAndATouchOpensItsLink() throws Exception {
		server.apps.add(new String[] {"One", "one", "https://example.com/one"});
		server.apps.add(new String[] {"Two", "two", "https://example.com/two"});
		Game game = new Game();
		ViewGroup[] icons = new ViewGroup[1];
		game.waitFor("two icons", () -> {
			for (int i = 0; i < game.screen.adView.getChildCount(); i++) {
				if (game.screen.adView.getChildAt(i) instanceof HorizontalScrollView) {
					icons[0] = (ViewGroup) ((ViewGroup) game.screen.adView.getChildAt(i)).getChildAt(0);
				}
			}
			return icons[0] != null && icons[0].getChildCount() == 2;
		});
		assertNotNull(((ImageView) icons[0].getChildAt(0)).getDrawable());
		assertEquals(48, ((ImageView) icons[0].getChildAt(1)).getDrawable().getIntrinsicWidth());
		icons[0].getChildAt(1).performClick();
		Intent link = game.nextStarted();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://example.com/two", link.getDataString());
		game.close();
	}

	@Test
	public void twitterSignsInPostsReadsSignsOutAndSignsInAgain() throws Exception {
		server.screenName = "tester";
		Game game = new Game();
		Twitter twitter = game.screen.twitter;
		game.signIn(twitter);
		assertTrue(twitter.isLogin());
		assertEquals("tester", twitter.getName());
		assertFalse(twitter.getID().isEmpty());
		assertEquals("tester", new Twitter(game.activity, "k", "s").getName());

		assertTrue(twitter.tubuyaki("25 in order").contains("25 in order"));
		assertTrue(twitter.gettubuyaki().contains("25 in order"));
		Bitmap image = twitter.getMyImage();
		assertEquals(48, image.getWidth());

		twitter.logout();
		assertFalse(twitter.isLogin());
		assertFalse(new Twitter(game.activity, "k", "s").isLogin());
		game.signIn(twitter);
		assertTrue(twitter.isLogin());
		game.close();
	}

	@Test
	public void withNoNetworkTwitterShowsAnErrorAndSignInDoesNothing() throws Exception {
		noNetwork();
		Game game = new Game();
		game.idle();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("通信エラー", shadowOf(error).getTitle().toString());
		game.screen.twitter.login();
		game.idle();
		assertEquals(error, ShadowDialog.getLatestDialog());
		game.close();
	}

	@Test
	public void sharingWhileSignedInPostsTheTimeBeforeTheIntent() throws Exception {
		Game game = new Game();
		game.signIn(game.screen.twitter);
		game.title();
		game.clearAndShare();
		String text = game.nextStarted().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.contains(Game.time(Game.saved(64))));
		assertTrue(game.screen.twitter.gettubuyaki().contains(text));
		game.close();
	}

	@Test
	public void clogLogsOnlyInADebuggableBuild() throws Exception {
		CLog.setDebugMode(false);
		server.priorities.addAll(List.of("Nend", "1"));
		Game game = new Game();
		game.waitFor("an ad", () -> !ad(game.screen.adView.getChildAt(0)).isEmpty());
		assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("Run ")));
		game.close();

		shadowOf(Game.app().getPackageManager()).getInternalMutablePackageInfo(Game.app().getPackageName())
				.applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		Game debug = new Game();
		debug.waitFor("a log", () -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("Run ")));
		debug.close();
	}
}
