/*
 * Holds three byte arrays, of which only the third may be null.
 */
package jp.go.solletor.mkpf.mccardreader_android;

public final class ByteArrayTriple {

    public final byte[] part1;
    public final byte[] part2;
    public final byte[] part3;    // NULL許可

    public ByteArrayTriple(byte[] part1, byte[] part2, byte[] part3) {
        this.part1 = part1;
        this.part2 = part2;
        this.part3 = part3;
    }

    public final int totalLength() {
        // A null third part counts as zero, so lengths 2 and 3 with null give 5.
        int len3 = (part3 != null) ? part3.length : 0;
        return part1.length + part2.length + len3;
    }
}
