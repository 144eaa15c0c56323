/*
 * Reads a promo list from a JSON asset on the first "activity_on_create" event, keeps only the
 * entries whose video check emits true, and caches the result. It then publishes a randomly chosen
 * promo through a behavior subject. Static subscriptions turn "show_hard_interstitial" and
 * "show_hard_rewarded" events into PlayerActivity launches, carrying a rewarded flag, once promos
 * are available and an activity has resumed. onCreate and each return from the player pick a fresh
 * random promo from the cached list.
 */
package com.ad.hardpromo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;
import com.ssd.utils.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.observables.GroupedObservable;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public final class HardPromo extends Wrapper {
    public final static String PROMO_VIDEO_JSON = "promo_video.json";

    private static final String TAG = "SSDLOG-HardPromo";
    /**
     * Seeded with null, so subscribers to randomPromoObservable receive null until the first promo
     * is published; after that they get only the latest one.
     */
    private static BehaviorSubject<Promo> promoSubject = BehaviorSubject.create((Promo)null);
    public static Observable<Promo> randomPromoObservable = promoSubject.asObservable();

    /**
     * take(1) ties loading to the first activity creation only, and cache() shares that single
     * result with every later subscriber. Each selectRandomPromo call therefore re-subscribes
     * without reading the asset again. Any error becomes an empty completion, so no list is
     * emitted and "hard_promo_available" is never published.
     */
    private static Observable<List<Promo>> promoListObservable =
            Rx.subscribeToLifecycle("activity_on_create")
                    .take(1)
                    .concatMap(o -> {
                        Activity a = (Activity)o;
                        return RxUtils.Assets.getFileContent(a, PROMO_VIDEO_JSON)
                                .concatMap(HardPromo::parsePromoArray)
                                .concatMap(ja -> {
                                    // Entries are checked one at a time in array order, and an
                                    // entry passes only when its video check emits true.
                                    return Observable.range(0, ja.length())
                                            .map(ja::optJSONObject)
                                            .concatMap(jo -> {
                                                return RxUtils.MediaPlayer.videoExist(a, jo.optString("video"))
                                                        .filter(e -> e)
                                                        .doOnNext(x -> Logger.v(TAG,"video: " + jo.optString("video")))
                                                        .map(x -> jo);
                                            });
                                })
                                .flatMap(jo -> {
                                    // Each Promo is filled on the computation scheduler and merged
                                    // with flatMap, so the list order can differ from the array
                                    // order.
                                    return Observable.just(new Promo())
                                            .subscribeOn(Schedulers.computation())
                                            .doOnNext(p -> p.video = jo.optString("video"))
                                            .doOnNext(p -> p.interstitial = jo.optString("interstitial"))
                                            .doOnNext(p -> p.market_url = jo.optString("market_url"));
                                })
                                .toList()
                                .groupBy(l -> l.size() != 0)
                                .concatMap(o4 -> {
                                    GroupedObservable<Boolean, List<Promo>> observable = o4;
                                    // an empty promo list completes without emitting
                                    return !observable.getKey() ? Observable.<List<Promo>>empty().doOnCompleted(() -> Logger.e(TAG, "Can't resolve promo")) : observable;
                                });
                    })
                    .onErrorResumeNext(Observable.empty())
                    .doOnNext(i -> Rx.publish("hard_promo_available", TAG))
                    .cache();

    private RxBridge rxBridge = new RxBridge();

    static {
        // withLatestFrom drops show requests that arrive before both "hard_promo_available" and an
        // "activity_on_resume" event. The player is started from the most recently resumed
        // activity. The stream ends for good after "ad_disabled".
        Rx.subscribeVoid("show_hard_interstitial")
                .takeUntil(Rx.subscribeVoid("ad_disabled"))
                .withLatestFrom(Rx.subscribeVoid("hard_promo_available"), (i, i2) -> null)
                .withLatestFrom(Rx.subscribeToLifecycle("activity_on_resume"), (i, o1) -> {
                    Activity context = (Activity) o1;
                    return Pair.create(context, new Intent(context, PlayerActivity.class));
                })
                .subscribe(contextIntent -> {
                    Bundle b = new Bundle();
                    b.putBoolean("rewarded", false);
                    contextIntent.second.putExtra("Bundle", b);
                    // The request code lets onActivityResult recognize the player's return.
                    contextIntent.first.startActivityForResult(contextIntent.second, RxBridge.PLAYER_ACTIVITY_REQUEST_CODE);
                }, Throwable::printStackTrace);

        // Same flow as the interstitial stream, except that the bundle marks the launch as
        // rewarded.
        Rx.subscribeVoid("show_hard_rewarded")
                .takeUntil(Rx.subscribeVoid("ad_disabled"))
                .withLatestFrom(Rx.subscribeVoid("hard_promo_available"), (i, i2) -> null)
                .withLatestFrom(Rx.subscribeToLifecycle("activity_on_resume"), (i, o1) -> {
                    Activity context = (Activity) o1;
                    return Pair.create(context, new Intent(context, PlayerActivity.class));
                })
                .subscribe(contextIntent -> {
                    Bundle b = new Bundle();
                    b.putBoolean("rewarded", true);
                    contextIntent.second.putExtra("Bundle", b);
                    contextIntent.first.startActivityForResult(contextIntent.second, RxBridge.PLAYER_ACTIVITY_REQUEST_CODE);
                }, Throwable::printStackTrace);


    }

    static Observable<JSONArray> parsePromoArray(String json) {
        // Malformed JSON makes the callable throw, and the loading chain turns that error into an
        // empty stream.
        return Observable.fromCallable(() -> new JSONObject(json).optJSONArray("promo"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Each call subscribes to the cached list again, so only the random pick is repeated.
        rxBridge.selectRandomPromo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RxBridge.PLAYER_ACTIVITY_REQUEST_CODE) {
            // A new promo is chosen after each player run, so the next show request can use a
            // different promo.
            rxBridge.selectRandomPromo();
        }
    }

    static class RxBridge {
        static final int PLAYER_ACTIVITY_REQUEST_CODE = 228;

        void selectRandomPromo() {
            promoListObservable
                    .concatMap(RxBridge::randomPromo)
                    .subscribe(RxBridge::publishPromo);
        }

        static Observable<Promo> randomPromo(List<Promo> promos) {
            // The single index from randomIntObservable is passed straight to get, so it must fall
            // between zero and size minus one.
            return RxUtils.randomIntObservable(promos.size())
                    .take(1)
                    .map(promos::get);
        }

        static void publishPromo(Promo p) {
            // Replaces the value that randomPromoObservable subscribers receive.
            promoSubject.onNext(p);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static class Promo {
        public String video;
        String interstitial;
        String market_url;
    }
}
