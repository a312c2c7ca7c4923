// The stub server: a small stand-in for the app's backend web service, which can't be had here.
// HTTPS on 127.0.0.1. It answers
//   /<webshare>/pages/payscanmobilewebservice.aspx         (non-cloud: requestType in the form body,
//                                                           username/password checked on every call)
//   /<webshare>/api/payscan/mobile/<group>/<RequestType>   (cloud Web API: Bearer token checked,
//   /<webshare>/?loginAlias=...                             403 when unknown or expired)
//   .../authapi/mobilepublic/cloudredirect, .../yAuth2/identity/connect/authorize (CloudAuth)
//   /marketplace/... (the marketplace stand-in page, PoHandlers)
// and, when it can bind port 443, the same on a second listener for the app's fixed cloud auth host.
// Start: java -cp <classes>:gson.jar stubserver.StubServer   (-Dstub.port, -Dstub.keystore,
// -Dstub.keystorePassword, -Dstub.seed, -Dstub.authPort, -Dstub.quiet=true)
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** The request handlers, keyed by requestType. */
    private static final Map<String, Handler> HANDLERS = new HashMap<>();

    static {
        // Each area file registers its request types here.
        SignInHandlers.register();
        CountHandlers.register();
        DashboardHandlers.register();
        LookupHandlers.register();
        PoHandlers.register();
        WorkflowHandlers.register();
        AttachmentHandlers.register();
        BudgetHandlers.register();
        IrHandlers.register();
        PayableHandlers.register();
        VendorHandlers.register();
    }

    private static HttpsServer server;
    private static HttpsServer authServer;
    private static ExecutorService executor;
    private static volatile Data data;

    private StubServer() { }

    public static void register(String requestType, Handler handler) { HANDLERS.put(requestType, handler); }

    /** The live data (tests may look at it or change it, e.g. data().expireAllTokens()). */
    public static Data data() { return data; }

    /** Goes back to the seed data. */
    public static void reset() throws Exception { data = Data.load(); }

    /** The port the main listener is on. */
    public static int port() { return server.getAddress().getPort(); }

    public static void main(String[] args) throws Exception {
        start();
        Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stop));
        Thread.currentThread().join();
    }

    /** Loads the seed and starts listening (does nothing when already started). */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        data = Data.load();
        SSLContext ssl = sslContext();
        // Sets up the JDK's TLS tables now: in a test run, Robolectric later puts its own security
        // provider first, and the JDK's TLS can't initialise through that one.
        ssl.createSSLEngine();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });

        int port = Integer.getInteger("stub.port", 8443);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::handle);
        server.setExecutor(executor);
        server.start();
        System.out.println("stub server: https://localhost:" + port() + "/<webshare>/ (seed: " + data.users.size() + " users)");

        int authPort = Integer.getInteger("stub.authPort", 443);
        try {
            authServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", authPort), 50);
            authServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
            authServer.createContext("/", StubServer::handle);
            authServer.setExecutor(executor);
            authServer.start();
            System.out.println("stub server: cloud auth host stand-in on 127.0.0.1:" + authPort);
        } catch (IOException e) {
            authServer = null;
            System.out.println("stub server: port " + authPort + " not available (" + e.getMessage()
                    + "), no cloud auth host stand-in");
        }
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        if (authServer != null) authServer.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
        authServer = null;
        executor = null;
    }

    private static SSLContext sslContext() throws Exception {
        String file = System.getProperty("stub.keystore", "target/stub/server.p12");
        char[] password = System.getProperty("stub.keystorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password);
        } catch (IOException e) {
            throw new IllegalStateException("stub server: cannot read keystore " + file + " (" + e.getMessage()
                    + "); make it with keytool -genkeypair ... -storetype PKCS12 -keystore " + file, e);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    // ---------------------------------------------------------------- routing

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String lower = path.toLowerCase();
            if (lower.endsWith("/authapi/mobilepublic/cloudredirect")) {
                CloudAuth.cloudRedirect(ex, data);
            } else if (lower.endsWith("/yauth2/identity/connect/authorize")) {
                CloudAuth.authorize(ex, data);
            } else if (lower.startsWith("/marketplace/")) {
                PoHandlers.marketplace(ex, data);   // the marketplace stand-in page
            } else if (lower.endsWith("/pages/payscanmobilewebservice.aspx")) {
                Map<String, String> params = params(ex);
                service(ex, params.getOrDefault("requestType", ""), params, false);
            } else if (lower.contains("/api/payscan/mobile/")) {
                String requestType = path.substring(path.lastIndexOf('/') + 1);
                service(ex, requestType, params(ex), true);
            } else if (ex.getRequestMethod().equals("POST")) {
                // Cloud request types without a route come to the bare base URL.
                Map<String, String> params = params(ex);
                service(ex, params.getOrDefault("requestType", ""), params, true);
            } else {
                send(ex, 404, "text/plain", "Not found: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "Stub server error: " + e);
        } finally {
            ex.close();
        }
    }

    /** Checks the caller, runs the handler and answers 200 + XML (or 403 for a bad cloud token). */
    private static void service(HttpExchange ex, String requestType, Map<String, String> params, boolean cloud)
            throws IOException {
        String reply;
        synchronized (data) {
            Data.User user;
            if (cloud) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String token = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : "";
                user = data.userForToken(token);
                if (user == null) {
                    log(requestType, "-", "403 (token unknown or expired)");
                    send(ex, 403, "text/plain", "Access Denied");
                    return;
                }
            } else {
                String problem = checkDatabase(params);
                user = data.userByCode(params.getOrDefault("username", ""));
                if (user == null || !user.password.equals(params.getOrDefault("password", ""))) {
                    problem = "Invalid user name or password.";
                }
                if (problem != null) {
                    log(requestType, params.getOrDefault("username", ""), "LoginError");
                    send(ex, 200, "text/xml; charset=utf-8", Xml.error(Xml.LOGIN_ERROR, problem));
                    return;
                }
            }
            Handler handler = HANDLERS.get(requestType);
            if (handler == null) {
                reply = Xml.error(Xml.APPLICATION_ERROR, "Unknown request type '" + requestType + "'.");
            } else {
                try {
                    reply = handler.handle(new Request(requestType, params, data, user, cloud));
                } catch (Exception e) {
                    e.printStackTrace();
                    reply = Xml.error(Xml.APPLICATION_ERROR, "The request failed: " + e);
                }
            }
            log(requestType, user.code, reply.length() > 160 ? reply.substring(0, 160) + "..." : reply);
        }
        send(ex, 200, "text/xml; charset=utf-8", reply);
    }

    /** Non-cloud calls name their database by CredentialName, or by server + database; null when known. */
    private static String checkDatabase(Map<String, String> params) {
        String credential = params.getOrDefault("CredentialName", "");
        String server = params.getOrDefault("server", "");
        String name = params.getOrDefault("database", "");
        for (Data.Database db : data.databases) {
            boolean byCredential = !credential.isEmpty() && credential.equalsIgnoreCase(db.credentialName);
            boolean byServer = credential.isEmpty() && !db.name.isEmpty() && server.equalsIgnoreCase(db.server)
                    && name.equalsIgnoreCase(db.name);
            if (byCredential || byServer) return null;
        }
        return credential.isEmpty()
                ? "Database '" + name + "' on server '" + server + "' is not known."
                : "Credential '" + credential + "' is not known.";
    }

    // ---------------------------------------------------------------- HTTP helpers

    /** Query string and form-urlencoded body, the body winning. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        return params;
    }

    static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            if (!key.isEmpty()) {
                into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static void log(String requestType, String user, String outcome) {
        if (!Boolean.getBoolean("stub.quiet")) {
            System.out.println("stub server: " + requestType + " [" + user + "] " + outcome);
        }
    }
}
