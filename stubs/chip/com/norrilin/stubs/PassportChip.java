// Stand-in for an e-passport chip (a device): ICAO 9303 Basic Access Control (GET CHALLENGE,
// EXTERNAL AUTHENTICATE, session keys and send sequence counter) and 3DES secure messaging for
// SELECT FILE and READ BINARY. It serves DG1 built from the run's MRZ data, DG2 with a face JPEG,
// DG7 with a signature JPEG and EF.SOD with those groups' hashes, signed by a document signer key
// and certificate that it makes. Any other file is "file not found"; chip, active and terminal
// authentication are not offered. jmrtd's own LDS classes build the files.
package com.norrilin.stubs;

import net.sf.scuba.data.Gender;

import org.jmrtd.lds.DisplayedImageInfo;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG7File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.spongycastle.x509.X509V3CertificateGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * One instance is one chip with its own signer key, made anew in the constructor, so unlike an
 * issued passport its SOD chains to no country signing certificate; session state lives in the
 * fields below and is replaced at each successful EXTERNAL AUTHENTICATE.
 */
public class PassportChip {

    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final byte[] FILE_NOT_FOUND = {0x6A, (byte) 0x82};
    private static final byte[] SECURITY_NOT_SATISFIED = {0x69, (byte) 0x82};
    private static final byte[] WRONG_PARAMETERS = {0x6B, 0x00};

    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, byte[]> files = new HashMap<>();
    private final byte[] accessKeyEnc;
    private final byte[] accessKeyMac;

    private byte[] challenge;
    private byte[] sessionEnc;
    private byte[] sessionMac;
    private byte[] ssc;
    private byte[] selected;

    /**
     * A chip for the given MRZ data (9-character document number, dates as yyMMdd) holding the
     * given face and signature JPEGs.
     */
    public PassportChip(String documentNumber, String dateOfBirth, String dateOfExpiry,
                        String surname, String givenNames, String nationality,
                        byte[] faceJpeg, int faceWidth, int faceHeight, byte[] signatureJpeg) throws Exception {
        // The sex is always FEMALE, here and again in DG2, and the document code is always P< with
        // empty optional data, whatever the caller passes; a real chip carries the holder's own
        // values.
        byte[] dg1 = new DG1File(new MRZInfo("P<", nationality, surname, givenNames, documentNumber, nationality,
                dateOfBirth, Gender.FEMALE, dateOfExpiry, "")).getEncoded();
        FaceImageInfo face = new FaceImageInfo(Gender.FEMALE, FaceImageInfo.EyeColor.UNSPECIFIED, 0, 0, 0,
                new int[3], new int[3], FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24,
                FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM, 0, 0, new FaceImageInfo.FeaturePoint[0], faceWidth, faceHeight,
                new ByteArrayInputStream(faceJpeg), faceJpeg.length, FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
        byte[] dg2 = new DG2File(Collections.singletonList(new FaceInfo(Collections.singletonList(face)))).getEncoded();
        byte[] dg7 = new DG7File(Collections.singletonList(
                new DisplayedImageInfo(DisplayedImageInfo.TYPE_SIGNATURE_OR_MARK, signatureJpeg))).getEncoded();

        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        Map<Integer, byte[]> hashes = new TreeMap<>();
        hashes.put(1, sha256.digest(dg1));
        hashes.put(2, sha256.digest(dg2));
        hashes.put(7, sha256.digest(dg7));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair signer = generator.generateKeyPair();
        byte[] sod = new SODFile("SHA-256", "SHA256withRSA", hashes, signer.getPrivate(),
                documentSigner(signer)).getEncoded();

        files.put(0x0101, dg1);
        files.put(0x0102, dg2);
        files.put(0x0107, dg7);
        files.put(0x011D, sod);

        String mrz = documentNumber + checkDigit(documentNumber) + dateOfBirth + checkDigit(dateOfBirth)
                + dateOfExpiry + checkDigit(dateOfExpiry);
        byte[] seed = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(mrz.getBytes(StandardCharsets.US_ASCII)), 16);
        accessKeyEnc = deriveKey(seed, 1);
        accessKeyMac = deriveKey(seed, 2);
    }

    /** A self-signed document signer certificate, valid from yesterday for a year. */
    @SuppressWarnings("deprecation")
    private static X509Certificate documentSigner(KeyPair keys) throws GeneralSecurityException {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        X500Principal name = new X500Principal("CN=Document Signer, C=UT");
        long now = System.currentTimeMillis();
        generator.setSerialNumber(BigInteger.valueOf(now));
        generator.setIssuerDN(name);
        generator.setSubjectDN(name);
        generator.setNotBefore(new Date(now - 86400000L));
        generator.setNotAfter(new Date(now + 365 * 86400000L));
        generator.setPublicKey(keys.getPublic());
        generator.setSignatureAlgorithm("SHA256withRSA");
        return generator.generate(keys.getPrivate());
    }

    /** Answers one command APDU. */
    public byte[] transceive(byte[] apdu) throws GeneralSecurityException {
        int cla = apdu[0] & 0xff, ins = apdu[1] & 0xff;
        if ((cla & 0x0C) == 0x0C) {
            return secureMessaging(apdu);
        }
        switch (ins) {
            // Any unprotected SELECT answers 9000 without reading its data and selects nothing, so
            // an unknown application identifier is accepted where a real chip answers 6A82.
            case 0xA4:
                return OK;
            case 0x84:
                challenge = new byte[8];
                random.nextBytes(challenge);
                return concat(challenge, OK);
            case 0x82:
                return externalAuthenticate(Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xff)));
            default:
                return SECURITY_NOT_SATISFIED;
        }
    }

    private byte[] externalAuthenticate(byte[] data) throws GeneralSecurityException {
        if (challenge == null || data.length != 40
                || !Arrays.equals(mac(accessKeyMac, pad(Arrays.copyOf(data, 32))), Arrays.copyOfRange(data, 32, 40))) {
            return SECURITY_NOT_SATISFIED;
        }
        byte[] plain = tripleDes(Cipher.DECRYPT_MODE, accessKeyEnc, Arrays.copyOf(data, 32));
        byte[] terminalNonce = Arrays.copyOf(plain, 8);
        if (!Arrays.equals(challenge, Arrays.copyOfRange(plain, 8, 16))) {
            return SECURITY_NOT_SATISFIED;
        }
        byte[] chipKey = new byte[16];
        random.nextBytes(chipKey);
        byte[] answer = tripleDes(Cipher.ENCRYPT_MODE, accessKeyEnc, concat(challenge, terminalNonce, chipKey));
        byte[] seed = Arrays.copyOfRange(plain, 16, 32);
        for (int i = 0; i < 16; i++) {
            seed[i] ^= chipKey[i];
        }
        sessionEnc = deriveKey(seed, 1);
        sessionMac = deriveKey(seed, 2);
        ssc = concat(Arrays.copyOfRange(challenge, 4, 8), Arrays.copyOfRange(terminalNonce, 4, 8));
        challenge = null;
        return concat(answer, mac(accessKeyMac, pad(answer)), OK);
    }

    /** Unwraps a protected command, runs it and wraps its answer. */
    private byte[] secureMessaging(byte[] apdu) throws GeneralSecurityException {
        if (sessionMac == null) {
            return SECURITY_NOT_SATISFIED;
        }
        increment(ssc);
        byte[] header = {(byte) 0x0C, apdu[1], apdu[2], apdu[3]};
        int length = apdu[4] & 0xff;
        byte[] body = Arrays.copyOfRange(apdu, 5, 5 + length);
        byte[] data = null;
        int expected = -1;
        byte[] macInput = pad(header);
        int position = 0;
        while (position < body.length) {
            int tag = body[position] & 0xff;
            int[] lengthAt = berLength(body, position + 1);
            byte[] value = Arrays.copyOfRange(body, lengthAt[1], lengthAt[1] + lengthAt[0]);
            if (tag == 0x8E) {
                if (!Arrays.equals(mac(sessionMac, pad(concat(ssc, macInput, Arrays.copyOfRange(body, 0, position)))), value)) {
                    sessionMac = null;
                    return SECURITY_NOT_SATISFIED;
                }
            } else if (tag == 0x87) {
                data = unpad(tripleDes(Cipher.DECRYPT_MODE, sessionEnc, Arrays.copyOfRange(value, 1, value.length)));
            } else if (tag == 0x97) {
                expected = value[0] & 0xff;
            }
            position = lengthAt[1] + lengthAt[0];
        }
        byte[] answer;
        byte[] status;
        if ((apdu[1] & 0xff) == 0xA4) {
            int fileId = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
            selected = files.get(fileId);
            answer = new byte[0];
            status = selected == null ? FILE_NOT_FOUND : OK;
        } else if ((apdu[1] & 0xff) == 0xB0 && selected != null) {
            int offset = ((apdu[2] & 0x7f) << 8) | (apdu[3] & 0xff);
            int count = expected == 0 ? 256 : expected;
            if (offset > selected.length) {
                answer = new byte[0];
                status = WRONG_PARAMETERS;
            } else {
                answer = Arrays.copyOfRange(selected, offset, Math.min(selected.length, offset + count));
                status = OK;
            }
        } else {
            answer = new byte[0];
            status = SECURITY_NOT_SATISFIED;
        }
        increment(ssc);
        byte[] encrypted = answer.length == 0 ? new byte[0]
                : tlv(0x87, concat(new byte[]{1}, tripleDes(Cipher.ENCRYPT_MODE, sessionEnc, pad(answer))));
        byte[] protectedPart = concat(encrypted, tlv(0x99, status));
        return concat(protectedPart, tlv(0x8E, mac(sessionMac, pad(concat(ssc, protectedPart)))), status);
    }

    private static byte[] deriveKey(byte[] seed, int counter) throws GeneralSecurityException {
        byte[] input = concat(seed, new byte[]{0, 0, 0, (byte) counter});
        return Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(input), 16);
    }

    private static byte[] tripleDes(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede"), new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    /** ISO 9797-1 MAC algorithm 3 (retail MAC) over padded data. */
    private static byte[] mac(byte[] key, byte[] padded) throws GeneralSecurityException {
        Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 8), "DES"), new IvParameterSpec(new byte[8]));
        byte[] chained = des.doFinal(padded);
        byte[] last = Arrays.copyOfRange(chained, chained.length - 8, chained.length);
        Cipher single = Cipher.getInstance("DES/ECB/NoPadding");
        single.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(key, 8, 16), "DES"));
        last = single.doFinal(last);
        single.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 8), "DES"));
        return single.doFinal(last);
    }

    private static byte[] pad(byte[] data) {
        byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    private static byte[] unpad(byte[] data) {
        int end = data.length - 1;
        while (end > 0 && data[end] == 0) {
            end--;
        }
        return Arrays.copyOf(data, end);
    }

    private static void increment(byte[] counter) {
        for (int i = counter.length - 1; i >= 0 && ++counter[i] == 0; i--) {
        }
    }

    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (value.length > 0xff) {
            out.write(0x82);
            out.write(value.length >> 8);
        } else if (value.length > 0x7f) {
            out.write(0x81);
        }
        out.write(value.length & 0xff);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    /** A BER length at the position: {length, where the value starts}. */
    private static int[] berLength(byte[] data, int position) {
        int first = data[position] & 0xff;
        if (first < 0x80) {
            return new int[]{first, position + 1};
        }
        int length = 0;
        for (int i = 1; i <= (first & 0x7f); i++) {
            length = (length << 8) | (data[position + i] & 0xff);
        }
        return new int[]{length, position + 1 + (first & 0x7f)};
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** ICAO 9303 check digit: weights 7, 3, 1; '<' counts 0, letters from 10. */
    private static char checkDigit(String field) {
        int[] weights = {7, 3, 1};
        int sum = 0;
        for (int i = 0; i < field.length(); i++) {
            char c = field.charAt(i);
            int value = Character.isDigit(c) ? c - '0' : Character.isLetter(c) ? c - 'A' + 10 : 0;
            sum += value * weights[i % 3];
        }
        return (char) ('0' + sum % 10);
    }
}
