package jp.go.solletor.mkpf.mccardreader_android;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNfcAdapter;

import jp.go.solletor.mkpf.mccardreader_android.stubs.StandInCard;

/**
 * The host's part of a card job under Robolectric: an Activity on a phone with NFC on, the job on
 * a thread of its own, and a stand-in card held to the reader once the job waits for one.
 */
final class CardHost {
    private CardHost() {
    }

    static Activity nfcActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        adapter(activity).setEnabled(true);
        return activity;
    }

    static ShadowNfcAdapter adapter(Activity activity) {
        return shadowOf(NfcAdapter.getDefaultAdapter(activity));
    }

    /** Starts the job and returns once it waits for a card (or has ended). */
    static <T> Future<T> start(Activity activity, Callable<T> job) throws InterruptedException {
        var executor = Executors.newSingleThreadExecutor();
        Future<T> result = executor.submit(job);
        executor.shutdown();
        while (!adapter(activity).isInReaderMode() && !result.isDone()) {
            Thread.sleep(10);
        }
        return result;
    }

    static <T> T holdCard(Activity activity, StandInCard card, Callable<T> job) throws Exception {
        Future<T> result = start(activity, job);
        adapter(activity).dispatchTagDiscovered(card.tag());
        return result.get(60, SECONDS);
    }
}
