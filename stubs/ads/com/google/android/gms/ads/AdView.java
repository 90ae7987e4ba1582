// Stand-in for the ad SDK's banner view. There is no ad server: each load is answered on the main
// thread with a no-fill failure, and one view answers at most once a minute, as the SDK limits a
// view's requests, so banners that reload each other on failure do not keep the main thread busy.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    static final long MIN_INTERVAL_MS = 60_000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private long nextAnswer = 0;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        long at = Math.max(SystemClock.uptimeMillis(), nextAnswer);
        nextAnswer = at + MIN_INTERVAL_MS;
        handler.postAtTime(() -> {
            if (adListener != null) adListener.onAdFailedToLoad(LoadAdError.noFill());
        }, at);
    }
}
