/*
 * Sends a command built from p2 and data and turns the reply's status word into a return or an
 * exception. A 9000 status returns silently. When sw1 is 0x63, the low nibble of sw2 is the
 * remaining try count, which is logged at INFO. sw1 0x69 with sw2 0x84 raises CardException, and
 * any other error raises ReaderException with both bytes as two-digit hex. Empty data only probes
 * the counter and fails only at zero.
 */
package jp.go.solletor.mkpf.mccardreader_android;

import android.util.Log;

/**
 * ステータスワードから残試行可能回数を判定するロジック
 */
public abstract class ApduStatusChecker {
     /**
     * ステータスワード判定
     * @param reader reader
     * @param p2 パラメータ
     * @param data パラメータ
     * @throws ReaderException 想定外のステータスワードの場合
     * @throws CardException 残試行回数が0、またはロックされている場合
     * @throws CardException2 照合データを指定して照合に失敗した場合
     */
    public static void check(NfcReaderSession reader, byte p2, String data) throws ReaderException, CardException, CardException2 {
        // p2 always gets its high bit set, so 0x01 becomes 0x81; empty data yields a bare
        // four-byte command.
        var cmd = new ApduCommand(
                (byte) 0x20,
                (byte) 0x00,
                (byte) (0x80 | p2),
                data.getBytes()
        );

        var response = reader.transmit(cmd);

        // ステータスワード毎の処理
        if (response.isError()) {
            switch (response.sw1) {
                case 0x63 -> {
                    // Example: sw2 0xC3 gives 3; with data this throws CardException2(3, "3"), and
                    // with empty data it returns normally.
                    var count = response.sw2 & 0xf;
                    var arg = Integer.toString(count);
                    var msg = String.format("残試行可能回数=%s（コード：MCCM326I）", arg);
                    if (CardLogger.level.getInt() <= LogLevel.INFO.getInt()) {
                        Log.i("MCCardReader", msg);
                    }
                    if("".equals(data)) {
                        if(count == 0) {
                            throw new CardException();
                        }
                    }else {
                        throw new CardException2(
                                count,
                                arg
                        );
                    }
                }
                case 0x69 -> {
                    if(response.sw2 == (byte) 0x84) {
                        throw new CardException();
                    }
                    throw new ReaderException(
                            String.format("%02X", response.sw1),
                            String.format("%02X", response.sw2)
                    );
                }
                default -> throw new ReaderException(
                        String.format("%02X", response.sw1),
                        String.format("%02X", response.sw2)
                );
            }
        }
    }
}
