/*
 * Robolectric tests of the controller's location features. Each test grants (or withholds) the
 * fine-location permission, enables a network location provider and scripts the shadow Geocoder's
 * answer. It then delivers a simulated location and runs the main looper. The tests cover the
 * device-place getters, the permission request made when the permission is missing, and the
 * location result codes on a processed driver's licence, both under a valid licence and under the
 * refused key.
 */
package com.norrilin.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.norrilin.stubs.WebServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * Barcode text passed to callProcessImageServices by every processing call in these tests.
     */
    private static final String AAMVA = "@\nANSI 636014080102DL00410288ZC03290024DLDAQD1234562\n"
            + "DCSPUBLIC\nDACJOHN\nDAISPRINGFIELD\nDAJIL\nDAK627010000\nDCGUSA\n";

    private Activity host;
    /**
     * Receives the processed card through the web service listener, and the tests poll its card
     * field until it is set.
     */
    private final TestHost.Recorder recorder = new TestHost.Recorder();

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // location() builds its fixes for NETWORK_PROVIDER, so that provider must be enabled for
        // the simulated fixes to be delivered.
        shadowOf(locationManagerOf(host)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private static LocationManager locationManagerOf(Activity activity) {
        return activity.getSystemService(LocationManager.class);
    }

    private static Address address(String city, String zip, String line) {
        Address address = new Address(Locale.US);
        address.setCountryName("United States");
        address.setCountryCode("US");
        address.setAdminArea("Illinois");
        address.setLocality(city);
        address.setSubLocality("Downtown");
        address.setPostalCode(zip);
        address.setAddressLine(0, line);
        return address;
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so each fix
        // carries current times rather than zero.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Tracking on behind a valid licence, the geocoder answering with the given address. */
    private NorrilinAndroidMobileSDKController tracking(Address answer) throws Exception {
        // The permission is granted before enableLocationAuthentication;
        // aMissingPermissionIsRequested covers the opposite order.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NorrilinAndroidMobileSDKController controller = TestHost.behindValidLicence(host);
        controller.enableLocationAuthentication(host);
        // The Geocoder is read from the controller's private field, so its answer can only be
        // scripted after enableLocationAuthentication. It must also be scripted before the fix
        // arrives.
        shadowOf((Geocoder) TestHost.get(controller, "geocoder")).setFromLocation(Collections.singletonList(answer));
        shadowOf(locationManagerOf(host)).simulateLocation(location(39.80, -89.64));
        // Idling runs the work queued on the main looper, so the geocoded place is in place before
        // the caller reads the getters.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private DriversLicenseCard processLicence(NorrilinAndroidMobileSDKController controller) throws Exception {
        WebServiceStandIn.start();
        WebServiceStandIn.setAuthorized(true);
        controller.setWebServiceListener(recorder);
        ProcessImageRequestOptions options = ProcessImageRequestOptions.getInstance();
        controller.callProcessImageServices(TestHost.cardPicture(320, 204, 10, 10, 300, 184), null, AAMVA, host, options);
        // idleUntil returns false if the recorder never gets a card, and the assertion then fails.
        assertTrue(TestHost.idleUntil(() -> recorder.card != null));
        return (DriversLicenseCard) recorder.card;
    }

    @Test
    public void theGettersAnswerFromTheGeocodedPositionAndFollowItsChanges() throws Exception {
        NorrilinAndroidMobileSDKController controller = tracking(address("Springfield", "62701", "12 Main St, Springfield, IL 62701, USA"));
        assertEquals("United States", controller.getDeviceCountryName());
        assertEquals("US", controller.getDeviceCountryCode());
        assertEquals("Springfield", controller.getDeviceCity());
        assertEquals("Downtown", controller.getDeviceArea());
        assertEquals("62701", controller.getDeviceZipCode());
        assertEquals("12 Main St, Springfield, IL 62701, USA", controller.getDeviceAddress());

        shadowOf((Geocoder) TestHost.get(controller, "geocoder")).setFromLocation(
                Collections.singletonList(address("Chicago", "60601", "1 State St, Chicago, IL 60601, USA")));
        // The looper clock is moved on six minutes before the second fix, and only after that are
        // the getters expected to report Chicago.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        shadowOf(locationManagerOf(host)).simulateLocation(location(41.88, -87.63));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Chicago", controller.getDeviceCity());
    }

    @Test
    public void theUsStateIsTheTwoLettersBeforeUsa() throws Exception {
        // The line has a leading space and no commas. The expected state is IL, the token just
        // before ZIP and USA.
        NorrilinAndroidMobileSDKController controller = tracking(address("Springfield", "62701", " 12 MAIN ST SPRINGFIELD IL 62701 USA"));
        assertEquals("IL", controller.getDeviceState());
    }

    @Test
    public void aMissingPermissionIsRequested() throws Exception {
        NorrilinAndroidMobileSDKController controller = TestHost.behindValidLicence(host);
        controller.enableLocationAuthentication(host);
        // Without the permission, a permission request with code 200 is expected, and no place is
        // known afterwards.
        assertEquals(200, shadowOf(host).getLastRequestedPermission().requestCode);
        assertNull(controller.getDeviceCity());
    }

    @Test
    public void aProcessedLicenceComparesItsPlaceWithTheDevice() throws Exception {
        NorrilinAndroidMobileSDKController controller = tracking(address("Springfield", "62701", "12 MAIN ST SPRINGFIELD IL 62701 USA"));
        DriversLicenseCard card = processLicence(controller);
        // With the device geocoded to the same city, ZIP and state, those three results are
        // expected to be 1, while the country result is expected to be 0.
        assertEquals(1, card.idLocationZipcodeTestResult);
        assertEquals(1, card.idLocationCityTestResult);
        assertEquals(1, card.idLocationStateTestResult);
        assertEquals(0, card.idLocationCountryTestResult);
    }

    @Test
    public void underTheRefusedLicenceNothingIsTracked() throws Exception {
        WebServiceStandIn.start();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NorrilinAndroidMobileSDKController controller = NorrilinAndroidMobileSDKController.getInstance(host, "KEY-0001");
        // Validation of the refused key is allowed to finish before tracking is enabled. Even with
        // the permission granted and a fix delivered, no place is then recorded.
        assertTrue(TestHost.idleUntil(() -> controller.getValidationState() == TaskState.FINISHED));
        controller.enableLocationAuthentication(host);
        shadowOf(locationManagerOf(host)).simulateLocation(location(39.80, -89.64));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.getDeviceCity());
        assertNull(controller.getDeviceCountryCode());
        DriversLicenseCard card = processLicence(controller);
        assertEquals(2, card.idLocationZipcodeTestResult);
        assertEquals(2, card.idLocationCityTestResult);
        assertEquals(2, card.idLocationStateTestResult);
        assertEquals(2, card.idLocationCountryTestResult);
    }
}
