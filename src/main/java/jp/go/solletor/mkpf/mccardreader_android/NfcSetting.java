/*
 * Holds two read timeouts: an overall card-read limit in seconds and an IsoDep communication limit
 * in milliseconds, both fixed once constructed.
 */
package jp.go.solletor.mkpf.mccardreader_android;

/**
 * NFC設定内容を管理するクラス
 */
public class NfcSetting {

    public final int timeoutSec;
    public final int isoDepTimeoutMilliSec;

    public NfcSetting() {
        timeoutSec = 20;
        isoDepTimeoutMilliSec = 5000;
    }

    /**
     * カード読取処理のタイムアウト秒数を指定して生成する
     * @param timeoutSec 秒数
     */
    public NfcSetting(int timeoutSec) {
        // Both constructors set the IsoDep timeout to 5000 ms; only the overall timeout can be
        // chosen, and it is stored as given.
        isoDepTimeoutMilliSec = 5000;
        this.timeoutSec = timeoutSec;
    }

    /**
     * カード読取処理のタイムアウトまでの秒数を取得する
     * @return 秒数
     */
    public int getNfcTimeoutSec() {
        return timeoutSec;
    }

    /**
     * IsoDep通信のタイムアウトまでのミリ秒数を取得する
     * @return ミリ秒
     */
    public int getNfcIsoDepTimeoutMilliSec() {
        return isoDepTimeoutMilliSec;
    }
}
