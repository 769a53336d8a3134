/*
 * Passes the tag found by the NFC reader callback to a thread that is waiting for it.
 * onTagDiscovered stores the tag and then counts down a latch of one, so a thread blocked in
 * latch.await reads a non-null tag once await returns. The latch cannot be reset, so each listener
 * signals only once.
 */
package jp.go.solletor.mkpf.mccardreader_android;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

import java.util.concurrent.CountDownLatch;

public final class TagListener implements NfcAdapter.ReaderCallback {
    /**
     * リーダーとの非接触通信で接続したタグ.
     */
    public Tag tag = null;

    /**
     * スレッド制御用 latch.
     */
    public final CountDownLatch latch = new CountDownLatch(1);

    /**
     * このリスナーを使用するリーダー.
     */
    public final MCCardReader reader;

    public TagListener(MCCardReader reader) {
        this.reader = reader;
    }

    /**
     * NfcAdapter.ReaderCallback callback.
     */
    @Override
    public final void onTagDiscovered(Tag tag) {
        // The tag is stored before countDown so the waiting thread never wakes to a null tag.
        this.tag = tag;
        // 待機中のスレッドに通知する.
        latch.countDown();
    }
}
