/*
 * Cold Observables over blocking work: reading an asset as one string, testing whether an asset
 * opens, and drawing a random int. Each wraps its work in fromCallable, so it runs only on
 * subscription and exceptions arrive as onError.
 */
package com.ad.hardpromo;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Scanner;

import rx.Observable;

final class RxUtils {
    private static final Random random = new Random();

    static final class Assets {
        static Observable<String> getFileContent(Activity a, String name) {
            return Observable.fromCallable(() -> {
                try (InputStream in = a.getAssets().open(name)) {
                    // "\\A" matches only the start of input, so next() returns the whole stream;
                    // an empty asset makes next() throw NoSuchElementException.
                    return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                }
            });
        }
    }

    static final class MediaPlayer {
        static Observable<Boolean> videoExist(Activity a, String video) {
            return Observable.fromCallable(() -> {
                // Opening the asset is enough; an IOException becomes false rather than an error.
                try (InputStream in = a.getAssets().open(video)) {
                    return true;
                } catch (IOException e) {
                    return false;
                }
            });
        }
    }

    static Observable<Integer> randomIntObservable(int bound) {
        // bound must be positive or nextInt throws; bound 2 yields 0 or 1.
        return Observable.fromCallable(() -> random.nextInt(bound));
    }
}
