package cynefen.pzl.touchnumber;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import standin.StubServer;
import standin.SurfaceStandIn;

/**
 * The start under Robolectric, the Android host here: runs the launcher Activity on the surface
 * stand-in, with the stand-in server answering the ad and app-link requests, up to the title,
 * and writes what the screen shows to target/title.png.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class Start {
    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        server.priorities.addAll(List.of("Nend", "10", "AdLantis", "1", "i-mobile", "3"));
        server.apps.add(new String[] {"Sample", "sample", "https://example.com/"});
        ActivityController<TouchNumber> controller = Robolectric.buildActivity(TouchNumber.class).setup();
        ViewGroup frame = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        Screen screen = (Screen) frame.getChildAt(0);
        for (long end = System.currentTimeMillis() + 3000; screen.iSys[4] != 1 || System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Bitmap shot = ((SurfaceStandIn) Shadow.extract(screen)).bitmap().copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(shot);
        canvas.translate(screen.adView.getLeft(), screen.adView.getTop());
        screen.adView.draw(canvas);
        try (FileOutputStream out = new FileOutputStream("target/title.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Title reached: the screen is in target/title.png");
        controller.pause().stop().destroy();
        server.stop();
    }
}
