/*
 * Stand-in for the maker's servers (tracking, promote, API, redeem, version upgrade, purchase
 * report): not their services, one plain local server. It answers every request from a folder of
 * JSON files and prints every request it gets.
 *
 * It listens on 127.0.0.1 port 80 (http) and port 443 (https, with the key and certificate of
 * stubs/server/standin.p12, password "standin", whose certificate names every https host the code
 * uses). The run maps the code's host names to 127.0.0.1 with -Djdk.net.hosts.file=stubs/server/hosts
 * and trusts the certificate with -Djavax.net.ssl.trustStore=stubs/server/standin.p12, so no URL of
 * the code changes.
 *
 * Answer files: a request to https://HOST/PATH (or http) is answered by DIR/HOST/PATH.json with
 * status 200, e.g. DIR/mgapi.gamestudio.example/review_status.json or
 * DIR/track.analytics.example/v2/event_pre.json; to answer with another status, name the file
 * DIR/HOST/PATH.STATUS.json instead (e.g. review_status.500.json). The method and the query play
 * no part; the path "/" is "index". With no such file the answer is 404 with an empty body.
 * Files are read at each request, so a run can change them while it goes.
 *
 * Each request prints one line: method, host, path, query, the "sign" header, the body, then the
 * status and the file that answered.
 *
 * Two more things a run on the JVM needs, both done by start():
 * - Under Robolectric javax.net.ssl.HttpsURLConnection is the JDK's, whose default hostname
 *   verifier refuses every host (Android's checks the certificate's names); MyApplication's
 *   verifier calls it, so start() makes the default one that checks the names, as Android's does.
 * - Tracking's test host (debug.track) is the system property fenvabex.track.testUrl; when it is
 *   unset, start() points it here (http://127.0.0.1/log_entry, answered from DIR/127.0.0.1/log_entry/...).
 *
 * One stand-in at a time holds the ports (start() throws BindException otherwise), and it gets the
 * requests of every program on this machine that maps these names. stop() frees the ports.
 */
package com.fenvabex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.internal.tls.OkHostnameVerifier;

public final class MakerServer {

    public static final String KEY_STORE = "stubs/server/standin.p12";
    private static final char[] PASSWORD = "standin".toCharArray();

    /** One request as the stand-in got it. */
    public static final class Request {
        public final String method, host, path, query, sign, body;

        Request(String method, String host, String path, String query, String sign, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.sign = sign;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + host + path + " query=" + query + " sign=" + sign + " body=" + body;
        }
    }

    private static HttpServer http;
    private static HttpsServer https;
    private static ExecutorService executor;
    private static Path answers;
    private static final List<Request> requests = new ArrayList<>();

    private MakerServer() {
    }

    /** Starts answering from the folder dir; throws when port 80 or 443 is taken. */
    public static synchronized void start(String dir) throws IOException, GeneralSecurityException {
        stop();
        answers = new File(dir).getAbsoluteFile().toPath().normalize();
        synchronized (requests) {
            requests.clear();
        }
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        if (System.getProperty("fenvabex.track.testUrl") == null) {
            System.setProperty("fenvabex.track.testUrl", "http://127.0.0.1/log_entry");
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        // Made once now: the JDK's TLS sets up its tables at its first engine, and Robolectric
        // later puts Conscrypt first among the providers, whose EC parameters those tables can't take.
        ssl.createSSLEngine();

        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "maker-standin");
            thread.setDaemon(true);
            return thread;
        });
        InetAddress local = InetAddress.getByName("127.0.0.1");
        try {
            http = HttpServer.create(new InetSocketAddress(local, 80), 50);
            https = HttpsServer.create(new InetSocketAddress(local, 443), 50);
        } catch (IOException e) {
            stop();
            throw e;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", MakerServer::answer);
            server.setExecutor(executor);
            server.start();
        }
        System.out.println("[maker stand-in] listening on 127.0.0.1:80 and :443, answers from " + answers);
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (https != null) {
            https.stop(0);
            https = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /** The requests got since start, oldest first. */
    public static List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Request request = new Request(exchange.getRequestMethod(), host, path,
                    exchange.getRequestURI().getQuery(), exchange.getRequestHeaders().getFirst("sign"), body);
            synchronized (requests) {
                requests.add(request);
            }

            int status = HttpURLConnection.HTTP_NOT_FOUND;
            byte[] answer = new byte[0];
            Path file = findAnswer(host, path);
            if (file != null) {
                String name = file.getFileName().toString();
                java.util.regex.Matcher code = Pattern.compile("\\.(\\d{3})\\.json$").matcher(name);
                status = code.find() ? Integer.parseInt(code.group(1)) : HttpURLConnection.HTTP_OK;
                answer = Files.readAllBytes(file);
            }
            System.out.println("[maker stand-in] " + request + " -> " + status + " "
                    + (file == null ? "(no answer file)" : answers.relativize(file)));
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            if (answer.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            }
        } finally {
            exchange.close();
        }
    }

    // DIR/HOST/PATH.json, else DIR/HOST/PATH.NNN.json; null when neither exists.
    private static Path findAnswer(String host, String path) throws IOException {
        String relative = path.replaceAll("^/+|/+$", "");
        Path base = answers.resolve(host).resolve(relative.isEmpty() ? "index" : relative).normalize();
        if (!base.startsWith(answers.resolve(host)) || host.isEmpty() || base.getParent() == null) {
            return null;
        }
        Path plain = base.resolveSibling(base.getFileName() + ".json");
        if (Files.isRegularFile(plain)) {
            return plain;
        }
        if (!Files.isDirectory(base.getParent())) {
            return null;
        }
        Pattern withStatus = Pattern.compile(Pattern.quote(base.getFileName().toString()) + "\\.\\d{3}\\.json");
        try (Stream<Path> files = Files.list(base.getParent())) {
            return files.filter(f -> withStatus.matcher(f.getFileName().toString()).matches()).findFirst().orElse(null);
        }
    }
}
