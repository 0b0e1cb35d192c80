/*
 * Abstract base for card results, holding an error text and four public location test results that
 * default to 2; subclasses define emptiness through isEmpty.
 */
package com.norrilin.mobilesdk;

public abstract class Card {

	static final public float DRIVERS_LICENSE_CARD_ASPECT_RATIO = 0.637f;
	static final public float PASSPORT_CARD_ASPECT_RATIO = 0.677f;

	private String errorCard;

	public String getErrorCard() {
		return errorCard;
	}

	public void setErrorCard(String errorCard) {
		this.errorCard = errorCard;
	}
	public int idLocationStateTestResult	= 2;
	public int idLocationCountryTestResult	= 2;
	public int idLocationCityTestResult		= 2;
	public int idLocationZipcodeTestResult 	= 2;

	public abstract boolean isEmpty();
}
