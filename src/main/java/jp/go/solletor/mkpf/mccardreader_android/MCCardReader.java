/*
 * Validates a session's credentials at construction and then runs card operations in the
 * background. Each Async method wraps its work in a SingleThreadFuture, whose thread checks the
 * input, takes the process-wide cardLock without waiting and stores the matching reader in a
 * volatile field. In finally it clears that field and releases the lock. cancel() reads those
 * fields from another thread to tell whether a read is running. A busy lock gives AP_CARDLOADERR
 * or "8" instead of blocking.
 */
package jp.go.solletor.mkpf.mccardreader_android;

import android.app.Activity;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import jp.go.solletor.mkpf.mccardreader_android.dto.Basic4InfoDTO;
import jp.go.solletor.mkpf.mccardreader_android.dto.ResultUserCertDTO;

public class MCCardReader {

    /**
     * Static, so at most one card operation runs at a time across every instance; every operation
     * uses tryLock, so a second request fails at once instead of queuing.
     */
    public static final ReentrantLock cardLock = new ReentrantLock();

    // Activity
    public final Activity activity;

    // NFC設定
    public final NfcSetting nfcSetting;

    // インスタンス変数
    public volatile MkpfConfirmation pinReader;
    /**
     * Each field is non-null only while its operation holds cardLock; volatile because it is
     * written on a worker thread and read by cancel() on another.
     */
    public volatile Basic4InfoReader info4Reader;
    public volatile JpkiCardReader certReader;

    /**
     * マイナンバーカードリーダー。カードタグの読み取りに必要な初期化を行う。
     *
     * @param sessionId         セッションID（32桁の16進数）
     * @param dataKey           カードキー（64桁の16進数大文字）
     * @param sessionKey        セッション鍵（32桁の文字列）
     * @param activity          Activity
     * @param nfcSetting        NFC設定
     * @param logLevel          ログレベル
     * @throws Exception        引数に異常がある場合に発生
     */
    public MCCardReader(String sessionId, String dataKey, String sessionKey, Activity activity, NfcSetting nfcSetting, LogLevel logLevel) throws Exception {
        // Null checks come first and raise error message 5; the session values are validated only
        // after the fields and log level are set.
        if (activity == null || nfcSetting == null || logLevel == null) {
            throw new IllegalArgumentException(ErrorMessages.format(5, new String[0]));
        }
        this.activity = activity;
        this.nfcSetting = nfcSetting;
        // The level is static in CardLogger, so it changes for every instance and stays set even
        // if validation below throws.
        CardLogger.setLevel(logLevel);

        // 引数チェック
        validateArguments(sessionId, dataKey, sessionKey);
    }

    /**
     * マイナンバーカードリーダー。カードタグの読み取りに必要な初期化を行う。
     *
     * @param sessionId         セッションID（32桁の16進数）
     * @param dataKey           カードキー（64桁の16進数大文字）
     * @param sessionKey        セッション鍵（32桁の文字列）
     * @param activity          Activity
     * @param nfcSetting        NFC設定
     * @throws Exception        引数に異常がある場合に発生
     */
    public MCCardReader(String sessionId, String dataKey, String sessionKey, Activity activity, NfcSetting nfcSetting) throws Exception {
        if (activity == null || nfcSetting == null) {
            throw new IllegalArgumentException(ErrorMessages.format(5, new String[0]));
        }
        this.activity = activity;
        this.nfcSetting = nfcSetting;
        CardLogger.setLevel(LogLevel.ERROR);

        // 引数チェック
        validateArguments(sessionId, dataKey, sessionKey);
    }

    /**
     * マイナンバーカードリーダー。カードタグの読み取りに必要な初期化を行う。
     *
     * @param sessionId         セッションID（32桁の16進数）
     * @param dataKey           カードキー（64桁の16進数大文字）
     * @param sessionKey        セッション鍵（32桁の文字列）
     * @param activity          Activity
     * @param logLevel          ログレベル
     * @throws Exception        引数に異常がある場合に発生
     */
    public MCCardReader(String sessionId, String dataKey, String sessionKey, Activity activity, LogLevel logLevel) throws Exception {
        if (activity == null || logLevel == null) {
            throw new IllegalArgumentException(ErrorMessages.format(5, new String[0]));
        }
        this.activity = activity;
        this.nfcSetting = new NfcSetting();
        CardLogger.setLevel(logLevel);

        // 引数チェック
        validateArguments(sessionId, dataKey, sessionKey);
    }

    /**
     * マイナンバーカードリーダー。カードタグの読み取りに必要な初期化を行う。
     *
     * @param sessionId         セッションID（32桁の16進数）
     * @param dataKey           カードキー（64桁の16進数大文字）
     * @param sessionKey        セッション鍵（32桁の文字列）
     * @param activity          Activity
     * @throws Exception        引数に異常がある場合に発生
     */
    public MCCardReader(String sessionId, String dataKey, String sessionKey, Activity activity) throws Exception {
        this.activity = activity;
        // Defaults apply here: NfcSetting's 20 s read timeout, its 5000 ms IsoDep timeout and
        // ERROR logging.
        this.nfcSetting = new NfcSetting();
        CardLogger.setLevel(LogLevel.ERROR);

        // 引数チェック
        validateArguments(sessionId, dataKey, sessionKey);
    }

    /**
     * パスワード照合を非同期で行う。<br>
     * 別スレッドで実行された後、結果を返すメソッドが実行された時点でスレッドが切断される。
     *
     * @param pin       パスワード（6桁の半角数字）
     * @return          処理結果（結果コード参照）
     */
    public Future<String> innerAuthAsync(String pin) {
        // Validation and locking happen inside readPin on the worker thread, so a malformed PIN
        // still yields a completed future holding "9".
        Callable<String> task = () -> readPin(pin);
        SingleThreadFuture future = new SingleThreadFuture(task);
        // The future is submitted to its own executor, and its done() shuts that executor down
        // once the task finishes.
        future.executor.submit(future);
        return future;
    }

    /**
     * 基本4情報の読み取りを行う。<br>
     * NFCで読み取り中に他スレッドから呼び出された場合は失敗となる。<br>
     * 結果を返すメソッドが実行された時点でスレッドが切断される。
     *
     * @param pin パスワード（4桁の半角数字）
     * @return 処理結果（結果コード参照）
     */
    public Future<Basic4InfoDTO> read4InformationAsync(String pin) {
        Callable<Basic4InfoDTO> task = () -> {
            Basic4InfoDTO result;
            // The PIN must be exactly four ASCII digits; null, empty, "12a4" or "12345" give
            // OTHER_ERROR without touching the card.
            if (pin == null || pin.isEmpty()) {
                result = new Basic4InfoDTO(ResultCode.OTHER_ERROR);
            } else if (!pin.matches("^[0-9]{4}$")) {
                result = new Basic4InfoDTO(ResultCode.OTHER_ERROR);
            } else {
                // tryLock returns at once: if another operation holds the lock, the result is
                // AP_CARDLOADERR rather than a wait.
                if (cardLock.tryLock()) {
                    try {
                        info4Reader = new Basic4InfoReader(this.activity, this.nfcSetting);
                        result = info4Reader.readBasic4Info(pin, this);
                    } finally {
                        // The field is cleared before unlocking, so cancel() never sees a reader
                        // for a finished operation, even if readBasic4Info throws.
                        info4Reader = null;
                        cardLock.unlock();
                    }
                } else {
                    result = new Basic4InfoDTO(ResultCode.AP_CARDLOADERR);
                }
            }
            return result;
        };
        SingleThreadFuture future = new SingleThreadFuture(task);
        future.executor.submit(future);
        return future;
    }

    /**
     * 暗証番号なしで利用者証明用電子証明書の読み取りを行う。<br>
     * NFCで読み取り中に他スレッドから呼び出された場合は失敗となる。<br>
     * 結果を返すメソッドが実行された時点でスレッドが切断される。
     * @return 処理結果（結果コード参照）
     */
    public Future<ResultUserCertDTO> readUserCertificateNotUsePinAsync() {
        Callable<ResultUserCertDTO> task = () -> {
            ResultUserCertDTO result;
            // Reading the certificate without a PIN needs no input checks, only the lock.
            if (cardLock.tryLock()) {
                try {
                    certReader = new JpkiCardReader(this.activity, this.nfcSetting);
                    result = certReader.readCertificate(this);
                } finally {
                    certReader = null;
                    cardLock.unlock();
                }
            } else {
                result = new ResultUserCertDTO(ResultCode.AP_CARDLOADERR);
            }
            return result;
        };
        SingleThreadFuture future = new SingleThreadFuture(task);
        future.executor.submit(future);
        return future;
    }

    /**
     * 暗証番号を入力し、利用者証明用電子証明書の読み取りを行う。<br>
     * NFCで読み取り中に他スレッドから呼び出された場合、暗証番号が未入力の場合は失敗となる。<br>
     * 結果を返すメソッドが実行された時点でスレッドが切断される。
     *
     * @return 処理結果（結果コード参照）
     */
    public Future<ResultUserCertDTO> readUserCertificateUsePinAsync(String pin, String data) {
        Callable<ResultUserCertDTO> task = () -> {
            ResultUserCertDTO result;
            if (pin == null || pin.isEmpty()) {
                result = new ResultUserCertDTO(ResultCode.OTHER_ERROR);
            } else if (!pin.matches("^[0-9]{4}$")) {
                result = new ResultUserCertDTO(ResultCode.OTHER_ERROR);
            } else if (data == null || data.isEmpty()) {
                result = new ResultUserCertDTO(ResultCode.OTHER_ERROR);
            } else if (!data.matches("^[\\x00-\\x7f]+$")) {
                result = new ResultUserCertDTO(ResultCode.OTHER_ERROR);
            } else {
                if (cardLock.tryLock()) {
                    try {
                        certReader = new JpkiCardReader(this.activity, this.nfcSetting);
                        result = certReader.signAndReadCertificate(pin, data, this);
                    } finally {
                        certReader = null;
                        cardLock.unlock();
                    }
                } else {
                    result = new ResultUserCertDTO(ResultCode.AP_CARDLOADERR);
                }
            }
            return result;
        };
        SingleThreadFuture future = new SingleThreadFuture(task);
        future.executor.submit(future);
        return future;
    }

    /**
     * NFCカードの読み取り中に呼び出した場合は、キャンセルされる。
     *
     * @return 処理結果（結果コード参照）
     */
    public String cancel() {
        try {
            String result;
            if (certReader != null) {
                // All three branches notify the same session and return its code; the checks only
                // decide whether any read is running, and "4" means none is.
                result = NfcReaderSession.notifyTagRead(this).code;
            } else if (info4Reader != null) {
                result = NfcReaderSession.notifyTagRead(this).code;
            } else if (pinReader != null) {
                result = NfcReaderSession.notifyTagRead(this).code;
            } else {
                result = "4";
            }
            return result;
        } catch (NullPointerException ex) {
            CardLogger.logDebug("キャンセル失敗(初期化前)");
            return "4";
        } catch (Exception ex) {
            if (CardLogger.level.getInt() <= LogLevel.ERROR.getInt()) {
                Log.e("MCCardReader", ErrorMessages.ERROR_MESSAGE, ex);
            }
            return "9";
        }
    }

    /**
     * 6桁のパスワード照合を行う。
     * @param pin パスワード（6桁の半角数字）
     * @return 処理結果（結果コード参照）
     */
    public final String readPin(String pin) {
        String result;
        if (pin == null || pin.isEmpty()) {
            result = "9";
        } else if (!pin.matches("^[0-9]{6}$")) {
            result = "9";
        } else {
            if (cardLock.tryLock()) {
                try {
                    pinReader = new MkpfConfirmation(this.activity, this.nfcSetting);
                    result = pinReader.performConfirmation(pin, this);
                } finally {
                    pinReader = null;
                    cardLock.unlock();
                }
            } else {
                result = "8";
            }
        }
        return result;
    }

    /**
     * 引数チェックを行う。
     * @param sessionId セッションID（32桁の16進数）
     * @param dataKey カードキー（64桁の16進数大文字）
     * @param sessionKey セッション鍵（32桁の文字列）
     * @throws Exception 鍵の検証中に予期しない例外が発生した場合、その例外がラップされて投げられる
     */
    public static void validateArguments(String sessionId, String dataKey, String sessionKey) throws Exception {
        // Every check throws the same MCCM307E message, so callers cannot tell which argument
        // failed.
        if (sessionId == null || sessionId.isEmpty() || dataKey == null || dataKey.isEmpty() || sessionKey == null || sessionKey.isEmpty()) {
            throw new IllegalArgumentException("引数が不正です（エラーコード：MCCM307E）");
        }
        if (!sessionId.matches("^[0-9a-f]{32}$")) {
            throw new IllegalArgumentException("引数が不正です（エラーコード：MCCM307E）");
        }
        if (!dataKey.matches("^[0-9A-F]{64}$")) {
            throw new IllegalArgumentException("引数が不正です（エラーコード：MCCM307E）");
        }
        // sessionKey must be exactly 32 characters from 0x00 to 0x7F.
        if (!sessionKey.matches("^[\\x00-\\x7f]{32}$")) {
            throw new IllegalArgumentException("引数が不正です（エラーコード：MCCM307E）");
        }
        try {
            // The decrypted sessionKey is stretched with PBKDF2-HMAC-SHA512, using sessionId's
            // bytes as salt, 1000 iterations and a 256-bit output. The 32 derived bytes become hex
            // that must equal dataKey exactly, and because dataKey must be uppercase, a match also
            // needs uppercase hex.
            String secretKey = AesCipherUtils.decrypt(sessionKey);
            SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
            PBEKeySpec pbes = new PBEKeySpec(secretKey.toCharArray(), sessionId.getBytes(), 1000, 256);
            SecretKey sk = skf.generateSecret(pbes);
            if (!dataKey.equals(ByteUtils.toHex(sk.getEncoded(), ""))) {
                throw new IllegalArgumentException("引数が不正です（エラーコード：MCCM307E）");
            }
        } catch (IllegalArgumentException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new Exception("不明なエラーです（エラーコード：MCCM308E）", ex);
        }
    }
}
