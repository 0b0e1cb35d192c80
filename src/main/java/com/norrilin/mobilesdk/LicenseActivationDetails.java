/*
 * Plain holder for the outcome of a license key activation request: a web response code and
 * description, the activated flag, and a text description of that flag. It can be built empty and
 * then filled through setters, or filled at once through the four-argument constructor. Nothing is
 * validated, so each field holds exactly what was passed in.
 */
package com.norrilin.mobilesdk;

public class LicenseActivationDetails{
    private String webResponseDescription;
    private String isLicenseKeyActivatedDescscription;
    private int  webResponseCode;
    private boolean isLicenseKeyActivated;

    /**
     * Leaves both strings null, the code 0 and the flag false until the setters are called.
     */
    public LicenseActivationDetails(){}

    public LicenseActivationDetails(String webResponseDescription, String isLicenseKeyActivatedDescscription,
                                    int webResponseCode, boolean isLicenseKeyActivated){
        this.webResponseDescription = webResponseDescription;
        this.isLicenseKeyActivatedDescscription =isLicenseKeyActivatedDescscription;
        this.webResponseCode = webResponseCode;
        this.isLicenseKeyActivated = isLicenseKeyActivated;

    }


    public String getWebResponseDescription() {
        return webResponseDescription;
    }

    public void setWebResponseDescription(String webResponseDescription) {
        this.webResponseDescription = webResponseDescription;
    }

    public String getIsLicenseKeyActivatedDescscription() {
        return isLicenseKeyActivatedDescscription;
    }

    public void setIsLicenseKeyActivatedDescscription(String isLicenseKeyActivatedDescscription) {
        this.isLicenseKeyActivatedDescscription = isLicenseKeyActivatedDescscription;
    }

    public int getWebResponseCode() {
        return webResponseCode;
    }

    public void setWebResponseCode(int webResponseCode) {
        this.webResponseCode = webResponseCode;
    }

    public boolean isIsLicenseKeyActivated() {
        return isLicenseKeyActivated;
    }

    public void setIsLicenseKeyActivated(boolean isLicenseKeyActivated) {
        this.isLicenseKeyActivated = isLicenseKeyActivated;
    }
}
