/*
 * Runs a birth-date confirmation sequence against a card over NFC: select the application, check a
 * flag in its basic information, verify the PIN, read the signing certificate, check it against a
 * key list decoded from a bundled raw resource, read the birth-date data, check that data's
 * signature with the certificate key, then run internal authentication with the RSA key taken from
 * it. performConfirmation runs these steps in this order inside one session. Each later check uses
 * a result of an earlier one. It turns a CardException2 into that exception's result code and any
 * other exception into "9".
 */
package jp.go.solletor.mkpf.mccardreader_android;

import android.app.Activity;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;

import lombok.val;

/**
 * MKPF確認フロー
 */
public final class MkpfConfirmation {

    public final Activity activity;
    public final NfcSetting nfcSetting;
    /**
     * Four zero bytes, compared against the reserved part of each decoded key-record header.
     */
    public static final byte[] ZERO_BYTES = new byte[]{0x00, 0x00, 0x00, 0x00};

    public MkpfConfirmation(Activity activity, NfcSetting nfcSetting) {
        this.activity = activity;
        this.nfcSetting = nfcSetting;
    }

    /**
     * Compares array contents, so arrays of different lengths never match.
     */
    public static boolean matchesKeyId(byte[] keyId, PublicKeyInfo keyInfo) {
        return Arrays.equals(keyInfo.publicKeyId, keyId);
    }

    /**
     * Selects file 0x0001, reads its body, then parses three back-to-back TLVs (birth date,
     * internal-authentication key, signature) and builds an RSA key from the second value.
     */
    public static IssuerDataGroup readBirthDateInfo(NfcReaderSession session) throws CardException2 {
        // 生年月日情報読み出し(ReadBirthDateInformation)
        CardLogger.logDebug("----生年月日情報読み出し(ReadBirthDateInformation)----");

        // record＝0x0001番を選択
        CardLogger.logDebug("生年月日情報選択");
        // Instruction 0xA4 is the ISO 7816 SELECT; P1 0x02 selects an elementary file by its
        // identifier and P2 0x0C asks for no response data.
        val selectBirthDateInfo = new ApduCommand((byte) 0xa4, (byte) 0x02, (byte) 0x0c, ByteUtils.fromHex("0001"));
        val resSelectBirthDateInfo = session.transmit(selectBirthDateInfo);
        if (resSelectBirthDateInfo.isError()) {
            throw new CardException2(ResultCode.OTHER_ERROR, 8, "生年月日情報");
        }

        // 選択した領域内を全て読み出し
        CardLogger.logDebug("生年月日情報読み出し");
        val birthDateInfo = new IssuerDataGroup(session);
        birthDateInfo.readBody(0x223);

        // 生年月日TLV解析
        val birthDateTlv = DataGroup.parseTlv(birthDateInfo.value, birthDateInfo.birthDateTag, 0);
        // The raw length bytes are kept because verifyInnerAuthSignature rebuilds the signed
        // message from tag, length and value exactly as read.
        birthDateInfo.birthDateLength = birthDateTlv.part2;
        birthDateInfo.birthDate = birthDateTlv.part3;
        // Each parse starts at the offset where the previous TLV's total length ends, so the TLVs
        // must appear in this order starting at offset 0.
        var nextOffset = birthDateTlv.totalLength();
        // 内部認証公開鍵TLV解析
        val internalAuthKeyTlv = DataGroup.parseTlv(birthDateInfo.value, birthDateInfo.internalAuthTag, nextOffset);
        birthDateInfo.internalAuthKeyLength = internalAuthKeyTlv.part2;
        birthDateInfo.internalAuthKey = internalAuthKeyTlv.part3;
        nextOffset += internalAuthKeyTlv.totalLength();
        // 暗号メッセージ署名TLV解析
        val signMessageTlv = DataGroup.parseTlv(birthDateInfo.value, birthDateInfo.signatureTag, nextOffset);
        birthDateInfo.signatureData = signMessageTlv.part3;

        // RSA公開鍵情報解析
        val exponentBytes = new byte[3];
        val modulusBytes = new byte[256];
        // The exponent is 3 bytes at offset 2 and the modulus is 256 bytes (2048-bit) at offset 9.
        // A value shorter than 265 bytes throws IndexOutOfBoundsException, which performConfirmation
        // reports as "9".
        System.arraycopy(birthDateInfo.internalAuthKey, 2, exponentBytes, 0, 3);
        System.arraycopy(birthDateInfo.internalAuthKey, 9, modulusBytes, 0, 256);

        try {
            // Both checked exceptions become RuntimeException, which performConfirmation's general
            // catch reports as "9".
            birthDateInfo.rsaPublicKey = PublicKeyUtils.createRsaPublicKey(exponentBytes, modulusBytes);
        } catch (NoSuchAlgorithmException e) {
            CardLogger.logDebug("（発生し得ない）指定した暗号化アルゴリズム（RSA）が対応していない場合 PublicKeyUtils.analyzeENBytesToRSAPublicKey");
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            CardLogger.logDebug("引数に指定したデータの形式不正なためキーオブジェクトの生成ができない場合 PublicKeyUtils.analyzeENBytesToRSAPublicKey");
            throw new RuntimeException(e);
        }

        CardLogger.logDebug("生年月日情報：" + birthDateInfo);

        return birthDateInfo;
    }

    /**
     * Selects file 0x0004 and leaves the reading and parsing of the certificate to
     * SignatureCertFile.parseSignatureCert.
     */
    public static SignatureCertFile readSigningPublicKeyCert(NfcReaderSession session)
            throws CardException2 {
        // 券面事項用公開鍵証明書_K読み出し(ReadKenmenPKeyCert)
        CardLogger.logDebug("----券面事項用公開鍵証明書_K読み出し(ReadKenmenPKeyCert)----");

        // record＝0x0004番を選択
        CardLogger.logDebug("券面事項用公開鍵証明書_K選択");
        val selectSigningPublicKeyCert = new ApduCommand((byte) 0xa4, (byte) 0x02, (byte) 0x0c, ByteUtils.fromHex("0004"));
        val resSelectSigningPublicKeyCert = session.transmit(selectSigningPublicKeyCert);
        if (resSelectSigningPublicKeyCert.isError()) {
            throw new CardException2(ResultCode.OTHER_ERROR, 8, "券面事項用公開鍵証明書_K");
        }

        // 選択した領域内を全て読み出し
        CardLogger.logDebug("券面事項用公開鍵証明書_K読み出し");
        val sigPubKeyInfo = new SignatureCertFile(session);
        sigPubKeyInfo.parseSignatureCert();

        CardLogger.logDebug("署名検証用公開鍵DTO:" + sigPubKeyInfo);

        return sigPubKeyInfo;
    }

    /**
     * P1 0x04 selects by application name, using the given identifier bytes; a failure here uses
     * message 7, while a failed file selection uses message 8.
     */
    public static void selectSigningAp(NfcReaderSession session) throws CardException2 {
        CardLogger.logDebug("----券面事項確認APセレクト(SelectAp)----");

        // AP選択「券面事項確認」
        val select = new ApduCommand((byte) 0xa4, (byte) 0x04, (byte) 0x0c, ByteUtils.fromHex("D3921000310001010402"));
        val resSelect = session.transmit(select);
        if (resSelect.isError()) {
            throw new CardException2(ResultCode.OTHER_ERROR, 7, "券面事項確認");
        }
    }

    public final String performConfirmation(String kenkanpin, MCCardReader mcCardReader) {
        try {
            // Try-with-resources closes the session before "0" is returned, and also before either
            // catch block runs when a step throws.
            try (var session = NfcReaderSession.open(activity, nfcSetting, mcCardReader)) {
                // 券面事項確認APセレクト
                selectSigningAp(session);

                // AP基本情報読み出し(ReadAPBasicInformation)
                readApBasicInfo(session);

                // PW1(生年月日読出用)照合(VerifyPin)
                verifyPin(session, kenkanpin);

                // 券面事項用公開鍵証明書_K読み出し(ReadKenmenPKeyCert)
                val signingPublicKeyCert = readSigningPublicKeyCert(session);

                // 証明書検証用公開鍵_K取得(ReadVerifyCertPKey)
                val publicKeyInfoList = loadVerifyCertKeys();

                // 証明書検証用公開鍵_Kによる券面事項用公開鍵証明書_Kの検証(verifySigPKeyCert)
                // 鍵IDが一致する証明用公開鍵のレコードを取得
                val publicKeyId = new byte[16];
                // The first 16 bytes of the certificate body serve as the key ID; a shorter body
                // throws IndexOutOfBoundsException, which is reported as "9".
                System.arraycopy(signingPublicKeyCert.signPublicKeyBytes, 0, publicKeyId, 0, 16);
                verifySigningCert(publicKeyInfoList, publicKeyId, signingPublicKeyCert);

                // 生年月日情報読み出し(ReadBirthDateInformation)
                val birthInfo = readBirthDateInfo(session);

                // 券面事項用公開鍵による署名データ検証(VerifyInnerAuthPKey)
                verifyInnerAuthSignature(signingPublicKeyCert, birthInfo);

                // 内部認証(VerifyInner)
                CardLogger.logDebug("----内部認証(VerifyInner)----");
                // The RSA key used here has already been checked by the signature verification in
                // the previous step.
                InternalAuthenticator.performInternalAuth(session, birthInfo.rsaPublicKey);
            }

            return "0";

        } catch (CardException2 e2) {
            CardLogger.logError(e2.getMessage());
            // Expected failures return their own ResultCode text instead of "0".
            return e2.errorCode.code;

        } catch (Exception e) {
            // The stack trace is written only when the logger's level number is not above that of
            // ERROR.
            if (CardLogger.level.getInt() <= LogLevel.ERROR.getInt()) {
                Log.e("MCCardReader", ErrorMessages.ERROR_MESSAGE, e);
            }
            return "9";
        }
    }

    /**
     * Selects file 0x0003, reads its body, skips the first two TLVs and requires the first value
     * byte of the third TLV to be 0x00, or it throws with message 9.
     */
    public static void readApBasicInfo(NfcReaderSession session) throws CardException2 {
        CardLogger.logDebug("----AP基本情報読み出し(ReadAPBasicInformation)----");

        // record＝0x0003番を選択
        CardLogger.logDebug("AP基本情報選択");
        val selectApBasicInfo = new ApduCommand((byte) 0xa4, (byte) 0x02, (byte) 0x0c, ByteUtils.fromHex("0003"));
        val resSelectApBasicInfo = session.transmit(selectApBasicInfo);
        if (resSelectApBasicInfo.isError()) {
            throw new CardException2(ResultCode.OTHER_ERROR, 8, "AP基本情報");
        }

        // 選択した領域内を全て読み出し
        CardLogger.logDebug("----AP基本情報読み出し----");
        val readResult = new PinCommand(session);
        readResult.readBody(0x140);

        // 生年月日有効フラグのTLV解析
        var nextOffset = DataGroup.parseTlv(readResult.value, readResult.tag31, 0).totalLength();
        // 券面事項登録日のTLV解析
        nextOffset += DataGroup.parseTlv(readResult.value, readResult.tag32, nextOffset).totalLength();
        // 生年月日情報有効フラグの値を確認する
        val validFlag = DataGroup.parseTlv(readResult.value, readResult.tag33, nextOffset).part3;
        // An empty value in that TLV throws ArrayIndexOutOfBoundsException, which
        // performConfirmation reports as "9".
        if (validFlag[0] != 0x00) {
            // 有効フラグが0x00以外の場合、エラー
            throw new CardException2(ResultCode.OTHER_ERROR, 9);
        }
    }

    /**
     * A CardException raised in the block becomes AP_LOCKED with message 12; a ReaderException
     * becomes OTHER_ERROR with message 13, carrying the reader's code and detail.
     */
    public static void verifyPin(NfcReaderSession session, String kenkanpin) throws CardException2 {
        try {
            // PW1(生年月日読出用)照合(VerifyPin)
            CardLogger.logDebug("----PW1(生年月日読出用)照合(VerifyPin)----");

            // record＝0x0011番を選択
            CardLogger.logDebug("生年月日読出用パスワード選択");
            val selectPin = new ApduCommand((byte) 0xa4, (byte) 0x02, (byte) 0x0c, ByteUtils.fromHex("0011"));
            val resSelectPin = session.transmit(selectPin);
            if (resSelectPin.isError()) {
                throw new CardException2(ResultCode.OTHER_ERROR, 8, "生年月日読出用パスワード");
            }

            //暗証番号照合>券面事項確認
            ApduStatusChecker.check(session, (byte) 0x00, kenkanpin);

        } catch (CardException e) {
            CardLogger.logDebug(String.valueOf(CardException.class));
            CardLogger.logError(String.format(ErrorMessages.VERIFY_FAILED_ERROR, "PW1(生年月日読出用)"));
            throw new CardException2(ResultCode.AP_LOCKED, 12, "券面事項確認");
        } catch (ReaderException e) {
            CardLogger.logError(String.format(ErrorMessages.VERIFY_FAILED_ERROR, "PW1(生年月日読出用)"));
            throw new CardException2(ResultCode.OTHER_ERROR, 13, "PW1(生年月日読出用)照合", e.code, e.detail);
        }
    }

    /**
     * Reads the raw key resource and splits it into three equal parts. The parts are XORed with
     * each other and with a generated byte sequence. The result is cut into 287-byte records, each
     * made of a 16-byte header and a 271-byte key body. Each header is checked for the configured
     * key ID, a version and zero reserved bytes.
     */
    public final ArrayList<PublicKeyInfo> loadVerifyCertKeys() throws CardException2 {
        // 証明書検証用公開鍵_K取得(ReadVerifyCertPKey)
        CardLogger.logDebug("----証明書検証用公開鍵_K取得(ReadVerifyCertPKey)----");

        val publicKeyInfoList = new ArrayList<PublicKeyInfo>();

        // キーファイル読み込み
        val buf = new ByteArrayOutputStream();
        try (var stream = activity.getResources().openRawResource(R.raw.jkyncsw)) {
            // Reads one byte at a time until -1; an IOException is rethrown unchecked and ends as
            // "9" in performConfirmation.
            int read = stream.read();
            while (read != -1) {
                buf.write(read);
                read = stream.read();
            }
        } catch (IOException e) {
            CardLogger.logDebug("SWファイルの読み込み失敗 MKPFConfirmationAP.readVerifyCertPKey");
            throw new UncheckedIOException(e);
        }

        val allBytes = buf.toByteArray();
        // 861 is 3 × 287, so each third holds whole records; an empty resource passes (0 % 861 is
        // 0) and yields an empty list, which makes verifySigningCert fail with message 15.
        if (allBytes.length % 861 > 0) {
            throw new CardException2(ResultCode.OTHER_ERROR, 14);
        }

        // For example, a 1722-byte file gives three 574-byte parts, which decode to two records.
        val byteSize = allBytes.length / 3;

        // ファイルを３等分する
        val byte1 = new byte[byteSize];
        val byte2 = new byte[byteSize];
        val byte3 = new byte[byteSize];
        System.arraycopy(allBytes, 0, byte1, 0, byteSize);
        System.arraycopy(allBytes, byteSize, byte2, 0, byteSize);
        System.arraycopy(allBytes, byteSize * 2, byte3, 0, byteSize);

        // 数列R： k0 ＝ 23、kn+1 ＝ (109×kn+1021) mod 256
        int k = 23;
        val sequenceR = new byte[byteSize];

        for (int i = 0; i < byteSize; i++) {
            // k is advanced before it is stored, so the first element is (109 × 23 + 1021) % 256 =
            // 3528 % 256 = 200; k stays within 0 to 255, so nothing overflows.
            k = (109 * k + 1021) % 256;
            sequenceR[i] = (byte) k;
        }

        CardLogger.logDebug("数列R：" + ByteUtils.toHex(sequenceR, ""));

        // ３分割したデータと数列RのEXOR演算で複合化
        val decoded = new byte[byteSize];
        for (int i = 0; i < byteSize; i++) {
            // Each decoded byte is the XOR of the bytes at the same index in all three parts and
            // in sequence R.
            decoded[i] = (byte) (byte1[i] ^ byte2[i] ^ byte3[i] ^ sequenceR[i]);
        }
        CardLogger.logDebug("複合化結果" + ByteUtils.toHex(decoded, ""));

        // 複合化されたデータを２８７バイトのレコードごとに割当
        // レコード先頭　０～１５
        var recordHeader = new byte[16];
        // 公開鍵ボディ　１６～２８６
        var publicKeyBody = new byte[271];
        var recordBytes = new byte[287];
        // 鍵ID
        var keyIdBytes = new byte[9];
        // バージョン
        var versionBytes = new byte[3];
        // 予備部分　１２～１５
        var reservedBytes = new byte[4];
        // recordIndex is the 1-based position within the current record; when it reaches 287 the
        // record is complete, gets parsed, and counting restarts.
        var recordIndex = 1;
        val configuredKeyId = ByteUtils.fromHex(activity.getResources().getString(R.string.keyid));
        for (int i = 0; i < byteSize; i++) {
            recordBytes[recordIndex - 1] = decoded[i];
            if (recordIndex == 287) {
                // クラス項目への分類
                System.arraycopy(recordBytes, 0, recordHeader, 0, 16);
                System.arraycopy(recordBytes, 16, publicKeyBody, 0, 271);

                var pdto = new PublicKeyInfo(recordHeader, publicKeyBody);
                CardLogger.logDebug("証明書検証用公開鍵_K情報：" + pdto);
                // The record is added before its header is checked, but any failed check throws,
                // so the caller never receives a partly checked list.
                publicKeyInfoList.add(pdto);

                recordIndex = 1;
                recordBytes = new byte[287];

                // 各項目のマッピング
                System.arraycopy(recordHeader, 0, keyIdBytes, 0, configuredKeyId.length);
                System.arraycopy(recordHeader, configuredKeyId.length, versionBytes, 0, 3);
                System.arraycopy(recordHeader, 12, reservedBytes, 0, 4);
                var strValue = new String(versionBytes, StandardCharsets.US_ASCII);

                if (!Arrays.equals(keyIdBytes, configuredKeyId)) {
                    CardLogger.logDebug("復号化失敗、またはSWデータファイル破損（先頭の固定バイト不一致）");
                    throw new CardException2(ResultCode.OTHER_ERROR, 14);
                }
                // The version text is compared as a string, so "000" is rejected while "001" and
                // "999" are accepted.
                if (strValue.compareTo("001") < 0 || strValue.compareTo("999") >= 1) {
                    CardLogger.logDebug("復号化失敗、またはSWデータファイル破損（バージョン不正）");
                    throw new CardException2(ResultCode.OTHER_ERROR, 14);
                }
                if (!Arrays.equals(reservedBytes, ZERO_BYTES)) {
                    CardLogger.logDebug("復号化失敗、またはSWデータファイル破損（予備部分不正）");
                    throw new CardException2(ResultCode.OTHER_ERROR, 14);
                }
            } else {
                recordIndex = recordIndex + 1;
            }
        }
        return publicKeyInfoList;
    }

    /**
     * Takes the first record whose key ID matches, failing with message 15 if none does. It then
     * checks the certificate body's signature against that record's key, failing with message 16
     * if the check is false.
     */
    public static void verifySigningCert(ArrayList<PublicKeyInfo> publicKeyInfoList, byte[] publicKeyId, SignatureCertFile signingPublicKeyCert) throws CardException2 {
        // 証明書検証用公開鍵_Kによる券面事項用公開鍵証明書_Kの検証(verifySigPKeyCert)
        CardLogger.logDebug("----証明書検証用公開鍵_Kによる券面事項用公開鍵証明書_Kの検証(verifySigPKeyCert)----");
        // 鍵IDが一致する証明用公開鍵のレコードを取得
        var publicKey = publicKeyInfoList.stream()
                .filter(p -> MkpfConfirmation.matchesKeyId(publicKeyId, p))
                .findFirst();
        if (!publicKey.isPresent()) {
            throw new CardException2(ResultCode.OTHER_ERROR, 15);
        } else {
            val publicKeyVal = publicKey.get();
            CardLogger.logDebug("鍵IDが一致するレコード=" + publicKeyVal);
            val signMatchesCertRes = InternalAuthenticator.verifySignature(signingPublicKeyCert.signPublicKeyBytes, signingPublicKeyCert.signatureData, publicKeyVal.publicKeyObject);
            CardLogger.logDebug("署名検証結果=" + signMatchesCertRes);

            if (!signMatchesCertRes) {
                throw new CardException2(ResultCode.OTHER_ERROR, 16);
            }
        }
    }

    /**
     * Builds the signed message as birth-date tag, length and value followed by
     * internal-authentication key tag, length and value, then checks it with the certificate's
     * public key; a false result fails with message 17.
     */
    public static void verifyInnerAuthSignature(SignatureCertFile signingPublicKey, IssuerDataGroup birthInfo)
            throws CardException2 {
        // 券面事項用公開鍵による署名データ検証(VerifyInnerAuthPKey)
        CardLogger.logDebug("----券面事項用公開鍵による署名データ検証(VerifyInnerAuthPKey)----");

        // 生年月日TLVとハッシュ値TLVを連結したデータを署名対象とする
        val targetMessage = ByteUtils.concat(
                ByteUtils.concat(ByteUtils.concat(birthInfo.birthDateTag, birthInfo.birthDateLength), birthInfo.birthDate),
                ByteUtils.concat(ByteUtils.concat(birthInfo.internalAuthTag, birthInfo.internalAuthKeyLength), birthInfo.internalAuthKey));

        val checkSignBirth = InternalAuthenticator.verifySignature(targetMessage, birthInfo.signatureData, signingPublicKey.signPublicKey);

        CardLogger.logDebug("署名検証結果=" + checkSignBirth);
        if (!checkSignBirth) {
            throw new CardException2(ResultCode.OTHER_ERROR, 17);
        }
    }

}
