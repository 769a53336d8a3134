/*
 * Static helpers that turn byte arrays into hexadecimal text and back, and join arrays; the data
 * groups use them for tag checks and display.
 */
package jp.go.solletor.mkpf.mccardreader_android;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Objects;

public abstract class ByteUtils {

    /**
     * byte[] を 区切り文字区切りのHexStringに変換する
     */
    public static String toHex(byte[] bytes, String delimiter) {
        if (bytes == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two uppercase hex digits followed by the delimiter, so the result
            // also ends with one, e.g. {0x0A, 0xFF} with " " gives "0A FF ".
            builder.append(String.format("%02X".concat(delimiter), b));
        }
        return builder.toString();
    }

    /**
     * 16進数の文字列を byte[] に変換する.
     */
    public static byte[] fromHex(String value) {
        if (value != null) {
            // Two characters make one byte, so an odd trailing character is dropped by the integer
            // division, and a non-hex pair makes parseInt throw NumberFormatException.
            byte[] bytes = new byte[value.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(value.substring(i * 2, (i + 1) * 2), 16);
            }
            return bytes;
        } else {
            return null;
        }
    }

    /**
     * 複数の byte[] を連結する (null は無視する)
     */
    public static byte[] concat(byte[]... arrays) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        Arrays.stream(arrays).filter(Objects::nonNull).forEach(
                array -> outputStream.write(array, 0, array.length));
        return outputStream.toByteArray();
    }
}
