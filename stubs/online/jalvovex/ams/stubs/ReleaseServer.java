// Stand-in for the version service (https://ams.app.example/download/android/current) and the
// download host (https://updates.example/download/android/files/NAME), which can't be had here.
// okhttp's MockWebServer does the HTTP and TLS work as the HTTPS proxy that the JVM's
// https.proxyHost/https.proxyPort point those names at, with its own certificate trusted; the app's
// URLs stay as written. Given a real APK file, it answers the release metadata with the file's size
// and SHA-256 computed, and serves the file; with no release, 404.
package online.jalvovex.ams.stubs;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.HttpsURLConnection;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReleaseServer implements Closeable {
    private static final String FILES = "/download/android/files/";
    private final MockWebServer server = new MockWebServer();
    private final List<String> paths = new CopyOnWriteArrayList<>();
    private volatile File apk;
    /** The metadata that the version service answers, null for none; a run may change it. */
    public volatile JSONObject release;
    /** When set, files are sent at 1 KB each 100 ms, so that a run can act during a transfer. */
    public volatile boolean slow;

    public ReleaseServer() throws IOException {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("ams.app.example")
                .addSubjectAlternativeName("updates.example")
                .build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslSocketFactory(), true);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return "CONNECT".equals(request.getMethod()) ? peek() : answer(request);
            }

            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        server.start();
        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", Integer.toString(server.getPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
    }

    /** Publishes file as release version with version code code; returns its metadata. */
    public JSONObject publish(File file, String version, long code)
            throws IOException, JSONException, NoSuchAlgorithmException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        apk = file;
        release = new JSONObject()
                .put("application_id", "online.jalvovex.ams")
                .put("version", version)
                .put("version_code", code)
                .put("filename", "AMS-Android-" + version + ".apk")
                .put("size", bytes.length)
                .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)));
        return release;
    }

    /** How many requests for a path that starts with pathStart reached the service or the host. */
    public int requests(String pathStart) {
        return (int) paths.stream().filter(path -> path.startsWith(pathStart)).count();
    }

    private MockResponse answer(RecordedRequest request) {
        String host = request.getHeader("Host");
        String path = request.getPath();
        paths.add(path);
        JSONObject current = release;
        try {
            if (host.startsWith("ams.app.example") && path.equals("/download/android/current")) {
                return current == null ? new MockResponse().setResponseCode(404)
                        : new MockResponse().setBody(current.toString());
            }
            if (host.startsWith("updates.example") && current != null
                    && path.equals(FILES + current.getString("filename"))) {
                MockResponse file = new MockResponse()
                        .setBody(new Buffer().write(Files.readAllBytes(apk.toPath())));
                return slow ? file.throttleBody(1024, 100, TimeUnit.MILLISECONDS) : file;
            }
        } catch (IOException | JSONException e) {
            return new MockResponse().setResponseCode(500);
        }
        return new MockResponse().setResponseCode(404);
    }

    @Override
    public void close() throws IOException {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        server.shutdown();
    }
}
