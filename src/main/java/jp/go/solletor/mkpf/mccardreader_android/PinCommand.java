/*
 * Binds a DataGroup to a two-byte tag and exposes three more two-byte tag constants for callers.
 */
package jp.go.solletor.mkpf.mccardreader_android;

public final class PinCommand extends DataGroup {
    public PinCommand(NfcReaderSession reader) {
        super(reader, new byte[] { (byte) 0xff, (byte) 0x30 });
    }
    public final byte[] tag31 = { (byte) 0xdf, (byte) 0x31 };
    public final byte[] tag33 = { (byte) 0xdf, (byte) 0x33 };
    public final byte[] tag32 = { (byte) 0xdf, (byte) 0x32 };
}
