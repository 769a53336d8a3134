/*
 * Holds the data group under overall tag FF 10, with item tags DF 11 for the birth date, DF 12 for
 * the internal authentication key and DF 13 for the signature data. It has fields for their
 * values, two length fields and an RSAPublicKey that toString encodes through PublicKeyUtils.
 */
package jp.go.solletor.mkpf.mccardreader_android;

import java.security.interfaces.RSAPublicKey;

public final class IssuerDataGroup extends DataGroup {
    /**
     * 生年月日の長さを格納
     */
    public byte[] birthDateLength;

    public final byte[] birthDateTag = new byte[] { (byte) 0xdf, (byte) 0x11 };
    public byte[] birthDate;
    public final byte[] internalAuthTag = new byte[] { (byte) 0xdf, (byte) 0x12 };
    public byte[] internalAuthKey;
    public final byte[] signatureTag = new byte[] { (byte) 0xdf, (byte) 0x13 };
    public byte[] signatureData;
    public byte[] internalAuthKeyLength;
    public RSAPublicKey rsaPublicKey;

    public IssuerDataGroup(NfcReaderSession channel) {
        // FF 10 is the tag that readTlv and readBody require at offset 0.
        super(channel, new byte[] { (byte) 0xff, (byte) 0x10 });
    }

    @Override
    public final String toString() {
        return super.toString() + String.format("生年月日=%s,内部認証公開鍵=%s,署名データ=%s,RSA公開鍵オブジェクト=%s",
                ByteUtils.toHex(this.birthDate, " "),
                ByteUtils.toHex(this.internalAuthKey, " "),
                ByteUtils.toHex(this.signatureData, " "),
                PublicKeyUtils.encodePublicKey(this.rsaPublicKey));
    }
}
