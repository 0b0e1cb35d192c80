/*
 * Holds license and account values as plain mutable fields, each read and written through its own
 * getter and setter, with no checks or conversions. Boolean flags mark whether a document type or
 * feature is allowed, and String fields carry process text and response codes and messages exactly
 * as set. The nested Factory builds a separate copy, so one holder can be changed without
 * affecting another that was copied from it.
 */
package com.norrilin.mobilesdk;

/**
 * A newly constructed instance has every boolean false and every String null until its setters
 * run. Nothing requires a String to be non-null or non-empty.
 */
public class LicenseDetails {
    /**
     * This flag is read through accountStatus(), not through an is- or get-prefixed getter like
     * the other fields.
     */
    private boolean accountStatus;
    private boolean addressVerification;
    private boolean barcodeAllowed;
    /**
     * The class stores this text as given and never parses or validates it. The same holds for the
     * other Processes strings.
     */
    private String barcodeProcesses;
    private String companyName;
    private String customerName;
    private boolean driversLicenseAllowed;
    private String driversLicenseProcesses;
    private String email;
    private boolean insuranceAllowed;
    private String insuranceProcesses;
    /**
     * The field keeps the is prefix, so the field and its getter isLicenseKeyActivated share one
     * name. The setter drops the prefix.
     */
    private boolean isLicenseKeyActivated;
    private boolean passportAllowed;
    /**
     * This field is declared among the passport fields, but its accessors sit at the end of the
     * class. Any field like it must also be added to Factory.clone, or copies lose its value.
     */
    private boolean assureIDAllowed;
    private String passportProcesses;
    private String responseCodeAuthorization;
    private String responseMessageAuthorization;
    private String softwareProvider;
    private String webResponseCode;
    private String webResponseDescription;
    private boolean facialAllowed;


    /**
     * This returns the raw flag. Callers must use this name, since there is no isAccountStatus.
     */
    public boolean accountStatus() {
        return accountStatus;
    }

    public void setAccountStatus(boolean accountStatus) {
        this.accountStatus = accountStatus;
    }

    public boolean isAddressVerification() {
        return addressVerification;
    }

    public void setAddressVerification(boolean addressVerification) {
        this.addressVerification = addressVerification;
    }

    public boolean isBarcodeAllowed() {
        return barcodeAllowed;
    }

    public void setBarcodeAllowed(boolean barcodeAllowed) {
        this.barcodeAllowed = barcodeAllowed;
    }

    public String getBarcodeProcesses() {
        return barcodeProcesses;
    }

    public void setBarcodeProcesses(String barcodeProcesses) {
        this.barcodeProcesses = barcodeProcesses;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public boolean isDriversLicenseAllowed() {
        return driversLicenseAllowed;
    }

    public void setDriversLicenseAllowed(boolean driversLicenseAllowed) {
        this.driversLicenseAllowed = driversLicenseAllowed;
    }

    public String getDriversLicenseProcesses() {
        return driversLicenseProcesses;
    }

    public void setDriversLicenseProcesses(String driversLicenseProcesses) {
        this.driversLicenseProcesses = driversLicenseProcesses;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isInsuranceAllowed() {
        return insuranceAllowed;
    }

    public void setInsuranceAllowed(boolean insuranceAllowed) {
        this.insuranceAllowed = insuranceAllowed;
    }

    public String getInsuranceProcesses() {
        return insuranceProcesses;
    }

    public void setInsuranceProcesses(String insuranceProcesses) {
        this.insuranceProcesses = insuranceProcesses;
    }

    public boolean isLicenseKeyActivated() {
        return isLicenseKeyActivated;
    }

    public void setLicenseKeyActivated(boolean isLicenseKeyActivated) {
        this.isLicenseKeyActivated = isLicenseKeyActivated;
    }

    public boolean isPassportAllowed() {
        return passportAllowed;
    }

    public void setPassportAllowed(boolean passportAllowed) {
        this.passportAllowed = passportAllowed;
    }

    public String getPassportProcesses() {
        return passportProcesses;
    }

    public void setPassportProcesses(String passportProcesses) {
        this.passportProcesses = passportProcesses;
    }

    public String getResponseCodeAuthorization() {
        return responseCodeAuthorization;
    }

    public void setResponseCodeAuthorization(String responseCodeAuthorization) {
        this.responseCodeAuthorization = responseCodeAuthorization;
    }

    public String getResponseMessageAuthorization() {
        return responseMessageAuthorization;
    }

    public void setResponseMessageAuthorization(String responseMessageAuthorization) {
        this.responseMessageAuthorization = responseMessageAuthorization;
    }

    public String getSoftwareProvider() {
        return softwareProvider;
    }

    public void setSoftwareProvider(String softwareProvider) {
        this.softwareProvider = softwareProvider;
    }

    public String getWebResponseCode() {
        return webResponseCode;
    }

    public void setWebResponseCode(String webResponseCode) {
        this.webResponseCode = webResponseCode;
    }

    public String getWebResponseDescription() {
        return webResponseDescription;
    }

    public void setWebResponseDescription(String webResponseDescription) {
        this.webResponseDescription = webResponseDescription;
    }

    public boolean isFacialAllowed() {
        return facialAllowed;
    }

    public void setFacialAllowed(boolean facialAllowed) {
        this.facialAllowed = facialAllowed;
    }

    public boolean isAssureIDAllowed() {
        return assureIDAllowed;
    }

    /**
     * The parameter is named allowed, but it is stored in assureIDAllowed in the same way as the
     * other setters.
     */
    public void setAssureIDAllowed(boolean allowed) {
        this.assureIDAllowed = allowed;
    }
    /**
     * This class reads and writes the private fields directly, because a nested class may access
     * its enclosing class's private members.
     */
    public static class Factory {
        /**
         * A null input returns null. Otherwise the method returns a new instance with all 21
         * fields copied. A field added to the class but not listed here would come back as false
         * or null in the copy.
         */
        public static LicenseDetails clone(LicenseDetails instance){
            LicenseDetails retVal = null;
            if(instance != null){
                retVal = new LicenseDetails();
                // Booleans are copied by value, so a later setter call on either object does not
                // change the other.
                retVal.accountStatus = instance.accountStatus;
                retVal.addressVerification = instance.addressVerification;
                retVal.barcodeAllowed = instance.barcodeAllowed;
                // Strings are copied as references. That still keeps the two objects independent,
                // because a String cannot be modified, and a setter only replaces the reference in
                // one object.
                retVal.barcodeProcesses = instance.barcodeProcesses;
                retVal.companyName = instance.companyName;
                retVal.customerName = instance.customerName;
                retVal.driversLicenseAllowed = instance.driversLicenseAllowed;
                retVal.driversLicenseProcesses = instance.driversLicenseProcesses;
                retVal.email = instance.email;
                retVal.insuranceAllowed = instance.insuranceAllowed;
                retVal.insuranceProcesses = instance.insuranceProcesses;
                retVal.isLicenseKeyActivated = instance.isLicenseKeyActivated;
                retVal.passportAllowed = instance.passportAllowed;
                retVal.passportProcesses = instance.passportProcesses;
                retVal.responseCodeAuthorization = instance.responseCodeAuthorization;
                retVal.responseMessageAuthorization = instance.responseMessageAuthorization;
                retVal.softwareProvider = instance.softwareProvider;
                retVal.webResponseCode = instance.webResponseCode;
                retVal.webResponseDescription = instance.webResponseDescription;
                retVal.facialAllowed = instance.facialAllowed;
                retVal.assureIDAllowed = instance.assureIDAllowed;
            }
            // The result is still null when instance was null, so callers must handle a null
            // result.
            return retVal;
        }
    }
}
