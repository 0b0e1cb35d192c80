/*
 * Fetches license details from a cloud host with a GET request on an AsyncTask background thread.
 * The host fills the URL template, while the license key travels in the Authorization header
 * rather than in the URL. The caller sets the host, key and listener before execute.
 * doInBackground returns the body or an error message and sets errorCode, and onPostExecute passes
 * both to the listener on the main thread.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.net.ParseException;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.Formatter;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpValidateLicenseRequestTask extends AsyncTask<String, String,String> {
    /**
     * One %s slot, filled with cloudAddress.
     */
    private String licenceDetailsURL = "https://%s/CSSNService/CardProcessor/GetLicenseDetails";
    private String cloudAddress = "";
    private String licenceKey = "";
    private static final String TAG = HttpValidateLicenseRequestTask.class.getName();

    protected String getLicenceDetailsURL() {
        return licenceDetailsURL;
    }

    protected void setLicenceDetailsURL(String licenceDetailsURL) {
        this.licenceDetailsURL = licenceDetailsURL;
    }

    protected String getCloudAddress() {
        return cloudAddress;
    }

    public void setCloudAddress(String cloudAddress) {
        this.cloudAddress = cloudAddress;
    }
    protected String getLicenceKey() {
        return licenceKey;
    }

    public void setLicenseKey(String licenceKey) {
        this.licenceKey = licenceKey;
    }


    private Context context;
    /**
     * doInBackground never sets this on success, so a value given through setErrorCode before
     * execute is what the listener receives with a read body. Failures overwrite it with 0 or 4.
     */
    private int errorCode = 200;

    protected Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    protected int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public NetworkListener _listener;


    /**
     * The context can also be replaced later through setContext, but it must be in place before
     * execute for the network check.
     */
    public HttpValidateLicenseRequestTask(Context context){
        this.context=context;
    }

    public void setListener(NetworkListener listener) {
        this._listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        String responseString = null;
        if (!Utils.isNetworkAvailable(context)) {
            errorCode = 0;
            return "CSSNProcessingErrorCouldNotReachServer";
        }
        final OkHttpClient client = new OkHttpClient();

        Formatter formatter = new Formatter();
        try {
            String activateLicenceURL = formatter.format(this.licenceDetailsURL, this.cloudAddress).toString();
            // The key is encoded before it goes into the header, and line breaks in the result are
            // removed because OkHttp rejects header values containing them.
            String encodedKey = Encoding.encode(licenceKey.getBytes());
            Request request = new Request.Builder()
                    .header("Authorization", "LicenseKey ".concat(encodedKey).replaceAll("\n",""))
                    .url(activateLicenceURL)
                    .build();
            Response response = client.newCall(request).execute();
            // The body is read for every HTTP status, so a server error page still arrives with
            // errorCode unchanged.
            responseString = response.body().string();
        } catch (ProtocolException e) {
            Utils.appendLog(TAG, "failed: " + e.getMessage());
            errorCode = 4;
            return e.getMessage();
        } catch (IOException e) {
            e.printStackTrace();
            Utils.appendLog(TAG, "failed: " + e.getMessage());
            errorCode = 4;
            return e.getMessage();
        } catch (ParseException e) {
            Utils.appendLog(TAG, "failed: " + e.getMessage());
            errorCode = 4;
            return e.getMessage();
        } catch (Exception e) {
            Utils.appendLog(TAG, "failed: " + e.getMessage());
            errorCode = 4;
            return e.getMessage();
        } finally {
            if (formatter != null)
                formatter.close();
        }

        return responseString;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(_listener!=null){
            _listener.networkRequestCompleted(result,errorCode);
        }
    }
}
