/*
 * Stand-in for an ad network's banner; not a real ad library. It fetches nothing and shows a
 * plain box with the word "AD".
 */
package adnetwork;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class BannerAd extends TextView {
    public BannerAd(Context context) {
        super(context);
        setText("AD");
        setGravity(Gravity.CENTER);
        setTextColor(0xFF000000);
        setBackgroundColor(0xFFFFD54F);
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }
}
