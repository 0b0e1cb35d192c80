/*
 * Integer codes for document and capture kinds, numbered 0 to 3.
 */
package com.norrilin.mobilesdk;

public class CardType {
	/** The card type enumeration.*/
	public final static int DRIVERS_LICENSE = 0;
	public final static int MEDICAL_INSURANCE = 1;
	public final static int PASSPORT = 2;
	public final static int FACIAL_RECOGNITION = 3;
}
