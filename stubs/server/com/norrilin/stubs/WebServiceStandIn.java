// Stand-in for the card web service, started in the run's JVM: HTTPS on 127.0.0.1:443, reached
// through stubs/hosts (-Djdk.net.hosts.file) under the service's own host name, with a
// certificate made at start and trusted through javax.net.ssl.trustStore.
// GetLicenseDetails and ActivateLicenseKey are the licence server: they refuse every key. The
// processing endpoints answer unauthorized unless a test's own call to setAuthorized(true)
// lets them through; then they are a plain card reader that echoes the uploaded pictures and
// reads a licence's text fields from its AAMVA barcode text.
package com.norrilin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Runs the card web service over HTTPS inside the test JVM, keeping its server and authorization
 * flag in static state. start runs the JDK's keytool three times: once to make a key pair, once to
 * export its certificate, and once to import that certificate into a trust store. It then points
 * the javax.net.ssl trust properties at that store and binds the server to loopback port 443 with
 * one handler for the service path. handle takes the first path segment after that path as the
 * endpoint. The two licence endpoints get fixed replies, and every other endpoint goes through
 * readParts, which splits a multipart body on its boundary bytes, and then process. Replies are
 * sent as JSON with status 200, and picture bytes go back as JSON arrays of signed byte values.
 * FacialMatch averages grey differences over 16 by 16 sampled pixels and turns a picture that
 * fails to decode into a score of zero.
 */
public class WebServiceStandIn {

    public static final String HOST = "cssnwebservices.com";
    private static final String PASSWORD = "standin";
    private static final String PATH = "/CSSNService/CardProcessor/";
    /** Similarity, in percent, from which two faces match. */
    private static final int FACE_MATCH_PERCENT = 90;

    private static HttpsServer server;
    private static volatile boolean authorized = false;

    /** Starts the stand-in once for the JVM; later calls only clear the authorization. */
    public static synchronized void start() throws Exception {
        authorized = false;
        if (server != null) {
            return;
        }
        File dir = new File("target/stub-webservice");
        dir.mkdirs();
        File keys = new File(dir, "server.p12");
        File trust = new File(dir, "trust.p12");
        File cert = new File(dir, "server.cer");
        keys.delete();
        trust.delete();
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", PASSWORD);
        keytool("-exportcert", "-alias", "server", "-keystore", keys.getPath(), "-storepass", PASSWORD,
                "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "server", "-file", cert.getPath(), "-storetype", "PKCS12",
                "-keystore", trust.getPath(), "-storepass", PASSWORD);
        System.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext(PATH, WebServiceStandIn::handle);
        server.start();
    }

    /** Lets the processing endpoints through; only a test's own call sets it. */
    public static void setAuthorized(boolean value) {
        authorized = value;
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(PATH.length()).split("/");
        JSONObject answer;
        try {
            if (path[0].equals("GetLicenseDetails")) {
                answer = refusedLicence();
            } else if (path[0].equals("ActivateLicenseKey")) {
                answer = new JSONObject().put("IsLicenseKeyActivated", false)
                        .put("IsLicenseKeyActivatedDesc", "The license key can not be activated.")
                        .put("WebResponseCode", -1).put("WebResponseDescription", "Invalid license key.");
            } else {
                answer = process(path[0], readParts(exchange));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject refusedLicence() throws JSONException {
        JSONObject answer = new JSONObject();
        for (String key : new String[]{"AccountStatus", "AddressVerification", "BarcodeAllowed", "DriversLicenseAllowed",
                "InsuranceAllowed", "IsLicenseKeyActivated", "PassportAllowed", "FacialAllowed", "AssureIDAllowed"}) {
            answer.put(key, false);
        }
        for (String key : new String[]{"BarcodeProcesses", "CompanyName", "CustomerName", "DriversLicenseProcesses",
                "Email", "InsuranceProcesses", "SoftwareProvider"}) {
            answer.put(key, "");
        }
        return answer.put("ResponseCodeAuthorization", "-1").put("ResponseMessageAuthorization", "Invalid license key.")
                .put("WebResponseCode", "-1").put("WebResponseDescription", "Invalid license key.");
    }

    private static JSONObject process(String endpoint, Map<String, byte[]> parts) throws JSONException {
        JSONObject answer = new JSONObject()
                .put("ResponseCodeProcBarcode", "0").put("ResponseCodeAutoDetectState", "0")
                .put("ResponseCodeProcState", "0").put("ResponseCodeProcMedicalCard", "0")
                .put("ResponseCodeProcPassport", "0");
        if (!authorized) {
            return answer.put("ResponseCodeAuthorization", "-1")
                    .put("ResponseMessageAuthorization", "The license key is not authorized.")
                    .put("WebResponseCode", "1").put("WebResponseDescription", "");
        }
        answer.put("ResponseCodeAuthorization", "1").put("ResponseMessageAuthorization", "")
                .put("WebResponseCode", "1").put("WebResponseDescription", "Success")
                .put("TransactionId", UUID.randomUUID().toString());
        byte[] front = parts.get("file");
        byte[] back = parts.get("file2");
        switch (endpoint) {
            case "ProcessDLDuplexBS":
            case "ProcessDLDuplex":
                answer.put("ReformattedImage", bytes(front)).put("FaceImage", bytes(front));
                if (endpoint.equals("ProcessDLDuplexBS")) {
                    readAamva(new String(back, StandardCharsets.UTF_8), answer);
                } else if (back != null) {
                    answer.put("ReformattedImageTwo", bytes(back));
                }
                return answer;
            case "ProcessMedInsuranceCard":
                for (String key : new String[]{"CopayEr", "CopayOv", "CopaySp", "CopayUc", "Coverage", "ContractCode",
                        "DateOfBirth", "Deductible", "EffectiveDate", "Employer", "ExpirationDate", "FirstName",
                        "GroupName", "GroupNumber", "IssuerNumber", "LastName", "MemberId", "MemberName", "MiddleName",
                        "NamePrefix", "NameSuffix", "Other", "PayerId", "PlanAdmin", "PlanProvider", "PlanType",
                        "RxBin", "RxGroup", "RxId", "RxPcn"}) {
                    answer.put(key, "");
                }
                answer.put("ReformattedImage", bytes(front));
                if (back != null) {
                    answer.put("ReformattedImageTwo", bytes(back));
                }
                return answer;
            case "ProcessPassport":
                return answer.put("ReformattedImage", bytes(front)).put("FaceImage", bytes(front));
            case "FacialMatch":
                int similarity = similarity(front, back);
                return answer.put("FacialMatch", similarity >= FACE_MATCH_PERCENT)
                        .put("FacialMatchConfidenceRating", String.valueOf(similarity));
            default:
                return answer.put("WebResponseCode", "-1").put("WebResponseDescription", "Unknown endpoint " + endpoint);
        }
    }

    private static JSONArray bytes(byte[] data) throws JSONException {
        JSONArray array = new JSONArray();
        for (byte b : data) {
            array.put(b);
        }
        return array;
    }

    /** The AAMVA data elements that the licence card carries. */
    private static void readAamva(String barcode, JSONObject answer) throws JSONException {
        String[][] elements = {{"DAC", "NameFirst"}, {"DCT", "NameFirst"}, {"DCS", "NameLast"}, {"DAD", "NameMiddle"},
                {"DAQ", "Id"}, {"DAG", "Address"}, {"DAI", "City"}, {"DAJ", "State"}, {"DAK", "Zip"},
                {"DBB", "DateOfBirth"}, {"DBD", "IssueDate"}, {"DBA", "ExpirationDate"}, {"DBC", "Sex"},
                {"DCG", "IdCountry"}};
        for (String line : barcode.split("[\\r\\n]+")) {
            // The first element follows the subfile designator on the header line.
            String field = line.replaceFirst("^.*?DL(?=D[A-Z]{2})", "");
            for (String[] element : elements) {
                if (field.startsWith(element[0])) {
                    String value = field.substring(3).trim();
                    if (element[0].equals("DBC")) {
                        value = value.equals("1") ? "M" : value.equals("2") ? "F" : value;
                    } else if (element[0].equals("DAK") && value.length() > 5) {
                        value = value.substring(0, 5);
                    }
                    answer.put(element[1], value);
                }
            }
        }
    }

    /** Similarity of two pictures in percent, from their mean grey difference at 16 x 16. */
    private static int similarity(byte[] first, byte[] second) {
        try {
            int[] a = thumbnail(first), b = thumbnail(second);
            long difference = 0;
            for (int i = 0; i < a.length; i++) {
                difference += Math.abs(a[i] - b[i]);
            }
            return (int) (100 - difference * 100 / (255L * a.length));
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    private static int[] thumbnail(byte[] jpeg) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        int[] grey = new int[256];
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                int rgb = image.getRGB(x * image.getWidth() / 16, y * image.getHeight() / 16);
                grey[y * 16 + x] = (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 3;
            }
        }
        return grey;
    }

    /** The parts of a multipart/form-data upload, by name; a plain body (a passport) is "file". */
    private static Map<String, byte[]> readParts(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (type == null || !type.contains("boundary=")) {
            parts.put("file", body);
            return parts;
        }
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int next = indexOf(body, boundary, headersStart);
            if (next < 0) {
                break;
            }
            int contentStart = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart) + 4;
            String headers = new String(body, headersStart, contentStart - headersStart, StandardCharsets.ISO_8859_1);
            int nameAt = headers.indexOf("name=\"") + 6;
            String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
            byte[] content = new byte[next - 2 - contentStart];
            System.arraycopy(body, contentStart, content, 0, content.length);
            parts.put(name, content);
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
