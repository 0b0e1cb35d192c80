/*
 * Robolectric tests of reading a passport chip over NFC. ChipIsoDep shadows IsoDep and answers
 * from a PassportChip holding the document number, dates, names, nationality and face and
 * signature JPEGs. Each test sets up foreground dispatch on the host activity and passes a mock
 * ISO-DEP tag intent to readNFCTag. It then waits for this class's tagReadSucceeded or
 * tagReadFailed callback. The tests cover a good read with authentic data, a chip missing one
 * file, a wrong date of birth, and a licence that is refused.
 */
package com.norrilin.mobilesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.norrilin.stubs.ChipIsoDep;
import com.norrilin.stubs.PassportChip;
import com.norrilin.stubs.WebServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChipIsoDep.class)
public class NfcReadTest implements NorrilinTagReadingListener {

    private Activity host;
    /**
     * The callback results are volatile, so values written from another thread are seen by the
     * test thread polling in idleUntil.
     */
    private volatile NorrilinNFCCardDetails details;
    private volatile Bitmap face;
    private volatile Bitmap signature;
    private volatile String failure;

    @Override
    public void tagReadSucceeded(NorrilinNFCCardDetails cardDetails, Bitmap faceImage, Bitmap signatureImage) {
        details = cardDetails;
        face = faceImage;
        signature = signatureImage;
    }

    @Override
    public void tagReadFailed(String message) {
        failure = message;
    }

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The chip gets a 60×80 face JPEG and a 120×40 signature JPEG. The three MRZ values it
        // holds are the ones readNFCTag must be given for a read to succeed.
        ChipIsoDep.chip = new PassportChip("L898902C3", "740812", "320415", "ERIKSSON", "ANNA MARIA", "UTO",
                TestHost.jpeg(TestHost.cardPicture(60, 80, 10, 10, 40, 60)), 60, 80,
                TestHost.jpeg(TestHost.cardPicture(120, 40, 5, 5, 110, 30)));
    }

    /** The controller listening for tags, as an app's screen sets it up. */
    private NorrilinAndroidMobileSDKController listening(NorrilinAndroidMobileSDKController controller) {
        // NFC must be reported as a system feature and the adapter as enabled before listenNFC is
        // called, or there is no adapter to set up.
        shadowOf(host.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(host);
        shadowOf(adapter).setEnabled(true);
        controller.setNorrilinTagReadingListener(this);
        controller.listenNFC(host, adapter);
        // listenNFC must enable foreground dispatch for the host activity, with a single tech list
        // that contains only IsoDep.
        assertEquals(host, shadowOf(adapter).getEnabledActivity());
        assertArrayEquals(new String[]{IsoDep.class.getName()}, shadowOf(adapter).getTechLists()[0]);
        return controller;
    }

    /** The passport in the field, delivered as the system delivers a discovered tag. */
    private static Intent tagDiscovered() {
        // A mock tag that offers only ISO_DEP, with one empty extras Bundle for that technology.
        // Its IsoDep calls are served by the ChipIsoDep shadow.
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L);
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    @Test
    public void theChipIsReadAndItsDataIsAuthentic() throws Exception {
        NorrilinAndroidMobileSDKController controller = listening(TestHost.behindValidLicence(host));
        controller.readNFCTag(tagDiscovered(), "L898902C3", "740812", "320415");
        assertTrue(TestHost.idleUntil(() -> details != null || failure != null));
        assertNull(failure);
        assertEquals("L898902C3", details.getDocumentNumber());
        assertEquals("ERIKSSON", details.getPrimaryIdentifier());
        assertEquals("UTO", details.getNationality());
        // Both dates come back in month/day/four-digit-year form, not as the six MRZ digits.
        assertEquals("08/12/1974", details.getDateOfBirth());
        assertEquals("04/15/2032", details.getDateOfExpiry());
        // The face width and signature height match the picture sizes stored on the chip.
        assertEquals(60, face.getWidth());
        assertEquals(40, signature.getHeight());
        assertTrue(details.isAuthenticDataGroupHashes());
        assertTrue(details.isAuthenticDocSignature());
    }

    @Test
    public void aChipWithoutItsSecurityObjectIsReadButNotAuthentic() throws Exception {
        ((java.util.Map<?, ?>) TestHost.get(ChipIsoDep.chip, "files")).remove(0x011D);
        NorrilinAndroidMobileSDKController controller = listening(TestHost.behindValidLicence(host));
        controller.readNFCTag(tagDiscovered(), "L898902C3", "740812", "320415");
        assertTrue(TestHost.idleUntil(() -> details != null || failure != null));
        assertNull(failure);
        assertFalse(details.isAuthenticDataGroupHashes());
        assertFalse(details.isAuthenticDocSignature());
        assertNotNull(details.getDocSignerValidity());
    }

    @Test
    public void aWrongDateOfBirthFailsTheRead() throws Exception {
        NorrilinAndroidMobileSDKController controller = listening(TestHost.behindValidLicence(host));
        // A date of birth one digit off from the chip's makes the read end without details.
        controller.readNFCTag(tagDiscovered(), "L898902C3", "740813", "320415");
        assertTrue(TestHost.idleUntil(() -> details != null || failure != null));
        assertNull(details);
    }

    @Test
    public void theRefusedLicenceIsNotAuthorizedToReadChips() throws Exception {
        WebServiceStandIn.start();
        NorrilinAndroidMobileSDKController controller = NorrilinAndroidMobileSDKController.getInstance(host, "KEY-0001");
        assertTrue(TestHost.idleUntil(() -> controller.getValidationState() == TaskState.FINISHED));
        listening(controller).readNFCTag(tagDiscovered(), "L898902C3", "740812", "320415");
        // The failure is checked straight after readNFCTag, without idling, so the refusal must be
        // reported during the call itself.
        assertEquals("Not Authorized to read eChips", failure);
    }
}
