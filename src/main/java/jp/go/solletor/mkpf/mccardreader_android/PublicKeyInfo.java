/*
 * Holds a public key ID together with an RSA public key built from fixed positions in a TLV value.
 * The constructor copies exponent and modulus bytes out of the value, passes them to
 * PublicKeyUtils.createRsaPublicKey and rethrows its checked exceptions as RuntimeException.
 */
package jp.go.solletor.mkpf.mccardreader_android;

import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;

/**
 * 公開鍵情報を取り扱うクラスです。
 * 公開鍵ID及び公開鍵で構成します。
 */

public final class PublicKeyInfo {

    public final byte[] publicKeyId; // 公開鍵ID

    public final RSAPublicKey publicKeyObject; // 公開鍵オブジェクト

    /**
     * パブリックキー情報コンストラクタ。
     *
     * @param tag   TagTLVのタグ
     * @param value TagTLVのValue
     */
    public PublicKeyInfo(byte[] tag, byte[] value) {
        // The tag array itself is kept, so later changes to it show up in this ID.
        publicKeyId = tag;
        byte[] e = new byte[3];
        // Exponent is the 3 bytes at offsets 8 to 10 and modulus the 256 bytes at 15 to 270, so
        // value must hold at least 271 bytes or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(value, 8, e, 0, 3);
        byte[] n = new byte[256];
        System.arraycopy(value, 15, n, 0, 256);
        try {
            publicKeyObject = PublicKeyUtils.createRsaPublicKey(e, n);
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
        return String.format("公開鍵ID=%s,公開鍵オブジェクト=%s"
                , ByteUtils.toHex(publicKeyId, " ")
                , PublicKeyUtils.encodePublicKey(publicKeyObject));
    }
}
