package jp.go.solletor.mkpf.mccardreader_android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.go.solletor.mkpf.mccardreader_android.stubs.StandInCard;

@RunWith(RobolectricTestRunner.class)
public class MkpfConfirmationTest {
    private final Activity activity = CardHost.nfcActivity();
    private final StandInCard card = new StandInCard("番号 太郎", "大阪府大阪市北区中之島一丁目３番２０号",
            "19851231", "1", "1234", "123456", "5678");

    private String confirm(String pin) throws Exception {
        return CardHost.holdCard(activity, card,
                () -> new MkpfConfirmation(activity, new NfcSetting()).performConfirmation(pin, null));
    }

    @Test
    public void confirmsTheCardBehindItsPin() throws Exception {
        assertEquals("0", confirm("123456"));
    }

    @Test
    public void wrongPinFailsAndBlockedPinLocks() throws Exception {
        assertEquals("2", confirm("654321"));

        card.confirmationPin.triesLeft = 0;
        assertEquals("3", confirm("123456"));
    }

    @Test
    public void birthDateWhoseSignatureDoesNotMatchIsRefused() throws Exception {
        byte[] birthDateInfo = card.file(StandInCard.CONFIRMATION_AP, "0001");
        birthDateInfo[birthDateInfo.length - 1] ^= 0x01;

        assertEquals("9", confirm("123456"));
    }
}
