package com.lanvalio.bic.lighter.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.conscrypt.Conscrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's cloud back end (servers that cannot be had here): one HTTPS server on
 * 127.0.0.1:443 for the host names the app calls; the JVM's hosts file and trust store made by
 * tools/stub-cert.sh (in the folder named by the system property stub.dir, default target/stub)
 * point those names here and trust its certificate (server.p12 of that folder).
 * <ul>
 * <li>ml.service.example GET /survey?app_id= : the survey of stubs/data/survey.json, without screens
 * and questions once that app has uploaded its answers to it.</li>
 * <li>ml.service.example GET /last_ts/?dtype=&amp;bdaddr= : {"last_ts": seconds}, the latest session
 * description timestamp among the files uploaded for that address and data type (0 when none);
 * 400 for a malformed address.</li>
 * <li>demo-upload-bucket.s3.amazonaws.com PUT /data/&lt;file&gt; : checks the S3 (v2) signature with
 * the keys of stubs/data/aws-credentials.properties (401 unknown key, 403 wrong signature) and
 * stores the object under &lt;stub.dir&gt;/bucket/data/.</li>
 * <li>firmware.example GET /&lt;path&gt; : the file stubs/data/firmware/&lt;path&gt;.</li>
 * </ul>
 * An uploaded file is named &lt;date&gt;_lighterapp_&lt;address or app id&gt;_unknown_&lt;data type&gt;.raw and
 * starts with a TLV (type 248, little-endian length with the 5-byte header) holding the session
 * description JSON.
 */
public final class CloudBackend {

    private static final String BUCKET = "demo-upload-bucket";
    private static final File STUB_DIR = new File(System.getProperty("stub.dir", "target/stub"));
    private static final File BUCKET_DIR = new File(STUB_DIR, "bucket");
    private static final File DATA = new File("stubs/data");
    private static final String RUNNING = "cloud.backend.running";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private static HttpsServer mServer = null;

    private CloudBackend() {}

    /**
     * Starts the server once per JVM (another class loader of this JVM may have started it) with
     * an empty bucket.
     */
    public static synchronized void start() throws Exception {
        if (mServer != null) {
            return;
        }
        final HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException e) {
            if (System.getProperty(RUNNING) != null) {
                return;
            }
            throw e;
        }
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(STUB_DIR, "server.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        // Conscrypt's TLS: Robolectric puts Conscrypt first among the JVM's providers, and the
        // JDK's own TLS then fails its first handshake.
        final SSLContext ssl = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        ssl.init(kmf.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", CloudBackend::handle);
        delete(BUCKET_DIR);
        server.start();
        mServer = server;
        System.setProperty(RUNNING, "true");
    }

    public static synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
            System.clearProperty(RUNNING);
        }
    }

    /**
     * @return The folder holding the bucket's objects (data/&lt;file&gt;).
     */
    public static File bucket() {
        return BUCKET_DIR;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            final String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            final String path = ex.getRequestURI().getPath();
            final String method = ex.getRequestMethod();
            final Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (host.equals("ml.service.example") && method.equals("GET") && path.equals("/survey")) {
                survey(ex, query.get("app_id"));
            } else if (host.equals("ml.service.example") && method.equals("GET") && path.equals("/last_ts/")) {
                lastTimestamp(ex, query.get("dtype"), query.get("bdaddr"));
            } else if (host.equals(BUCKET + ".s3.amazonaws.com") && method.equals("PUT") && path.startsWith("/data/")) {
                putObject(ex, path);
            } else if (host.equals("firmware.example") && method.equals("GET")
                    && new File(DATA, "firmware" + path).isFile()) {
                reply(ex, 200, Files.readAllBytes(new File(DATA, "firmware" + path).toPath()));
            } else {
                reply(ex, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            reply(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void survey(HttpExchange ex, String appId) throws IOException {
        final JsonObject survey;
        try (Reader reader = Files.newBufferedReader(new File(DATA, "survey.json").toPath())) {
            survey = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (File f : uploads(appId, "ans")) {
            final JsonObject answers = description(f).getAsJsonObject("Lighter").getAsJsonObject("Survey");
            if (survey.get("uuid").equals(answers.get("Id"))) {
                survey.add("screens", new JsonArray());
                survey.add("questions", new JsonArray());
            }
        }
        reply(ex, 200, survey.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void lastTimestamp(HttpExchange ex, String dataType, String address) throws IOException {
        if (address == null || !address.matches("[0-9a-f]{12}") || dataType == null) {
            reply(ex, 400, "Invalid bdaddr or dtype".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long last = 0;
        for (File f : uploads(address, dataType)) {
            last = Math.max(last, description(f).get("Timestamp").getAsLong());
        }
        reply(ex, 200, ("{\"last_ts\":" + (last / 1000) + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static void putObject(HttpExchange ex, String path) throws Exception {
        final byte[] body = ex.getRequestBody().readAllBytes();
        final Headers headers = ex.getRequestHeaders();
        final Properties keys = new Properties();
        try (Reader reader = Files.newBufferedReader(new File(DATA, "aws-credentials.properties").toPath())) {
            keys.load(reader);
        }
        // Authorization: AWS <access key>:<base64 HMAC-SHA1 of the string to sign>
        final String authorization = String.valueOf(headers.getFirst("Authorization"));
        final String[] credentials = authorization.replaceFirst("^AWS ", "").split(":", 2);
        final String secret = authorization.startsWith("AWS ") ? keys.getProperty(credentials[0]) : null;
        if (secret == null || credentials.length < 2) {
            reply(ex, 401, "<Error><Code>InvalidAccessKeyId</Code></Error>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        final String toSign = "PUT\n" + header(headers, "Content-MD5") + "\n" + header(headers, "Content-Type") + "\n"
                + header(headers, "Date") + "\n/" + BUCKET + path;
        final Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        final String signature = Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
        if (!signature.equals(credentials[1])) {
            reply(ex, 403, "<Error><Code>SignatureDoesNotMatch</Code></Error>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        final File object = new File(BUCKET_DIR, path);
        object.getParentFile().mkdirs();
        Files.write(object.toPath(), body);
        reply(ex, 200, new byte[0]);
    }

    /**
     * The uploaded files of one address (or app id) and data type.
     */
    private static File[] uploads(String id, String dataType) {
        final String suffix = "_lighterapp_" + id.replace(":", "").toLowerCase() + "_unknown_" + dataType + ".raw";
        final File[] files = new File(BUCKET_DIR, "data").listFiles((dir, name) -> name.endsWith(suffix));
        return files == null ? new File[0] : files;
    }

    /**
     * The session description JSON of the file's first TLV.
     */
    private static JsonObject description(File file) throws IOException {
        final ByteBuffer tlv = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        if ((tlv.get(0) & 0xff) != 248) {
            throw new IOException("No session description in " + file.getName());
        }
        final String json = new String(tlv.array(), 5, tlv.getInt(1) - 5, StandardCharsets.UTF_8);
        return JsonParser.parseString(json).getAsJsonObject();
    }

    private static String header(Headers headers, String name) {
        final String value = headers.getFirst(name);
        return value == null ? "" : value;
    }

    private static Map<String, String> query(String raw) {
        final Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                final String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    private static void delete(File file) {
        final File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
