package jp.go.solletor.mkpf.mccardreader_android;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.go.solletor.mkpf.mccardreader_android.dto.Basic4InfoDTO;

@RunWith(RobolectricTestRunner.class)
public class NfcReaderSessionTest {
    private final Activity activity = CardHost.nfcActivity();

    @Test
    public void notifyTagReadCancelsTheWaitingReadOnce() throws Exception {
        Future<Basic4InfoDTO> read = CardHost.start(activity,
                () -> new Basic4InfoReader(activity, new NfcSetting()).readBasic4Info("1234", null));

        assertEquals(ResultCode.SUCCESS, NfcReaderSession.notifyTagRead(null));
        assertEquals("1", read.get(10, SECONDS).result);
        assertEquals(ResultCode.CANCEL_INITERROR, NfcReaderSession.notifyTagRead(null));
    }

    @Test
    public void aCardGoneBeforeTheConnectEndsTheReadAndTheReaderMode() throws Exception {
        Future<Basic4InfoDTO> read = CardHost.start(activity,
                () -> new Basic4InfoReader(activity, new NfcSetting()).readBasic4Info("1234", null));
        CardHost.adapter(activity).dispatchTagDiscovered(Tag.createMockTag(new byte[8],
                new int[] { TagTechnology.ISO_DEP }, new Bundle[] { new Bundle() }, 0));

        assertEquals("9", read.get(10, SECONDS).result);
        assertFalse(CardHost.adapter(activity).isInReaderMode());
    }

    @Test
    public void noCardInTimeAndNfcOffEndTheRead() {
        assertEquals("9", new Basic4InfoReader(activity, new NfcSetting(1)).readBasic4Info("1234", null).result);
        assertFalse(CardHost.adapter(activity).isInReaderMode());

        CardHost.adapter(activity).setEnabled(false);
        assertEquals("8", new Basic4InfoReader(activity, new NfcSetting(1)).readBasic4Info("1234", null).result);
    }
}
