/*
 * Holds the data group read from the card under overall tag FF 20, with item tags DF 21 to DF 25
 * and public fields for the name, address, birth date, sex, photo and other values. Reading is
 * inherited from DataGroup, and toString appends the name, address, birth date and sex as
 * space-separated hex after the inherited tag, length and value.
 */
package jp.go.solletor.mkpf.mccardreader_android;

public final class BasicInfoGroup extends DataGroup {
    public final byte[] headerTag = new byte[] { (byte) 0xdf, (byte) 0x20 };
    public final byte[] nameTag = new byte[] { (byte) 0xdf, (byte) 0x21 };
    public byte[] name;
    public byte[] nameLength;
    public final byte[] addressTag = new byte[] { (byte) 0xdf, (byte) 0x22 };
    public byte[] address;
    public byte[] addressLength;
    public final byte[] birthDateTag = new byte[] { (byte) 0xdf, (byte) 0x23 };
    public byte[] birthDate;
    public byte[] birthDateLength;
    public final byte[] sexTag = new byte[] { (byte) 0xdf, (byte) 0x24 };
    public byte[] sex;
    public byte[] sexLength;
    public final byte[] photoTag = new byte[] { (byte) 0xdf, (byte) 0x25 };
    public byte[] photoData;

    public byte[] postalCode;
    public byte[] issueDate;
    public byte[] expiryDate;

    public BasicInfoGroup(NfcReaderSession channel) {
        // FF 20 is the tag that readTlv and readBody require at offset 0 of the group.
        super(channel, new byte[] { (byte) 0xff, (byte) 0x20 });
    }

    @Override
    public final String toString() {
        return super.toString() + String.format("氏名=%s,住所=%s,生年月日=%s,性別=%s",
                ByteUtils.toHex(this.name, " "),
                ByteUtils.toHex(this.address, " "),
                ByteUtils.toHex(this.birthDate, " "),
                ByteUtils.toHex(this.sex, " "));
    }
}
