/*
 * Holds the member and plan data of a medical card as raw strings plus up to two Bitmaps, and
 * builds such a card from a JSON response string. NorrilinMedicalCardWithJson reads each scalar
 * key with getString, turns two image byte arrays into Bitmaps, then folds the optional address,
 * telephone, email, web and plan-code arrays into comma-joined strings. The parser writes the
 * private fields directly, so parsed cards and cards filled through the setters hold the same
 * state, except transactionId, which only the parser can set. isEmpty, overriding Card, judges
 * emptiness from firstName and memberId alone.
 */
package com.norrilin.mobilesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norrilin.mobilesdk.util.ManageApp;
import com.norrilin.mobilesdk.util.Utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * class MedicalCard : Card
 */
public class MedicalCard extends Card{

	/**
	 * Log tag passed to Utils.appendLog for every message in this class; it is the fully qualified
	 * class name.
	 */
	private static final String TAG = MedicalCard.class.getName();

	/**
	 * JSON keys read by NorrilinMedicalCardWithJson with getString. A missing key makes getString
	 * throw, which aborts every later assignment in the parse.
	 */
	private static final String kCardCopayErKey = "CopayEr";
	private static final String kCardCopayOvKey = "CopayOv";
	private static final String kCardCopaySpKey = "CopaySp";
	private static final String kCardCopayUcKey = "CopayUc";
	private static final String kCardCoverageKey = "Coverage";
	private static final String kCardContractCodeKey = "ContractCode";
	private static final String kCardDateOfBirthKey = "DateOfBirth";
	private static final String kCardDeductibleKey = "Deductible";
	private static final String kCardEffectiveDateKey = "EffectiveDate";
	private static final String kCardEmployerKey = "Employer";
	private static final String kCardExpirationDateKey = "ExpirationDate";
	private static final String kCardFirstNameKey = "FirstName";
	private static final String kCardGroupNameKey = "GroupName";
	private static final String kCardGroupNumberKey = "GroupNumber";
	private static final String kCardIssuerNumberKey = "IssuerNumber";
	private static final String kCardLastNameKey = "LastName";
	private static final String kCardMemberIdKey = "MemberId";
	private static final String kCardMemberNameKey = "MemberName";
	private static final String kCardMiddlenameKey = "MiddleName";
	private static final String kCardNamePrefixKey = "NamePrefix";
	private static final String kCardNameSuffixKey = "NameSuffix";
	private static final String kCardOtherKey = "Other";
	private static final String kCardPayerIdKey = "PayerId";
	private static final String kCardPlanAdminKey = "PlanAdmin";
	private static final String kCardPlanProviderKey = "PlanProvider";
	private static final String kCardPlanTypeKey = "PlanType";
	/**
	 * Image keys are not read with getString; their values go through ManageApp.jsonarrayTobyte to
	 * become byte arrays.
	 */
	private static final String kCardReformattedImageKey = "ReformattedImage";
	private static final String kCardRxBinKey = "RxBin";
	private static final String kCardRxGroupKey = "RxGroup";
	private static final String kCardRxIdKey = "RxId";
	private static final String kCardRxPcnKey = "RxPcn";
	private static final String kCardReformattedImageTwoKey = "ReformattedImageTwo";

	/**
	 * Keys of optional arrays of objects; the entries of each array are merged into one
	 * comma-separated field rather than kept as a list.
	 */
	private static final String kCardListAddressKey = "ListAddress";
	private static final String kCardListEmailkey = "ListEmail";
	private static final String kCardListPhoneKey = "ListTelephone";
	private static final String kCardListWebKey = "ListWeb";

	/**
	 * The array under this key feeds planCode, taking only the "Value" member of each entry.
	 */
	private static final String kCardListPlanCodeWebKey = "ListPlanCode";

	/**
	 * Member names looked up inside each ListAddress entry; any other member of an entry is
	 * ignored.
	 */
	private static final String kCardFullAddressKey = "FullAddress";
	private static final String kCardStateKey = "State";
	private static final String kCardStreetKey = "Street";
	private static final String kCardZipKey = "Zip";
	private static final String kCardCityKey = "City";

	/**
	 * Read like the scalar card keys but stored in transactionId, which has no setter.
	 */
	private static final String kTransactionId = "TransactionId";
	
	/**
	 * Empty constructor; NorrilinMedicalCardWithJson assigns the fields directly rather than through
	 * the setters.
	 */
	public MedicalCard(){

	}

	/**
	 * Card values are kept as the raw strings from the response; nothing in this class parses
	 * amounts or dates.
	 */
	private String copayEr;
	private String copayOv;
	private String copaySp;
	private String copayUc;

	private String coverage;
	private String contractCode;

	private String dateOfBirth;

	private String deductible;
	private String effectiveDate;
	private String employer;
	private String expirationDate;
	private String firstName;

	private String groupName;
	private String groupNumber;
	private String issuerNumber;
	private String lastName;
	private String memberId;
	private String memberName;
	private String middlename;

	private String namePrefix;
	private String nameSuffix;

	private String other;

	private String payerId;
	private String planAdmin;
	private String planProvider;
	private String planType;
	/**
	 * Decoded from the ReformattedImage bytes; null when no bytes came back or BitmapFactory could
	 * not decode them.
	 */
	private Bitmap reformattedImage;

	private String rxBin;
	private String rxGroup;
	private String rxId;
    private String rxPcn;
   
    /**
     * Decoded only when ReformattedImageTwo is present and not JSON null; otherwise left null.
     */
    private Bitmap reformattedImageTwo;
    
    /**
     * Address parts are comma-joined across all ListAddress entries, and are empty strings rather
     * than null when a completed parse finds no entry supplying them.
     */
    private String fullAddress;
    private String state;
    private String street;
    private String zip;
    private String city;
    
    /**
     * Comma-joined "Value" members of the ListPlanCode entries.
     */
    private String planCode;
    
    /**
     * Each of these joins the "Value" members of its own list in array order, separated by ", ".
     */
    private String phoneNumber;
    private String email;
    private String webAddress;
    /**
     * Set only by NorrilinMedicalCardWithJson, since no setter exists for it.
     */
    private String transactionId;
    
    
	/**
	 * Setters only store what they are given; nothing is checked or normalised, and a null
	 * firstName set here makes isEmpty return true.
	 */
	public void setCopayEr(String copayEr) {
		this.copayEr = copayEr;
	}

	public void setCopayOv(String copayOv) {
		this.copayOv = copayOv;
	}

	public void setCopaySp(String copaySp) {
		this.copaySp = copaySp;
	}

	public void setCopayUc(String copayUc) {
		this.copayUc = copayUc;
	}

	public void setCoverage(String coverage) {
		this.coverage = coverage;
	}

	public void setContractCode(String contractCode) {
		this.contractCode = contractCode;
	}

	public void setDateOfBirth(String dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public void setDeductible(String deductible) {
		this.deductible = deductible;
	}

	public void setEffectiveDate(String effectiveDate) {
		this.effectiveDate = effectiveDate;
	}

	public void setEmployer(String employer) {
		this.employer = employer;
	}

	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setGroupNumber(String groupNumber) {
		this.groupNumber = groupNumber;
	}

	public void setIssuerNumber(String issuerNumber) {
		this.issuerNumber = issuerNumber;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	public void setMiddlename(String middlename) {
		this.middlename = middlename;
	}

	public void setNamePrefix(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	public void setNameSuffix(String nameSuffix) {
		this.nameSuffix = nameSuffix;
	}

	public void setOther(String other) {
		this.other = other;
	}

	public void setPayerId(String payerId) {
		this.payerId = payerId;
	}

	public void setPlanAdmin(String planAdmin) {
		this.planAdmin = planAdmin;
	}

	public void setPlanProvider(String planProvider) {
		this.planProvider = planProvider;
	}

	public void setPlanType(String planType) {
		this.planType = planType;
	}

	/**
	 * Stores the Bitmap reference as given; the card neither copies nor recycles it.
	 */
	public void setReformattedImage(Bitmap reformattedImage) {
		this.reformattedImage = reformattedImage;
	}

	public void setRxBin(String rxBin) {
		this.rxBin = rxBin;
	}

	public void setRxGroup(String rxGroup) {
		this.rxGroup = rxGroup;
	}

	public void setRxId(String rxId) {
		this.rxId = rxId;
	}

	public void setRxPcn(String rxPcn) {
		this.rxPcn = rxPcn;
	}

	public void setReformattedImageTwo(Bitmap reformattedImageTwo) {
		this.reformattedImageTwo = reformattedImageTwo;
	}

	public void setFullAddress(String fullAddress) {
		this.fullAddress = fullAddress;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setPlanCode(String planCode) {
		this.planCode = planCode;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setWebAddress(String webAddress) {
		this.webAddress = webAddress;
	}

	/**
	 * Getters return the stored value as is, so a card whose parse failed early yields null for
	 * every field the parse did not reach.
	 */
	public String getCopayEr() {
		return copayEr;
	}

	public String getCopayOv() {
		return copayOv;
	}

	public String getCopaySp() {
		return copaySp;
	}

	public String getCopayUc() {
		return copayUc;
	}

	public String getCoverage() {
		return coverage;
	}

	public String getContractCode() {
		return contractCode;
	}

	public String getDateOfBirth() {
		return dateOfBirth;
	}

	public String getDeductible() {
		return deductible;
	}

	public String getEffectiveDate() {
		return effectiveDate;
	}

	public String getEmployer() {
		return employer;
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getGroupNumber() {
		return groupNumber;
	}

	public String getIssuerNumber() {
		return issuerNumber;
	}

	public String getLastName() {
		return lastName;
	}

	public String getMemberId() {
		return memberId;
	}

	public String getMemberName() {
		return memberName;
	}

	public String getMiddlename() {
		return middlename;
	}

	public String getNamePrefix() {
		return namePrefix;
	}

	public String getNameSuffix() {
		return nameSuffix;
	}

	public String getOther() {
		return other;
	}

	public String getPayerId() {
		return payerId;
	}

	public String getPlanAdmin() {
		return planAdmin;
	}

	public String getPlanProvider() {
		return planProvider;
	}

	public String getPlanType() {
		return planType;
	}

	public Bitmap getReformattedImage() {
		return reformattedImage;
	}

	public String getRxBin() {
		return rxBin;
	}

	public String getRxGroup() {
		return rxGroup;
	}

	public String getRxId() {
		return rxId;
	}

	public String getRxPcn() {
		return rxPcn;
	}

	public Bitmap getReformattedImageTwo() {
		return reformattedImageTwo;
	}

	public String getFullAddress() {
		return fullAddress;
	}

	public String getState() {
		return state;
	}

	public String getStreet() {
		return street;
	}

	public String getZip() {
		return zip;
	}

	public String getCity() {
		return city;
	}

	public String getPlanCode() {
		return planCode;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getEmail() {
		return email;
	}

	public String getWebAddress() {
		return webAddress;
	}

	/**
	 * Returns the TransactionId read during parsing, or null for a card built with the constructor
	 * and setters.
	 */
	public String getTransactionId() {
		return transactionId;
	}
	
	/**
	 * Builds a card from a JSON object string. Scalar keys are read first, in the order below; the
	 * first missing one throws, skipping every later assignment including the images and lists.
	 * The outer catch only logs, so the partly filled card is still returned, and malformed text
	 * fails at the JSONObject constructor, leaving every field null.
	 */
	public static MedicalCard NorrilinMedicalCardWithJson(String sResult){
		Utils.appendLog(TAG, "public static MedicalCard NorrilinMedicalCardWithJson(String sResult)");
		// Only the response's length is logged, never the member's personal data.
		Utils.appendLog(TAG, "sResult length="+(sResult == null ? 0 : sResult.length()));
		// Created before parsing so that a partial result can still be returned after a
		// JSONException.
		MedicalCard retVal = new MedicalCard();
		JSONObject response = null;
		try {
			response = new JSONObject(sResult);
			// Each getString throws JSONException when its key is absent, jumping straight to the
			// outer catch.
			retVal.copayEr = response.getString(kCardCopayErKey);
			retVal.copayOv = response.getString(kCardCopayOvKey);
			retVal.copaySp = response.getString(kCardCopaySpKey);
			retVal.copayUc = response.getString(kCardCopayUcKey);
			retVal.coverage = response.getString(kCardCoverageKey);
			retVal.contractCode = response.getString(kCardContractCodeKey);
			retVal.dateOfBirth = response.getString(kCardDateOfBirthKey);

			retVal.deductible = response.getString(kCardDeductibleKey);
			retVal.effectiveDate = response.getString(kCardEffectiveDateKey);
			retVal.employer = response.getString(kCardEmployerKey);
			retVal.expirationDate = response.getString(kCardExpirationDateKey);
			retVal.firstName = response.getString(kCardFirstNameKey);

			retVal.groupName = response.getString(kCardGroupNameKey);
			retVal.groupNumber = response.getString(kCardGroupNumberKey);
			retVal.issuerNumber = response.getString(kCardIssuerNumberKey);
			retVal.lastName = response.getString(kCardLastNameKey);
			retVal.memberId = response.getString(kCardMemberIdKey);
			retVal.memberName = response.getString(kCardMemberNameKey);
			retVal.middlename = response.getString(kCardMiddlenameKey);

			retVal.namePrefix = response.getString(kCardNamePrefixKey);
			retVal.nameSuffix = response.getString(kCardNameSuffixKey);

			retVal.other = response.getString(kCardOtherKey);

			retVal.payerId = response.getString(kCardPayerIdKey);
			retVal.planAdmin = response.getString(kCardPlanAdminKey);
			retVal.planProvider = response.getString(kCardPlanProviderKey);
			retVal.planType = response.getString(kCardPlanTypeKey);
			retVal.rxBin = response.getString(kCardRxBinKey);

			retVal.rxGroup = response.getString(kCardRxGroupKey);
			retVal.rxId = response.getString(kCardRxIdKey);
			retVal.rxPcn = response.getString(kCardRxPcnKey);
            // TransactionId is the last required key and is read before the images, so its absence
            // also leaves both Bitmaps and all list fields null.
            retVal.transactionId = response.getString(kTransactionId);

            // Bytes for the first image come from ManageApp.jsonarrayTobyte without an isNull
            // check; a null result leaves reformattedImage null below.
            byte[] cardReformattedByteArray = ManageApp.getInstance().jsonarrayTobyte(response, kCardReformattedImageKey);
            byte[] cardReformattedTwoByteArray = null;
            // isNull is true both for a missing key and for a JSON null, so either case leaves the
            // second image null without calling the converter.
            if(!response.isNull(kCardReformattedImageTwoKey))
                cardReformattedTwoByteArray = ManageApp.getInstance().jsonarrayTobyte(response, kCardReformattedImageTwoKey);

            // decodeByteArray returns null for bytes it cannot decode, so reformattedImage can be
            // null even when bytes were present.
            if(cardReformattedByteArray!=null)
                retVal.reformattedImage = BitmapFactory.decodeByteArray(cardReformattedByteArray, 0, cardReformattedByteArray.length);
            else
                retVal.reformattedImage = null;

            if (cardReformattedTwoByteArray != null) {
                retVal.reformattedImageTwo = BitmapFactory.decodeByteArray(cardReformattedTwoByteArray, 0, cardReformattedTwoByteArray.length);
            }
            else
                retVal.reformattedImageTwo = null;

            // The list loops call length() on these fields to choose between assigning and
            // appending, so they must start as non-null empty strings; they also stay empty rather
            // than null when a list is absent.
            retVal.city = "";
            retVal.fullAddress = "";
            retVal.state = "";
            retVal.street = "";
            retVal.zip = "";

            retVal.planCode = "";

            retVal.phoneNumber = "";
            retVal.email = "";
            retVal.webAddress = "";

            // Each list is optional; getArrayValueFromJson returns null when it is missing
            JSONArray listAddressArray = getArrayValueFromJson(response, kCardListAddressKey);
            // The null test sits in the loop condition, so a missing array runs zero iterations.
            // Example: two entries with City "A" and "B" give city "A, B".
            for (int i = 0; listAddressArray != null && i<listAddressArray.length(); i++) {
                JSONObject dictionary = null;
                try {
                    // Each array element is serialised with toString and re-parsed into its own
                    // JSONObject before its keys are read.
                    dictionary = new JSONObject(listAddressArray.get(i).toString());
                } catch (JSONException e) {
                    Utils.appendLog(TAG, e.getMessage());
                }
                // Every key of an entry is checked against all five address names, so one entry
                // can contribute to several fields.
                Iterator<?> iter = dictionary.keys();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    String value = null;
                    try {
                        value = dictionary.getString(key);
                    } catch (JSONException e) {
                        Utils.appendLog(TAG, e.getMessage());
                    }

                    // Only an empty field is replaced instead of appended to; for values "" then
                    // "X" the first assignment keeps city empty and the second gives "X" with no
                    // leading comma.
                    if (key.equals(kCardCityKey)) {
                        if (retVal.city.length() == 0)
                            retVal.city = value;
                        else
                            retVal.city += ", " + value;
                    }
                    if (key.equals(kCardFullAddressKey)) {
                        if (retVal.fullAddress.length() == 0)
                            retVal.fullAddress = value;
                        else
                            retVal.fullAddress += ", " + value;
                    }
                    if (key.equals(kCardStateKey)) {
                        if (retVal.state.length() == 0)
                            retVal.state = value;
                        else
                            retVal.state += ", " + value;
                    }
                    if (key.equals(kCardStreetKey)) {
                        if (retVal.street.length() == 0)
                            retVal.street = value;
                        else
                            retVal.street += ", " + value;
                    }
                    if (key.equals(kCardZipKey)) {
                        if (retVal.zip.length() == 0)
                            retVal.zip = value;
                        else
                            retVal.zip += ", " + value;
                    }
                }
            }
            // Telephone entries contribute only their "Value" member; any other member of an entry
            // is ignored.
            JSONArray listTelephoneArray = getArrayValueFromJson(response, kCardListPhoneKey);
            for (int i = 0; listTelephoneArray != null && i<listTelephoneArray.length(); i++) {
                JSONObject dictionary = null;
                try {
                    dictionary = new JSONObject(listTelephoneArray.get(i).toString());
                } catch (JSONException e) {
                    Utils.appendLog(TAG, e.getMessage());
                }
                Iterator<?> iter = dictionary.keys();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    String value = null;
                    try {
                        value = dictionary.getString(key);
                    } catch (JSONException e) {
                        Utils.appendLog(TAG, e.getMessage());
                    }

                    // Example: entries {"Value":"111"} and {"Value":"222"} give phoneNumber "111,
                    // 222".
                    if (key.equals("Value")) {
                        if (retVal.phoneNumber.length() == 0)
                            retVal.phoneNumber = value;
                        else
                            retVal.phoneNumber += ", " + value;
                    }
                }
            }
            // Same pattern as the telephone loop, feeding email.
            JSONArray listEmailArray = getArrayValueFromJson(response, kCardListEmailkey);
            for (int i = 0; listEmailArray != null && i<listEmailArray.length(); i++){
                JSONObject dictionary = null;
                try {
                    dictionary = new JSONObject(listEmailArray.get(i).toString());
                } catch (JSONException e) {
                    Utils.appendLog(TAG, e.getMessage());
                }
                Iterator<?> iter= dictionary.keys();
                while (iter.hasNext()){
                    String key= (String)iter.next();
                    String value = null;
                    try {
                        value = dictionary.getString(key);
                    } catch (JSONException e) {
                        Utils.appendLog(TAG, e.getMessage());
                    }

                    if (key.equals("Value")) {
                        if(retVal.email.length() == 0)
                            retVal.email = value;
                        else
                            retVal.email += ", " + value;
                    }
                }
            }
            // Same pattern as the telephone loop, feeding webAddress.
            JSONArray listWebArray = getArrayValueFromJson(response, kCardListWebKey);
            for (int i = 0; listWebArray != null && i<listWebArray.length(); i++){
                JSONObject dictionary = null;
                try {
                    dictionary = new JSONObject(listWebArray.get(i).toString());
                } catch (JSONException e) {
                    Utils.appendLog(TAG, e.getMessage());
                }
                Iterator<?> iter= dictionary.keys();
                while (iter.hasNext()){
                    String key= (String)iter.next();
                    String value = null;
                    try {
                        value = dictionary.getString(key);
                    } catch (JSONException e) {
                        // Unlike the other loops, a failed getString here is printed as a stack
                        // trace instead of going to Utils.appendLog.
                        e.printStackTrace();
                    }

                    if (key.equals("Value")) {
                        if(retVal.webAddress.length() == 0)
                            retVal.webAddress = value;
                        else
                            retVal.webAddress += ", " + value;
                    }
                }
            }

            // Same pattern as the telephone loop, feeding planCode from the ListPlanCode array.
            JSONArray listPlanCodeArray = getArrayValueFromJson(response, kCardListPlanCodeWebKey);
            for (int i = 0; listPlanCodeArray != null && i<listPlanCodeArray.length(); i++){
                JSONObject dictionary = null;
                try {
                    dictionary = new JSONObject(listPlanCodeArray.get(i).toString());
                } catch (JSONException e) {
                    Utils.appendLog(TAG, e.getMessage());
                }
                Iterator<?> iter= dictionary.keys();
                while (iter.hasNext()){
                    String key= (String)iter.next();
                    String value = null;
                    try {
                        value = dictionary.getString(key);
                    } catch (JSONException e) {
                        Utils.appendLog(TAG, e.getMessage());
                    }

                    if (key.equals("Value")) {
                        if(retVal.planCode.length() == 0)
                            retVal.planCode = value;
                        else
                            retVal.planCode += ", " + value;
                    }
                }
            }
		} catch (JSONException e) {
			// Parsing ends here; retVal is still returned, so the caller always gets a card
			// object, never null, and can check it with isEmpty.
			Utils.appendLog(TAG, e.getMessage());
		}
		return retVal;
	}
    /**
     * Returns the array under skey, or null after logging when the key is missing or its value is
     * not an array; callers rely on that null to skip the list.
     */
    private static JSONArray getArrayValueFromJson(JSONObject jsonObject, String skey){
        JSONArray result = null;
        try {
            result = jsonObject.getJSONArray(skey);
        } catch (JSONException e) {
            Utils.appendLog(TAG, e.getMessage());
        }
        return result;
    }

	@Override
	public boolean isEmpty()
	{
		// && binds tighter than ||, so this reads firstName == null || (firstName empty &&
		// memberId null or empty). Examples: null firstName with memberId "M1" gives true; "" with
		// "M1" gives false; "" with "" gives true; any non-empty firstName gives false.
		return firstName == null || firstName.isEmpty() && (memberId == null || memberId.isEmpty());
	}

}
