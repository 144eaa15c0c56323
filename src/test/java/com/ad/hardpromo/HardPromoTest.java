/*
 * Robolectric tests of the promo flow driven through the Rx bus: a WrapperActivity starts, show
 * requests open PlayerActivity, playback publishes rewards, and the returning result picks again.
 * The lettered steps depend on shared static state. The unlettered tests sort after them and touch
 * only parsing and assets.
 */
package com.ad.hardpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.ad.wrapper.Rx;
import com.ad.wrapper.WrapperActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** HardPromo keeps its state in statics: the steps run in name order. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HardPromoTest {
    @Test
    public void a_showBeforePromoAvailableStartsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // first() returns the current value at once, so before any WrapperActivity starts the
        // observable is expected to hold null.
        assertNull(HardPromo.randomPromoObservable.toBlocking().first());
        Rx.publish("activity_on_resume", activity);
        // A show request after a resume still starts nothing while no promo is picked.
        Rx.publish("show_hard_interstitial", "test");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void b_startAnnouncesPromosAndPicksOne() {
        start();
        // The timeout makes a missing announcement fail within a second instead of hanging; the
        // value is expected to be HardPromo's log tag.
        assertEquals("SSDLOG-HardPromo", Rx.subscribeVoid("hard_promo_available").timeout(1, TimeUnit.SECONDS).toBlocking().first());
        // The pick must be one of the two videos among the test assets.
        assertTrue(HardPromo.randomPromoObservable.toBlocking().first().video.matches("promo[12]\\.mp4"));
    }

    @Test
    public void c_hardInterstitialPlaysPromoWithoutReward() {
        assertEquals(0, playToEnd("show_hard_interstitial", false));
    }

    @Test
    public void d_hardRewardedPlaysPromoAndRewards() {
        assertEquals(1, playToEnd("show_hard_rewarded", true));
    }

    @Test
    public void e_adDisabledStopsShows() {
        Activity start = start();
        // Rx keeps this last value, so ads stay disabled for any later test in the run.
        Rx.publish("ad_disabled", "test");
        Rx.publish("show_hard_interstitial", "test");
        Rx.publish("show_hard_rewarded", "test");
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void malformedPromoJsonFails() {
        // Truncated JSON arrives as a JSONException on the stream rather than being thrown by the
        // call.
        HardPromo.parsePromoArray("{\"promo\":[").test().assertError(JSONException.class);
    }

    @Test
    public void missingVideoIsNotFound() {
        // setup() is not needed, because only the activity's assets are read.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        RxUtils.MediaPlayer.videoExist(activity, "missing.mp4").test().assertValue(false);
    }

    /**
     * Drives a WrapperActivity through its lifecycle so HardPromo is created, then blocks up to
     * ten seconds for a non-null pick.
     */
    private static Activity start() {
        Activity start = Robolectric.buildActivity(WrapperActivity.class).setup().get();
        HardPromo.randomPromoObservable.filter(p -> p != null).timeout(10, TimeUnit.SECONDS).toBlocking().first();
        return start;
    }

    /** Plays what a show request starts, to the tap on its image and back; counts the rewards. */
    private static int playToEnd(String show, boolean rewarded) {
        Activity start = start();
        // The current pick is kept to check the video path and market link the player uses.
        HardPromo.Promo promo = HardPromo.randomPromoObservable.toBlocking().first();
        Rx.publish(show, "test");
        IntentForResult started = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(PlayerActivity.class.getName(), started.intent.getComponent().getClassName());
        // HardPromo is expected to launch the player for a result with request code 228.
        assertEquals(228, started.requestCode);
        assertEquals(rewarded, started.intent.getBundleExtra("Bundle").getBoolean("rewarded"));

        // The player is built from the same intent, so it reads the same rewarded flag.
        Activity player = Robolectric.buildActivity(PlayerActivity.class, started.intent).setup().get();
        ViewGroup content = player.findViewById(android.R.id.content);
        VideoView video = (VideoView) content.getChildAt(0);
        // The path points at the cache copy, which keeps the asset's file name.
        assertTrue(shadowOf(video).getVideoPath().endsWith("/" + promo.video));
        List<Object> rewards = new ArrayList<>();
        // The bus replays the last value, so if d ran before c this subscriber would already count
        // one reward; name order keeps c first.
        Rx.subscribeVoid("hard_rewarded_completed").subscribe(rewards::add);
        // Robolectric does not play video, so completion is fired by hand; it should swap the
        // content to the image.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        ImageView image = (ImageView) content.getChildAt(0);
        assertNotNull(image.getDrawable());
        image.performClick();
        Intent market = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(promo.market_url, market.getDataString());

        List<HardPromo.Promo> picks = new ArrayList<>();
        // skip(1) drops the replayed current pick, so only a pick made after the result is
        // counted.
        HardPromo.randomPromoObservable.skip(1).subscribe(picks::add);
        // Delivering the cancel to the WrapperActivity is expected to cause exactly one new pick.
        shadowOf(start).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, picks.size());
        return rewards.size();
    }
}
