/*
 * Parses a data group read through an NfcReaderSession into a signed public key block and a
 * signature, then builds an RSA key from that block. parseSignatureCert reads the body with the
 * inherited readBody, finds the two TLVs in turn with DataGroup.parseTlv, and slices exponent and
 * modulus at fixed offsets of the key block. It must run before toString, because encodePublicKey
 * dereferences signPublicKey.
 */
package jp.go.solletor.mkpf.mccardreader_android;

import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;

/**
 * （署名用電子証明書）のデータグループを解析するクラスです。
 */
public final class SignatureCertFile extends DataGroup {
    public final byte[] tagSignedPublicKey = new byte[]{0x5F, 0x4E};
    public final byte[] tagSignature = new byte[]{0x5F, 0x37};
    public byte[] signPublicKeyBytes; //署名用公開鍵
    public RSAPublicKey signPublicKey; //署名用公開鍵（RSAPublicKeyオブジェクト）
    public byte[] signatureData; //署名データ

    public SignatureCertFile(NfcReaderSession reader) {
        super(reader, new byte[]{0x7F, 0x21});
    }

    /*
     * 署名検証用電子証明書を読み取ります。(署名用電子証明書)
     */
    public void parseSignatureCert() throws CardException2 {
        // The TLV parsing below reads super.value after this call.
        readBody(568);
        ByteArrayTriple triple = DataGroup.parseTlv(super.value, tagSignedPublicKey, 0);
        // 0x5F4Eタグの値をバイト配列として取り出し
        this.signPublicKeyBytes = triple.part3;
        // The search for the signature TLV starts at the first TLV's total length rather than at
        // offset 0.
        int nextOffset = triple.totalLength();
        triple = DataGroup.parseTlv(super.value, tagSignature, nextOffset);
        this.signatureData = triple.part3;

        //署名用公開鍵（エクスポネント）
        byte[] e = new byte[3];
        // Exponent is bytes 34 to 36 and modulus bytes 41 to 296 of the key block, so that block
        // must hold at least 297 bytes or arraycopy throws.
        System.arraycopy(this.signPublicKeyBytes, 34, e, 0, e.length);
        //署名用公開鍵（モジュラス（ベース））
        byte[] n = new byte[256];
        System.arraycopy(this.signPublicKeyBytes, 41, n, 0, n.length);
        try {
            this.signPublicKey = PublicKeyUtils.createRsaPublicKey(e, n);
        } catch (NoSuchAlgorithmException ex) {
            CardLogger.logDebug("（発生し得ない）指定した暗号化アルゴリズム（RSA）が対応していない場合 PublicKeyUtils.analyzeENBytesToRSAPublicKey");
            throw new RuntimeException(ex);
        } catch (InvalidKeySpecException ex) {
            CardLogger.logDebug("引数に指定したデータの形式不正なためキーオブジェクトの生成ができない場合 PublicKeyUtils.analyzeENBytesToRSAPublicKey");
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String toString() {
        return super.toString() + String.format("署名検証用公開鍵=%s,署名検証用公開鍵のRSAPublicKeyオブジェクト=%s,署名データ=%s"
                , ByteUtils.toHex(signPublicKeyBytes, " ")
                , PublicKeyUtils.encodePublicKey(signPublicKey)
                , ByteUtils.toHex(signatureData, " "));
    }
}
