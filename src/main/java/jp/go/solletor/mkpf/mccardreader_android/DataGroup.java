/*
 * Reads one tag-length-value data group from the card through READ BINARY commands sent over the
 * NfcReaderSession, and keeps the parsed tag, length and value. readTlv reads the tag, then a one-
 * or three-byte length, then the value, each with its own card read. readBody instead fetches a
 * fixed number of bytes at once and parses them with parseTlv. Both reject a tag that differs from
 * expected and leave position just past the bytes consumed.
 */
package jp.go.solletor.mkpf.mccardreader_android;

import java.util.Arrays;

public abstract class DataGroup {
    /**
     * APDU で通信するためのセッション
     */
    public final NfcReaderSession channel;
    /**
     * 読み取りの際、全体タグの値を期待する
     */
    public final byte[] expected;
    /**
     * 現在読み込み済みの byte 数
     */
    public int position = 0;

    /**
     * 全体タグ (Tag, Length, Value の Tag)
     */
    public byte[] tag;
    /**
     * 全体長さ (Tag, Length, Value の Length)
     */
    public byte[] length;
    /**
     * 全体値 (Tag, Length, Value の Value)
     */
    public byte[] value;

    public DataGroup(NfcReaderSession channel, byte[] expected) {
        this.channel = channel;
        this.expected = expected;
    }

    /**
     * タグ、長さ、値形式 (Tag, Length & Value) を読み出す
     */
    public final void readTlv() throws CardException2 {
        // 総バイト数 (バイト)
        final int expectedLen = this.expected.length;

        // データ種別タグ
        this.position = 0;
        // The tag is read from offset 0 and must equal expected byte for byte, e.g. FF 20 for the
        // basic info group; a mismatch throws before any length is read.
        byte[] readTagField = this.readBinary(this.position, expectedLen);
        // 取得バイト数
        int tagLength = readTagField.length;
        if (!Arrays.equals(this.expected, readTagField)) {
            throw new CardException2(ResultCode.OTHER_ERROR, 2, ByteUtils.toHex(this.expected, ""), ByteUtils.toHex(readTagField, ""));
        }
        // データ行の長さ : 1 バイトの読み出し (初期値は暫定)
        int lengthFieldBinaryLen = 1;
        // tagLength is the count of tag bytes actually returned, so the length field is read right
        // after them.
        byte[] lengthField = this.readBinary(tagLength, lengthFieldBinaryLen);
        // '0x82'の場合は後続の2バイトが長さ
        if (Byte.toUnsignedInt(lengthField[0]) == 0x82) {
            // 行の長さ : 3バイトの読み出し
            lengthFieldBinaryLen = 3;
            // The read starts again at the same offset, so lengthField holds the 0x82 marker plus
            // two length bytes, which getLengthFromByteArray expects at indexes 1 and 2.
            lengthField = this.readBinary(tagLength, lengthFieldBinaryLen);
        }
        // position now points at the first value byte, e.g. 2 + 3 = 5 for a two-byte tag with a
        // 0x82 length.
        this.position = tagLength + lengthFieldBinaryLen;
        this.tag = readTagField;
        this.length = lengthField;
        // TLV のValue 部分の長さを取得
        int lengthFieldValue = this.getLengthFromByteArray(lengthField);
        // TLVのValue部分を設定
        byte[] tlvValue = this.readBinary(this.position, lengthFieldValue);
        // Advances by the bytes the card returned, not by the declared length.
        this.position += tlvValue.length;
        this.value = tlvValue;
    }

    @Override
    public String toString() {
        return String.format("全体タグ=%s,全体長さ=%s,データ=%s",
                ByteUtils.toHex(this.tag, " "),
                ByteUtils.toHex(this.length, " "),
                ByteUtils.toHex(this.value, " "));
    }

    /**
     * 長さフィールドから Value 部分の長さを取得
     */
    private int getLengthFromByteArray(byte[] lengthField) {
        if (lengthField.length == 1) {
            // The single byte is itself the length, e.g. 0x45 gives 69.
            return lengthField[0];
        } else if (lengthField.length == 3) {
            int part2 = Byte.toUnsignedInt(lengthField[1]);
            int part3 = Byte.toUnsignedInt(lengthField[2]);
            // Big-endian two-byte length, e.g. 82 01 2C gives (0x01 << 8) | 0x2C = 300.
            return (part2 << 8) | part3;
        }
        return -1;
    }

    /**
     * TLVの構文解析
     *
     * @param data データ
     * @param expected 全体タグ
     * @param tagStartAt 全体タグの開始位置
     */
    public static ByteArrayTriple parseTlv(byte[] data, byte[] expected, int tagStartAt) throws CardException2 {
        // 全体タグ
        byte[] tag = Arrays.copyOfRange(data, tagStartAt, tagStartAt + expected.length);
        // データ行の開始位置
        final int lengthStartAt = tagStartAt + expected.length;

        if (!Arrays.equals(expected, tag)) {
            throw new CardException2(ResultCode.OTHER_ERROR, 2, ByteUtils.toHex(expected, ""), ByteUtils.toHex(tag, ""));
        }
        // データ行の長さ
        int lengthEndAt = lengthStartAt + 1;
        // The length starts right after the tag, and a first byte of 0x82 widens the field to
        // three bytes, as in readTlv but on an array in memory.
        byte[] length = Arrays.copyOfRange(data, lengthStartAt, lengthEndAt);
        if (Byte.toUnsignedInt(length[0]) == 0x82) {
            lengthEndAt += 2;
            length = Arrays.copyOfRange(data, lengthStartAt, lengthEndAt);
        }

        // 全体値
        int valueLen;
        if (length.length == 1) {
            valueLen = length[0];
        } else if (length.length == 3) {
            int part2 = Byte.toUnsignedInt(length[1]);
            int part3 = Byte.toUnsignedInt(length[2]);
            valueLen = (part2 << 8) | part3;
        } else {
            valueLen = -1;
        }
        int valueEndAt = lengthEndAt + valueLen;
        // copyOfRange pads with zeros if data ends before valueEndAt.
        byte[] value = Arrays.copyOfRange(data, lengthEndAt, valueEndAt);

        return new ByteArrayTriple(tag, length, value);
    }

    /**
     * 現在位置から TLV を読み出して構文解析する
     */
    public final void readBody(int expectedLen) throws CardException2 {
        // 読み出し
        byte[] data = this.readBinary(this.position, expectedLen);
        // The whole group comes from one readBinary call, so expectedLen must cover tag, length
        // and value; parseTlv then parses from offset 0 of that buffer.
        this.position += data.length;

        // 構文解析
        ByteArrayTriple parsed = parseTlv(data, this.expected, 0);

        // 構文解析結果
        this.tag = this.expected;
        this.length = parsed.part2;
        this.value = parsed.part3;
    }

    /**
     * マイナンバーカードの読み取り
     */
    public final byte[] readBinary(int startAt, int expectedLen) throws CardException2 {
        // Every response body is appended in order; the array starts empty so concat can add the
        // first slice.
        byte[] allData = new byte[0];
        int le = 0;

        // Each pass requests at most 256 bytes at startAt + readBytes, e.g. expectedLen 600 sends
        // Le 0x00, 0x00, then 88 at offsets 0, 256 and 512.
        for (int readBytes = 0; expectedLen > readBytes; readBytes += le) {
            // Le で指定できるのは最大 255 バイトまで。超える場合は 0x00 (256 バイト) を指定する
            le = expectedLen - readBytes;
            if (le > 0xFF) {
                le = 0x00;
            }

            // 通信
            ApduCommand apdu = new ApduCommand(
                    (byte) 0x00,
                    (byte) 0xb0,
                    (byte) ((startAt + readBytes) >> 8 & 0xFF),
                    (byte) ((startAt + readBytes) & 0xFF),
                    null,
                    (byte) le
            );
            // Sends READ BINARY (CLA 00, INS B0) with no command data and the offset big-endian in
            // P1/P2, e.g. offset 300 as 01 2C; an error status throws CardException2 with detail
            // code 3.
            ApduResponse response = this.channel.transmit(apdu);

            // ステータスコードを判定して成功/失敗を判断
            if (response.isError()) {
                // 失敗
                throw new CardException2(ResultCode.OTHER_ERROR, 3, String.valueOf(response));
            }

            // 既に読み取ったデータに続けて
            // 今回読み取ったデータを追加したバイト配列を作成
            allData = ByteUtils.concat(allData, response.responseData);
            // 0x00 を指定した場合は 256 バイト読み取ったものとして進める
            if (le == 0x00) {
                // Restores the real count so readBytes += le moves on by 256; adding 0 would
                // repeat the same offset without end.
                le = 256;
            }
        }
        return allData;
    }

}
