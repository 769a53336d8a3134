package jp.go.solletor.mkpf.mccardreader_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MCCardReaderTest {
    private static final String SESSION_ID = "0123456789abcdef0123456789abcdef";
    private static final String DATA_KEY = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF";
    private static final String SESSION_KEY = "not-the-session-key-0123456789ab";

    @Test
    public void constructorsRefuseMalformedArgumentsAndUnknownSessionKeys() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertRefused(ErrorMessages.ARGUMENT_ERROR, () -> new MCCardReader("", DATA_KEY, SESSION_KEY, activity));
        assertRefused(ErrorMessages.ARGUMENT_ERROR, () -> new MCCardReader(SESSION_ID.toUpperCase(), DATA_KEY, SESSION_KEY, activity));
        assertRefused(ErrorMessages.ARGUMENT_ERROR, () -> new MCCardReader(SESSION_ID, DATA_KEY.substring(1), SESSION_KEY, activity, LogLevel.DEBUG));
        assertRefused(ErrorMessages.format(5), () -> new MCCardReader(SESSION_ID, DATA_KEY, SESSION_KEY, null, new NfcSetting()));
        assertRefused(ErrorMessages.ERROR_MESSAGE, () -> new MCCardReader(SESSION_ID, DATA_KEY, SESSION_KEY, activity, new NfcSetting(), LogLevel.ERROR));
    }

    private static void assertRefused(String message, org.junit.function.ThrowingRunnable constructor) {
        assertEquals(message, assertThrows(Exception.class, constructor).getMessage());
    }
}
