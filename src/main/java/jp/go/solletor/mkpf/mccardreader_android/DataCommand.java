/*
 * A DataGroup with a one-byte tag whose tag, length and value are joined into one hex string
 * without separators.
 */
package jp.go.solletor.mkpf.mccardreader_android;

public final class DataCommand extends DataGroup {
    public DataCommand(NfcReaderSession reader) {
        super(reader, new byte[] { 0x30 });
    }

    public final String getCombinedData() {
        return ByteUtils.toHex(tag, "") + ByteUtils.toHex(length, "") + ByteUtils.toHex(value, "");
    }
}
