/*
 * Holds a driver's license result that arrives as a JSON string, with each key constant bound to a
 * field through Gson's @SerializedName. licenseCardWithJson is the entry point: it parses the
 * string with a Gson instance that has NullStringToEmptyAdapterFactory registered, writes the
 * caller's region onto the result, and decodes each of the four image byte arrays into a Bitmap.
 * Almost everything else is getters over those fields; the only setters are the two for the
 * address flags. A card is filled once by that method and then read.
 */
package com.norrilin.mobilesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norrilin.mobilesdk.util.NullStringToEmptyAdapterFactory;
import com.norrilin.mobilesdk.util.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Instances are meant to come from licenseCardWithJson, since within this class only that method
 * sets region and the four Bitmap fields.
 */
public class DriversLicenseCard extends Card{

    /**
     * Fully qualified class name, used as the tag for both Utils.appendLog calls in
     * licenseCardWithJson.
     */
    private static final String TAG = DriversLicenseCard.class.getName();

    /**
     * JSON keys
     */
    private static final String kDriversCardLicenceIDKey = "Id";
    /**
     * Gson matches these strings against JSON keys case-sensitively, so each one must equal the
     * server's key exactly. Renaming a constant is harmless, but changing its value stops the
     * bound field from being filled.
     */
    private static final String kDriversCardAddressKey = "Address";
    private static final String kDriversCardCityKey = "City";
    private static final String kDriversCardZipKey = "Zip";
    private static final String kDriversCardStateKey = "State";
    private static final String kDriversCardIdCountryKey = "IdCountry";
    private static final String kDriversCardEyeColorKey = "Eyes";
    private static final String kDriversCardHairKey = "Hair";
    private static final String kDriversCardHeightKey = "Height";
    private static final String kDriversCardWeightKey = "Weight";
    private static final String kDriversCardLicenceClassKey = "Class";
    private static final String kDriversCardRestrictionKey = "Restriction";
    private static final String kDriversCardSexKey = "Sex";

    /**
     * The "4"-suffixed date keys are separate from DateOfBirth, IssueDate and ExpirationDate
     * further down. Both sets are kept as unparsed strings, and neither is derived from the other.
     */
    private static final String kDriversCardDateOfBirth4Key = "DateOfBirth4";
    private static final String kDriversCardIssueDate4Key = "IssueDate4";
    private static final String kDriversCardExpirationDate4Key = "ExpirationDate4";
    /**
     * These four image keys fill byte[] fields. licenseCardWithJson then decodes each non-null
     * array into its own Bitmap.
     */
    private static final String kDriversCardFaceImageKey = "FaceImage";
    private static final String kDriversCardSignImageKey = "SignImage";
    private static final String kDriversCardReformtImageKey = "ReformattedImage";
    private static final String kDriversCardReformtImageTwoKey = "ReformattedImageTwo";

    private static final String kDriversCardAddress2Key = "Address2";
    private static final String kDriversCardAddress3Key = "Address3";
    private static final String kDriversCardAddress4Key = "Address4";
    private static final String kDriversCardAddress5Key = "Address5";
    private static final String kDriversCardAddress6Key = "Address6";
    private static final String kDriversCardAuditKey = "Audit";
    private static final String kDriversCardCSCKey = "CSC";
    private static final String kDriversCardCountryShortKey = "CountryShort";
    private static final String kDriversCardCountyKey = "County";
    private static final String kDriversCardDateOfBirthKey = "DateOfBirth";
    private static final String kDriversCardDateOfBirthLocalKey = "DateOfBirthLocal";
    private static final String kDriversCardDocTypeKey = "DocType";
    private static final String kDriversCardEndorsementsKey = "Endorsements";
    private static final String kDriversCardExpirationDateKey = "ExpirationDate";
    private static final String kDriversCardFatherNameKey = "FatherName";
    private static final String kDriversCardFeeKey = "Fee";
    private static final String kDriversCardIsBarcodeReadKey = "IsBarcodeRead";
    private static final String kDriversCardIsIDVerifiedKey = "IsIDVerified";
    private static final String kDriversCardIsOcrReadKey = "IsOcrRead";
    private static final String kDriversCardIssueDateKey = "IssueDate";
    private static final String kDriversCardIssueDateLocalKey = "IssueDateLocal";
    private static final String kDriversCardMotherNameKey = "MotherName";
    private static final String kDriversCardNameLastKey = "NameLast";
    private static final String kDriversCardNameLast1Key = "NameLast1";
    private static final String kDriversCardNameLast2Key = "NameLast2";
    private static final String kDriversCardNameMiddleKey = "NameMiddle";
    private static final String kDriversCardNameSuffixKey = "NameSuffix";
    private static final String kDriversCardNationalityKey = "Nationality";
    private static final String kDriversCardOriginalKey = "Original";
    private static final String kDriversCardPlaceOfBirthKey = "PlaceOfBirth";
    private static final String kDriversCardPlaceOfIssueKey = "PlaceOfIssue";
    private static final String kDriversCardResults2DKey = "Results2D";
    private static final String kDriversCardSigNumKey = "SigNum";
    private static final String kDriversCardSocialSecurityKey = "SocialSecurity";
    private static final String kDriversCardText1Key = "Text1";
    private static final String kDriversCardText2Key = "Text2";
    private static final String kDriversCardText3Key = "Text3";
    private static final String kDriversCardTypeKey = "Type";
    /**
     * Lower-case, unlike the other keys. Because matching is case-sensitive, a JSON key spelled
     * "License" would leave the license field unfilled.
     */
    private static final String kDriversCardLicenseKey = "license";

    private static final String kDriversCardNameFirstKey = "NameFirst";
    private static final String kDriversCardNameFirst_NonMRZKey = "NameFirst_NonMRZ";
    private static final String kDriversCardNameLast_NonMRZKey = "NameLast_NonMRZ";
    private static final String kDriversCardNameMiddle_NonMRZKey = "NameMiddle_NonMRZ";
    private static final String kDriversCardNameSuffix_NonMRZKey = "NameSuffix_NonMRZ";
    /**
     * These two keys bind to primitive booleans, so an absent key reads as false and cannot be
     * told apart from an explicit false.
     */
    private static final String kDriversCardIsAddressVerified = "IsAddressVerified";
    private static final String kDriversCardIsAddressCorrected = "IsAddressCorrected";
    /**
     * Binds to an Integer, so an absent rating stays null rather than becoming 0.
     */
    private static final String kDriversCardDocumentVerificationConfidenceRatingKey = "DocumentVerificationConfidenceRating";


    private static final String kDriversCardTemplateTypeKey = "TemplateType";
    private static final String kDriversCardDocumentDetectedNameKey = "DocumentDetectedName";
    private static final String kDriversCardDocumentDetectedNameShortKey = "DocumentDetectedNameShort";
    private static final String kTransactionId = "TransactionId";
    private static final String kAuthenticationResult = "AuthenticationResult";
    /**
     * Binds to an ArrayList<String>, so the JSON value has to be an array for parsing to succeed.
     */
    private static final String kAuthenticationResultSummaryList = "AuthenticationResultSummary";



    /**
     * Objects properties
     */

    @SerializedName(kAuthenticationResult)
    private String authenticationResult = "";

    /**
     * A value that is not a JSON array makes gson.fromJson throw JsonSyntaxException, and
     * licenseCardWithJson does not catch it.
     */
    @SerializedName(kAuthenticationResultSummaryList)
    private ArrayList<String> authenticationResultSummaryList = new ArrayList<>();

    // region passed in when the card is parsed
    private int region;

    /**
     * Filled from the key "Id", not from a key named after the field.
     */
    @SerializedName(kDriversCardLicenceIDKey)
    private String licenceID = "";

    @SerializedName(kDriversCardAddressKey)
    private String address = "";

    @SerializedName(kDriversCardCityKey)
    private String city = "";

    @SerializedName(kDriversCardZipKey )
    private String zip = "";

    @SerializedName(kDriversCardStateKey)
    private String state = "";

    @SerializedName(kDriversCardIdCountryKey)
    private String idCountry = "";

    @SerializedName(kDriversCardEyeColorKey)
    private String eyeColor = "";

    @SerializedName(kDriversCardHairKey)
    private String hair = "";

    @SerializedName(kDriversCardHeightKey)
    private String height = "";

    @SerializedName(kDriversCardWeightKey)
    private String weight = "";

    @SerializedName(kDriversCardLicenceClassKey)
    private String licenceClass = "";

    @SerializedName(kDriversCardRestrictionKey)
    private String restriction = "";

    @SerializedName(kDriversCardSexKey)
    private String sex = "";

    @SerializedName(kDriversCardDateOfBirth4Key)
    private String dateOfBirth4 = "";

    @SerializedName(kDriversCardIssueDate4Key)
    private String issueDate4 = "";

    @SerializedName(kDriversCardExpirationDate4Key)
    private String expirationDate4 = "";

    @SerializedName(kDriversCardAddress2Key)
    private String address2 = "";

    @SerializedName(kDriversCardAddress3Key)
    private String address3 = "";

    @SerializedName(kDriversCardAddress4Key)
    private String address4 = "";

    @SerializedName(kDriversCardAddress5Key)
    private String address5 = "";

    @SerializedName(kDriversCardAddress6Key)
    private String address6 = "";

    @SerializedName(kDriversCardAuditKey)
    private String audit = "";

    @SerializedName(kDriversCardCSCKey)
    private String CSC = "";

    @SerializedName(kDriversCardCountryShortKey)
    private String countryShort = "";

    @SerializedName(kDriversCardCountyKey)
    private String county = "";

    @SerializedName(kDriversCardDateOfBirthKey)
    private String dateOfBirth = "";

    @SerializedName(kDriversCardDateOfBirthLocalKey)
    private String dateOfBirthLocal = "";

    @SerializedName(kDriversCardDocTypeKey)
    private String docType = "";

    @SerializedName(kDriversCardEndorsementsKey)
    private String endorsements = "";

    @SerializedName(kDriversCardExpirationDateKey)
    private String expirationDate = "";

    @SerializedName(kDriversCardFatherNameKey)
    private String fatherName = "";

    @SerializedName(kDriversCardFeeKey)
    private String fee = "";

    /**
     * Boxed so that a missing key leaves null. The getters further down turn that null into false
     * instead of unboxing it.
     */
    @SerializedName(kDriversCardIsBarcodeReadKey)
    private Boolean isBarcodeRead;

    @SerializedName(kDriversCardIsIDVerifiedKey)
    private Boolean isIDVerified;

    @SerializedName(kDriversCardIsOcrReadKey)
    private Boolean isOcrRead;

    @SerializedName(kDriversCardIssueDateKey)
    private String issueDate = "";

    @SerializedName(kDriversCardIssueDateLocalKey)
    private String issueDateLocal = "";

    @SerializedName(kDriversCardMotherNameKey)
    private String motherName = "";

    @SerializedName(kDriversCardNameLastKey)
    private String nameLast = "";

    @SerializedName(kDriversCardNameLast1Key)
    private String nameLast1 = "";

    @SerializedName(kDriversCardNameLast2Key)
    private String nameLast2 = "";

    @SerializedName(kDriversCardNameMiddleKey)
    private String nameMiddle = "";

    @SerializedName(kDriversCardNameSuffixKey)
    private String nameSuffix = "";

    @SerializedName(kDriversCardNationalityKey)
    private String nationality = "";

    @SerializedName(kDriversCardOriginalKey)
    private String original = "";

    @SerializedName(kDriversCardPlaceOfBirthKey)
    private String placeOfBirth = "";

    @SerializedName(kDriversCardPlaceOfIssueKey)
    private String placeOfIssue = "";

    @SerializedName(kDriversCardResults2DKey)
    private String results2D = "";

    @SerializedName(kDriversCardSigNumKey)
    private String sigNum = "";

    @SerializedName(kDriversCardSocialSecurityKey)
    private String socialSecurity = "";

    @SerializedName(kDriversCardText1Key)
    private String text1 = "";

    @SerializedName(kDriversCardText2Key)
    private String text2 = "";

    @SerializedName(kDriversCardText3Key)
    private String text3 = "";

    @SerializedName(kDriversCardTypeKey)
    private String type = "";

    @SerializedName(kDriversCardLicenseKey)
    private String license = "";

    @SerializedName(kDriversCardNameFirstKey)
    private String nameFirst = "";

    @SerializedName(kDriversCardNameFirst_NonMRZKey)
    private String nameFirst_NonMRZ = "";

    @SerializedName(kDriversCardNameLast_NonMRZKey)
    private String nameLast_NonMRZ = "";

    @SerializedName(kDriversCardNameMiddle_NonMRZKey)
    private String nameMiddle_NonMRZ = "";

    @SerializedName(kDriversCardNameSuffix_NonMRZKey)
    private String nameSuffix_NonMRZ = "";

    @SerializedName(kDriversCardTemplateTypeKey)
    private String templateType = "";

    @SerializedName(kDriversCardDocumentDetectedNameKey)
    private String documentDetectedName = "";

    @SerializedName(kDriversCardDocumentDetectedNameShortKey)
    private String documentDetectedNameShort = "";

    @SerializedName(kTransactionId)
    private String transactionId = "";

    /**
     * Null when the key is absent. licenseCardWithJson relies on that null to skip decoding this
     * image.
     */
    @SerializedName(kDriversCardFaceImageKey)
    private byte[] faceImageByteArray = null ;

    @SerializedName(kDriversCardSignImageKey)
    private byte[] signImageByteArray = null ;

    @SerializedName(kDriversCardReformtImageTwoKey)
    private byte[] reformatImageTwoByteArray = null ;

    @SerializedName(kDriversCardReformtImageKey)
    private byte[] reformatImageByteArray = null ;

    /**
     * Boxed so that an absent key stays null.
     */
    @SerializedName(kDriversCardDocumentVerificationConfidenceRatingKey)
    private Integer documentVerificationConfidenceRating = null;

    /**
     * Filled only by licenseCardWithJson from the matching byte array. It stays null when the
     * bytes are absent or when BitmapFactory cannot decode them.
     */
    private Bitmap faceImage = null;
    private Bitmap signImage = null;
    private Bitmap reformatImage = null;
    private Bitmap reformatImageTwo = null;

    /**
     * Read from JSON at parse time; setAddressVerified can overwrite it afterwards without any
     * check.
     */
    @SerializedName(kDriversCardIsAddressVerified)
    private boolean isAddressVerified;

    @SerializedName(kDriversCardIsAddressCorrected)
    private boolean isAddressCorrected;

    public boolean isAddressVerified() {
        return isAddressVerified;
    }

    public void setAddressVerified(boolean addressVerified) {
        isAddressVerified = addressVerified;
    }

    public String getAuthenticationResult() {
        return authenticationResult;
    }

    /**
     * Returns the card's own list, not a copy, so changes a caller makes to it show up in later
     * calls.
     */
    public ArrayList<String> getAuthenticationResultSummaryList() {
        return authenticationResultSummaryList;
    }

    /**
     * Holds the regionCard value passed to licenseCardWithJson. It stays 0 on a card built any
     * other way, since there is no setter.
     */
    public int getRegion() {
        return this.region;
    }

    public String getLicenceID() {
        return licenceID;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getZip() {
        return zip;
    }

    public String getState() {
        return state;
    }

    public String getIdCountry() {
        return idCountry;
    }

    public String getEyeColor() {
        return eyeColor;
    }

    public String getHair() {
        return hair;
    }

    public String getHeight() {
        return height;
    }

    public String getWeight() {
        return weight;
    }

    public String getLicenceClass() {
        return licenceClass;
    }

    public String getRestriction() {
        return restriction;
    }

    public String getSex() {
        return sex;
    }

    /**
     * Read straight from its own key. It is not computed from getDateOfBirth, and the two can
     * differ or one can be empty.
     */
    public String getDateOfBirth4() {
        return dateOfBirth4;
    }

    public String getIssueDate4() {
        return issueDate4;
    }

    public String getExpirationDate4() {
        return expirationDate4;
    }

    public String getAddress2() {
        return address2;
    }

    public String getAddress3() {
        return address3;
    }

    public String getAddress4() {
        return address4;
    }

    public String getAddress5() {
        return address5;
    }

    public String getAddress6() {
        return address6;
    }

    public String getAudit() {
        return audit;
    }

    public String getCSC() {
        return CSC;
    }

    public String getCountryShort() {
        return countryShort;
    }

    public String getCounty() {
        return county;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getDateOfBirthLocal() {
        return dateOfBirthLocal;
    }

    public String getDocType() {
        return docType;
    }

    public String getEndorsements() {
        return endorsements;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getFatherName() {
        return fatherName;
    }

    public String getFee() {
        return fee;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public String getIssueDateLocal() {
        return issueDateLocal;
    }

    public String getMotherName() {
        return motherName;
    }

    public String getNameLast() {
        return nameLast;
    }

    public String getNameLast1() {
        return nameLast1;
    }

    public String getNameLast2() {
        return nameLast2;
    }

    public String getNameMiddle() {
        return nameMiddle;
    }

    public String getNameSuffix() {
        return nameSuffix;
    }

    public String getNationality() {
        return nationality;
    }

    public String getOriginal() {
        return original;
    }

    public String getPlaceOfBirth() {
        return placeOfBirth;
    }

    public String getPlaceOfIssue() {
        return placeOfIssue;
    }

    public String getResults2D() {
        return results2D;
    }

    public String getSigNum() {
        return sigNum;
    }

    public String getSocialSecurity() {
        return socialSecurity;
    }

    public String getText1() {
        return text1;
    }

    public String getText2() {
        return text2;
    }

    public String getText3() {
        return text3;
    }

    public String getType() {
        return type;
    }

    public String getLicense() {
        return license;
    }

    public String getNameFirst() {
        return nameFirst;
    }

    /**
     * Each _NonMRZ getter returns its own key's value, independent of the plain name getters.
     * Nothing in this class chooses between the two sets.
     */
    public String getNameFirst_NonMRZ() {
        return nameFirst_NonMRZ;
    }

    public String getNameLast_NonMRZ() {
        return nameLast_NonMRZ;
    }

    public String getNameMiddle_NonMRZ() {
        return nameMiddle_NonMRZ;
    }

    public String getNameSuffix_NonMRZ() {
        return nameSuffix_NonMRZ;
    }

    public String getDocumentDetectedName() {
        return documentDetectedName;
    }

    public String getDocumentDetectedNameShort() {
        return documentDetectedNameShort;
    }

    public String getTemplateType() {
        return templateType;
    }

    /**
     * False when the JSON had no IsBarcodeRead key. The same applies to the two getters below.
     */
    public boolean getIsBarcodeRead() {
        return isBarcodeRead != null && isBarcodeRead;
    }

    public boolean getIsIDVerified() {
        return isIDVerified != null && isIDVerified;
    }

    public boolean getIsOcrRead() {
        return isOcrRead != null && isOcrRead;
    }

    /**
     * Null when FaceImage was missing or its bytes did not decode. In the second case
     * getFaceImageByteArray still returns the raw bytes.
     */
    public Bitmap getFaceImage() {
        return faceImage;
    }

    public Bitmap getSignImage() {
        return signImage;
    }

    public Bitmap getReformatImage() {
        return reformatImage;
    }

    /**
     * Returns the array held by the card, not a copy, so writing into it changes this card's bytes
     * but not the already decoded Bitmap.
     */
    public byte[] getFaceImageByteArray() {
        return faceImageByteArray;
    }

    public byte[] getReformatImageByteArray() {
        return reformatImageByteArray;
    }

    public byte[] getReformatImageTwoByteArray() {
        return reformatImageTwoByteArray;
    }

    public byte[] getSignImageByteArray() {
        return signImageByteArray;
    }

    public Bitmap getReformatImageTwo() {
        return reformatImageTwo;
    }

    public String getTransactionId() {
        return transactionId;
    }



    /**
     * Builds a card from the server's JSON result, or null when sResult is empty (Gson returns null
     * for empty input). Missing keys keep the field defaults declared above.
     */
    public static DriversLicenseCard licenseCardWithJson(String sResult, int regionCard){
        Utils.appendLog(TAG, "public static DRIVERS_LICENSE CSSNLicenseCardWithJson(String sResult)");
        // Logs only the input length, counting null as 0, so building the log message cannot throw
        // on null input.
        Utils.appendLog(TAG, "sResult length=" + (sResult == null ? 0 : sResult.length()));

        // A new Gson is built on every call. Gson consults registered factories before its
        // built-in adapters, so any type NullStringToEmptyAdapterFactory handles is read through
        // its adapters.
        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(new NullStringToEmptyAdapterFactory<>())
                .create();
        // A null sResult also yields null here. Malformed JSON or a value of the wrong type throws
        // JsonSyntaxException, which propagates to the caller.
        DriversLicenseCard retVal= gson.fromJson(sResult, DriversLicenseCard.class);
        if (retVal == null)
            return null;
        // Assigned after parsing, so it replaces any value Gson may have read into region from a
        // JSON key named "region".
        retVal.region=regionCard;

        // Decoding runs on the calling thread at full size, with no BitmapFactory.Options.
        // decodeByteArray returns null for bytes that are not a decodable image, so a non-null
        // array can still leave the Bitmap null.
        if(retVal.faceImageByteArray!=null){
            retVal.faceImage = BitmapFactory.decodeByteArray(retVal.faceImageByteArray, 0, retVal.faceImageByteArray.length);
        }
        if(retVal.signImageByteArray!=null){
            retVal.signImage = BitmapFactory.decodeByteArray(retVal.signImageByteArray, 0, retVal.signImageByteArray.length);
        }
        // The two reformatted images are checked and decoded independently, so either one can be
        // present without the other.
        if(retVal.reformatImageByteArray!=null){
            retVal.reformatImage = BitmapFactory.decodeByteArray(retVal.reformatImageByteArray, 0, retVal.reformatImageByteArray.length);
        }
        if(retVal.reformatImageTwoByteArray!=null){
            retVal.reformatImageTwo = BitmapFactory.decodeByteArray(retVal.reformatImageTwoByteArray, 0, retVal.reformatImageTwoByteArray.length);
        }

        return retVal;
    }

    /**
     * Returns false for every card, whatever its fields hold. A parsed card whose fields are all
     * defaults still counts as non-empty, unlike FacialData, whose isEmpty checks a field.
     */
    @Override
    public boolean isEmpty() {

        return false;
    }

    public boolean isAddressCorrected() {
        return isAddressCorrected;
    }

    /**
     * Changes only the in-memory flag; nothing in this class re-serializes the card or rechecks
     * the address.
     */
    public void setAddressCorrected(boolean addressCorrected) {
        isAddressCorrected = addressCorrected;
    }

    /**
     * May return null, so unboxing the result into an int without a null check throws
     * NullPointerException.
     */
    public Integer getDocumentVerificationConfidenceRating() {
        return documentVerificationConfidenceRating;
    }
}
