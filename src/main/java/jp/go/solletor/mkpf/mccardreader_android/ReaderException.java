/*
 * A checked exception carrying a string error code and a detail string, both set only in the
 * constructor; no message is passed to Exception.
 */
package jp.go.solletor.mkpf.mccardreader_android;

public final class ReaderException extends Exception {
    /**
     * エラー・例外コード.
     */
    public final String code;

    /**
     * 追加パラメータ.
     */
    public final String detail;

    public ReaderException(String code, String detail) {
        this.code = code;
        this.detail = detail;
    }
}
