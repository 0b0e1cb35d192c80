/*
 * Builds a facial match result from a JSON response using org.json, reading FacialMatch,
 * TransactionId and FacialMatchConfidenceRating, and taking the liveness flag from AppContext's
 * shared instance. NorrilinFacialDataWithJson fills the fields in order and stops at the first key
 * getBoolean or getString cannot read. It logs the JSONException and returns the partly filled
 * object, and isEmpty reports true exactly when facialMatch was never set.
 */
package com.norrilin.mobilesdk;

import com.norrilin.mobilesdk.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class FacialData extends Card {

    private static final String TAG = FacialData.class.getName();

    /**
     * JSON keys
     */
    private static final String kFacialMatch = "FacialMatch";
    private static final String kResponseCodeAuthorization = "ResponseCodeAuthorization";
    private static final String kResponseMessageAuthorization = "ResponseMessageAuthorization";
    private static final String kWebResponseCode = "WebResponseCode";
    private static final String kWebResponseDescription = "WebResponseDescription";
    private static final String kFacialMatchConfidenceRating = "FacialMatchConfidenceRating";
    private static final String kTransactionId = "TransactionId";

    public Boolean facialMatch;
    public Boolean isFacialEnabled;
    public Boolean faceLivelinessDetection;
    public String transactionId;
    public String facialMatchConfidenceRating;

    /**
     * Unboxes facialMatch, so calling this on a result whose isEmpty is true throws
     * NullPointerException.
     */
    public boolean getFacialMatch(){
        return facialMatch;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public Boolean getFacialEnabled() {
        return isFacialEnabled;
    }

    public Boolean getFaceLivelinessDetection() {
        return faceLivelinessDetection;
    }

    public String getFacialMatchConfidenceRating(){
        // Returns the string "0" when parsing stopped before the rating was read or the key was
        // missing.
        return facialMatchConfidenceRating != null? facialMatchConfidenceRating : "0";
    }

    public static FacialData NorrilinFacialDataWithJson(String sResult){
        Utils.appendLog(TAG, "public static FacialData NorrilinFacialDataWithJson(String sResult)");
        Utils.appendLog(TAG, "sResult length=" + (sResult == null ? 0 : sResult.length()));

        FacialData retVal = new FacialData();
        try {
            JSONObject response = new JSONObject(sResult);

            retVal.facialMatch = response.getBoolean(kFacialMatch);
            // Reached only after FacialMatch has been read, so this flag is null whenever
            // facialMatch is null.
            retVal.isFacialEnabled = true;
            retVal.faceLivelinessDetection = AppContext.getInstance().isLiveFaceDetected();
            // A missing TransactionId makes getString throw here, which also leaves
            // facialMatchConfidenceRating null.
            retVal.transactionId = response.getString(kTransactionId);
            retVal.facialMatchConfidenceRating = response.getString(kFacialMatchConfidenceRating);

        } catch (JSONException e) {
            Utils.appendLog(TAG, e.getMessage());
        }
        return retVal;
    }

    @Override
    public boolean isEmpty(){
        if (facialMatch == null) {
            return true;
        }
        return false;
    }
}
