package com.norrilin.mobilesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norrilin.mobilesdk.util.Utils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * <code>PassportCard</code> is the class implementation for all Passport related information from Data Center Response
 * 
 *
 * 
 */
public class PassportCard extends Card {

    /**
     * These key names repeat the SerializedName values below; if a JSON key changes, both places
     * need updating or the constant falls out of step with what Gson reads.
     */
    private static final String kCardNameFirstKey = "NameFirst";
    private static final String kCardNameMiddleKey = "NameMiddle";
    private static final String kCardNameLastKey = "NameLast";
    private static final String kCardPersonalNumberKey = "PersonalNumber";
    private static final String kCardPassportNumberKey = "PassportNumber";
    private static final String kCardSexKey = "Sex";

    private static final String kCardDateOfBirthKey = "DateOfBirth";
    private static final String kCardIssueDateKey = "IssueDate";
    private static final String kCardExpirationDateKey = "ExpirationDate";
    private static final String kCardDateOfBirth4Key = "DateOfBirth4";
    private static final String kCardIssueDate4Key = "IssueDate4";
    private static final String kCardExpirationDate4Key = "ExpirationDate4";

    private static final String kCardNationalityKey = "Nationality";
    private static final String kCardCountryKey = "Country";
    private static final String kCardNationalityLongKey = "NationalityLong";
    private static final String kCardCountryLongKey = "CountryLong";
    private static final String kCardEnd_POBKey = "End_POB";
    private static final String kCardAddress2Key = "Address2";
    private static final String kCardAddress3Key = "Address3";
    private static final String kCardFaceImageKey = "FaceImage";
    private static final String kCardSignImageKey = "SignImage";
    private static final String kCardReformattedImageKey = "ReformattedImage";
    private static final String kTransactionId = "TransactionId";

    private static final String kCardNameFirst_NonMRZKey = "NameFirst_NonMRZ";
    private static final String kCardNameLast_NonMRZKey = "NameLast_NonMRZ";

    private static final String kAuthenticationResult ="AuthenticationResult";
    private static final String kAuthenticationResultSummaryList ="AuthenticationResultSummary";
    private static final String TAG = PassportCard.class.getName();

    /**
     * Gson fills these fields from the data center JSON by the names given; a key missing from the
     * response leaves the field null.
     */
    @SerializedName("NameFirst")
    private String nameFirst;
    @SerializedName("NameMiddle")
    private String nameMiddle;
    @SerializedName("NameLast")
    private String nameLast;
    @SerializedName("PersonalNumber")
    private String personalNumber;
    @SerializedName("PassportNumber")
    private String passportNumber;
    @SerializedName("Sex")
    private String sex;

    @SerializedName("DateOfBirth")
    private String dateOfBirth;
    @SerializedName("IssueDate")
    private String issueDate;
    @SerializedName("ExpirationDate")
    private String expirationDate;
    @SerializedName("DateOfBirth4")
    private String dateOfBirth4;
    @SerializedName("IssueDate4")
    private String issueDate4;
    @SerializedName("ExpirationDate4")
    private String expirationDate4;

    @SerializedName("Nationality")
    private String nationality;
    @SerializedName("Country")
    private String country;
    @SerializedName("NationalityLong")
    private String nationalityLong;
    @SerializedName("CountryLong")
    private String countryLong;
    @SerializedName("End_POB")
    private String end_POB;
    @SerializedName("Address2")
    private String address2;
    @SerializedName("Address3")
    private String address3;
    /**
     * Defaults to empty rather than null; Gson keeps this value only when the key is absent, and
     * an explicit JSON null overwrites it.
     */
    @SerializedName("AuthenticationResult")
    private String authenticationResult = "";
    /**
     * Starts as an empty list so callers can iterate without a null check when the response has no
     * summary, unless the JSON sets it to null.
     */
    @SerializedName("AuthenticationResultSummary")
    private ArrayList<String> authenticationResultSummaryList = new ArrayList<>();
    /**
     * Gson reads these image fields as JSON arrays of numbers, not as encoded strings; the
     * matching Bitmap fields are built from them after parsing.
     */
    @SerializedName("FaceImage")
    private byte[] faceImageByteArray;
    @SerializedName("SignImage")
    private byte[] signImageByteArray;
    @SerializedName("ReformattedImage")
    private byte[] reformattedImageByteArray;
    @SerializedName("TransactionId")
    private String transactionId;

    @SerializedName("NameFirst_NonMRZ")
    private String nameFirst_NonMRZ;
    @SerializedName("NameLast_NonMRZ")
    private String nameLast_NonMRZ;

    /**
     * Not annotated, so Gson leaves these null; NorrilinPassportCardWithJson fills them by decoding
     * the byte arrays.
     */
    private Bitmap  faceImage;
    private Bitmap  signImage;
    private Bitmap  reformattedImage;

    public void setAddress2(String address2){this.address2=address2;}
    public void setAddress3(String address3){this.address3=address3;}
    public void setCountry(String country){this.country=country;}
    public void setCountryLong(String countryLong){this.countryLong=countryLong;}
    public void setDateOfBirth(String dateOfBirth){this.dateOfBirth=dateOfBirth;}
    public void setDateOfBirth4(String dateOfBirth4){this.dateOfBirth4=dateOfBirth4;}
    public void setEnd_POB(String end_POB){this.end_POB=end_POB;}
    public void setExpirationDate(String expirationDate){this.expirationDate=expirationDate;}
    public void setExpirationDate4(String expirationDate4){this.expirationDate4=expirationDate4;}
    public void setFaceImage(Bitmap faceImage){this.faceImage=faceImage;}
    public void setIssueDate(String issueDate){this.issueDate=issueDate;}
    public void setIssueDate4(String issueDate4){this.issueDate4=issueDate4;}
    public void setNameFirst(String nameFirst){this.nameFirst=nameFirst;}
    public void setNameFirst_NonMRZ(String nameFirst_NonMRZ){this.nameFirst_NonMRZ=nameFirst_NonMRZ;}
    public void setNameLast(String nameLast){this.nameLast=nameLast;}
    public void setNameLast_NonMRZ(String nameLast_NonMRZ){this.nameLast_NonMRZ=nameLast_NonMRZ;}
    public void setNameMiddle(String nameMiddle){this.nameMiddle=nameMiddle;}
    public void setNationality(String nationality){this.nationality=nationality;}
    public void setNationalityLong(String nationalityLong){this.nationalityLong=nationalityLong;}
    public void setPassportNumber(String passportNumber){this.passportNumber=passportNumber;}
    public void setPersonalNumber(String personalNumber){this.personalNumber=personalNumber;}
    public void setReformattedImage(Bitmap reformattedImage){this.reformattedImage=reformattedImage;}
    public void setSex(String sex){this.sex=sex;}
    public void setSignImage(Bitmap signImage){this.signImage=signImage;}
    /**
     * Passing null here replaces the default empty string, so getAuthenticationResult may then
     * return null.
     */
    public void setAuthenticationResult(String authResult){this.authenticationResult=authResult;}
    /**
     * The list is stored as given, not copied, so later changes by the caller show through the
     * getter.
     */
    public void setAuthenticationResultSummaryList(ArrayList<String> summaryList){this.authenticationResultSummaryList=summaryList;}


    /**
     * Get the authentication Result
     * @return
     */
    public String getAuthenticationResult(){return authenticationResult;}

    /**
     * Get the authentication Result Summary Object
     * @return
     */
    public  ArrayList<String> getAuthenticationResultSummaryList(){return authenticationResultSummaryList;}

    /**
     * Get the Address 2 part of the card
     * @return
     */
    public String getAddress2() { return address2; }


    /**
     * Get the Address 3 part of the card
     * @return
     */
    public String getAddress3() { return address3; }

    /**
     * Get the follow country of the card
     * @return
     */
    public String getCountry() { return country; }

    /**
     * Get the long country of the card
     * @return
     */
    public String getCountryLong() { return countryLong; }

    /**
     * Get the date of birth of the card
     * @return
     */
    public String getDateOfBirth() { return dateOfBirth; }

    /**
     * Get the date of birth 4 of the card
     * @return
     */
    public String getDateOfBirth4() { return dateOfBirth4; }

    /**
     * Get the End Place of Birth of the card
     * @return
     */
    public String getEnd_POB() { return end_POB; }

    /**
     * Get the expiration Date of the card
     * @return
     */
    public String getExpirationDate() { return expirationDate; }

    /**
     * Get the Expiration Date 4 of the card
     * @return
     */
    public String getExpirationDate4() { return expirationDate4; }

    /**
     * Get the Face Image of the card
     * @return
     */
    public Bitmap getFaceImage() { return faceImage; }

    /**
     * Get the Issue Date of the card
     * @return
     */
    public String getIssueDate() { return issueDate; }

    /**
     * Get the Issue Date 4 of the card
     * @return
     */
    public String getIssueDate4() { return issueDate4; }

    /**
     * Get the Name First of the card
     * @return
     */
    public String getNameFirst() { return nameFirst; }

    /**
     * Get the Name first on the non MRZ part of the card
     * @return
     */
    public String getNameFirst_NonMRZ() { return nameFirst_NonMRZ; }

    /**
     * Get the Name Last of the card
     * @return
     */
    public String getNameLast() { return nameLast; }

    /**
     * Get the Name last on the non MRZ part of the card
     * @return
     */
    public String getNameLast_NonMRZ() { return nameLast_NonMRZ; }

    /**
     * Get the Name Middle of the card
     * @return
     */
    public String getNameMiddle() { return nameMiddle; }

    /**
     * Get the follow Nationality of the card
     * @return
     */
    public String getNationality() { return nationality; }

    /**
     * Get the Long Nationality of the card
     * @return
     */
    public String getNationalityLong() { return nationalityLong; }

    /**
     * Get the follow Passport Number of the card
     * @return
     */
    public String getPassportNumber() { return passportNumber; }

    /**
     * Get the follow Personal Number of the card
     * @return
     */
    public String getPersonalNumber() { return personalNumber; }

    /**
     * Get the Reformatted Image of the card
     * @return
     */
    public Bitmap getReformattedImage() { return reformattedImage; }

    /**
     * Get the follow Sex of the card
     * @return
     */
    public String getSex() { return sex; }
    /**
     * Get the Transaction ID sent by norrilin data center
     * @return
     */
    public String getTransactionId() { return this.transactionId;}

    /**
     * Get the follow Signed Image of the card
     * @return
     */
    public Bitmap getSignImage() { return signImage;}

    /**
     * Get the Face Image as a byte array.
     * @return
     */
    public byte[] getFaceImageByteArray() {
        // Returns the array itself, so changes by the caller alter this card's data; the decoded
        // Bitmap is not rebuilt.
        return faceImageByteArray;
    }
    /**
     * Get the Reformatted Image as a byte array.
     * @return
     */
    public byte[] getReformattedImageByteArray() {
        return reformattedImageByteArray;
    }
    /**
     * Get the Sign Image as a byte array.
     * @return
     */
    public byte[] getSignImageByteArray() {
        return signImageByteArray;
    }

    /**
     * Parses a data center JSON response into a card and decodes any image bytes into Bitmaps. Only
     * the response's length is written to the log; an empty or null response gives null.
     */
    public static PassportCard NorrilinPassportCardWithJson(String sResult)
    {
        Utils.appendLog(TAG,"public static PASSPORT AcuanPassportCardWithJson(String sResult)");
        Utils.appendLog(TAG,"sResult length="+(sResult == null ? 0 : sResult.length()));
        Gson gson = new Gson();
        // Gson returns null for an empty or null input string; there is no card then.
        PassportCard retVal = gson.fromJson(sResult, PassportCard.class);
        if (retVal == null)
            return null;
        // Each image is decoded only when its bytes are present; BitmapFactory returns null for
        // data it cannot decode, so an image getter may return null even when its byte array is
        // set.
        if (retVal.faceImageByteArray != null)
            retVal.faceImage = BitmapFactory.decodeByteArray(retVal.faceImageByteArray, 0, retVal.faceImageByteArray.length);
        if (retVal.reformattedImageByteArray != null)
            retVal.reformattedImage = BitmapFactory.decodeByteArray(retVal.reformattedImageByteArray, 0, retVal.reformattedImageByteArray.length);
        if(retVal.signImageByteArray != null)
            retVal.signImage = BitmapFactory.decodeByteArray(retVal.signImageByteArray, 0, retVal.signImageByteArray.length);
        return retVal;

    }
    /**
     * The card counts as empty when there is no first name at all, or when the first name is empty
     * and the passport number is null or empty. A card with a first name but no passport number is
     * not empty.
     */
    @Override
    public boolean isEmpty()
    {
        return (this.nameFirst==null || (this.nameFirst.isEmpty()
                && (this.passportNumber==null || this.passportNumber.isEmpty())));
    }

}
