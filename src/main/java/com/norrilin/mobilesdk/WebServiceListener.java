package com.norrilin.mobilesdk;

/**
 * <code>WebServiceListener</code> handles Norrilin Web Service Operations
 * such as validate license key, activate license key and retrieve
 *  data center response.
 */
public interface WebServiceListener {
    /**
     * Gets the parsed card when image processing finishes, for example a PassportCard built from
     * the JSON response.
     */
    void processImageServiceCompleted(Card result);

    void activateLicenseKeyCompleted(LicenseActivationDetails result);

    void validateLicenseKeyCompleted(LicenseDetails result);
}
