/*
 * Stand-in for the phone's NFC controller: a Robolectric shadow of IsoDep (registered in
 * src/test/resources/robolectric.properties) that hands each APDU to the StandInCard whose Tag the
 * IsoDep was made for, where Robolectric's own ShadowIsoDep only replays canned bytes.
 */
package jp.go.solletor.mkpf.mccardreader_android.stubs;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

@Implements(IsoDep.class)
public class CardIsoDepShadow extends ShadowIsoDep {
    private Tag tag;

    @Implementation
    @Override
    protected void __constructor__(Tag tag) {
        this.tag = tag;
    }

    /** A Tag that no stand-in card answers to is one whose card has left the field. */
    @Implementation
    @Override
    protected void connect() throws IOException {
        if (StandInCard.on(tag) == null) {
            throw new TagLostException();
        }
        super.connect();
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) {
        return StandInCard.on(tag).transceive(data);
    }
}
