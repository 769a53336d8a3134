package jp.go.solletor.mkpf.mccardreader_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.nfc.tech.IsoDep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.go.solletor.mkpf.mccardreader_android.stubs.StandInCard;

@RunWith(RobolectricTestRunner.class)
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

    @Test
    public void readTlvLeavesThePositionRightAfterTheGroup() throws Exception {
        StandInCard card = new StandInCard("番号 花子", "東京都", "19900101", "2", "1234", "123456", "5678");
        var session = new NfcReaderSession(null, null);
        session.isoDep = IsoDep.get(card.tag());
        Basic4InfoReader.selectAp(session);

        InternalAuthKeyGroup group = Basic4InfoReader.readInnerAuthPublicKey(session);
        assertEquals(card.file(StandInCard.FOUR_INFO_AP, "0007").length, group.position);
    }
}
