/*
 * Lists result outcomes, each with a one-character numeric code from 0 to 9 that code and getCode
 * both expose; 6 and 7 are not used.
 */
package jp.go.solletor.mkpf.mccardreader_android;

public enum ResultCode {

    SUCCESS("0"),

    CANCEL("1"),

    PASSWORD_ERROR("2"),

    AP_LOCKED("3"),

    CANCEL_INITERROR("4"),

    CANCEL_READERROR("5"),

    AP_CARDLOADERR("8"),

    OTHER_ERROR("9");

    public final String code;

    ResultCode(String code) {
        this.code = code;
    }

    public final String getCode() {
        return code;
    }
}
