/*
 * Plays one promo video full screen, then shows the promo's interstitial image, which opens the
 * promo's market link when tapped. onCreate reads the rewarded flag, takes the current pick from
 * HardPromo.randomPromoObservable and builds both views in videoView. It then shows the video and
 * starts it. When the video completes, the activity publishes "hard_rewarded_completed" if
 * rewarded and swaps in the image. Any failure while building the views is logged, and the
 * activity is left without content.
 */
package com.ad.hardpromo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.VideoView;

import com.ad.wrapper.Rx;
import com.ssd.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import rx.Observable;

public final class PlayerActivity extends Activity {
    private static final String TAG = "SSDLOG-PlayerActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry a "Bundle" extra; getBundleExtra returns null without
        // it, and this line then throws.
        boolean rewarded = getIntent().getBundleExtra("Bundle").getBoolean("rewarded");
        // take(1) uses only the current pick, so later picks cannot replace a playing video; a
        // null pick shows nothing, and fromCallable turns IOExceptions from videoView into the
        // logged error.
        HardPromo.randomPromoObservable
                .take(1)
                .filter(p -> p != null)
                .concatMap(p -> Observable.fromCallable(() -> videoView(p, rewarded)))
                .subscribe(v -> {
                    setContentView(v);
                    v.start();
                }, e -> Logger.e(TAG, "Can't play promo: " + e));
    }

    private VideoView videoView(HardPromo.Promo p, boolean rewarded) throws IOException {
        ImageView image = new ImageView(this);
        // The image is decoded before the video is prepared, so a missing interstitial asset fails
        // the whole call and no video is shown.
        try (InputStream in = getAssets().open(p.interstitial)) {
            image.setImageBitmap(BitmapFactory.decodeStream(in));
        }
        image.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(p.market_url))));

        // a VideoView can't open an asset
        File file = new File(getCacheDir(), p.video);
        // The copy is made once and then reused, and Files.copy would throw if the target already
        // existed; a cached file is not refreshed if the asset changes.
        if (!file.exists()) {
            try (InputStream in = getAssets().open(p.video)) {
                Files.copy(in, file.toPath());
            }
        }
        VideoView video = new VideoView(this);
        video.setVideoPath(file.getPath());
        // rewarded is captured here, so the reward is published only after playback completes,
        // never when the video is merely started.
        video.setOnCompletionListener(mp -> {
            if (rewarded) {
                Rx.publish("hard_rewarded_completed", TAG);
            }
            setContentView(image);
        });
        return video;
    }
}
