/*
 * Reads a passport-style chip over NFC on a background thread and reports the results to the SDK
 * controller's tag reading listener on the activity's UI thread: parsed card details with face and
 * signature bitmaps, or an error message. doInBackground opens the chip with BAC keys built from
 * document number, birth date and expiry date. It reads DG1, the DG2 face image and the DG7
 * signature image, and stores raw encodings of other data groups in the card details object. It
 * then runs chip authentication, active authentication and a terminal authentication step, checks
 * the SOD's data group hashes against fresh digests, and checks the document signer certificate
 * and signature. The steps share state through the card details object and the static CA, AA and
 * TA result fields, so the later checks rely on earlier steps having filled them.
 */
package com.norrilin.mobilesdk.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.util.Log;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.NorrilinNFCCardDetails;
import com.norrilin.mobilesdk.NFCUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.crypto.Cipher;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;

import org.jmrtd.BACKey;
import org.jmrtd.BACKeySpec;
import org.jmrtd.PassportService;
import org.jmrtd.cert.CVCPrincipal;
import org.jmrtd.cert.CardVerifiableCertificate;
import org.jmrtd.lds.CVCAFile;
import org.jmrtd.lds.DisplayedImageInfo;
import org.jmrtd.lds.LDSFileUtil;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG3File;
import org.jmrtd.lds.icao.DG4File;
import org.jmrtd.lds.icao.DG5File;
import org.jmrtd.lds.icao.DG6File;
import org.jmrtd.lds.icao.DG7File;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.jmrtd.protocol.AAResult;
import org.jmrtd.protocol.CAResult;
import org.jmrtd.protocol.TAResult;
import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Takes one Tag as input, and the String result is null on every path while onPostExecute does
 * nothing, so callers learn the outcome only through the listener callbacks.
 */
public class NdefReaderTask extends AsyncTask<Tag, Void, String> {

    /**
     * Class.toString prefixes the fully qualified name with "class ", so log lines carry that
     * whole string as their tag.
     */
    private static final String TAG = NdefReaderTask.class.toString();

    /**
     * These media type strings are public and not final, so any code can reassign them.
     */
    public static String JPEG_MIME_TYPE = "image/jpeg";
    public static String JPEG2000_MIME_TYPE = "image/jp2";
    public static String JPEG2000_ALT_MIME_TYPE = "image/jpeg2000";
    public static String WSQ_MIME_TYPE = "image/x-wsq";

    /**
     * These are kept exactly as the constructor received them and passed unchanged to BACKey, so
     * their format must be what BACKey accepts.
     */
    private String documentNumber = null;
    private String dateOfBirth = null;
    private String dateOfExpiry = null;

    /**
     * The activity is used only to reach the UI thread; when it is null, neither listener callback
     * is delivered.
     */
    private Activity contextActivity = null;

    static {
        // Runs once when the class loads and appends the provider to the JCA list, so
        // provider-specific names such as the PLAIN-ECDSA signature used in verifyAA can be
        // resolved.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * These are static, so they are shared by every instance of the task; doInBackground clears
     * the CA and AA results at the start of each run, and chipAuthenthication fills caResult for
     * terminalAuthenthication to consume.
     */
    private static CAResult caResult = null;
    private static AAResult aaResult = null;
    private static TAResult taResult = null;

    /**
     * No validation happens here; bad or null values only surface when doInBackground builds the
     * BAC key.
     */
    public NdefReaderTask(Activity activity, String docNumber, String dob, String doe) {
        this.documentNumber = docNumber;
        this.dateOfBirth = dob;
        this.dateOfExpiry = doe;
        this.contextActivity = activity;
    }

    /**
     * Delivery is posted to the UI thread. The controller singleton and its listener are looked up
     * when the Runnable runs, not when it is posted, and a missing one drops the result without
     * notice.
     */
    public void callListenerAfterSuccess (final NorrilinNFCCardDetails cardDetails, final Bitmap image, final Bitmap sign_image) {
        if (contextActivity != null) {
            contextActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (NorrilinAndroidMobileSDKController.getInstance() != null && NorrilinAndroidMobileSDKController.getInstance().getNorrilinTagReadingListener() != null) {
                        NorrilinAndroidMobileSDKController.getInstance().getNorrilinTagReadingListener().tagReadSucceeded(cardDetails, image, sign_image);
                    }
                }
            });
        }
    }

    /**
     * This uses the same delivery path as the success callback; message can be null when the
     * caught exception carried no message.
     */
    public void callListenerAfterFailure (final String message) {
        if (contextActivity != null) {
            contextActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (NorrilinAndroidMobileSDKController.getInstance() != null && NorrilinAndroidMobileSDKController.getInstance().getNorrilinTagReadingListener() != null) {
                        NorrilinAndroidMobileSDKController.getInstance().getNorrilinTagReadingListener().tagReadFailed(message);
                    }
                }
            });
        }
    }

    @Override
    protected String doInBackground(Tag... params) {
        InputStream is = null;
        InputStream is14 = null;
        PassportService ps = null;

        /* Reset the CA and AA results */
        aaResult = null;
        caResult = null;

        try {
            // Only the first Tag passed to execute is used.
            BACKeySpec bacKey = new BACKey(documentNumber, dateOfBirth, dateOfExpiry);
            Tag tag = params[0];
            IsoDep nfc = IsoDep.get(tag);
            // IsoDep.get returns null for tags without ISO-DEP support; the early return still
            // passes through the finally block, which has nothing to close yet.
            if (nfc == null) {
                callListenerAfterFailure("The tag does not support IsoDep");
                return null;
            }
            // setTimeout takes milliseconds, so each command exchange may take up to 5 seconds.
            nfc.setTimeout(5 * 1000);

            CardService cs = CardService.getInstance(nfc);
            ps = new PassportService(cs);
            // Open, applet selection and BAC run in this order before any file is read; a BAC
            // failure throws out of the try, so nothing below runs and only the failure listener
            // fires.
            ps.open();
            ps.sendSelectApplet(false);
            ps.doBAC(bacKey);
            is = ps.getInputStream(PassportService.EF_DG1);

            // Unlike the other data groups, a failure reading DG1 is not caught locally and aborts
            // the whole read.
            DG1File dg1 = (DG1File) LDSFileUtil.getLDSFile(PassportService.EF_DG1, is);
            final NorrilinNFCCardDetails cardDetails = new NorrilinNFCCardDetails(dg1);

            cardDetails.setDg1Encoded(dg1.getEncoded());
            // These flags start as true. The CA and AA steps set theirs to false when they catch a
            // read or card error, while terminalAuthenthication does so only on such errors, so a
            // terminal authentication skipped for lack of keys leaves taSupported true.
            cardDetails.setCaSupported(true);
            cardDetails.setTaSupported(true);
            cardDetails.setAaSupported(true);

            // Both image readers catch their own errors and return null, so a missing face or
            // signature image does not stop the read; faceImage also stores the DG2 encoding.
            final Bitmap bmp = faceImage (ps, cardDetails);
            final Bitmap sign_bmp = signatureImage (ps);

            // This stores raw encodings of further data groups, which checkHashes digests later.
            readFiles(ps, cardDetails);

            // This must come before terminalAuthenthication, which receives the static caResult
            // this call fills; if CA fails, caResult stays null from the reset above.
            boolean caAuthenticated = chipAuthenthication(ps, cardDetails);
            cardDetails.setCaAunthenticated(caAuthenticated);

            // Besides AA, this call reads the SOD and stores its file, digest algorithm and data
            // group hashes in cardDetails. checkHashes and both document signer checks read those
            // values, so this call must stay before them.
            boolean aaAuthenticated = activeAuthenthication(ps, cardDetails);
            cardDetails.setAaAunthenticated(aaAuthenticated);

            boolean taAuthenticated = terminalAuthenthication(ps, caResult, documentNumber, cardDetails);
            cardDetails.setTaAunthenticated(taAuthenticated);

            // This runs after every data group reader, so all stored encodings are available to
            // digest.
            boolean hashesAuthentic = checkHashes(cardDetails);
            cardDetails.setAuthenticDataGroupHashes(hashesAuthentic);

            String docSignerValidityMessage = checkValidDocumentSigner(cardDetails);
            cardDetails.setDocSignerValidity(docSignerValidityMessage);

            boolean docSignerAuthenticated = checkDocumentSigner(cardDetails);
            cardDetails.setAuthenticDocSignature(docSignerAuthenticated);

            // Reached only when no exception escaped the steps above.
            callListenerAfterSuccess(cardDetails, bmp, sign_bmp);
        } catch (IOException ioFailure) {
            ioFailure.printStackTrace();
            callListenerAfterFailure(ioFailure.getMessage());
        } catch (CardServiceException cardFailure) {
            callListenerAfterFailure(cardFailure.getMessage());
            cardFailure.printStackTrace();
        } catch (Exception generalFailure) {
            callListenerAfterFailure(generalFailure.getMessage());
            generalFailure.printStackTrace();
        } finally {
            // A close error is also sent to the failure listener, so a listener can receive a
            // failure after a success.
            try {
                if (is != null) {
                    is.close();
                }
                if (is14 != null) {
                    is14.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e2) {
                callListenerAfterFailure(e2.getMessage());
                e2.printStackTrace();
            }
        }
        // The return value always stays null; results travel only through the listener.
        return null;
    }

    /**
     * Returns null when the certificate's validity period covers the current time, the exception
     * message when it does not, and a fixed text when the SOD or its certificate is absent, so
     * callers must read null as valid.
     */
    private String checkValidDocumentSigner (NorrilinNFCCardDetails cardDetails) {
        String retValue = null;

        try {
            SODFile sod = cardDetails.getSodFile();
            // The SOD is present only if activeAuthenthication managed to read it.
            X509Certificate docSignerCertificate = sod == null ? null : sod.getDocSigningCertificate();
            if (docSignerCertificate == null) {
                return "No document signer certificate";
            }
            // checkValidity compares against the current time and throws
            // CertificateExpiredException or CertificateNotYetValidException, both
            // CertificateException subclasses caught below.
            docSignerCertificate.checkValidity();
        }
        catch (CertificateException e) {
            retValue = e.getMessage();
        }

        return retValue;
    }

    /**
     * Verifies the SOD's signature bytes with the document signer certificate's public key; any
     * missing piece or crypto error yields false.
     */
    private boolean checkDocumentSigner (NorrilinNFCCardDetails cardDetails) {
        boolean retValue = false;

        try {
            SODFile sod = cardDetails.getSodFile();
            X509Certificate docSignerCertificate = sod == null ? null : sod.getDocSigningCertificate();
            if (docSignerCertificate == null) {
                return retValue;
            }

            byte[] docSignature = sod.getEncryptedDigest();

            // The algorithm name comes from the certificate's own signature, so verification only
            // succeeds when the SOD signature uses that same algorithm.
            String signatureAlgorithm = docSignerCertificate.getSigAlgName();
            // getEncoded can throw CertificateEncodingException, which the CertificateException
            // catch below handles.
            if (docSignerCertificate.getEncoded() == null || signatureAlgorithm == null || docSignature == null) {
                return retValue;
            }

            Signature signature = Signature.getInstance(signatureAlgorithm);
            signature.initVerify(docSignerCertificate);

            // The signature is checked over the bytes getEContent returns, against the encrypted
            // digest taken from the same SOD.
            signature.update(sod.getEContent());
            retValue = signature.verify(docSignature);
        } catch (CertificateException e) {
            retValue = false;
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            retValue = false;
            e.printStackTrace();
        } catch (SignatureException e) {
            retValue = false;
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            retValue = false;
            e.printStackTrace();
        }

        return retValue;
    }

    /**
     * Compares each hash the SOD lists with a digest of the matching stored data group encoding,
     * returning false at the first mismatch.
     */
    private boolean checkHashes(NorrilinNFCCardDetails cardDetails) {
        boolean retValue = true;
        // A missing map gives false, but an empty map gives true because the loop never runs.
        Map<Integer, byte[]> dataGroupHashes = cardDetails.getDataGroupHashes();
        if (dataGroupHashes == null) {
            return false;
        }

        Set<Integer> keys = dataGroupHashes.keySet();
        Iterator<Integer> it = keys.iterator();
        while (it.hasNext()) {
            Integer key = it.next();
            byte[] value = dataGroupHashes.get(key);
            try {
                // The algorithm is checked inside the loop, so with an empty hash map a null
                // algorithm still yields true.
                if (cardDetails.getDigestAlgorithm() == null) {
                    return false;
                }
                // The algorithm name comes from the SOD, for example "SHA-256", which yields
                // 32-byte digests.
                MessageDigest md = MessageDigest.getInstance(cardDetails.getDigestAlgorithm());
                byte[] dgDigest = null;
                // Keys 1 to 15 with a stored encoding get digested. Any other key, or a group
                // whose encoding was never stored, leaves dgDigest null, and that entry is skipped
                // without making the result false.
                if (key == 1 && cardDetails.getDg1Encoded() != null) {
                    dgDigest = md.digest(cardDetails.getDg1Encoded());
                }
                else if (key == 2 && cardDetails.getDg2Encoded() != null) {
                    dgDigest = md.digest(cardDetails.getDg2Encoded());
                }
                else if (key == 3 && cardDetails.getDg3Encoded() != null) {
                    dgDigest = md.digest(cardDetails.getDg3Encoded());
                }        else if (key == 4 && cardDetails.getDg4Encoded() != null) {
                    dgDigest = md.digest(cardDetails.getDg4Encoded());
                }        else if (key == 5 && cardDetails.getDg5Encoded() != null) {
                    dgDigest = md.digest(cardDetails.getDg5Encoded());
                }        else if (key == 6 && cardDetails.getDg6Encoded() != null) {
                    dgDigest = md.digest(cardDetails.getDg6Encoded());
                }         else if (key == 7 && cardDetails.getDg7Encoded() != null) {
                    dgDigest = md.digest(cardDetails.getDg7Encoded());
                }        else if (key == 8 && cardDetails.getDg8Encoded() != null) {
                    dgDigest = md.digest(cardDetails.getDg8Encoded());
                }        else if (key == 9 && cardDetails.getDg9Encoded() != null) {
                    dgDigest = md.digest(cardDetails.getDg9Encoded());
                }        else if (key == 10 && cardDetails.getDg10Encoded() != null) {
                    dgDigest = md.digest(cardDetails.getDg10Encoded());
                }        else if (key == 11 && cardDetails.getDg11Encoded() != null) {
                    dgDigest = md.digest(cardDetails.getDg11Encoded());
                }        else if (key == 12 && cardDetails.getDg12Encoded() != null) {
                    dgDigest = md.digest(cardDetails.getDg12Encoded());
                }        else if (key == 13 && cardDetails.getDg13Encoded() != null) {
                    dgDigest = md.digest(cardDetails.getDg13Encoded());
                }        else if (key == 14 && cardDetails.getDg14Encoded() != null) {
                    dgDigest = md.digest(cardDetails.getDg14Encoded());
                }        else if (key == 15 && cardDetails.getDg15Encoded() != null) {
                    dgDigest = md.digest(cardDetails.getDg15Encoded());
                }
                // For example, with SHA-256 a 32-byte digest against a 20-byte SOD entry returns
                // false at once; equal lengths are compared byte by byte and the first differing
                // byte returns false.
                if (dgDigest != null && dgDigest.length > 0) {
                    if (dgDigest.length != value.length) {
                        return false;
                    }
                    else {
                        for (int i = 0; i < dgDigest.length; i++) {
                            if (dgDigest[i] != value[i]) {
                                return false;
                            }
                        }
                    }
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return false;
            }
        }
        return retValue;
    }

    @Override
    protected void onPostExecute(String result) {}

    /**
     * Each reader handles its own errors, so one missing group does not stop the rest. DG7 is
     * parsed here again after signatureImage decoded its picture, so that its raw encoding is
     * stored for checkHashes.
     */
    private static void readFiles(PassportService ps, NorrilinNFCCardDetails cardDetails) {
        readDg3Files(ps, cardDetails);
        readDg4Files(ps, cardDetails);
        readDg5Files(ps, cardDetails);
        readDg6Files(ps, cardDetails);
        readDg7Files(ps, cardDetails);
        readDg11Files(ps, cardDetails);
        readDg12Files(ps, cardDetails);
    }

    /**
     * Each readDg*Files method follows the same pattern: parse the data group, keep its encoding
     * only when it is non-empty, and catch any error, so a missing or refused group just leaves
     * that encoding unset.
     */
    private static void readDg3Files(PassportService ps, NorrilinNFCCardDetails cardDetails) {
        InputStream fileIS = null;
        try {
            fileIS = ps.getInputStream(PassportService.EF_DG3);
            DG3File dg3 = (DG3File) LDSFileUtil.getLDSFile(PassportService.EF_DG3, fileIS);
            byte[] encoded = dg3.getEncoded();
            if (encoded != null && encoded.length > 0) {
                cardDetails.setDg3Encoded(encoded);
            }
        } catch (CardServiceException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed whether parsing succeeded or not, and a close error is only
            // printed.
            if (fileIS != null) {
                try {
                    fileIS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same pattern as readDg3Files, for DG4.
     */
    private static void readDg4Files(PassportService ps, NorrilinNFCCardDetails cardDetails) {
        InputStream fileIS = null;
        try {
            fileIS = ps.getInputStream(PassportService.EF_DG4);
            DG4File dg4 = (DG4File) LDSFileUtil.getLDSFile(PassportService.EF_DG4, fileIS);
            byte[] encoded = dg4.getEncoded();
            if (encoded != null && encoded.length > 0) {
                cardDetails.setDg4Encoded(encoded);
            }
        } catch (CardServiceException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileIS != null) {
                try {
                    fileIS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same pattern as readDg3Files, for DG5.
     */
    private static void readDg5Files(PassportService ps, NorrilinNFCCardDetails cardDetails) {
        InputStream fileIS = null;
        try {
            fileIS = ps.getInputStream(PassportService.EF_DG5);
            DG5File dg5 = (DG5File) LDSFileUtil.getLDSFile(PassportService.EF_DG5, fileIS);
            byte[] encoded = dg5.getEncoded();
            if (encoded != null && encoded.length > 0) {
                cardDetails.setDg5Encoded(encoded);
            }

        } catch (CardServiceException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileIS != null) {
                try {
                    fileIS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same pattern as readDg3Files, for DG6.
     */
    private static void readDg6Files(PassportService ps, NorrilinNFCCardDetails cardDetails) {
        InputStream fileIS = null;
        try {
            fileIS = ps.getInputStream(PassportService.EF_DG6);
            DG6File dg6 = (DG6File) LDSFileUtil.getLDSFile(PassportService.EF_DG6, fileIS);
            byte[] encoded = dg6.getEncoded();
            if (encoded != null && encoded.length > 0) {
                cardDetails.setDg6Encoded(encoded);
            }

        } catch (CardServiceException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileIS != null) {
                try {
                    fileIS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same pattern as readDg3Files, for DG7; only the encoding is kept here, while signatureImage
     * handles the images.
     */
    private static void readDg7Files(PassportService ps, NorrilinNFCCardDetails cardDetails) {
        InputStream fileIS = null;
        try {
            fileIS = ps.getInputStream(PassportService.EF_DG7);
            DG7File dg7 = (DG7File) LDSFileUtil.getLDSFile(PassportService.EF_DG7, fileIS);
            byte[] encoded = dg7.getEncoded();
            if (encoded != null && encoded.length > 0) {
                cardDetails.setDg7Encoded(encoded);
            }
        } catch (CardServiceException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileIS != null) {
                try {
                    fileIS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same pattern as readDg3Files, for DG11.
     */
    private static void readDg11Files(PassportService ps, NorrilinNFCCardDetails cardDetails) {
        InputStream fileIS = null;
        try {
            fileIS = ps.getInputStream(PassportService.EF_DG11);
            DG11File dg11 = (DG11File) LDSFileUtil.getLDSFile(PassportService.EF_DG11, fileIS);
            byte[] encoded = dg11.getEncoded();
            if (encoded != null && encoded.length > 0) {
                cardDetails.setDg11Encoded(encoded);
            }
        } catch (CardServiceException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileIS != null) {
                try {
                    fileIS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same pattern as readDg3Files, for DG12.
     */
    private static void readDg12Files (PassportService ps, NorrilinNFCCardDetails cardDetails) {
        InputStream fileIS = null;

        try {
            fileIS = ps.getInputStream(PassportService.EF_DG12);
            DG12File dg12 = (DG12File) LDSFileUtil.getLDSFile(PassportService.EF_DG12, fileIS);
            byte[] encoded = dg12.getEncoded();
            if (encoded != null && encoded.length > 0) {
                cardDetails.setDg12Encoded(encoded);
            }
        } catch (CardServiceException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileIS != null) {
                try {
                    fileIS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the face image bytes from DG2 and converts them to a Bitmap
     * @return bitmap
     */
    private static Bitmap faceImage (PassportService ps, NorrilinNFCCardDetails cardDetails) {
        // No FileNotFoundException catch is needed, because the IOException catch also covers a
        // card without DG2.
        InputStream photoIs = null;
        try {
            photoIs = ps.getInputStream(PassportService.EF_DG2);
            DG2File dg2 = (DG2File) LDSFileUtil.getLDSFile(PassportService.EF_DG2, photoIs);

            // The encoding is stored before any image is decoded, so checkHashes still has DG2
            // even if decoding fails below.
            cardDetails.setDg2Encoded(dg2.getEncoded());
            Bitmap bmp = null;

            List<FaceInfo> faceInfos = dg2.getFaceInfos();
            // Every image of every face record is decoded in turn and replaces bmp, so the last
            // image listed is the one returned; with no images the result is null.
            for (FaceInfo faceInfo : faceInfos) {
                List<FaceImageInfo> faceImageInfos = faceInfo.getFaceImageInfos();
                for (FaceImageInfo faceImageInfo : faceImageInfos) {
                    int imageLength = faceImageInfo.getImageLength();
                    String mimeType = faceImageInfo.getMimeType();

                    InputStream imageInputStream = faceImageInfo.getImageInputStream();
                    DataInputStream dataInputStream = new DataInputStream(imageInputStream);
                    // readFully blocks until exactly imageLength bytes arrive or throws
                    // EOFException, an IOException caught below, so a truncated image makes the
                    // whole method return null.
                    byte[] buffer = new byte[imageLength];
                    dataInputStream.readFully(buffer);
                    InputStream inputStream = new ByteArrayInputStream(buffer);
                    bmp = NFCUtils.read(inputStream, imageLength, mimeType);

                }
            }
            return bmp;
        } catch (CardServiceException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (photoIs != null) {
                try {
                    photoIs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after a caught exception.
        return null;
    }

    /**
     * Reads the signature image bytes from DG7 and converts them to a Bitmap
     * @return bitmap
     */
    private static Bitmap signatureImage (PassportService ps) {
        // A card without DG7 throws FileNotFoundException, which the IOException catch handles,
        // giving a null signature image.
        InputStream signatureIs = null;
        try {
            signatureIs = ps.getInputStream(PassportService.EF_DG7);
            DG7File dg7 = (DG7File) LDSFileUtil.getLDSFile(PassportService.EF_DG7, signatureIs);
            Bitmap sign_bmp = null;

            List<DisplayedImageInfo> signInfos = dg7.getImages();
            // As with the face, each decoded image replaces the previous one, so the last entry in
            // DG7 wins.
            for (DisplayedImageInfo signInfo : signInfos) {
                int imageLength= signInfo.getImageLength();
                String mimeType = signInfo.getMimeType();
                InputStream imageInputStream = signInfo.getImageInputStream();
                DataInputStream dataInputStream = new DataInputStream(imageInputStream);
                // The buffer size comes from the image header, and readFully must fill it
                // completely or the method returns null.
                byte[] buffer = new byte[imageLength];
                dataInputStream.readFully(buffer);
                InputStream inputStream = new ByteArrayInputStream(buffer);
                sign_bmp = NFCUtils.read(inputStream, imageLength, mimeType);
            }
            return sign_bmp;
        } catch (CardServiceException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (signatureIs != null) {
                try {
                    signatureIs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private static boolean chipAuthenthication(PassportService ps, NorrilinNFCCardDetails cardDetails) {
        InputStream is14 = null;
        try {
            is14 = ps.getInputStream(PassportService.EF_DG14);
            DG14File dg14 = (DG14File) LDSFileUtil.getLDSFile(PassportService.EF_DG14, is14);

            // The encoding is stored before CA runs, so the hash check can cover DG14 even when CA
            // fails.
            cardDetails.setDg14Encoded(dg14.getEncoded());

            Map<BigInteger, PublicKey> keyInfo = dg14.getChipAuthenticationPublicKeyInfos();
            // Only the first key the map's iterator yields is used. An empty map throws
            // NoSuchElementException, which none of these catches handle, so it ends the whole
            // read in doInBackground's general catch.
            Map.Entry<BigInteger, PublicKey> entry = keyInfo.entrySet().iterator().next();


            Log.i("EMRTD", "Chip Authentication starting");
            // The result goes into the static field so terminalAuthenthication can receive it.
            caResult = ps.doCA(entry.getKey(), entry.getValue());
            Log.i("EMRTD", "Chip authentnication succeeded");

            cardDetails.setCaSupported(true);
            return true;
        } catch (FileNotFoundException e) {
            // Any read or card error turns CA support off and makes the method return false.
            cardDetails.setCaSupported(false);
            Log.e(TAG, e.getLocalizedMessage());
        } catch (IOException e) {
            cardDetails.setCaSupported(false);
            Log.e(TAG, e.getLocalizedMessage());
        } catch (CardServiceException e) {
            cardDetails.setCaSupported(false);
            Log.e(TAG, e.getLocalizedMessage());
        } finally {
            try {
                if (is14 != null) {
                    is14.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private static boolean activeAuthenthication(PassportService ps, NorrilinNFCCardDetails cardDetails) {
        InputStream sodIS = null;
        InputStream pkIos = null;
        try {
            sodIS = ps.getInputStream(PassportService.EF_SOD);
            // If SOD parsing throws, none of the SOD-derived fields below are set, and the later
            // hash and signer checks see null.
            SODFile sod = (SODFile) LDSFileUtil.getLDSFile(PassportService.EF_SOD, sodIS);

            cardDetails.setSodFile(sod);
            cardDetails.setSODEncoded(sod.getEncoded());
            cardDetails.setLdsVersion(sod.getLDSVersion());
            String digestAlgorithm = sod.getDigestAlgorithm();
            cardDetails.setDigestAlgorithm(digestAlgorithm);
            String signatureAlgorithm = sod.getSignerInfoDigestAlgorithm();
            cardDetails.setSignatureAlgorithm(signatureAlgorithm);


            Map<Integer, byte[]> hashes = sod.getDataGroupHashes();
            cardDetails.setDataGroupHashes(hashes);

            // DG15 is read after the SOD fields are stored, so a card without DG15 keeps those
            // fields while the FileNotFoundException turns AA support off.
            pkIos = ps.getInputStream(PassportService.EF_DG15);
            DG15File dg15 = (DG15File) LDSFileUtil.getLDSFile(PassportService.EF_DG15, pkIos);
            cardDetails.setDg15Encoded(dg15.getEncoded());

            PublicKey pKey = dg15.getPublicKey();
            byte[] challenge = new byte[0];

            /* Request challenges at least three times, until an 8-byte one is received */
            int counter = 0;
            // For example, if every reply is 8 bytes, exactly three requests are sent and the
            // third reply is used; a shorter third reply keeps the loop going.
            while (challenge.length != 8 || counter < 3) {
                challenge = ps.sendGetChallenge();
                counter++;
            }

            // The method's result is verifyAA's local check of this response, not just the absence
            // of an exception from doAA.
            aaResult = ps.doAA(pKey, digestAlgorithm, signatureAlgorithm, challenge);

            // This flag only records that AA ran; whether the response verified is the return
            // value.
            cardDetails.setAaSupported(true);
            return verifyAA(pKey, digestAlgorithm, challenge, aaResult.getResponse());
        } catch (FileNotFoundException e) {
            cardDetails.setAaSupported(false);
            Log.e(TAG, e.getLocalizedMessage());
        } catch (IOException e) {
            cardDetails.setAaSupported(false);
            Log.e(TAG, e.getLocalizedMessage());
        } catch (CardServiceException e) {
            cardDetails.setAaSupported(false);
            Log.e(TAG, e.getLocalizedMessage());
        } finally {
            try {
                if (sodIS != null) {
                    sodIS.close();
                }
                if (pkIos != null) {
                    pkIos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Checks the chip's answer to the challenge with DG15's public key: an RSA answer is an
     * ISO/IEC 9796-2 scheme 1 signature over M1 and the challenge, an EC answer a plain ECDSA
     * signature of the challenge.
     */
    private static boolean verifyAA(PublicKey publicKey, String digestAlgorithm, byte[] challenge, byte[] response) {
        try {
            // Non-RSA keys take the EC branch, where removing the hyphen turns "SHA-256" into
            // "SHA256withPLAIN-ECDSA"; a null digest name throws NullPointerException, caught
            // below as a RuntimeException giving false.
            if (!(publicKey instanceof RSAPublicKey)) {
                Signature signature = Signature.getInstance(digestAlgorithm.replace("-", "") + "withPLAIN-ECDSA");
                signature.initVerify(publicKey);
                signature.update(challenge);
                return signature.verify(response);
            }
            // Raw RSA with the public key and no padding recovers the chip's encoded message
            // block.
            Cipher rsa = Cipher.getInstance("RSA/NONE/NoPadding");
            rsa.init(Cipher.DECRYPT_MODE, publicKey);
            byte[] plain = rsa.doFinal(response);
            // If the block ends in 0xBC the trailer is one byte and SHA-1 is implied; otherwise
            // the byte before the last names the hash.
            int trailerLength = plain[plain.length - 1] == (byte) 0xBC ? 1 : 2;
            int hashId = trailerLength == 1 ? 0x33 : plain[plain.length - 2] & 0xff;
            // Hash IDs 0x34, 0x35, 0x36 and 0x38 select SHA-256, SHA-512, SHA-384 and SHA-224; any
            // other ID falls back to SHA-1.
            MessageDigest md = MessageDigest.getInstance(hashId == 0x34 ? "SHA-256" : hashId == 0x35 ? "SHA-512"
                    : hashId == 0x36 ? "SHA-384" : hashId == 0x38 ? "SHA-224" : "SHA-1");
            int hashEnd = plain.length - trailerLength;
            // Example: a 1024-bit key gives a 128-byte block, and with a 0xBC trailer and SHA-1
            // hashEnd is 127 and hashStart 107.
            int hashStart = hashEnd - md.getDigestLength();
            // In that example, bytes 1 to 106 are hashed, then the challenge, and the digest must
            // equal bytes 107 to 126.
            md.update(plain, 1, hashStart - 1);
            md.update(challenge);
            // The first byte must be 0x6A, and isEqual also returns false when the lengths differ.
            return plain[0] == 0x6A && MessageDigest.isEqual(md.digest(), Arrays.copyOfRange(plain, hashStart, hashEnd));
        } catch (GeneralSecurityException | RuntimeException e) {
            Log.e(TAG, "Active authentication failed: " + e.getMessage());
            return false;
        }
    }

    private static boolean terminalAuthenthication(PassportService ps, CAResult caResult, String docNum, NorrilinNFCCardDetails cardDetails) {
        InputStream is14 = null;
        InputStream isCvca = null;

        try {
            // A card without a CVCA file throws FileNotFoundException here, which turns TA support
            // off.
            isCvca = ps.getInputStream(PassportService.EF_CVCA);
            CVCAFile cvca = (CVCAFile) LDSFileUtil.getLDSFile(PassportService.EF_CVCA, isCvca);

            is14 = ps.getInputStream(PassportService.EF_DG14);
            DG14File dg14 = (DG14File) LDSFileUtil.getLDSFile(PassportService.EF_DG14, is14);



            CVCPrincipal caRef = cvca.getCAReference();
            List<CardVerifiableCertificate> certs = null;
            PrivateKey terminalKey = null;
            String taAlg = null;
            // No terminal certificates or key are held here, so the chip's TA is not run.
            if (certs == null || terminalKey == null) {
                return false;
            }

            // Terminal authentication needs the CA result from chip authentication and the
            // document number, which the caller passes in.
            taResult = ps.doTA(caRef, certs, terminalKey, taAlg, caResult, docNum);
            cardDetails.setTaSupported(true);
            return true;
        } catch (FileNotFoundException e) {
            cardDetails.setTaSupported(false);
            Log.e(TAG, e.getLocalizedMessage());
        } catch (IOException e) {
            cardDetails.setTaSupported(false);
            Log.e(TAG, e.getLocalizedMessage());
        } catch (CardServiceException e) {
            // Card errors from the reads or from doTA turn TA support off and make the method
            // return false.
            Log.e(TAG, e.getLocalizedMessage());
            cardDetails.setTaSupported(false);
        } finally {
            // Both streams are closed here even when the method returns early because keys are
            // absent.
            try {
                if (is14 != null) {
                    is14.close();
                }
                if (isCvca != null) {
                    isCvca.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
