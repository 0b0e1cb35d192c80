/*
 * Activates a license key against a cloud host with a single GET request that AsyncTask runs off
 * the main thread. The caller sets the host and key, attaches a NetworkListener and executes the
 * task. doInBackground builds the URL from the template and returns the response body or an error
 * text, while errorCode records the outcome in the same instance. onPostExecute then hands both to
 * the listener on the main thread.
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

public class HttpActivateLicenseRequestTask extends AsyncTask<String, String,String> {
    /**
     * Format template: the first %s receives cloudAddress and the second receives licenceKey.
     */
    private String activateLicenceKeyURL = "https://%s/CSSNService/CardProcessor/ActivateLicenseKey/%s";
    private String cloudAddress = "";
    private String licenceKey = "";
    private Context context;
    /**
     * Reported to the listener: it stays 200 once a body is read, becomes 0 without a network and
     * 4 on any exception.
     */
    private int errorCode = 200;


    protected String getCloudAddress() {
        return cloudAddress;
    }

    public void setCloudAddress(String cloudAddress) {
        this.cloudAddress = cloudAddress;
    }
    protected String getLicenceKey() {
        return licenceKey;
    }

    /**
     * Must be called before execute, because doInBackground reads the key only when it runs.
     */
    public void setLicenseKey(String licenceKey) {
        this.licenceKey = licenceKey;
    }


    public NetworkListener _listener;


    public HttpActivateLicenseRequestTask(Context context){
        this.context=context;
    }

    public HttpActivateLicenseRequestTask(Context context,String cloudAddress){
        this.cloudAddress = cloudAddress;
    }
    /**
     * The replacement template is filled with cloudAddress and then licenceKey, so it can use at
     * most two %s slots; a third would throw and end in the errorCode 4 branch.
     */
    public HttpActivateLicenseRequestTask(Context context, String cloudAddress, String activateLicenceKeyURL,String licenceDetailsURL){
        this.cloudAddress = cloudAddress;
        this.activateLicenceKeyURL = activateLicenceKeyURL;
    }

    public void setListener(NetworkListener listener) {
        this._listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        String responseString;
        if (!Utils.isNetworkAvailable(context)) {
            errorCode = 0;
            return "CSSNProcessingErrorCouldNotReachServer";
        }
        final OkHttpClient client = new OkHttpClient();
        Formatter formatter = new Formatter();
        try {
            String activateLicenceURL = formatter.format(this.activateLicenceKeyURL, cloudAddress, licenceKey).toString();
            Request request = new Request.Builder()
                    .url(activateLicenceURL)
                    .build();
            Response response = client.newCall(request).execute();
            // The body is read whatever the HTTP status, so a 404 page still arrives with
            // errorCode 200.
            responseString = response.body().string();
        } catch (ProtocolException e) {
            Utils.appendLog("debug:", "failed: " + e.getMessage());
            errorCode = 4;
            return e.getMessage();
        } catch (IOException e) {
            Utils.appendLog("debug:", "failed: " + e.getMessage());
            errorCode = 4;
            return e.getMessage();
        } catch (ParseException e) {
            Utils.appendLog("debug:", "failed: " + e.getMessage());
            errorCode = 4;
            return e.getMessage();
        } catch (Exception e) {
            Utils.appendLog("debug:", "failed: " + e.getMessage());
            errorCode = 4;
            return e.getMessage();
        } finally {
            if (formatter != null)
                formatter.close();
        }

        return responseString;    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(_listener!=null) {
            _listener.networkRequestCompleted(result,errorCode);
        }
    }
}
