// The host's part for the passport chip stand-in: a Robolectric shadow of IsoDep whose transceive
// hands each command to the chip, as the NFC controller would hand it to a real one.
package com.norrilin.stubs;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

@Implements(IsoDep.class)
public class ChipIsoDep extends ShadowIsoDep {

    /** The chip in the reader's field; null when there is none. */
    public static PassportChip chip;

    @Override
    @Implementation
    protected byte[] transceive(byte[] command) throws IOException {
        if (chip == null) {
            // Android throws TagLostException here; this stub throws plain IOException.
            throw new IOException("Tag was lost.");
        }
        try {
            return chip.transceive(command);
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
