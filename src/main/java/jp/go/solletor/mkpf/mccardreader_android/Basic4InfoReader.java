/*
 * Reads the four basic identity fields (name, address, birth date, sex) from an IC card over NFC
 * and returns them only after a chain of signature checks passes. readBasic4Info opens one
 * NfcReaderSession and runs the steps in a fixed order: select the application, check its
 * basic-info flag, verify the PIN, read the internal-authentication key and the signing
 * certificate, and load certificate-verification keys from a raw resource. It then verifies the
 * certificate, the internal-authentication key, the field data and its hash, and finally performs
 * internal authentication. The steps share no fields; each step's result is handed to later steps
 * as a return value. A step reports failure by throwing CardException2 with a result code and a
 * numeric detail, and readBasic4Info turns it into an error DTO.
 */
package jp.go.solletor.mkpf.mccardreader_android;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;

import jp.go.solletor.mkpf.mccardreader_android.dto.Basic4InfoDTO;

/**
 * <p>
 * 4情報を読み取るロジッククラスです。
 * </p>
 */
public final class Basic4InfoReader {
    /**
     * アクティビティ
     */
    public final Activity activity;

    /**
     * NFC設定ロジッククラス
     */
    public final NfcSetting nfcSetting;

    /**
     * コンストラクタ
     *
     * @param activity アクティビティ
     * @param nfcSetting NFC設定ロジッククラス
     */
    public Basic4InfoReader(Activity activity, NfcSetting nfcSetting) {
        // The activity supplies the raw resource read in readVerifyCertKeys and is passed to
        // NfcReaderSession.open.
        this.activity = activity;
        // Only passed through to NfcReaderSession.open; no step here reads it directly.
        this.nfcSetting = nfcSetting;
    }

    /**
     * 4情報を取得します。
     *
     * @param pin 4PIN照合用の暗証番号
     * @param mcCardReader  カードリーダ
     * @return          4情報DTO
     */
    public final Basic4InfoDTO readBasic4Info(String pin, MCCardReader mcCardReader) {

        // Try-with-resources closes the session on success, on a thrown CardException2 and on any
        // other exception, so every card command below must run inside this block.
        try (NfcReaderSession session = NfcReaderSession.open(activity, this.nfcSetting, mcCardReader)) {

            // １．券面事項入力補助AP選択
            selectAp(session);

            // ２．AP基本情報読み出し
            readApBasicInfo(session);

            // ３．4情報用パスワード認証("4PIN")の照合
            verify4Pin(session , pin);

            // ４．内部認証用公開鍵DTOの取得
            InternalAuthKeyGroup innerAuthKeys = readInnerAuthPublicKey(session);

            // ５．署名用電子証明書読み出し
            SignatureCertFile signatureCert = readSigPublicKeyCert(session);
            // ６．証明書検証用公開鍵の取得（署名検証用）
            ArrayList<PublicKeyInfo> verifyKeys = readVerifyCertKeys();

            // ７．署名検証鍵IDの取得
            byte[] signKeyId = new byte[16];
            // The first 16 bytes of the signing public key serve as its key ID, for example bytes
            // 0 to 15. verifySigPublicKeyCert looks this ID up in the resource key list, and fewer
            // than 16 bytes would throw here and end in OTHER_ERROR.
            System.arraycopy(signatureCert.signPublicKeyBytes, 0, signKeyId , 0, 16);

            // ８．証明書検証用公開鍵による署名用公開鍵証明書の検証(VerifySigPKeyCert)
            verifySigPublicKeyCert(verifyKeys, signKeyId, signatureCert);

            // ９．署名用電子証明書による内部認証用公開鍵の検証(VerifyInnerAuthPKey)
            verifyInnerAuthPublicKey(signatureCert, innerAuthKeys);

            // １０．4情報読み出し(Read4Information)
            BasicInfoGroup basicInfoGroup = read4Info(session);

            // １１．個人番号・4情報署名読み出し(Read4InformationSig)
            SwDataFile sw = readIndividualNumberSig(session);

            // １２．署名検証用公開鍵による個人番号・4情報署名データの検証(Verify4InformationSig)(VerifySignatureLogic)
            verify4InfoSig(signatureCert , sw , basicInfoGroup);

            //１３．内部認証
            CardLogger.logDebug("----内部認証(VerifyInner)----");
            // The RSA key used here was checked in step 9 against the certificate verified in step
            // 8, so internal authentication must come after both of those checks.
            InternalAuthenticator.performInternalAuth(session, innerAuthKeys.rsaPublicKey);

            // 処理成功
            // Card fields are decoded as UTF-8. Malformed bytes become replacement characters
            // instead of throwing.
            String name = new String(basicInfoGroup.name, StandardCharsets.UTF_8);
            // Like name, each field's bytes are decoded by themselves, without the tag or length
            // that verify4InfoSig hashed together with them.
            String address = new String(basicInfoGroup.address, StandardCharsets.UTF_8);
            String birthDate = new String(basicInfoGroup.birthDate, StandardCharsets.UTF_8);
            String sex = new String(basicInfoGroup.sex, StandardCharsets.UTF_8);

            // Reached only when all thirteen steps return without throwing.
            return new Basic4InfoDTO(ResultCode.SUCCESS, name, address, birthDate, sex);
        } catch (CardException2 ce) {
            // Card failures are logged through CardLogger, while the generic branch below logs
            // through android.util.Log with the stack trace.
            CardLogger.logError(ce.getMessage());
            // A statusCode of -1 means the exception carries no status, so only the error code is
            // returned; any other value, such as 27, is returned as the string "27".
            if (ce.statusCode != -1) {
                return new Basic4InfoDTO(ce.errorCode, Integer.toString(ce.statusCode));
            } else {
                return new Basic4InfoDTO(ce.errorCode);
            }
        }
        catch (Exception e) {
            // The stack trace is written only when the configured level's number is at or below
            // ERROR's number.
            if (CardLogger.level.getInt() <= LogLevel.ERROR.getInt()) {
                Log.e("MCCardReader", ErrorMessages.ERROR_MESSAGE, e);
            }
            // Unexpected exceptions all collapse to OTHER_ERROR. Examples are a short array in
            // arraycopy, a malformed resource line, or a RuntimeException wrapped by the key and
            // hash helpers.
            return new Basic4InfoDTO(ResultCode.OTHER_ERROR);
        }
    }

    /**
     * 券面事項入力補助APを選択します。
     *
     * @param session カードセッション
     * @throws CardException2 APの選択に失敗した場合
     */
    public static void selectAp(NfcReaderSession session) throws CardException2 {
        CardLogger.logDebug("----券面入力補助APセレクト(SelectAp)----");

        // Used as given, as the identifier of the application to select.
        byte[] midashi = ByteUtils.fromHex("D3921000310001010408");
        // INS 0xA4 is the ISO 7816-4 SELECT command; P1 0x04 selects by DF name, and P2 0x0C asks
        // for no response data.
        ApduCommand apduCommand = new ApduCommand((byte)0xA4, (byte)0x04, (byte)0x0c, midashi);

        // Any error status from the card fails this step with detail 7, before PIN verification or
        // any file read.
        if (session.transmit(apduCommand).isError()) {
            throw new CardException2(
                    ResultCode.OTHER_ERROR,
                    7,
                    "券面事項入力補助");
        }
    }


    /**
     * 券面事項入力補助APの基本情報を読み出します。
     *
     * @param session カードセッション
     * @throws CardException2 ファイルの読み出しに失敗した場合
     */
    public static void readApBasicInfo(NfcReaderSession session) throws CardException2 {
        CardLogger.logDebug("----AP基本情報読み出し(ReadAPBasicInformation)----");

        CardLogger.logDebug("AP基本情報選択");

        byte[] midashi = ByteUtils.fromHex("0005");
        // P1 0x02 selects an elementary file under the application just selected, so this depends
        // on selectAp having succeeded first.
        ApduCommand apduCommand = new ApduCommand((byte)0xA4, (byte)0x02, (byte)0x0c, midashi);

        // Detail 8 is shared by every file-selection failure in this class; the third argument
        // tells which file failed.
        if (session.transmit(apduCommand).isError()) {
            throw new CardException2(
                    ResultCode.OTHER_ERROR,
                    8,
                    "AP基本情報");
        }

        CardLogger.logDebug("----AP基本情報読み出し----");

        AltPinCommand altPinCommand = new AltPinCommand(session);

        // readTlv loads the file contents into value, and the parse below searches them for tag41
        // starting at offset 0.
        altPinCommand.readTlv();

        int startPos = 0;
        ByteArrayTriple result = DataGroup.parseTlv(altPinCommand.value, altPinCommand.tag41, startPos);
        // part3 holds the value bytes of the TLV, the same slot read4Info stores as field content.
        byte[] altPinIsInitialized = result.part3;

        // The flag must be present, non-empty and have first byte exactly 1. A missing value, an
        // empty value or a first byte of 0 all fail with detail 9 before the PIN is sent.
        if (null == altPinIsInitialized || altPinIsInitialized.length <= 0 || altPinIsInitialized[0] != 1) {
            throw new CardException2(ResultCode.OTHER_ERROR, 9);
        }
    }

    /**
     * 4情報用パスワード認証("4PIN")の照合します。
     *
     * @param session カードセッション
     * @param pin 4PIN照合用の暗証番号
     * @throws CardException2 4情報用パスワード認証("4PIN")の照合に失敗した場合
     */
    public static void verify4Pin(NfcReaderSession session, String pin)
            throws CardException2 {

        try {
            CardLogger.logDebug("----4PIN照合(Verify4pin)----");
            // Sends the PIN with reference 0x11; the two catches below turn the checker's
            // exceptions into result codes.
            ApduStatusChecker.check(session, (byte) 0x11, pin);

        } catch (CardException e1) {
            CardLogger.logDebug(String.valueOf(CardException.class));
            CardLogger.logError(String.format(ErrorMessages.VERIFY_FAILED_ERROR, "4PIN"));
            // A CardException during verification is reported as AP_LOCKED with detail 12.
            throw new CardException2(ResultCode.AP_LOCKED, 12, "券面事項入力補助");
        } catch (ReaderException e2) {
            CardLogger.logError(String.format(ErrorMessages.VERIFY_FAILED_ERROR, "4PIN"));
            // A ReaderException is reported as OTHER_ERROR with detail 13 and keeps the reader's
            // own code and detail.
            throw new CardException2(ResultCode.OTHER_ERROR, 13, "4PIN照合", e2.code, e2.detail);
        }
    }


    /**
     * 内部認証用公開鍵DTOを読み出します。
     *
     * @param session カードセッション
     * @return  内部認証用公開鍵DTO読み出し結果
     * @throws CardException2 ファイルの読み出しに失敗した場合
     */
    public static InternalAuthKeyGroup readInnerAuthPublicKey(NfcReaderSession session)
            throws CardException2 {

        CardLogger.logDebug("----内部認証用公開鍵読み出し(ReadInnerAuthPKey)----");

        CardLogger.logDebug("内部認証用公開鍵選択");
        byte[] midashi = ByteUtils.fromHex("0007");
        ApduCommand apduCommand = new ApduCommand((byte)0xA4, (byte)0x02, (byte)0x0c, midashi);

        if (session.transmit(apduCommand).isError()) {
            throw new CardException2(
                    ResultCode.OTHER_ERROR,
                    8,
                    "内部認証用公開鍵");
        }

        CardLogger.logDebug("内部認証用公開鍵読み出し");
        InternalAuthKeyGroup innerAuthKey = new InternalAuthKeyGroup(session);

        innerAuthKey.readTlv();

        int startPos = 0;
        // 証明書部分抽出
        ByteArrayTriple certificateResult = DataGroup.parseTlv(innerAuthKey.value, innerAuthKey.certificateTag, startPos);

        // The tag, length and data are kept separately so that verifyInnerAuthPublicKey can
        // rebuild the exact TLV bytes that were signed.
        innerAuthKey.certificateLength = certificateResult.part2;
        innerAuthKey.certificateData = certificateResult.part3;

        // The signature TLV is searched only after the certificate TLV. For example, if the
        // certificate TLV occupies 270 bytes, the search starts at offset 270.
        startPos = certificateResult.totalLength();
        // 署名検証値抽出
        ByteArrayTriple signatureResult = DataGroup.parseTlv(innerAuthKey.value, innerAuthKey.signatureTag, startPos);

        //署名検証値
        innerAuthKey.signatureData = signatureResult.part3;

        // The sizes are fixed, so certificateData must hold at least 265 bytes (offset 9 plus 256)
        // or arraycopy throws.
        byte[] exponent = new byte[3]; // 指数公開は3バイトのため
        byte[] modulo = new byte[256]; // 合成数公開は256バイトのため

        //公開鍵を切り出し
        System.arraycopy(innerAuthKey.certificateData, 2, exponent, 0, 3);
        // The exponent is taken from bytes 2 to 4 and the modulus from bytes 9 to 264 of the
        // certificate data.
        System.arraycopy(innerAuthKey.certificateData, 9, modulo, 0, 256);

        //切り出した公開鍵情報からRSA公開鍵を取得
        try {
            // Both checked exceptions are rethrown unchecked, and readBasic4Info's generic catch
            // then returns OTHER_ERROR.
            innerAuthKey.rsaPublicKey = PublicKeyUtils.createRsaPublicKey(exponent, modulo);
        } catch (NoSuchAlgorithmException e) {
            CardLogger.logDebug("（発生し得ない）指定した暗号化アルゴリズム（RSA）が対応していない場合 PublicKeyUtils.analyzeENBytesToRSAPublicKey");
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            CardLogger.logDebug("引数に指定したデータの形式不正なためキーオブジェクトの生成ができない場合 PublicKeyUtils.analyzeENBytesToRSAPublicKey");
            throw new RuntimeException(e);
        }

        CardLogger.logDebug("内部認証用公開鍵DTO：" + innerAuthKey);

        return innerAuthKey;
    }

    /**
     * 署名用公開鍵証明書を読み出します。
     *
     * @param session カードセッション
     * @return  署名用公開鍵証明書DTO読み出し結果
     * @throws CardException2 ファイルの読み出しに失敗した場合
     */
    public static SignatureCertFile readSigPublicKeyCert(NfcReaderSession session)
            throws CardException2 {
        CardLogger.logDebug("----署名検証用公開鍵証明書読み出し(ReadSigPKeyCert)----");
        CardLogger.logDebug("署名検証用公開鍵証明書選択");
        byte[] midashi = ByteUtils.fromHex("0004");
        ApduCommand apduCommand = new ApduCommand((byte)0xA4, (byte)0x02, (byte)0x0c, midashi);

        if (session.transmit(apduCommand).isError()) {
            throw new CardException2(
                    ResultCode.OTHER_ERROR,
                    8,
                    "署名検証用公開鍵証明書");
        }

        CardLogger.logDebug("署名検証用公開鍵証明書読み出し");
        SignatureCertFile sigPublicKeyCert = new SignatureCertFile(session);

        // Parsing fills signPublicKeyBytes, signatureData and signPublicKey, which steps 7, 8, 9
        // and 12 read.
        sigPublicKeyCert.parseSignatureCert();

        CardLogger.logDebug("署名検証用公開鍵証明書DTO：" + sigPublicKeyCert);

        return sigPublicKeyCert;
    }

    /**
     * 証明書検証用公開鍵（署名検証用）読み出しを取得します。
     *
     * @return  証明書検証用公開鍵（署名検証用）読み出し結果
     * @throws UncheckedIOException リソースファイルの読み出しに失敗した場合
     */
    public final ArrayList<PublicKeyInfo> readVerifyCertKeys() {
        CardLogger.logDebug("----証明書検証用公開鍵（署名検証用）の取得(ReadVerifyCertPKey)----");

        // 公開鍵情報を保持するリスト
        ArrayList<PublicKeyInfo> keyInfoList = new ArrayList<PublicKeyInfo>();
        // Each line of the resource is expected to hold a hex key ID, a comma, then a hex public
        // key. A line without a comma throws ArrayIndexOutOfBoundsException, which ends as
        // OTHER_ERROR.
        try (InputStream in = this.activity.getResources().openRawResource(R.raw.jky5000033);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            // 1行ずつ公開鍵データをロードする。
            String line;
            // An empty resource yields an empty list, which makes verifySigPublicKeyCert fail with
            // detail 15.
            while ((line = reader.readLine()) != null) {
                String[] splitedArray = line.split(",");
                byte[] keyId = ByteUtils.fromHex(splitedArray[0]);
                byte[] publicKeyBytes = ByteUtils.fromHex(splitedArray[1]);
                keyInfoList.add(new PublicKeyInfo(keyId, publicKeyBytes));
            }
        } catch (IOException e) {
            // リソースファイルが読み込めない場合
            CardLogger.logDebug("リソース読み込み失敗 jky5000033" + " MKPFInputAssistanceAP.readVerifyCertPKey");

            // Wrapping keeps the method free of checked exceptions; readBasic4Info's generic catch
            // still turns this into OTHER_ERROR.
            throw new UncheckedIOException(e);
        }
        return keyInfoList;
    }

    /**
     * 公開鍵IDの検証
     *
     * @param keyId 公開鍵ID
     * @param publicKeyInfo 公開鍵情報
     * @return  公開鍵IDの検証結果
     */
    public static boolean matchesKeyId(byte[] keyId, PublicKeyInfo publicKeyInfo) {
        // Arrays.equals requires equal length and equal bytes, so a 16-byte ID never matches a
        // stored ID of another length.
        return Arrays.equals(publicKeyInfo.publicKeyId, keyId);
    }

    /**
     * 証明書検証用公開鍵（署名検証用）による署名用公開鍵証明書の検証を実施します。
     *
     * <p>
     * 証明書検証用公開鍵（署名検証用）のリストの中に、署名用公開鍵IDに対応する公開鍵が存在すれば、
     * その公開鍵を使用して、署名検証を実施してください。
     * </p>
     *
     * @param keys 証明書検証用鍵リスト
     * @param signInfoKeyId 署名用公開鍵の値からとった鍵ID
     * @param sigPublicKeyCert 署名用公開鍵証明書ファイルの中身
     */
    public static void verifySigPublicKeyCert(ArrayList<PublicKeyInfo> keys, byte[] signInfoKeyId, SignatureCertFile sigPublicKeyCert)
            throws CardException2 {
        CardLogger.logDebug("----証明書検証用公開鍵（署名検証用）による署名検証用公開鍵証明書の検証(VerifySigPKeyCert)----");
        // findFirst takes the earliest match in resource order, so a later line with a duplicate
        // ID is never used.
        Optional<PublicKeyInfo> keyInfo = keys.stream()
                .filter(key -> matchesKeyId(signInfoKeyId, key)).findFirst();

        if (!keyInfo.isPresent()) {
            //リストの中に、署名用公開鍵IDに対応する公開鍵が存在しない場合 → 例外
            throw new CardException2(ResultCode.OTHER_ERROR, 15);
        }

        // 見つかった公開鍵を取得
        PublicKeyInfo matchRecord = keyInfo.get();
        CardLogger.logDebug("鍵IDが一致するレコード=" + matchRecord);

        // 署名用公開鍵で署名検証
        boolean verifyResult = InternalAuthenticator.verifySignature(sigPublicKeyCert.signPublicKeyBytes, sigPublicKeyCert.signatureData, matchRecord.publicKeyObject);
        CardLogger.logDebug("署名検証結果=" + verifyResult);

        if (verifyResult == false) {
            throw new CardException2(ResultCode.OTHER_ERROR, 20);
        }

    }

    /**
     * 署名用公開鍵証明書による内部認証用公開鍵の検証
     *
     * @param sigPublicKeyCert 署名用公開鍵証明書ファイルの中身
     * @param innerAuthKey 内部認証用鍵情報
     */
    public static void verifyInnerAuthPublicKey(SignatureCertFile sigPublicKeyCert, InternalAuthKeyGroup innerAuthKey)
            throws CardException2 {
        CardLogger.logDebug("----署名検証用公開鍵証明書による内部認証用公開鍵の検証(VerifyInnerAuthPKey)----");

        // Tag, length and data are joined in card order so that the signed message matches the TLV
        // as stored.
        byte[] targetMessage = ByteUtils.concat(innerAuthKey.certificateTag, innerAuthKey.certificateLength, innerAuthKey.certificateData);

        // The key used here comes from the certificate that step 8 has just verified, so this
        // check relies on that order.
        boolean verifyResult = InternalAuthenticator.verifySignature(targetMessage, innerAuthKey.signatureData, sigPublicKeyCert.signPublicKey);
        CardLogger.logDebug("署名検証結果=" + verifyResult);
        if (verifyResult == false) {
            //署名不整合の場合の処理
            throw new CardException2(ResultCode.OTHER_ERROR, 21);

        }
    }

    /**
     * 4情報を読み出します。
     *
     * @param session カードセッション
     * @return 4情報
     * @throws CardException2 ファイルの読み出しに失敗した場合
     */
    public static BasicInfoGroup read4Info(NfcReaderSession session)
            throws CardException2 {

        CardLogger.logDebug("----4情報読み出し(Read4Information)----");
        CardLogger.logDebug("4情報選択");
        byte[] midashi = ByteUtils.fromHex("0002");
        // Same file-select form as the other reads; selecting by a two-byte file ID works only
        // within the application selected in step 1.
        ApduCommand apduCommand = new ApduCommand((byte)0xA4, (byte)0x02, (byte)0x0c, midashi);

        if (session.transmit(apduCommand).isError()) {
            throw new CardException2(
                    ResultCode.OTHER_ERROR,
                    8,
                    "4情報");
        }

        CardLogger.logDebug("4情報読み出し");
        BasicInfoGroup basicInfoGroup = new BasicInfoGroup(session);

        basicInfoGroup.readTlv();

        // 先頭のデータ部は長さのみ取得して読み飛ばす
        int offset = DataGroup.parseTlv(basicInfoGroup.value, basicInfoGroup.headerTag, 0).totalLength();

        //氏名
        ByteArrayTriple nameResult = DataGroup.parseTlv(basicInfoGroup.value, basicInfoGroup.nameTag, offset);
        basicInfoGroup.name = nameResult.part3;
        basicInfoGroup.nameLength = nameResult.part2;
        // Each field advances the offset by its full TLV length. For example, a header of 5 bytes
        // and a name TLV of 20 bytes put the address search at offset 25.
        offset += nameResult.totalLength();

        //住所
        ByteArrayTriple addressResult = DataGroup.parseTlv(basicInfoGroup.value, basicInfoGroup.addressTag, offset);
        basicInfoGroup.address = addressResult.part3;
        basicInfoGroup.addressLength = addressResult.part2;
        offset += addressResult.totalLength();

        //生年月日
        ByteArrayTriple birthDateResult = DataGroup.parseTlv(basicInfoGroup.value, basicInfoGroup.birthDateTag, offset);
        basicInfoGroup.birthDate = birthDateResult.part3;
        basicInfoGroup.birthDateLength = birthDateResult.part2;
        offset += birthDateResult.totalLength();

        //性別
        ByteArrayTriple sexResult = DataGroup.parseTlv(basicInfoGroup.value, basicInfoGroup.sexTag, offset);
        basicInfoGroup.sex = sexResult.part3;
        // Sex is the last field, so the offset is not advanced.
        basicInfoGroup.sexLength = sexResult.part2;

        return basicInfoGroup;
    }

    /**
     * 個人番号・4情報署名データを読み出します。
     *
     * @param session カードセッション
     * @return 個人番号・4情報署名データ
     * @throws CardException2 ファイルの読み出しに失敗した場合
     */
    public static SwDataFile readIndividualNumberSig(NfcReaderSession session)
            throws CardException2 {

        CardLogger.logDebug("----個人番号・4情報署名読み出し(Read4InformationSig)----");
        CardLogger.logDebug("個人番号・4情報署名選択");
        byte[] midashi = ByteUtils.fromHex("0003");
        ApduCommand apduCommand = new ApduCommand((byte)0xA4, (byte)0x02, (byte)0x0c, midashi);

        if (session.transmit(apduCommand).isError()) {
            throw new CardException2(
                    ResultCode.OTHER_ERROR,
                    8,
                    "個人番号・4情報署名");
        }

        CardLogger.logDebug("個人番号・4情報署名読み出し");
        SwDataFile swDataFile = new SwDataFile(session);

        swDataFile.readTlv();

        int offset = 0;
        ByteArrayTriple result = DataGroup.parseTlv(swDataFile.value , swDataFile.dfTag31 , offset);
        // headerLength takes part2 and headerBytes takes part3, the same slots read4Info stores as
        // length and value. verify4InfoSig concatenates them in this order after the tag.
        swDataFile.headerLength = result.part2;
        swDataFile.headerBytes = result.part3;

        // Assignment and addition give the same result here, because offset was still 0.
        offset = result.totalLength();

        result = DataGroup.parseTlv(swDataFile.value , swDataFile.dfTag32 , offset);
        swDataFile.hashLength = result.part2;
        swDataFile.hashValue = result.part3;

        offset += result.totalLength();

        result = DataGroup.parseTlv(swDataFile.value , swDataFile.dfTag33 , offset);
        // Only the signature value is kept; its tag-33 length is not needed, because the signature
        // is not part of any signed message.
        swDataFile.signatureData = result.part3;

        return swDataFile;
    }

    /**
     * 署名用公開鍵による個人番号・4情報署名データの検証を実施します。
     *
     * @param certFile 署名用公開鍵証明書
     * @param swDataFile 個人番号・4情報署名データ
     * @param basicInfoGroup 4情報
     */
    public static void verify4InfoSig(SignatureCertFile certFile, SwDataFile swDataFile, BasicInfoGroup basicInfoGroup)
            throws CardException2 {
        CardLogger.logDebug("----署名検証用公開鍵による個人番号・4情報署名データの検証(Verify4InformationSig)----");

        // This first check verifies the signature in signatureData over the tag-31 and tag-32 TLVs.
        // Only then is the tag-32 content trusted as the hash of the 4 fields.
        byte[] targetMessage = ByteUtils.concat(
                swDataFile.dfTag31, swDataFile.headerLength, swDataFile.headerBytes
                , swDataFile.dfTag32, swDataFile.hashLength, swDataFile.hashValue);

        // The signing key from the certificate verified in step 8 checks the signature over the
        // rebuilt tag-31 and tag-32 TLVs.
        boolean result1 = InternalAuthenticator.verifySignature(targetMessage , swDataFile.signatureData , certFile.signPublicKey);
        CardLogger.logDebug("署名検証結果(ハッシュの比較①)" + " =" + result1);

        // A bad signature and a hash mismatch below share detail 22, so the code alone does not
        // tell the two cases apart.
        if(result1 == false) {
            //署名不整合の場合の処理
            throw new CardException2(ResultCode.OTHER_ERROR, 22);
        }

        // The four field TLVs are rebuilt with their tags and lengths in card order; the header
        // TLV skipped in read4Info is not included.
        byte[] originalContent = ByteUtils.concat(
                ByteUtils.concat(basicInfoGroup.nameTag, basicInfoGroup.nameLength, basicInfoGroup.name)
                , ByteUtils.concat(basicInfoGroup.addressTag, basicInfoGroup.addressLength, basicInfoGroup.address)
                , ByteUtils.concat(basicInfoGroup.birthDateTag, basicInfoGroup.birthDateLength, basicInfoGroup.birthDate)
                , ByteUtils.concat(basicInfoGroup.sexTag, basicInfoGroup.sexLength, basicInfoGroup.sex));

        if (originalContent == null) {
            CardLogger.logDebug("ハッシュ化の対象がNULLで不正 VerifySignatureLogic.toHash");
            throw new RuntimeException("targetMessage is null");
        }

        // 4情報のSHA-256ハッシュ値を算出
        byte[] originalContentHash;
        try {
            // Every Java platform must support SHA-256, so the catch below is not expected to run.
            originalContentHash = MessageDigest.getInstance("SHA-256").digest(originalContent);
        } catch (NoSuchAlgorithmException e) {
            CardLogger.logDebug("指定した暗号化アルゴリズム（SHA256）が未対応 VerifySignatureLogic.toHash");
            throw new RuntimeException(e);
        }

        // SHA-256 yields 32 bytes, so hashValue must also be 32 bytes to match. isEqual returns
        // false when the lengths differ.
        boolean result2 = MessageDigest.isEqual(swDataFile.hashValue, originalContentHash);
        CardLogger.logDebug("署名検証結果(ハッシュの比較②)" + " =" + result2);

        // A mismatch here means the fields read do not match the signed hash, and the method
        // throws before any DTO is built.
        if(result2 == false) {
            //署名不整合の場合の処理
            throw new CardException2(ResultCode.OTHER_ERROR, 22);
        }
    }
}
