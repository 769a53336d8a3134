/*
 * Splits a raw card reply into its data bytes and the two trailing status bytes, and treats any
 * status other than 9000 as an error.
 */
package jp.go.solletor.mkpf.mccardreader_android;

/**
 * APDUレスポンス
 */
public final class ApduResponse {
    public final byte[] responseData;
    public final byte sw1;
    public final byte sw2;

    public ApduResponse(byte[] from) {
        if (from.length < 2) {
            // SW1+SW2分のサイズが必要
            throw new IllegalArgumentException(ErrorMessages.format(4));
        }
        // The last two bytes are the status word, so a two-byte reply gives empty responseData and
        // {01,02,90,00} gives data {01,02}.
        responseData = new byte[from.length - 2];
        System.arraycopy(from, 0, responseData, 0, from.length - 2);
        sw1 = from[from.length - 2];
        sw2 = from[from.length - 1];
    }

    public final boolean isError() {
        // Java bytes are signed, so they are widened as unsigned first; otherwise 0x90 would turn
        // negative and never match 0x9000.
        var sw1_int = Byte.toUnsignedInt(sw1) << 8;
        var sw2_int = Byte.toUnsignedInt(sw2);
        var sw = sw1_int | sw2_int;
        return sw != 0x9000;
    }

    @Override
    public final String toString() {
        return String.format("ApduResponse sw1=%x,sw2=%x,responseData=%s",
            sw1,
            sw2,
            ByteUtils.toHex(responseData, " ")
        );
    }
}
