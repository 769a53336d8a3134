/*
 * Talks to the JPKI application on a card over an NFC session to return the user certificate,
 * optionally with a signature over a transaction ID. Each public entry point opens an
 * NfcReaderSession in try-with-resources and selects the AP. Only after that does it call the
 * static helpers, which each select a file and then read, verify or sign on that same session.
 * Helpers signal failure by throwing CardException2 with a ResultCode and a message number that
 * matches ErrorMessages.messageFor. The entry points turn that, or any other exception, into a
 * ResultUserCertDTO instead of throwing.
 */
package jp.go.solletor.mkpf.mccardreader_android;

import android.app.Activity;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import jp.go.solletor.mkpf.mccardreader_android.dto.ResultUserCertDTO;

public final class JpkiCardReader {

    /**
     * Context and settings handed to NfcReaderSession.open on every call; each entry-point call
     * opens its own session.
     */
    public final Activity activity;
    public final NfcSetting nfcSetting;


    public JpkiCardReader(Activity activity, NfcSetting  nfcSetting) {
        this.activity = activity;
        this.nfcSetting = nfcSetting;
    }

    public final ResultUserCertDTO readCertificate(MCCardReader mcCardReader) {
        // try-with-resources closes the session on success and on both catch paths before the DTO
        // is returned.
        try (NfcReaderSession session = NfcReaderSession.open(activity, nfcSetting, mcCardReader)) {
            // JPKI-APのセレクト
            CardLogger.logDebug("----JPKI-APセレクト(SelectAp)----");
            // Selects the AP by its identifier with the SELECT instruction (0xA4); an error status
            // aborts with message 7, whose "JPKI-" argument fills the template's %s.
            ApduResponse response = session.transmit(new ApduCommand((byte) 0xa4, (byte) 0x04, (byte) 0x0c, ByteUtils.fromHex("D392F000260100000001")));
            if (response.isError()) {
                throw new CardException2(ResultCode.OTHER_ERROR, 7, "JPKI-");
            }

            // 残試行回数の確認
            checkRemainingTrials(session);

            // 利用者証明用電子証明書の読み出し
            DataCommand userCert = readUserCert(session);

            // The read-only flow produces no signature, so the third DTO argument is an empty
            // string.
            return new ResultUserCertDTO(ResultCode.SUCCESS, userCert.getCombinedData(), "");
        } catch (CardException2 ce) {
            CardLogger.logError(ce.getMessage());
            // Unlike signAndReadCertificate, no card status code is passed on here, only the
            // result code.
            return new ResultUserCertDTO(ce.errorCode);
        } catch (Exception e) {
            // Any non-CardException2, runtime ones included, becomes OTHER_ERROR. The stack trace
            // is logged only when the level passes the ERROR filter.
            if (CardLogger.level.getInt() <= LogLevel.ERROR.getInt()) {
                Log.e("MCCardReader", ErrorMessages.ERROR_MESSAGE, e);
            }
            return new ResultUserCertDTO(ResultCode.OTHER_ERROR);
        }
    }

    public static DataCommand readUserCert(NfcReaderSession session) throws CardException2 {
        // 利用者証明用電子証明書の読み出し
        // 利用者証明用電子証明書選択
        CardLogger.logDebug("----利用者証明用電子証明書読み出し(ReadUserCert)----");
        CardLogger.logDebug("利用者証明用電子証明書選択");
        // Files are selected by a two-byte identifier with P1 0x02, unlike the AP select above; a
        // failed select raises message 8 naming the certificate.
        ApduResponse response = session.transmit(new ApduCommand((byte) 0xa4, (byte) 0x02, (byte) 0x0c, ByteUtils.fromHex("000A")));
        if (response.isError()) {
            throw new CardException2(ResultCode.OTHER_ERROR, 8, "利用者証明用電子証明書");
        }

        // 利用者証明用電子証明書読み出し
        CardLogger.logDebug("利用者証明用電子証明書読み出し");
        // The read takes no file argument, so it must follow the select. readTlv fills the object,
        // and returning it lets the caller take getCombinedData for the DTO.
        DataCommand data = new DataCommand(session);
        data.readTlv();
        CardLogger.logDebug("利用者証明用電子証明書：" + data.getCombinedData());

        return data;
    }

    public static void readUserCertCA(NfcReaderSession session) throws CardException2 {
        // 利用者証明用CA自己署名証明書の読み出し
        // 利用者証明用CA自己署名証明書選択
        CardLogger.logDebug("----利用者証明用CA自己署名証明書読み出し(ReadUserCertCA)----");
        CardLogger.logDebug("利用者証明用CA自己署名証明書選択");
        // Same steps as readUserCert for another file, but the data is only logged at debug level
        // and then discarded; a failed select or read still aborts the sign flow.
        ApduResponse response = session.transmit(new ApduCommand((byte) 0xa4, (byte) 0x02, (byte) 0x0c, ByteUtils.fromHex("000B")));
        if (response.isError()) {
            throw new CardException2(ResultCode.OTHER_ERROR, 8, "利用者証明用CA自己署名証明書");
        }

        // 利用者証明用CA自己署名証明書読み出し
        CardLogger.logDebug("利用者証明用CA自己署名証明書読み出し");
        DataCommand data = new DataCommand(session);
        data.readTlv();
        CardLogger.logDebug("利用者証明用CA自己署名証明書：" + data.getCombinedData());
    }

    /**
     * Selects the same password file (0018) as verifyPassword. A ReaderException maps to code 13
     * with the reader's code and detail. A CardException maps to AP_LOCKED with code 12,
     * whose "JPKI-" argument gives "JPKI-AP閉塞エラー".
     */
    public static void checkRemainingTrials(NfcReaderSession session) throws CardException2 {
        // 利用者証明用パスワード選択
        CardLogger.logDebug("----利用者証明用試行回数確認(VerifyCheck)----");
        CardLogger.logDebug("利用者証明用パスワード選択");
        ApduResponse response = session.transmit(new ApduCommand((byte) 0xa4, (byte) 0x02, (byte) 0x0c, ByteUtils.fromHex("0018")));
        if (response.isError()) {
            throw new CardException2(ResultCode.OTHER_ERROR, 8, "利用者証明用パスワード");
        }
        // 利用者証明用試行回数確認
        try {
            // Called with an empty string where verifyPassword passes the PIN; each exception type
            // below maps to its own result code.
            ApduStatusChecker.check(session, (byte) 0, "");
        } catch (ReaderException re) {
            // Message 13 takes three values, the step name plus the reader's code and detail,
            // matching the three %s in its template.
            throw new CardException2(ResultCode.OTHER_ERROR, 13, "利用者証明用試行回数確認", re.code, re.detail);
        } catch (CardException le) {
            CardLogger.logDebug(String.valueOf(CardException.class));
            throw new CardException2(ResultCode.AP_LOCKED, 12, "JPKI-");
        }
    }

    public final ResultUserCertDTO signAndReadCertificate(String pin, String transactionId, MCCardReader mcCardReader) {
        try (NfcReaderSession session = NfcReaderSession.open(activity, nfcSetting, mcCardReader)) {
            // JPKI-APのセレクト
            CardLogger.logDebug("----JPKI-APセレクト(SelectAp)----");
            ApduResponse response = session.transmit(new ApduCommand((byte) 0xa4, (byte) 0x04, (byte) 0x0c, ByteUtils.fromHex("D392F000260100000001")));
            if (response.isError()) {
                throw new CardException2(ResultCode.OTHER_ERROR, 7, "JPKI-");
            }

            // トークン情報読み出し
            readTokenInformation(session);

            // 利用者証明用パスワード照合
            verifyPassword(session, pin);

            // 利用者証明用電子証明書の読み出し
            DataCommand userCertEfData = readUserCert(session);

            // 利用者証明用CA自己署名証明書の読み出し
            readUserCertCA(session);

            // 署名生成
            byte[] signatureData = generateSignature(session, transactionId);

            //ResultUserCertDTOに格納して返却
            return new ResultUserCertDTO(ResultCode.SUCCESS, userCertEfData.getCombinedData(), ByteUtils.toHex(signatureData, ""));

        } catch (CardException2 ce) {
            CardLogger.logError(ce.getMessage());
            // A statusCode of -1 marks no card status; any other value is added to the DTO as a
            // decimal string, e.g. 99 becomes "99".
            return ce.statusCode != -1 ? new ResultUserCertDTO(ce.errorCode, String.valueOf(ce.statusCode)) : new ResultUserCertDTO(ce.errorCode);
        } catch (Exception e) {
            if (CardLogger.level.getInt() <= LogLevel.ERROR.getInt()) {
                Log.e("MCCardReader", ErrorMessages.ERROR_MESSAGE, e);
            }
            return new ResultUserCertDTO(ResultCode.OTHER_ERROR);
        }
    }

    public static void readTokenInformation(NfcReaderSession session) throws CardException2 {
        // トークン情報読み出し
        // トークン情報選択
        CardLogger.logDebug("----トークン情報読み出し(ReadTokenInformation)----");
        CardLogger.logDebug("トークン情報選択");
        ApduResponse response = session.transmit(new ApduCommand((byte) 0xa4, (byte) 0x02, (byte) 0x0c, ByteUtils.fromHex("0006")));
        if (response.isError()) {
            throw new CardException2(ResultCode.OTHER_ERROR, 8, "トークン情報");
        }

        // トークン情報読み出し
        CardLogger.logDebug("----トークン情報読み出し----");
        // Only the first 32 bytes of the response form the token; the READ BINARY command (INS
        // 0xB0) requests more than that, with a last argument of 0xA0 (160).
        int tokenSize = 32;
        response = session.transmit(new ApduCommand((byte) 0x00, (byte) 0xb0, (byte) 0x00, (byte) 0x00, null, (byte) 0xa0));
        if (response.isError()) {
            CardLogger.logError("バイナリデータ読み出しに失敗=" + response);
            // Message 3 embeds the response's toString in the template.
            throw new CardException2(ResultCode.OTHER_ERROR, 3, String.valueOf(response));
        }
        byte[] data = response.responseData;
        byte[] tokenInformation = new byte[tokenSize];
        // If the card returns fewer than 32 bytes, arraycopy throws IndexOutOfBoundsException.
        // That exception is not a CardException2, so the caller returns OTHER_ERROR.
        System.arraycopy(data, 0, tokenInformation, 0, tokenSize);
        CardLogger.logDebug("トークン情報:" + new String(tokenInformation, StandardCharsets.UTF_8));
        String tokenInfoStr = new String(tokenInformation, StandardCharsets.UTF_8);
        // Exact comparison against a 32-character, space-padded literal. Any other token, even
        // with different padding, means the card's AP version is not handled and raises message 9,
        // which has no placeholder.
        if (!"JPKIAPICCTOKEN2                 ".equals(tokenInfoStr)) {
            throw new CardException2(ResultCode.OTHER_ERROR, 9);
        }
    }

    public static void verifyPassword(NfcReaderSession session, String pin) throws CardException2 {
        // 利用者証明用パスワード照合
        // 利用者証明用パスワードセレクト
        CardLogger.logDebug("----利用者証明用パスワード照合(VerifyPassword)----");
        CardLogger.logDebug("利用者証明用パスワード照合選択");
        // The sign flow never calls checkRemainingTrials, so in that flow this is the first select
        // of the password file.
        ApduResponse response = session.transmit(new ApduCommand((byte) 0xa4, (byte) 0x02, (byte) 0x0c, ByteUtils.fromHex("0018")));
        if (response.isError()) {
            throw new CardException2(ResultCode.OTHER_ERROR, 8, "利用者証明用パスワード");
        }
        CardLogger.logDebug("利用者証明用パスワード照合");
        try {
            // 利用者証明用パスワード照合APDUの発行
            ApduStatusChecker.check(session, (byte) 0, pin);
        } catch (ReaderException re) {
            // Both failure branches log the formatted VERIFY_FAILED_ERROR at error level before
            // throwing, so the log shows the failed check even though the thrown message differs.
            CardLogger.logError(String.format(ErrorMessages.VERIFY_FAILED_ERROR, "利用者証明用パスワード"));
            throw new CardException2(ResultCode.OTHER_ERROR, 13, "利用者証明用パスワード照合", re.code, re.detail);
        } catch (CardException le) {
            CardLogger.logDebug(String.valueOf(CardException.class));
            CardLogger.logError(String.format(ErrorMessages.VERIFY_FAILED_ERROR, "利用者証明用パスワード"));
            // Any CardException from the checker becomes AP_LOCKED with message 12, the same
            // mapping as in checkRemainingTrials.
            throw new CardException2(ResultCode.AP_LOCKED, 12, "JPKI-");
        }
    }


    public static byte[] generateSignature(NfcReaderSession session, String transactionId) throws CardException2 {
        // 署名生成
        // 鍵ID=利用者証明用秘密鍵セレクト
        CardLogger.logDebug("----署名生成(GenerateSignature)----");
        CardLogger.logDebug("利用者証明用秘密鍵選択");
        // The key is selected by its two-byte identifier before signing; a failed select raises
        // message 8 naming the private key.
        ApduResponse response = session.transmit(new ApduCommand((byte) 0xa4, (byte) 0x02, (byte) 0x0c, ByteUtils.fromHex("0017")));
        if (response.isError()) {
            throw new CardException2(ResultCode.OTHER_ERROR, 8, "利用者証明用秘密鍵");
        }

        // 署名生成
        CardLogger.logDebug("署名生成");
        // transactionId is encoded as US-ASCII, so any non-ASCII character becomes '?'. A null
        // transactionId throws NullPointerException, which the caller maps to OTHER_ERROR.
        byte[] auth = InternalAuthenticator.createAuthCode(transactionId.getBytes(StandardCharsets.US_ASCII));
        // The auth code is the data of a proprietary-class (0x80) command with INS 0x2A. The
        // response data is returned unchanged, and the caller hex-encodes it.
        ApduCommand apduCommand = new ApduCommand((byte) 0x80, (byte) 0x2a, (byte) 0x00, (byte) 0x80, auth, (byte) 0x00);
        response = session.transmit(apduCommand);
        if (response.isError()) {
            // Message 23 has no placeholder, so no argument is passed.
            throw new CardException2(ResultCode.OTHER_ERROR, 23);
        }

        return response.responseData;
    }

}
