/*
 * Carries data read from a travel document chip. The constructor copies the MRZ fields from a DG1
 * file. The rest is filled through setters: raw encoded data groups 1 to 15 and the security
 * object, data group hashes, algorithm names, and flags for which of BAC, AA, CA and TA are
 * supported and which succeeded. Every field is public and also has a plain getter and setter.
 * supportedMethodsString, notSupportedMethodsString and CardDetailsString turn the flags and
 * fields into display text.
 */
package com.norrilin.mobilesdk;

import java.io.Serializable;
import java.util.Map;

import net.sf.scuba.data.Gender;

import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.DG1File;

public class NorrilinNFCCardDetails implements Serializable {

	/**
	 * The constructor sets the MRZ strings here; digestAlgorithm and ldsVersion are set only
	 * through their setters and stay null otherwise.
	 */
	public String DateOfBirth, DateOfExpiry, DocumentCode, IssuingState, DocumentNumber, Nationality, OptionalData1,
			OptionalData2, PersonalNumber, PrimaryIdentifier, SecondaryIdentifier, digestAlgorithm, ldsVersion;
	public Gender Gender;
	/**
	 * Filled from the MRZ in the constructor; CardDetailsString prints the raw int.
	 */
	public int DocumentType;
	/**
	 * bacSupported and bacAunthenticated start true and every other flag starts false. So with no
	 * setter calls, supportedMethodsString gives BAC, notSupportedMethodsString gives AA,CA,TA,
	 * and CardDetailsString reports only BAC as succeeded.
	 */
	public boolean bacSupported = true, caSupported, aaSupported, taSupported, bacAunthenticated = true, caAunthenticated, aaAunthenticated, 
		taAunthenticated, authenticDocSignature, authenticDataGroupHashes;
	
	/**
	 * Raw bytes of data groups 1 to 15 and the security object, all null until a setter runs.
	 * Setters store the caller's array reference and getters hand that same reference back, so
	 * later changes to the array show through.
	 */
	public byte[] dg1Encoded, dg2Encoded, dg3Encoded, dg4Encoded, dg5Encoded, dg6Encoded, dg7Encoded, dg8Encoded, dg9Encoded, 
		dg10Encoded, dg11Encoded, dg12Encoded, dg13Encoded, dg14Encoded, dg15Encoded, SODEncoded;
	
	/**
	 * Parsed security object, kept apart from SODEncoded; setting one does not update the other.
	 */
	public SODFile sodFile;
	/**
	 * Stored as given by setDataGroupHashes; null until set.
	 */
	public Map<Integer, byte[]> dataGroupHashes;
	public String docSignerValidity, signatureAlgorithm;
	
	/**
	 * The getters below return fields directly, with no checks or defaults beyond the field
	 * initializers.
	 */
	public SODFile getSodFile() {
		return sodFile;
	}

	public byte[] getDg1Encoded() {
		return dg1Encoded;
	}

	public byte[] getDg2Encoded() {
		return dg2Encoded;
	}

	public byte[] getDg3Encoded() {
		return dg3Encoded;
	}

	public byte[] getDg4Encoded() {
		return dg4Encoded;
	}

	public byte[] getDg5Encoded() {
		return dg5Encoded;
	}

	public byte[] getDg6Encoded() {
		return dg6Encoded;
	}

	public byte[] getDg7Encoded() {
		return dg7Encoded;
	}

	public byte[] getDg8Encoded() {
		return dg8Encoded;
	}

	public byte[] getDg9Encoded() {
		return dg9Encoded;
	}

	public byte[] getDg10Encoded() {
		return dg10Encoded;
	}

	public byte[] getDg11Encoded() {
		return dg11Encoded;
	}

	public byte[] getDg12Encoded() {
		return dg12Encoded;
	}

	public byte[] getDg13Encoded() {
		return dg13Encoded;
	}

	public byte[] getDg14Encoded() {
		return dg14Encoded;
	}

	public byte[] getDg15Encoded() {
		return dg15Encoded;
	}

	public byte[] getSODEncoded() {
		return SODEncoded;
	}

	public boolean isAuthenticDocSignature() {
		return authenticDocSignature;
	}
	
	public String getDateOfBirth() {
		return DateOfBirth;
	}

	public String getDateOfExpiry() {
		return DateOfExpiry;
	}

	public String getDocumentCode() {
		return DocumentCode;
	}

	public String getIssuingState() {
		return IssuingState;
	}

	public String getDocumentNumber() {
		return DocumentNumber;
	}

	public String getNationality() {
		return Nationality;
	}

	public String getOptionalData1() {
		return OptionalData1;
	}

	public String getOptionalData2() {
		return OptionalData2;
	}

	public String getPersonalNumber() {
		return PersonalNumber;
	}

	public String getPrimaryIdentifier() {
		return PrimaryIdentifier;
	}

	public String getSecondaryIdentifier() {
		return SecondaryIdentifier;
	}

	public int getDocumentType() {
		return DocumentType;
	}

	public Gender getGender() {
		return Gender;
	}

	public String getLdsVersion() {
		return ldsVersion;
	}

	public String getDocSignerValidity() {
		return docSignerValidity;
	}
	
	public Map<Integer, byte[]> getDataGroupHashes(){
		return dataGroupHashes;
	}

	public String getDigestAlgorithm() {
		return digestAlgorithm;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public boolean isAuthenticDataGroupHashes() {
		return authenticDataGroupHashes;
	}

	public boolean isBacSupported() {
		return bacSupported;
	}

	public boolean isCaSupported() {
		return caSupported;
	}

	public boolean isAaSupported() {
		return aaSupported;
	}

	public boolean isTaSupported() {
		return taSupported;
	}

	public boolean isBacAunthenticated() {
		return bacAunthenticated;
	}

	public boolean isCaAunthenticated() {
		return caAunthenticated;
	}

	public boolean isAaAunthenticated() {
		return aaAunthenticated;
	}

	public boolean isTaAunthenticated() {
		return taAunthenticated;
	}

	/**
	 * The setters below assign without validation; null is accepted and is later printed as null
	 * by CardDetailsString.
	 */
	public void setDateOfBirth(String dateOfBirth) {
		this.DateOfBirth = dateOfBirth;
	}

	public void setDateOfExpiry(String dateOfExpiry) {
		this.DateOfExpiry = dateOfExpiry;
	}

	public void setDocumentCode(String docType) {
		this.DocumentCode = docType;
	}

	public void setIssuingState(String issuingState) {
		this.IssuingState = issuingState;
	}

	public void setDocumentNumber(String docNumber) {
		this.DocumentNumber = docNumber;
	}

	public void setNationality(String nationality) {
		this.Nationality = nationality;
	}

	public void setOptionalData1(String optionalData1) {
		this.OptionalData1 = optionalData1;
	}

	public void setOptionalData2(String optionalData2) {
		this.OptionalData2 = optionalData2;
	}

	public void setPersonalNumber(String personalNumber) {
		this.PersonalNumber = personalNumber;
	}

	public void setDocSignerValidity(String docSignerValidity) {
		this.docSignerValidity = docSignerValidity;
	}

	public void setDigestAlgorithm(String digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

	public void setAuthenticDataGroupHashes(boolean authenticDataGroupHashes) {
		this.authenticDataGroupHashes = authenticDataGroupHashes;
	}

	public void setSodFile(SODFile sodFile) {
		this.sodFile = sodFile;
	}

	public void setDg1Encoded(byte[] dg1Encoded) {
		this.dg1Encoded = dg1Encoded;
	}

	public void setDg2Encoded(byte[] dg2Encoded) {
		this.dg2Encoded = dg2Encoded;
	}

	public void setDg3Encoded(byte[] dg3Encoded) {
		this.dg3Encoded = dg3Encoded;
	}

	public void setDg4Encoded(byte[] dg4Encoded) {
		this.dg4Encoded = dg4Encoded;
	}

	public void setDg5Encoded(byte[] dg5Encoded) {
		this.dg5Encoded = dg5Encoded;
	}

	public void setDg6Encoded(byte[] dg6Encoded) {
		this.dg6Encoded = dg6Encoded;
	}

	public void setDg7Encoded(byte[] dg7Encoded) {
		this.dg7Encoded = dg7Encoded;
	}

	public void setDg8Encoded(byte[] dg8Encoded) {
		this.dg8Encoded = dg8Encoded;
	}

	public void setDg9Encoded(byte[] dg9Encoded) {
		this.dg9Encoded = dg9Encoded;
	}

	public void setDg10Encoded(byte[] dg10Encoded) {
		this.dg10Encoded = dg10Encoded;
	}

	public void setDg11Encoded(byte[] dg11Encoded) {
		this.dg11Encoded = dg11Encoded;
	}

	public void setAuthenticDocSignature(boolean authenticDocSignature) {
		this.authenticDocSignature = authenticDocSignature;
	}
	
	public void setDg12Encoded(byte[] dg12Encoded) {
		this.dg12Encoded = dg12Encoded;
	}

	public void setDg13Encoded(byte[] dg13Encoded) {
		this.dg13Encoded = dg13Encoded;
	}

	public void setDg14Encoded(byte[] dg14Encoded) {
		this.dg14Encoded = dg14Encoded;
	}

	public void setDg15Encoded(byte[] dg15Encoded) {
		this.dg15Encoded = dg15Encoded;
	}

	public void setSODEncoded(byte[] sODEncoded) {
		this.SODEncoded = sODEncoded;
	}

	public void setSignatureAlgorithm(String signature_algorithm) {
		this.signatureAlgorithm = signature_algorithm;
	}

	public void setLdsVersion(String ldsVersion) {
		this.ldsVersion = ldsVersion;
	}

	public void setDataGroupHashes(Map<Integer, byte[]> dataGroupHashes){
		this.dataGroupHashes = dataGroupHashes;
	}

	public void setPrimaryIdentifier(String primaryIdentifier) {
		this.PrimaryIdentifier = primaryIdentifier;
	}

	public void setSecondaryIdentifier(String secondaryIdentifier) {
		this.SecondaryIdentifier = secondaryIdentifier;
	}

	public void setDocumentType(int documentType) {
		this.DocumentType = documentType;
	}

	public void setGender(Gender gender) {
		this.Gender = gender;
	}

	/**
	 * Protocol flag setters take effect at once in the three string builders; nothing ties a
	 * supported flag to its authenticated flag.
	 */
	public void setBacSupported(boolean bacSupported) {
		this.bacSupported = bacSupported;
	}

	public void setCaSupported(boolean caSupported) {
		this.caSupported = caSupported;
	}

	public void setAaSupported(boolean aaSupported) {
		this.aaSupported = aaSupported;
	}

	public void setTaSupported(boolean taSupported) {
		this.taSupported = taSupported;
	}

	public void setBacAunthenticated(boolean bacAuthenticated) {
		this.bacAunthenticated = bacAuthenticated;
	}

	public void setCaAunthenticated(boolean caAuthenticated) {
		this.caAunthenticated = caAuthenticated;
	}

	public void setAaAunthenticated(boolean aaAuthenticated) {
		this.aaAunthenticated = aaAuthenticated;
	}

	public void setTaAunthenticated(boolean taAuthenticated) {
		this.taAunthenticated = taAuthenticated;
	}

	/**
	 * Lists supported protocols with BAC first, then AA, CA and TA in that order, comma separated.
	 * The other flags are read only when BAC is supported. With BAC on, AA off, CA on and TA on,
	 * the result is BAC,CA,TA; with BAC off, the result is None whatever the other flags say.
	 */
	public String supportedMethodsString(){
		String retStr = "";
		
		if (isBacSupported()){
			retStr = "BAC";
			if (isAaSupported()) retStr += ",AA";
			if (isCaSupported()) retStr += ",CA";
			if (isTaSupported()) retStr += ",TA";
		}else{
			retStr = "None";
		}
		return retStr;
	}

	/**
	 * Lists each unsupported protocol in the order BAC, AA, CA, TA, adding a comma only once the
	 * string is non-empty. With BAC and CA supported and AA and TA not, the result is AA,TA. With
	 * all four supported, the result is the empty string, not None.
	 */
	public String notSupportedMethodsString(){
		String retStr = "";
		
		if (!isBacSupported()){
			if (retStr.equals("")){
				retStr = "BAC"; 
			}else{
				retStr += ",BAC";
			}
		}
		if (!isAaSupported()){
			if (retStr.equals("")){
				retStr = "AA"; 
			}else{
				retStr += ",AA";
			}
		}
		if (!isCaSupported()){
			if (retStr.equals("")){
				retStr = "CA"; 
			}else{
				retStr += ",CA";
			}
		}
		if (!isTaSupported()){
			if (retStr.equals("")){
				retStr = "TA"; 
			}else{
				retStr += ",TA";
			}
		}
		return retStr;
	}
	
	/**
	 * Fills only the MRZ fields from dg1; data groups, hashes, algorithms and protocol flags keep
	 * their initial values. A null dg1 throws NullPointerException at the first line.
	 */
	public NorrilinNFCCardDetails (DG1File dg1){
		
		// Both dates pass through NFCUtils.changeMrZDateFormat before storage; all other MRZ
		// values are stored as MRZInfo returns them.
		setDateOfBirth(NFCUtils.changeMrZDateFormat(dg1.getMRZInfo().getDateOfBirth()));
		setDateOfExpiry(NFCUtils.changeMrZDateFormat(dg1.getMRZInfo().getDateOfExpiry()));
		setDocumentCode(dg1.getMRZInfo().getDocumentCode());
		setIssuingState(dg1.getMRZInfo().getIssuingState());
		setDocumentNumber(dg1.getMRZInfo().getDocumentNumber());
		setNationality(dg1.getMRZInfo().getNationality());
		setOptionalData1(dg1.getMRZInfo().getOptionalData1());
		setOptionalData2(dg1.getMRZInfo().getOptionalData2());
		setPersonalNumber(dg1.getMRZInfo().getPersonalNumber());
		
		setPrimaryIdentifier(dg1.getMRZInfo().getPrimaryIdentifier());
		
		setSecondaryIdentifier(dg1.getMRZInfo().getSecondaryIdentifier());
		
		setDocumentType(dg1.getMRZInfo().getDocumentType());
		setGender(dg1.getMRZInfo().getGender());
	}
	/**
	 * Builds one Label :value line per MRZ field, newline separated with no trailing newline, then
	 * adds four lines saying whether BAC, chip, active and terminal authentication succeeded. Null
	 * strings appear as null. The authentication lines read only the authenticated flags and
	 * ignore the supported ones, so with default values an unsupported protocol shows as failed.
	 */
	public String CardDetailsString(){
		String resultString = "";
		resultString = "DateOfBirth :" + getDateOfBirth();
		resultString += "\nDateOfExpiry :" + getDateOfExpiry();
		resultString += "\nDocumentCode :" + getDocumentCode();
		resultString += "\nIssuingState :" + getIssuingState();
		resultString += "\nDocumentNumber :" + getDocumentNumber();
		resultString += "\nNationality :" + getNationality();
		resultString += "\nOptionalData1 :" + getOptionalData1();
		resultString += "\nOptionalData2 :" + getOptionalData2();
		resultString += "\nPersonalNumber :" + getPersonalNumber();
		
		resultString += "\nPrimaryIdentifier :" + getPrimaryIdentifier();
		resultString += "\nSecondaryIdentifier :" + getSecondaryIdentifier();
		resultString += "\nDocumentType :" + getDocumentType();
		// Concatenation uses the Gender value's toString, or prints null if it is unset.
		resultString += "\nGender :" + getGender();
		if (bacAunthenticated){
			resultString += "\nBAC Authentication succeeded.";
		}else{
			resultString += "\nBAC Authentication failed.";
		}
		if (caAunthenticated){
			resultString += "\nChip Authentication succeeded.";
		}else{
			resultString += "\nChip Authentication failed.";
		}

		if (aaAunthenticated){
			resultString += "\nActive Authentication succeeded.";
		}else{
			resultString += "\nActive Authentication failed.";
		}

		if (taAunthenticated){
			resultString += "\nTerminal Authentication succeeded.";
		}else{
			resultString += "\nTerminal Authentication failed.";
		}

		
		return resultString;
	}
}
