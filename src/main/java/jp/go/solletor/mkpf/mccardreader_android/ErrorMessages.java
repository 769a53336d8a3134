/*
 * Maps message codes 1 to 25 to Japanese message templates, each ending in its own MCCM code, and
 * can fill their %s placeholders. Callers pass the code number to format together with the values
 * the template expects. JpkiCardReader also reads the package-visible constants ERROR_MESSAGE and
 * VERIFY_FAILED_ERROR directly and formats them itself.
 */
package jp.go.solletor.mkpf.mccardreader_android;

public abstract class ErrorMessages {
    /** NFC未サポートエラー */
    private static final String NFC_UNSUPPORTED_ERROR = "NFCをサポートしていません（エラーコード：MCCM300E）";
    /** TAG読み込みエラー */
    private static final String TAG_INVALID_ERROR = "読み込んだTAGの値が想定の値と一致しません。想定=%s 実際=%s（エラーコード：MCCM303E）";
    /** APDU処理エラー */
    private static final String APDU_ERROR = "バイナリデータ読み出しに失敗しました。APDU応答=%s（エラーコード：MCCM304E）";
    /** APDU応答長エラー */
    private static final String APDU_RESPONSE_ERROR = "APDU応答は少なくとも2バイトである必要があります（エラーコード：MCCM306E）";
    /** 引数エラー */
    static final String ARGUMENT_ERROR = "引数が不正です（エラーコード：MCCM307E）";
    /** 予期せぬエラー */
    static final String ERROR_MESSAGE = "不明なエラーです（エラーコード：MCCM308E）";
    /** AP選択エラー */
    static final String JPKI_AP_UNSELECTED_ERROR = "%sAP選択に失敗しました（エラーコード：MCCM309E）";
    /** AP処理対象外バージョンエラー */
    static final String UNSELECTED_ERROR = "処理対象外のAP仕様バージョンのため終了します（エラーコード：MCCM311E）";
    /** パスワード照合エラー */
    static final String VERIFY_FAILED_ERROR = "%s照合に失敗しました。（エラーコード：MCCM312E）";
    /** パスワードエラー */
    private static final String PIN_ERROR = "パスワードが誤っています。残試行可能回数=%s（エラーコード：MCCM313E）";
    /** パスワードロックエラー */
    private static final String PIN_LOCKED_ERROR = "%sAP閉塞エラー（エラーコード：MCCM314E）";
    /** SW1・SW2想定外エラー */
    private static final String VERIFY_CHECK_ERROR = "%sエラー時のSW1とSW2の値が想定外です。想定：(SW1=0x63) 又は (SW1=0x69 AND SW2=0x84) 実際： SW1=%s, SW2=%s（エラーコード：MCCM315E）";
    /** SWデータファイルフォーマットエラー */
    private static final String SW_FORMAT_ERROR = "SWデータファイルのフォーマットが不正です（エラーコード：MCCM316E）";
    /** 鍵IDに一致するSWデータファイルのレコードなしエラー */
    private static final String SW_NONEXISTENT_RECORD_ERROR = "鍵IDに一致するSWデータファイルのレコードが存在しません（エラーコード：MCCM317E）";
    /** 証明書検証用公開鍵_Kによる券面事項用公開鍵証明書_Kの検証エラー */
    private static final String VERIFICATION_CERTIFICATE_CONFIRMATION_KEY_K_ERROR = "証明書検証用公開鍵_Kによる券面事項用公開鍵証明書_Kの検証に失敗しました（エラーコード：MCCM318E）";
    /** 券面事項用公開鍵による署名データ検証エラー */
    private static final String CARD_REGISTERED_KEY_ERROR = "券面事項用公開鍵による署名データ検証に失敗しました（エラーコード：MCCM319E）";
    /** 内部認証エラー */
    private static final String INTERNAL_AUTHENTICATION_ERROR = "内部認証に失敗しました（エラーコード：MCCM320E）";
    /** 内部認証の署名検証エラー */
    private static final String INTERNAL_AUTHENTICATION_KEY_ERROR = "内部認証の署名検証に失敗しました（エラーコード：MCCM321E）";
    /** 証明書検証用公開鍵（署名検証用）による署名検証用公開鍵証明書の検証エラー */
    private static final String INTERNAL_AUTHENTICATION_CERTIFICATE_ERROR = "証明書検証用公開鍵（署名検証用）による署名検証用公開鍵証明書の検証に失敗しました（エラーコード：MCCM322E）";
    /** 署名検証用公開鍵証明書による内部認証用公開鍵の検証エラー */
    private static final String PUBLIC_AUTHENTICATION_KEY_ERROR = "署名検証用公開鍵証明書による内部認証用公開鍵の検証に失敗しました（エラーコード：MCCM323E）";
    /** 署名検証用公開鍵による署名データの検証エラー */
    private static final String SIGNATURE_DATA_ERROR = "署名検証用公開鍵による署名データの検証に失敗しました（エラーコード：MCCM324E）";
    /** 署名生成エラー */
    private static final String GENERATE_SIGNATURE_ERROR = "署名生成に失敗しました（エラーコード：MCCM325E）";
    /** 残試行可能回数_例外 */
    private static final String IPN_ERROR = "残試行可能回数=%s（コード：MCCM326I）";
    /** マイナンバーカード読取待ち状態タイムアウトエラー */
    static final String WAIT_CARD_TIMEOUT_ERROR = "マイナンバーカード読取待ち状態がタイムアウトしました（エラーコード：MCCM327E）";

    /**
     * Plain lookup with no formatting, so the returned string may still contain %s markers. Code 8
     * has no named constant and returns its literal instead.
     */
    public static String messageFor(int errorCode) {
        switch (errorCode) {
            case 1:
                return NFC_UNSUPPORTED_ERROR;
            case 2:
                return TAG_INVALID_ERROR;
            case 3:
                return APDU_ERROR;
            case 4:
                return APDU_RESPONSE_ERROR;
            case 5:
                return ARGUMENT_ERROR;
            case 6:
                return ERROR_MESSAGE;
            case 7:
                return JPKI_AP_UNSELECTED_ERROR;
            case 8:
                // Template for a failed select; the caller supplies the object name, e.g.
                // format(8, "トークン情報") gives "トークン情報選択に失敗しました（エラーコード：MCCM310E）".
                return "%s選択に失敗しました（エラーコード：MCCM310E）";
            case 9:
                return UNSELECTED_ERROR;
            case 10:
                return VERIFY_FAILED_ERROR;
            case 11:
                return PIN_ERROR;
            case 12:
                return PIN_LOCKED_ERROR;
            case 13:
                return VERIFY_CHECK_ERROR;
            case 14:
                return SW_FORMAT_ERROR;
            case 15:
                return SW_NONEXISTENT_RECORD_ERROR;
            case 16:
                return VERIFICATION_CERTIFICATE_CONFIRMATION_KEY_K_ERROR;
            case 17:
                return CARD_REGISTERED_KEY_ERROR;
            case 18:
                return INTERNAL_AUTHENTICATION_ERROR;
            case 19:
                return INTERNAL_AUTHENTICATION_KEY_ERROR;
            case 20:
                return INTERNAL_AUTHENTICATION_CERTIFICATE_ERROR;
            case 21:
                return PUBLIC_AUTHENTICATION_KEY_ERROR;
            case 22:
                return SIGNATURE_DATA_ERROR;
            case 23:
                return GENERATE_SIGNATURE_ERROR;
            case 24:
                return IPN_ERROR;
            case 25:
                return WAIT_CARD_TIMEOUT_ERROR;
            default:
                // throw null raises a NullPointerException, so a code outside 1 to 25, such as 0
                // or 26, surfaces as an exception rather than as a message.
                throw null;
        }
    }

    public static final String format(int errorCode, String... args) {
        // With no arguments the raw template comes back, so format(7) keeps the literal %s.
        // Templates without %s, such as codes 1 or 14, come out the same either way.
        if (args.length == 0) {
            return messageFor(errorCode);
        } else {
            // e.g. format(7, "JPKI-") yields "JPKI-AP選択に失敗しました（エラーコード：MCCM309E）". String.format
            // ignores surplus arguments but throws MissingFormatArgumentException when there are
            // fewer than the template's %s markers; code 13 needs three. The Object[] cast passes
            // the strings as the argument list itself.
            return String.format(messageFor(errorCode), (Object[]) args);
        }
    }

}
