/*
 * Carries a ResultCode for the caller and a card status code, with the message built by
 * ErrorMessages.format from a message number and parameters; statusCode is -1 except in the
 * password-error constructor.
 */
package jp.go.solletor.mkpf.mccardreader_android;

public final class CardException2 extends java.lang.Exception {

    public final ResultCode errorCode;

    public final int statusCode;

    public CardException2(ResultCode errorCode, int code, String... params) {
        super(ErrorMessages.format(code, params));

        this.errorCode = errorCode;
        this.statusCode = -1;
    }

    public CardException2(int statusCode, String... params) {
        super(ErrorMessages.format(11, params));

        this.errorCode = ResultCode.PASSWORD_ERROR;
        this.statusCode = statusCode;
    }

    /**
     * Represents a cancelled operation, with an empty message.
     */
    public CardException2() {
        super("");

        this.errorCode = ResultCode.CANCEL;
        this.statusCode = -1;
    }
}
