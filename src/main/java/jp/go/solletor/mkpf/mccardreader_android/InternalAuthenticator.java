/*
 * Checks that a card holds the private key matching a given RSA public key by challenge and
 * response. performInternalAuth draws 32 random bytes, turns them into an authentication code with
 * createAuthCode, sends the code and receives a signature. verifySignature then rebuilds the same
 * code from the same seed and checks the signature against it. A card error status raises
 * CardException2 code 18, and a signature that fails to verify raises code 19. A missing algorithm
 * or a bad key surfaces as RuntimeException.
 */
package jp.go.solletor.mkpf.mccardreader_android;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;

/**
 * 内部認証のロジック
 */
public abstract class InternalAuthenticator {

    /**
     * デジタル署名アルゴリズム(RSASSA-PKCS1-V1_5)定義の「digestInfo」部分を定数化
     */
    public static final byte[] digestInfoPrefix = {
        0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20
    };

    /**
     * 内部認証
     */
    public static void performInternalAuth(NfcReaderSession reader, RSAPublicKey publicKey) throws CardException2 {
        // 256ビットの乱数を生成
        byte[] seed;
        try {
            var random = SecureRandom.getInstanceStrong();
            // The 32-byte seed is the challenge; it is kept so the same bytes can be hashed again
            // during verification.
            seed = random.generateSeed(32);
            CardLogger.logDebug("生成した乱数=" + ByteUtils.toHex(seed, ""));
        } catch (NoSuchAlgorithmException ex) {
            CardLogger.logDebug("指定したアルゴリズム（SHA1PRNG）が未対応 InternalAuthenticationLogic.createRandomNum ");
            throw new RuntimeException(ex);
        }

        // 認証コード作成〜内部認証実行
        var authCode = createAuthCode(seed);
        // The command carries the 51-byte code (19-byte prefix plus 32-byte hash) and an Le of
        // 0x00 so the card returns data; toBytes makes it 4+1+51+1 = 57 bytes.
        var response = reader.transmit(
            new ApduCommand(
                    (byte) 0x80,
                    (byte) 0x2a,
                    (byte) 0x00,
                    (byte) 0x00,
                    authCode,
                    (byte) 0x00
            )
        );
        if (response.isError()) {
            //上記以外の失敗
            throw new CardException2(
                    ResultCode.OTHER_ERROR,
                    18
            );
        }
        // 署名を検証
        if (!verifySignature(seed, response.responseData, publicKey)) {
            // 偽造カード
            throw new CardException2(ResultCode.OTHER_ERROR, 19);
        }
    }

    /**
     * 認証コード生成
     */
    public static byte[] createAuthCode(byte[] random) {
        // 1.ハッシュ化乱数
        // SHA-256でハッシュ化
        byte[] hash;

        try {
            var digest = MessageDigest.getInstance("SHA-256");
            hash = digest.digest(random);
            var msg = String.format(
                    "ハッシュ化乱数(%s)\t%s",
                    hash.length, ByteUtils.toHex(hash, "")
            );
            CardLogger.logDebug(msg);
        } catch (NoSuchAlgorithmException nsaEx) {
            // 指定したアルゴリズムが未対応
            CardLogger.logDebug("指定したアルゴリズム（SHA-256）が未対応 InternalAuthenticationLogic.createAuthCd ");
            throw new RuntimeException(nsaEx);
        }

        // 2.認証コード
        byte[] authCode = ByteUtils.concat(digestInfoPrefix, hash);
        // createAuthCode is deterministic: the same seed always gives the same 51 bytes, and
        // verifySignature depends on that.
        var msg = String.format("署名認証コード(%s)\t%s",
            authCode.length,
            ByteUtils.toHex(authCode, ""));
        CardLogger.logDebug(msg);
        return authCode;
    }

    /**
     * 署名検証
     * @param seed 乱数
     * @param signature 署名
     * @param publicKey 公開鍵
     * @return true=成功, false=失敗
     */
    public static boolean verifySignature(byte[] seed, byte[] signature, RSAPublicKey publicKey) {
        try {
            // NONEwithRSA pads the data as given with PKCS#1 v1.5 and does not hash it again, so
            // the signature must cover the already-hashed code with its digestInfo prefix.
            var sig = Signature.getInstance("NONEwithRSA");
            sig.initVerify(publicKey);
            byte[] data = InternalAuthenticator.createAuthCode(seed);
            sig.update(data);
            return sig.verify(signature);
        } catch (NoSuchAlgorithmException nsaEx) {
            // 指定したアルゴリズムが未対応
            CardLogger.logDebug("指定した暗号化アルゴリズム（NONEwithRSA）が対応してない VerifySignatureLogic.verifySignature");
            throw new RuntimeException(nsaEx);
        } catch (InvalidKeyException iKeyEx) {
            CardLogger.logDebug("公開鍵の値が不正 VerifySignatureLogic.verifySignature");
            throw new RuntimeException(iKeyEx);
        } catch (SignatureException sigEx) {
            CardLogger.logDebug("署名データ形式が不正 VerifySignatureLogic.verifySignature");
            throw new RuntimeException(sigEx);
        }
    }
}
