package cynefen.pzl.touchnumber;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void splashThenTitleCountsTheRunAndSetsTheTrophy() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		try (FileOutputStream out = context.openFileOutput("save_kurukuru.bin", 0)) {
			out.write(ByteBuffer.allocate(1024).putInt(56, 5).array());
		}
		Game game = new Game();
		game.waitFor("the splash", () -> game.mode() == 4);
		game.title();
		byte[] save = new byte[1024];
		try (DataInputStream in = new DataInputStream(context.openFileInput("save_kurukuru.bin"))) {
			in.readFully(save);
		}
		ByteBuffer b = ByteBuffer.wrap(save);
		assertEquals(6, b.getInt(56));
		assertEquals(0x400, b.getInt(52) & 0x400);
		game.close();
	}
}
