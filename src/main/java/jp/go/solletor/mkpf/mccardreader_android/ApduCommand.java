/*
 * Builds a short-form command APDU made of a four-byte header, an optional length-prefixed data
 * field and an optional trailing Le byte. The four-argument constructor fixes CLA at 0x00 and
 * leaves Le unset, while the six-argument one sets both. toBytes writes the parts in that order.
 */
package jp.go.solletor.mkpf.mccardreader_android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class ApduCommand {
    public final byte cla;
    public final byte ins;
    public final byte p1;
    public final byte p2;
    public final byte[] commandData;
    public final Byte le;

    public ApduCommand(byte ins, byte p1, byte p2, byte[] commandData) {
        // The data length is written as one byte, so data is capped at 254 bytes; null data is
        // allowed.
        if (commandData != null && commandData.length > 0xfe) {
            // 拡張長は未対応
            throw new IllegalArgumentException("commandDataが不正");
        }

        this.cla = 0x00;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.commandData = commandData;
        this.le = null;
    }

    public ApduCommand(byte cla, byte ins, byte p1, byte p2, byte[] commandData, byte le) {
        if (commandData != null && commandData.length > 0xfe) {
            // 拡張長は未対応
            throw new IllegalArgumentException("commandDataが不正");
        }

        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.commandData = commandData;
        this.le = le;
    }

    public final byte[] toBytes() throws IOException {
        byte[] header = { cla, ins, p1, p2 };

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header);

        // Null or empty data emits no length byte, so header 00 20 00 81 with empty data
        // serializes to just those four bytes, and three data bytes give 4+1+3 = 8 bytes.
        if (commandData != null && commandData.length > 0) {
            out.write((byte) commandData.length);
            out.write(commandData);
        }

        if (le != null) {
            out.write(le.byteValue());
        }

        return out.toByteArray();
    }

    @Override
    public final String toString() {
        return String.format("ApduCommand cla=%x,ins=%x,p1=%x,p2=%x,commandData=%s,le=%x",
            cla,
            ins,
            p1,
            p2,
            ByteUtils.toHex(commandData, " "),
            le
        );
    }
}
