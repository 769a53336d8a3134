/*
 * Holds the data group under overall tag FF 50, with item tags DF 51 for the certificate and DF 52
 * for the signature, and fields for the values taken from them and an RSAPublicKey. toString adds
 * these after the inherited tag, length and value, with the key encoded through PublicKeyUtils.
 */
package jp.go.solletor.mkpf.mccardreader_android;

import java.security.interfaces.RSAPublicKey;

public final class InternalAuthKeyGroup extends DataGroup {
    public byte[] certificateData;
    public byte[] signatureData;
    public byte[] certificateLength;
    public RSAPublicKey rsaPublicKey;
    public final byte[] certificateTag = new byte[] { (byte) 0xdf, (byte) 0x51 };
    public final byte[] signatureTag = new byte[] { (byte) 0xdf, (byte) 0x52 };

    public InternalAuthKeyGroup(NfcReaderSession channel) {
        super(channel, new byte[] { (byte) 0xff, (byte) 0x50 });
    }

    @Override
    public final String toString() {
        return super.toString() + String.format("内部認証用公開鍵=%s,RSAPublicKeyオブジェクト=%s,署名データ=%s",
                ByteUtils.toHex(this.certificateData, " "),
                PublicKeyUtils.encodePublicKey(this.rsaPublicKey),
                ByteUtils.toHex(this.signatureData, " "));
    }
}
