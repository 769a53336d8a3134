/*
 * Opens an NFC type B reader-mode session on an Android activity, waits for a card tag, connects
 * to it over IsoDep and exchanges APDU commands with it. open enables reader mode with a
 * TagListener kept in the static callback field, then blocks on that listener's latch until
 * notifyTagRead counts it down or the timeout passes; it then connects IsoDep and sets its
 * transceive timeout. notifyTagRead is the other half of that handshake and succeeds only for the
 * reader object given to open. close releases the IsoDep link and reader mode and clears the
 * shared callback.
 */
package jp.go.solletor.mkpf.mccardreader_android;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.TimeUnit;

/**
 * NFCリーダセッションを管理するクラスです。
 */

public final class NfcReaderSession implements AutoCloseable {
    public final Activity activity;
    public IsoDep isoDep = null;
    public NfcAdapter nfcAdapter;

    /**
     * Shared by every session and by notifyTagRead; open overwrites it and close sets it to null,
     * so notifyTagRead only ever reaches the most recently opened listener.
     */
    public static TagListener callback;

    public NfcReaderSession(Activity a, NfcSetting setting) {
        activity = a;
    }

    /**
     * NFCリーダでの読み取りを開始します。
     *
     * @param setting     NFC読み取りに関する設定値
     * @param reader      カードリーダ
     * @return NFCリーダのNFCリーダセッション(RuntimeExceptionの場合あり)
     * @throws CardException2 NFC使用不可、読取待ちのタイムアウト又はキャンセルの場合
     */
    public static NfcReaderSession open(Activity activity, NfcSetting setting, MCCardReader reader)
            throws CardException2 {
        var session = new NfcReaderSession(activity, setting);
        // Stored on the session before the check so that close can later disable reader mode on
        // the same adapter.
        session.nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        // NFCアダプタ使用不可の場合のエラー
        if (session.nfcAdapter == null || !session.nfcAdapter.isEnabled()) {
            throw new CardException2(ResultCode.AP_CARDLOADERR, 1); // スマホNFC使用不可
        }
        // Set before reader mode is enabled so that notifyTagRead can find the listener as soon as
        // tags start arriving.
        callback = new TagListener(reader);
        session.nfcAdapter.enableReaderMode(
                session.activity,
                callback,
                NfcAdapter.FLAG_READER_NFC_B,
                null); // NFCリーダーモードを起動

        TagListener listener = callback;
        int nfcTimeoutSec = setting.getNfcTimeoutSec();
        // タグ未検知の場合、タグ検知又はタイムアウトまで待機
        if (listener.tag == null) {
            try {
                // await returns false on timeout; e.g. with a 30-second setting and no
                // notifyTagRead call, the session is closed and error 25 is raised after 30
                // seconds.
                if (!listener.latch.await(nfcTimeoutSec, TimeUnit.SECONDS)) {
                    session.close(); // 読取モードとリスナーを解放する
                    throw new CardException2(ResultCode.OTHER_ERROR, 25);
                }
            } catch (InterruptedException e) {
                CardLogger.logDebug("GetTagCallback.getTag マイナンバーカード読取待機中にスレッド割込みが発生");
                session.close();
                throw new RuntimeException(e);
            }
            // The latch was released but no tag was recorded, which is treated as a cancelled
            // read.
            if (listener.tag == null) {
                CardLogger.logDebug("マイナンバーカード読取待ち状態がキャンセルされました");
                session.close();
                throw new CardException2();
            }
        }

        // IsoDepを取得処理
        session.isoDep = IsoDep.get(listener.tag);

        try {
            session.isoDep.connect(); // IsoDepにNFC接続
            // This millisecond limit governs every later transceive made through transmit.
            session.isoDep.setTimeout(setting.getNfcIsoDepTimeoutMilliSec()); // タイムアウト設定(ミリ秒)
            return session;
        } catch (IOException e) {
            CardLogger.logDebug("マイナンバーカードへのNFC接続に失敗 NfcControl.connect");
            // Closing before rethrowing leaves reader mode disabled; the IOException is rethrown
            // unchecked.
            session.close();
            throw new UncheckedIOException(e);
        }
    }

    /**
     * NFCリーダセッションを閉じます。
     */
    @Override
    public void close() {
        if (isoDep != null) {
            try {
                isoDep.close();
                CardLogger.logDebug("NFC接続の終了 NfcControl.close ");
            } catch (IOException e) {
                CardLogger.logDebug("NFC接続の終了処理に失敗 NfcControl.close ");
                throw new UncheckedIOException(e);
            }
        }
        if (nfcAdapter != null) {
            nfcAdapter.disableReaderMode(activity); // NFCリーダーモードの終了
            CardLogger.logDebug("NFC読取モードの終了 NfcControl.close ");
        }
        // After this, notifyTagRead returns CANCEL_INITERROR until open installs a new listener.
        callback = null;
    }

    /**
     * カードコマンドを送信します。
     *
     * @param command     送信するコマンド
     * @return            受信したレスポンス
     */
    public ApduResponse transmit(ApduCommand command) {
        byte[] responseBytes;
        try {
            // Blocks until the card answers or the IsoDep timeout set in open elapses; needs a
            // session returned by open, whose isoDep is connected.
            responseBytes = isoDep.transceive(command.toBytes());
        } catch (IOException e) {
            CardLogger.logDebug("コマンドの送受信に失敗 NfcControl.transmit");
            throw new UncheckedIOException(e);
        }
        return new ApduResponse(responseBytes);
    }

    /**
     * タグ読み取り状態のMCCardReaderにタグ読み取りの完了を通知し処理を継続します。
     *
     * @param reader        タグ読み取りを行う MCCardReader オブジェクト
     * @return              ResultCode リソース解放と再タグ検知により、レスポンスができない場合は、特定の値を返却
     */
    public static ResultCode notifyTagRead(MCCardReader reader) {
        // Read once into a local so that all checks and the countDown use the same listener even
        // if open or close replaces the static field meanwhile.
        TagListener current = callback;
        if (current == null) {
            // NFCリーダのコールバックがnullの場合エラーコードを返す
            return ResultCode.CANCEL_INITERROR;
        }
        // Compared by identity, so only the exact MCCardReader instance passed to open can release
        // the wait.
        if (reader != current.reader) {
            // NFCリーダのコールバックが呼び出し元ではない場合エラーコードを返す
            return ResultCode.CANCEL_INITERROR;
        }
        if (current.latch.getCount() == 0L) {
            // 複数回読み取りの場合エラーコードを返す
            return ResultCode.CANCEL_READERROR;
        }
        // Wakes the await in open, which then decides between success and cancellation by whether
        // the listener holds a tag.
        current.latch.countDown();
        return ResultCode.SUCCESS;
    }

}
