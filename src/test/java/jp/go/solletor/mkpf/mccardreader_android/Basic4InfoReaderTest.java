package jp.go.solletor.mkpf.mccardreader_android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.go.solletor.mkpf.mccardreader_android.dto.Basic4InfoDTO;
import jp.go.solletor.mkpf.mccardreader_android.stubs.StandInCard;

@RunWith(RobolectricTestRunner.class)
public class Basic4InfoReaderTest {
    private final Activity activity = CardHost.nfcActivity();
    private final StandInCard card = new StandInCard("番号 花子", "東京都千代田区霞が関二丁目１番２号 番号ハイツ１０１号室",
            "19900101", "2", "1234", "123456", "5678");

    private Basic4InfoDTO read(String pin) throws Exception {
        return CardHost.holdCard(activity, card,
                () -> new Basic4InfoReader(activity, new NfcSetting()).readBasic4Info(pin, null));
    }

    @Test
    public void readsTheFourFactsBehindThePin() throws Exception {
        Basic4InfoDTO info = read("1234");

        assertEquals("0", info.result);
        assertEquals("番号 花子", info.name);
        assertEquals("東京都千代田区霞が関二丁目１番２号 番号ハイツ１０１号室", info.address);
        assertEquals("19900101", info.birthday);
        assertEquals("2", info.sex);
    }

    @Test
    public void wrongPinTellsTriesLeftAndBlockedPinLocks() throws Exception {
        Basic4InfoDTO wrong = read("4321");
        assertEquals("2", wrong.result);
        assertEquals("2", wrong.trialNumber);

        card.fourInfoPin.triesLeft = 0;
        assertEquals("3", read("1234").result);
    }

    @Test
    public void factsThatDoNotMatchTheirSignedHashAreRefused() throws Exception {
        byte[] facts = card.file(StandInCard.FOUR_INFO_AP, "0002");
        facts[facts.length - 1] ^= 0x01;

        assertEquals("9", read("1234").result);
    }
}
