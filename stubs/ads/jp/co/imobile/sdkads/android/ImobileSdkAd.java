package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the i-mobile ad SDK (no ad network here). A spot is known once registered and
 * shows once started: showAd puts a placeholder, a solid box named "i-mobile", into the given
 * layout on the main thread, where the SDK would show an ad.
 */
public class ImobileSdkAd {
    private static final Set<String> registered = ConcurrentHashMap.newKeySet();
    private static final Set<String> started = ConcurrentHashMap.newKeySet();

    public static void registerSpotInline(Activity activity, String publisherId, String mediaId, String spotId) {
        registered.add(spotId);
    }

    public static void start(String spotId) {
        if (registered.contains(spotId)) started.add(spotId);
    }

    public static void showAd(final Activity activity, String spotId, final ViewGroup layout) {
        if (!started.contains(spotId)) return;
        activity.runOnUiThread(() -> {
            TextView box = new TextView(activity);
            box.setText("i-mobile");
            box.setTextColor(Color.WHITE);
            box.setBackgroundColor(0xFFC62828);
            box.setGravity(Gravity.CENTER);
            layout.addView(box);
        });
    }
}
