/*
 * Builds RSA public keys from raw big-endian exponent and modulus bytes through the JCA
 * KeyFactory, and turns a key back into Base64 text for people to check.
 */
package jp.go.solletor.mkpf.mccardreader_android;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

/**
 * 公開鍵のオブジェクトを取り扱うユーティリティです。
 */

public abstract class PublicKeyUtils {

    /**
     * 公開鍵とベースを指定して、RSAPublicKeyオブジェクトを生成します。
     *
     * @param e 公開鍵
     * @param n ベース
     * @return RSAPublicKeyオブジェクト
     * @throws NoSuchAlgorithmException 指定した暗号化アルゴリズム（RSA）が対応していない場合
     * @throws InvalidKeySpecException  引数に指定したデータの形式不正なためキーオブジェクトの生成ができない場合
     */
    public static RSAPublicKey createRsaPublicKey(byte[] e, byte[] n)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Signum 1 makes the value non-negative even when the first byte is 0x80 or higher; e.g.
        // the bytes 01 00 01 give the exponent 65537.
        BigInteger n_ = new BigInteger(1, n);
        BigInteger e_ = new BigInteger(1, e);
        // RSAPublicKeySpec takes the modulus first and the exponent second, the reverse of this
        // method's parameter order.
        RSAPublicKeySpec pubks = new RSAPublicKeySpec(n_, e_);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return (RSAPublicKey) kf.generatePublic(pubks);
    }

    /**
     * RSAPublicKeyオブジェクトから内容値に変換します。（主に人による検証用）
     *
     * @param publicKey RSAPublicKeyオブジェクト
     * @return 内容値
     */
    public static String encodePublicKey(RSAPublicKey publicKey) {
        // For RSA keys getEncoded gives the X.509 SubjectPublicKeyInfo DER bytes, so the result is
        // that structure in standard Base64 with no line breaks.
        return Base64.getEncoder().encodeToString(publicKey.getEncoded()); // java.Base64版
    }
}
