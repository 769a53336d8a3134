/*
 * Binds a DataGroup to a two-byte tag and exposes one further two-byte tag constant.
 */
package jp.go.solletor.mkpf.mccardreader_android;

public final class AltPinCommand extends DataGroup {
    public AltPinCommand(NfcReaderSession reader) {
        super(reader, new byte[] { (byte) 0xff, (byte) 0x40 });
    }
    public final byte[] tag41 = { (byte) 0xdf, (byte) 0x41 };
}
