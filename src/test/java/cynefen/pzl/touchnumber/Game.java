package cynefen.pzl.touchnumber;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Drives the launcher Activity as a player does: touches on the Screen view and the back key. */
class Game {
	static final int MODE = 4, SCENE = 7, TITLE = 1, GAMEPLAY = 6, CLEAR = 11, RANKING = 1000;

	final ActivityController<TouchNumber> controller = Robolectric.buildActivity(TouchNumber.class).setup();
	final TouchNumber activity = controller.get();
	final Screen screen = (Screen) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);

	int mode() {
		return screen.iSys[MODE];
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

	/** A tap at (x, y) of the 480x800 back buffer. */
	void tap(int x, int y) {
		float vx = (x + 0.5f) * screen.getWidth() / 480, vy = (y + 0.5f) * screen.getHeight() / 800;
		long t = SystemClock.uptimeMillis();
		screen.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, vx, vy, 0));
		screen.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, vx, vy, 0));
	}

	void title() throws InterruptedException {
		waitFor("the title", () -> mode() == TITLE && screen.iSys[SCENE] == 1);
	}

	void close() {
		controller.pause().stop().destroy();
	}
}
