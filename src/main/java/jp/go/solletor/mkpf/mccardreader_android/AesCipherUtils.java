/*
 * Decrypts one fixed Base64-encoded ciphertext with AES in CBC mode with PKCS5 padding, using the
 * UTF-8 bytes of the caller's string as the key and a constant IV, and returns the plaintext
 * decoded as UTF-8 text.
 */
package jp.go.solletor.mkpf.mccardreader_android;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.val;

public abstract class AesCipherUtils {
    public static String decrypt(String keyPass) throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        val secret = Base64.getDecoder().decode("8lVQE6BPmE3ks5SPQRetMu2AeZ8bu05p3uRCBCIAkGGDUBYqaoRQa9k2KoKDlume");
        val algorithmCryptgraphy = "AES/CBC/PKCS5Padding";
        val secretKeyAES = "AES";
        val cipher = Cipher.getInstance(algorithmCryptgraphy);
        // The key is keyPass encoded as UTF-8, so its byte length must be a valid AES key size
        // (16, 24 or 32) or init throws InvalidKeyException.
        val key = keyPass.getBytes(UTF_8);
        val iv = "k*$5p0Cro9ej8?wE".getBytes(UTF_8);

        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, secretKeyAES), new IvParameterSpec(iv));
        // With a wrong key, the failure usually appears here as BadPaddingException, because the
        // padding check fails on the garbled last block.
        val textPlain = cipher.doFinal(secret);
        return new String(textPlain, UTF_8);
    }
}
