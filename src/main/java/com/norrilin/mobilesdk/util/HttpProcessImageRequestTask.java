/*
 * Uploads card images, and for some driver's licenses a barcode text file, to the URL given as the
 * first execute argument, on an AsyncTask background thread. doInBackground compresses each Bitmap
 * to JPEG, patches the JFIF density bytes through setDpi, and writes the results to fixed cache
 * files. It then builds a request body whose shape depends on cardType and cardRegion and posts it
 * with a license-key Authorization header. The outcome becomes a result string and codeError,
 * which onPostExecute hands to the listener on the main thread.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.CardType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpProcessImageRequestTask extends AsyncTask<String, String, String> {
    private static final String TAG = HttpProcessImageRequestTask.class.getName();

    /**
     * JPEG quality on the 0 to 100 scale, passed to Bitmap.compress for both sides.
     */
    private static final int SENT_IMAGE_QUALITY_JPEG_COMPRESSION = 75;
    /**
     * The cache file names are fixed, so each run overwrites the files of the previous run.
     */
    private static final String FRONT_IMAGE_FILE_NAME = "frontSideCardPhoto.JPEG";
    private static final String BACK_IMAGE_FILE_NAME = "backSideCardPhoto.JPEG";
    /**
     * Name given to the front part when it is sent together with the barcode file.
     */
    private static final String DUAL_FRONT_IMAGE = "photo1.JPEG";
    private static final String PDF417_FILE_NAME = "barcodeString.txt";

    private int cardType;
    private int cardRegion;
    private Bitmap backImage, frontImage;
    private String licenseKey;
    private String pdf417;
    /**
     * Outcome code for the listener: 200 after a 200 body, 0 without a network, 5 on timeouts and
     * 4 on other failures.
     */
    private int codeError = 200;
    private Context context;
    private OkHttpClient client = new OkHttpClient();
    protected NetworkListener networkListener;


    /**
     * cardRegion matters only for driver's licenses, and pdf417 is read only for regions 0 and 1,
     * where it must be non-null.
     */
    public HttpProcessImageRequestTask(Context ctxt, Bitmap frontImage, Bitmap backImage, int cardTypeParam, int cardRegion, String licenseKey, String pdf417) {
        super();
        this.context = ctxt;
        this.frontImage = frontImage;
        this.backImage = backImage;
        cardType = cardTypeParam;
        this.cardRegion = cardRegion;
        this.pdf417 = pdf417;
        this.licenseKey = licenseKey;
    }

    protected void setLicenseKey(String key) {
        this.licenseKey = key;
    }

    protected void setFrontImage(Bitmap sendFrontImage) {
        this.frontImage = sendFrontImage;
    }

    protected void setBackImage(Bitmap sendBackImage) {
        this.backImage = sendBackImage;
    }

    protected void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public void setListener(NetworkListener listener) {
        this.networkListener = listener;
    }

    // Writes the JFIF density (units = dots per inch, X and Y resolution) into the JPEG header.
    private static byte[] setDpi(byte[] data, int cardType) {
        // The array is patched in place and returned. It needs bytes 13 to 17, so an array of 17
        // bytes or fewer, including the empty output left by a null Bitmap, passes through
        // unchanged. The offsets assume the JPEG opens with a JFIF APP0 segment.
        if (data == null || data.length <= 17) {
            return data;
        }
        byte xResH = 0;
        byte xResL = 0;
        byte yResH = 0;
        byte yResL = 0;
        // The density pair is chosen by card type and by the width the controller singleton
        // reports. Each value is written as a big-endian high byte followed by a low byte.
        int width = NorrilinAndroidMobileSDKController.getInstance().getWidth();
        if (cardType == CardType.DRIVERS_LICENSE) {
            if (width == 1250) {
                xResH = 0x01;
                xResL = 0x72;
                yResH = 0x01;
                yResL = 0x72;
            } else if (width == 2024) {
                xResH = 0x02;
                xResL = 0x58;
                yResH = 0x02;
                yResL = 0x58;
            } else {
                xResH = 0x01;
                xResL = 0x2C;
                yResH = 0x01;
                yResL = 0x2C;
            }

        } else if (cardType == CardType.MEDICAL_INSURANCE) {
            if (width == 1500) {
                xResH = 0x01;
                xResL = (byte) 0xBC;
                yResH = 0x01;
                yResL = (byte) 0xBC;
            } else {
                xResH = 0x01;
                xResL = 0x2C;
                yResH = 0x01;
                yResL = 0x2C;
            }

        } else if (cardType == CardType.PASSPORT) {
            if (width == 1478) {
                xResH = 0x01;
                xResL = 0x2C;
                yResH = 0x01;
                yResL = 0x2C;
            } else {
                xResH = 0x01;
                xResL = 0x2C;
                yResH = 0x01;
                yResL = 0x2C;
            }

        } else {
            xResH = 0x01;
            xResL = 0x2C;
            yResH = 0x01;
            yResL = 0x2C;
        }

        // Units byte set to 1, which JFIF defines as dots per inch.
        data[13] = 1;
        data[14] = xResH;
        data[15] = xResL;
        data[16] = yResH;
        data[17] = yResL;
        return data;
    }

    @Override
    protected String doInBackground(String... uri) {

        // Returns before any file or request is made; codeError 0 tells the listener that the
        // device is offline.
        if (!Utils.isNetworkAvailable(context)) {
            codeError = 0;
            return "CSSNProcessingErrorCouldNotReachServer";
        }
        String responseString = null;
        final MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");
        final MediaType MEDIA_TYPE_TEXT = MediaType.parse("text/plain");
        RequestBody requestBody;
        try {
            byte[] frontImageByteArray;
            byte[] backImageByteArray;
            // The JPEGs go to disk before the body is built because RequestBody.create with a File
            // streams that file at send time, so the files must hold the data until the call ends.
            File front = new File(context.getCacheDir(), FRONT_IMAGE_FILE_NAME);
            front.createNewFile();
            ByteArrayOutputStream bosfront = new ByteArrayOutputStream();
            // A null Bitmap leaves the stream empty, so an empty file is still written and, for
            // facial recognition, still uploaded.
            if (frontImage != null)
                frontImage.compress(Bitmap.CompressFormat.JPEG, SENT_IMAGE_QUALITY_JPEG_COMPRESSION, bosfront);
            frontImageByteArray = setDpi(bosfront.toByteArray(), cardType);

            File back = new File(context.getCacheDir(), BACK_IMAGE_FILE_NAME);
            back.createNewFile();
            ByteArrayOutputStream bosback = new ByteArrayOutputStream();
            if (backImage != null)
                backImage.compress(Bitmap.CompressFormat.JPEG, SENT_IMAGE_QUALITY_JPEG_COMPRESSION, bosback);
            backImageByteArray = setDpi(bosback.toByteArray(), cardType);
            FileOutputStream fos = new FileOutputStream(front);
            fos.write(frontImageByteArray);
            fos.close();
            FileOutputStream fos1 = new FileOutputStream(back);
            fos1.write(backImageByteArray);
            fos1.close();
            // The part names stay "file" and "file2" in every multipart case; only the attached
            // file names and media types differ.
            if (cardType == CardType.MEDICAL_INSURANCE) {
                // The back part is added only when a back image exists.
                if (backImage != null) {
                    requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("file", FRONT_IMAGE_FILE_NAME, RequestBody.create(MEDIA_TYPE_JPEG, front))
                            .addFormDataPart("file2", BACK_IMAGE_FILE_NAME, RequestBody.create(MEDIA_TYPE_JPEG, back))
                            .build();
                } else {
                    requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("file", FRONT_IMAGE_FILE_NAME, RequestBody.create(MEDIA_TYPE_JPEG, front))
                            .build();
                }
            } else if (cardType == CardType.DRIVERS_LICENSE) {
                // Regions 0 and 1 send the front plus the barcode text instead of a back image;
                // other regions follow the medical-insurance pattern.
                if (cardRegion == 0 || cardRegion == 1) {
                    // An empty barcode is sent as the literal NA, so the text part is never empty.
                    if (pdf417.isEmpty()) {
                        pdf417 = "NA";
                    }
                    File pdf417File = new File(context.getCacheDir(), PDF417_FILE_NAME);
                    pdf417File.createNewFile();
                    FileOutputStream pdf417Output = new FileOutputStream(pdf417File);
                    pdf417Output.write(pdf417.getBytes());
                    pdf417Output.close();
                    requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("file", DUAL_FRONT_IMAGE, RequestBody.create(MEDIA_TYPE_JPEG, front))
                            .addFormDataPart("file2", PDF417_FILE_NAME, RequestBody.create(MEDIA_TYPE_TEXT, pdf417File))
                            .build();
                } else {
                    if (backImage != null) {
                        requestBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("file", FRONT_IMAGE_FILE_NAME, RequestBody.create(MEDIA_TYPE_JPEG, front))
                                .addFormDataPart("file2", BACK_IMAGE_FILE_NAME, RequestBody.create(MEDIA_TYPE_JPEG, back))
                                .build();
                    } else {
                        requestBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("file", FRONT_IMAGE_FILE_NAME, RequestBody.create(MEDIA_TYPE_JPEG, front))
                                .build();
                    }
                }
            } else if (cardType == CardType.FACIAL_RECOGNITION) {
                // Both parts are always sent here, even when the back file is empty.
                requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", FRONT_IMAGE_FILE_NAME, RequestBody.create(MEDIA_TYPE_JPEG, front))
                        .addFormDataPart("file2", BACK_IMAGE_FILE_NAME, RequestBody.create(MEDIA_TYPE_JPEG, back))
                        .build();
            } else {
                // Other card types post the front JPEG as the whole body rather than as a
                // multipart form.
                requestBody = RequestBody.create(MEDIA_TYPE_JPEG, front);
            }

            // Without a license key the header value is the literal NA.
            String authHeader = "NA";
            if (licenseKey != null) {
                authHeader = "LicenseKey " + Encoding.encode(licenseKey.getBytes());
                // Line breaks in the encoded key are stripped because OkHttp rejects header values
                // that contain them.
                authHeader = authHeader.replaceAll("\n", "");
            }
        /* HTTP Headers */

            String headerAccept = "*/*";
            String acceptEncoding = "gzip, deflate";
            String acceptLanguage = "es, en, fr, de, ja, nl, it, pt, pt-PT, da, fi, nb, sv, ko, zh-Hans, zh-Hant, ru, pl, tr, uk, ar, hr, cs, el, he, ro, sk, th, id, ms, en-GB, ca, hu, vi, es-MX, en-AU, en-us;q=0.8";
            String userAgent = System.getProperty("http.agent");
            // The device's http.agent string is appended after the idScanGO/ prefix to form the
            // User-Agent.
            String userAgentValue = "idScanGO/".concat(userAgent);
            Request request = new Request.Builder()
                    .header("Accept", headerAccept)
                    .addHeader("Authorization", authHeader)
                    .addHeader("User-Agent", userAgentValue)
                    .addHeader("Accept-Encoding", acceptEncoding)
                    .addHeader("Accept-Language", acceptLanguage)
                    .url(uri[0])
                    .post(requestBody)
                    .build();


            // These timeouts bound each phase of the call. A phase that runs over throws
            // SocketTimeoutException, which ends in the codeError 5 branch.
            client = new OkHttpClient.Builder()
                    .connectTimeout(10L, TimeUnit.SECONDS)
                    .writeTimeout(15L, TimeUnit.SECONDS)
                    .readTimeout(30L, TimeUnit.SECONDS)
                    .build();
            Response response = client.newCall(request).execute();

            // A 408 response goes to the timeout branch below (codeError 5); any other non-2xx
            // is logged and thrown into the IOException catch, giving codeError 4. Every answer
            // but a read 200 body is closed here.
            if (!response.isSuccessful() && response.code() != 408) {
                Utils.appendLog(TAG, "Unexpected code " + response);
                response.close();
                throw new IOException("Unexpected code " + response);
            } else {
                // Any 2xx status other than 200, such as 204, reaches the last branch and reports
                // codeError 4 with NorrilinErrorUnknown.
                if (response.code() == 200) {
                    responseString = response.body().string();
                } else if (response.code() == 408) {
                    Utils.appendLog(TAG, "webservice call, request timed out.");
                    response.close();
                    codeError = 5;
                    return "NorrilinErrorTimedOut";
                } else {
                    Utils.appendLog(TAG, "failed: " + response.toString());
                    response.close();
                    codeError = 4;
                    return "NorrilinErrorUnknown";
                }
            }

        } catch (SocketTimeoutException e) {
            Utils.appendLog(TAG, "webservice call, request timed out.");
            codeError = 5;
            return "NorrilinErrorTimedOut";
        } catch (IOException e) {
            Utils.appendLog(TAG, "failed: " + e.getMessage());
            codeError = 4;
            return e.getMessage();
        }
        return responseString;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // With no listener set, the result is dropped.
        if (networkListener != null) {
            networkListener.networkRequestCompleted(result, codeError);
        }
    }
}
