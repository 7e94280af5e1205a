package jp.adlantis.android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the AdLantis ad SDK's banner view (no ad network here): a placeholder, a solid
 * box named "AdLantis", where the SDK would show an ad.
 */
public class AdlantisView extends TextView {
    private String publisherId;

    public AdlantisView(Context context) {
        super(context);
        setText("AdLantis");
        setTextColor(Color.WHITE);
        setBackgroundColor(0xFF1565C0);
        setGravity(Gravity.CENTER);
    }

    public void setPublisherID(String publisherId) {
        this.publisherId = publisherId;
    }
}
