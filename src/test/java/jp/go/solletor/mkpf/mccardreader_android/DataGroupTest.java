package jp.go.solletor.mkpf.mccardreader_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class DataGroupTest {
    private static final byte[] DF51 = { (byte) 0xdf, 0x51 };

    @Test
    public void parseTlvReadsBothLengthFormsAndRefusesAnotherTag() throws Exception {
        byte[] value = new byte[300];
        value[299] = 0x7f;
        byte[] data = ByteUtils.concat(new byte[] { 0x30, 0x01, 0x00 }, DF51, new byte[] { (byte) 0x82, 0x01, 0x2c }, value);

        ByteArrayTriple shortForm = DataGroup.parseTlv(data, new byte[] { 0x30 }, 0);
        assertArrayEquals(new byte[] { 0x00 }, shortForm.part3);
        ByteArrayTriple longForm = DataGroup.parseTlv(data, DF51, shortForm.totalLength());
        assertArrayEquals(new byte[] { (byte) 0x82, 0x01, 0x2c }, longForm.part2);
        assertArrayEquals(value, longForm.part3);

        CardException2 otherTag = assertThrows(CardException2.class, () -> DataGroup.parseTlv(data, DF51, 0));
        assertEquals(ResultCode.OTHER_ERROR, otherTag.errorCode);
        assertEquals(ErrorMessages.format(2, "DF51", "3001"), otherTag.getMessage());
    }
}
