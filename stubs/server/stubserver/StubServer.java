package stubserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's two servers, updates.example (version.json) and routes.example
 * (routes.json), which can't be reached here: an HTTPS server on 127.0.0.1:443 that serves the
 * files of the folder it is given, and 404 for anything else. Its key is the trust store the build
 * makes with keytool (javax.net.ssl.trustStore), whose names cover both hosts; stubs/hosts points
 * both names at this machine. The tests and the start command start it.
 */
public final class StubServer {
    /** The shipped data: stubs/www. */
    public static final Path DEFAULT_FOLDER = Paths.get("stubs/www");

    private final HttpsServer server;
    private final Semaphore served = new Semaphore(0);

    private StubServer(Path folder) throws Exception {
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        Path base = folder.toAbsolutePath().normalize();
        server.createContext("/", ex -> {
            Path f = base.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
            boolean ok = f.startsWith(base) && Files.isRegularFile(f);
            byte[] body = ok ? Files.readAllBytes(f) : "not found".getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", ok ? "application/json; charset=utf-8" : "text/plain");
            ex.sendResponseHeaders(ok ? 200 : 404, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
            served.release();
        });
        server.start();
    }

    public static StubServer start(Path folder) throws Exception { return new StubServer(folder); }

    public static StubServer start() throws Exception { return start(DEFAULT_FOLDER); }

    /** Waits until one more request has been answered; false on timeout. */
    public boolean awaitServed(long ms) throws InterruptedException {
        return served.tryAcquire(ms, TimeUnit.MILLISECONDS);
    }

    public void stop() { server.stop(0); }
}
