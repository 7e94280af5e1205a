package cynefen.pzl.touchnumber;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import utility.AdClass;
import utility.CLog;
import utility.C_MyAppShow;

/**
 * The launcher Activity: shows the game's Screen with the ad and app-link strip over its bottom.
 */
public class TouchNumber extends Activity {
	private Screen screen;
	private AdClass ad = new AdClass();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CLog.init(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		screen = new Screen(this);
		screen.mVib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		screen.twitter = new Twitter(this, "YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
		screen.adView = new LinearLayout(this);
		screen.adView.setOrientation(LinearLayout.VERTICAL);

		FrameLayout frame = new FrameLayout(this);
		frame.addView(screen);
		frame.addView(screen.adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		setContentView(frame);

		ad.InitAd(this, screen.adView);
		ad.SetNend(0, "YOUR_NEND_API_KEY");
		ad.SetAdLantis("YOUR_ADLANTIS_PUBLISHER_ID");
		ad.Setimobile("YOUR_IMOBILE_MEDIA_ID", "YOUR_IMOBILE_SPOT_ID");
		ad.loadAd();
		new C_MyAppShow(this, screen.adView).execute(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			screen.KeyDown(keyCode, event);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		ad.release();
		super.onDestroy();
	}
}
