/*
 * Binds a DataGroup to a session under the two-byte tag FF 30 and declares the tags DF 31 to DF
 * 33. The header, hash and signature arrays start null here.
 */
package jp.go.solletor.mkpf.mccardreader_android;

public final class SwDataFile extends DataGroup {

    public final byte[] dfTag31 = new byte[]{(byte) 0xdf, (byte) 0x31};
    public final byte[] dfTag32 = new byte[]{(byte) 0xdf, (byte) 0x32};
    public final byte[] dfTag33 = new byte[]{(byte) 0xdf, (byte) 0x33};
    public byte[] headerBytes;
    public byte[] hashLength;
    public byte[] headerLength;
    public byte[] hashValue;
    public byte[] signatureData;

    public SwDataFile(NfcReaderSession session) {
        super(session, new byte[]{(byte) 0xff, (byte) 0x30});
    }
}
