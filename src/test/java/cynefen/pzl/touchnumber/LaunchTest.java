package cynefen.pzl.touchnumber;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void splashThenTitleCountsTheRunAndSetsTheTrophy() throws Exception {
		Game.save(56, 5);
		Game game = new Game();
		game.title();
		assertEquals(6, Game.saved(56));
		assertEquals(0x400, Game.saved(52) & 0x400);
		game.close();
	}
}
