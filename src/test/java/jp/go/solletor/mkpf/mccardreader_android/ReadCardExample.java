package jp.go.solletor.mkpf.mccardreader_android;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.go.solletor.mkpf.mccardreader_android.stubs.StandInCard;

/**
 * The library in use: each card job once, against a stand-in card held to the reader of an
 * Activity with NFC on. It starts behind MCCardReader's licence check, at the reader classes.
 * Surefire's default includes leave it out of the tests; run it with
 * {@code mvn -B test -Dtest=ReadCardExample -Dname=... -Daddress=... -DbirthDate=... -Dsex=...
 * -Dpin=... -DconfirmationPin=... -DuserPin=... -Ddata=...}.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {

    @Test
    public void readCard() throws Exception {
        String pin = System.getProperty("pin", "1234");
        String confirmationPin = System.getProperty("confirmationPin", "123456");
        String userPin = System.getProperty("userPin", "5678");
        StandInCard card = new StandInCard(System.getProperty("name", "番号 花子"),
                System.getProperty("address", "東京都千代田区霞が関二丁目１番２号"),
                System.getProperty("birthDate", "19900101"), System.getProperty("sex", "2"),
                pin, confirmationPin, userPin);
        Activity activity = CardHost.nfcActivity();
        NfcSetting setting = new NfcSetting();

        System.out.println("4情報: " + CardHost.holdCard(activity, card,
                () -> new Basic4InfoReader(activity, setting).readBasic4Info(pin, null)));
        System.out.println("券面事項確認: " + CardHost.holdCard(activity, card,
                () -> new MkpfConfirmation(activity, setting).performConfirmation(confirmationPin, null)));
        System.out.println("利用者証明用電子証明書: " + CardHost.holdCard(activity, card,
                () -> new JpkiCardReader(activity, setting).readCertificate(null)));
        System.out.println("署名と利用者証明用電子証明書: " + CardHost.holdCard(activity, card,
                () -> new JpkiCardReader(activity, setting).signAndReadCertificate(userPin,
                        System.getProperty("data", "example-transaction"), null)));
    }
}
