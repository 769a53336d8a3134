package jp.go.solletor.mkpf.mccardreader_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.go.solletor.mkpf.mccardreader_android.dto.ResultUserCertDTO;
import jp.go.solletor.mkpf.mccardreader_android.stubs.StandInCard;

@RunWith(RobolectricTestRunner.class)
public class JpkiCardReaderTest {
    private final Activity activity = CardHost.nfcActivity();
    private final StandInCard card = new StandInCard("番号 花子", "福岡県福岡市中央区天神一丁目８番１号",
            "20000229", "2", "1234", "123456", "5678");

    private ResultUserCertDTO readCertificate() throws Exception {
        return CardHost.holdCard(activity, card,
                () -> new JpkiCardReader(activity, new NfcSetting()).readCertificate(null));
    }

    private ResultUserCertDTO signAndRead(String pin, String data) throws Exception {
        return CardHost.holdCard(activity, card,
                () -> new JpkiCardReader(activity, new NfcSetting()).signAndReadCertificate(pin, data, null));
    }

    @Test
    public void readsTheUserCertificateWithoutPinUnlessBlocked() throws Exception {
        ResultUserCertDTO result = readCertificate();
        assertEquals("0", result.result);
        assertEquals(ByteUtils.toHex(card.userCertificate, ""), result.authCert);

        card.userPin.triesLeft = 0;
        assertEquals("3", readCertificate().result);
    }

    @Test
    public void signsTheDataWithTheUserKeyBehindThePin() throws Exception {
        String data = "transaction-0001";
        ResultUserCertDTO result = signAndRead("5678", data);

        assertEquals("0", result.result);
        assertEquals(ByteUtils.toHex(card.userCertificate, ""), result.authCert);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(card.userCertificate)));
        signature.update(data.getBytes(StandardCharsets.US_ASCII));
        assertTrue(signature.verify(ByteUtils.fromHex(result.signature)));
    }

    @Test
    public void wrongPinTellsTriesLeftAndAnotherTokenIsRefused() throws Exception {
        ResultUserCertDTO wrong = signAndRead("8765", "transaction-0002");
        assertEquals("2", wrong.result);
        assertEquals("2", wrong.trialNumber);

        card.file(StandInCard.JPKI_AP, "0006")[14] = '1';
        assertEquals("9", signAndRead("5678", "transaction-0002").result);
    }
}
