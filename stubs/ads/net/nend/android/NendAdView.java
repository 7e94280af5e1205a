package net.nend.android;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Stand-in for the Nend ad SDK's banner view (no ad network here). loadAd() reports to the
 * listener on the main thread: when the device has an active network, it first puts in one child
 * view group with a placeholder, a solid box named "Nend", where the SDK would show an ad, and
 * reports onReceiveAd; with none it reports onFailedToReceiveAd. A touch on it reports onClick.
 */
public class NendAdView extends RelativeLayout {
    private NendAdListener listener;

    public NendAdView(Context context, int spotId, String apiKey) {
        super(context);
        setOnClickListener(v -> {
            NendAdListener l = listener;
            if (l != null) l.onClick(this);
        });
    }

    public void setListener(NendAdListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        listener = null;
    }

    public void pause() {
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            NendAdListener l = listener;
            if (l == null) return;
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm.getActiveNetworkInfo() == null) {
                l.onFailedToReceiveAd(this);
                return;
            }
            if (getChildCount() == 0) {
                TextView box = new TextView(getContext());
                box.setText("Nend");
                box.setTextColor(Color.WHITE);
                box.setBackgroundColor(0xFF2E7D32);
                box.setGravity(Gravity.CENTER);
                RelativeLayout frame = new RelativeLayout(getContext());
                frame.addView(box);
                addView(frame);
            }
            l.onReceiveAd(this);
        });
    }
}
