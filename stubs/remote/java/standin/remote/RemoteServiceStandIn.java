/* Remote-recording service stand-in (stubs/remote): a plain replacement for the sign-in web service, for tests and the start. */
package standin.remote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the remote-recording web service (a sign-in service, not rebuilt): a plain HTTPS
 * server on 127.0.0.1:443 that keeps accounts and the recorders added to them, and answers the
 * two form posts of HTTPAccessDimora (registration and login) with the status, status_code,
 * error_code and url_onetime_lang tags that the app parses. Its host name reaches it through the
 * JVM's hosts file (-Djdk.net.hosts.file) and its self-signed key comes from the key store named
 * by -Dstandin.remote.keyStore (made by the build; see pom.xml and README.md).
 */
public final class RemoteServiceStandIn implements AutoCloseable {

    public static final String HOST = "www.rec.zennolor.com";
    public static final String REGIST = "/os/api/2013-05-13/app/ap-membership-registration.do";
    public static final String LOGIN = "/os/api/2013-05-13/app/ap-multiLogin.do";
    private static final char[] KEY_PASS = "standin".toCharArray();

    /** One account: its password, whether the sign-up mail was confirmed, its recorders (ID to password). */
    private static final class Account {
        final String password;
        boolean confirmed;
        final Map<String, String> recorders = new LinkedHashMap<>();

        Account(String password) {
            this.password = password;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final HttpsServer server;

    private RemoteServiceStandIn(HttpsServer server) {
        this.server = server;
    }

    public static RemoteServiceStandIn start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.remote.keyStore"))) {
            keys.load(in, KEY_PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, KEY_PASS);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = null;
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            } catch (BindException busy) { // another run on this machine holds the port for a moment
                if (tries == 300) {
                    throw busy;
                }
                Thread.sleep(200);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        RemoteServiceStandIn standIn = new RemoteServiceStandIn(server);
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    /** An account that signed up before, confirmed by mail or not. */
    public synchronized void addAccount(String id, String password, boolean confirmed) {
        accounts.computeIfAbsent(id, k -> new Account(password)).confirmed = confirmed;
    }

    /** The user follows the link of the sign-up mail. */
    public synchronized void confirm(String id) {
        accounts.get(id).confirmed = true;
    }

    public synchronized void addRecorder(String id, String deviceId, String devicePassword) {
        accounts.get(id).recorders.put(deviceId, devicePassword);
    }

    public synchronized boolean hasAccount(String id) {
        return accounts.containsKey(id);
    }

    public synchronized Map<String, String> recorders(String id) {
        return new LinkedHashMap<>(accounts.get(id).recorders);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String reply;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            reply = "";
        } else {
            Map<String, String> form = decodeForm(exchange.getRequestBody());
            if (REGIST.equals(path)) {
                reply = register(form);
            } else if (LOGIN.equals(path)) {
                reply = login(form);
            } else {
                status = 404;
                reply = "";
            }
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> decodeForm(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString(StandardCharsets.US_ASCII).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** F3020001 when a field is missing or c_time is not a yyyyMMddHHmmss time. */
    private static boolean wellFormed(Map<String, String> form) {
        String time = form.get("c_time");
        if (time == null || !time.matches("\\d{14}") || form.get("param1") == null
                || form.get("param2") == null || form.get("langCode") == null) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setLenient(false);
        try {
            format.parse(time);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /** The ID is a mail address of up to 64 characters. */
    private static String idError(String id) {
        if (!id.matches("[A-Za-z0-9.@_+-]+")) {
            return "F3020002";
        }
        if (id.length() > 64) {
            return "F3020004";
        }
        return id.matches("[^@]+@[^@.]+(\\.[^@.]+)+") ? null : "F3020006";
    }

    /** The password is 8 to 32 printable ASCII characters with at least one letter and one digit. */
    private static String passwordError(String password) {
        if (!password.matches("[!-~]+")) {
            return "F3020003";
        }
        if (password.length() < 8 || password.length() > 32) {
            return "F3020005";
        }
        return password.matches(".*[A-Za-z].*") && password.matches(".*[0-9].*") ? null : "F3020010";
    }

    /** The error of a malformed form or of a badly formed ID or password; null for a good form. */
    private static String formError(Map<String, String> form) {
        if (!wellFormed(form)) {
            return "F3020001";
        }
        String error = idError(form.get("param1"));
        return error != null ? error : passwordError(form.get("param2"));
    }

    private synchronized String register(Map<String, String> form) {
        String id = form.get("param1");
        String password = form.get("param2");
        String error = formError(form);
        if (error == null && accounts.containsKey(id)) {
            error = "F3020011";
        }
        if (error != null) {
            return error(error);
        }
        accounts.put(id, new Account(password));
        return ok(null, onetimeUrl("registration", form.get("langCode")));
    }

    private synchronized String login(Map<String, String> form) {
        String id = form.get("param1");
        String password = form.get("param2");
        String error = formError(form);
        if (error != null) {
            return error(error);
        }
        Account account = accounts.get(id);
        if (account == null || !account.password.equals(password)) {
            return error("F3020007");
        }
        if (!account.confirmed) {
            return error("F3020008");
        }
        String url = onetimeUrl("login", form.get("langCode"));
        String deviceId = form.get("param3");
        if (deviceId == null) {
            return account.recorders.isEmpty() ? error("F3020009") : ok("N1010001", url);
        }
        if (deviceId.isEmpty() || form.get("param4") == null || form.get("param4").isEmpty()) {
            return error("F3020001");
        }
        if (account.recorders.containsKey(deviceId)) {
            return ok("N1010001", url);
        }
        account.recorders.put(deviceId, form.get("param4"));
        return ok("N1010002", url);
    }

    /** A page of the service for the user's language, opened once with a fresh key. */
    private static String onetimeUrl(String page, String langCode) {
        return "https://" + HOST + "/" + langCode + "/app/" + page + "/" + UUID.randomUUID().toString().replace("-", "") + "/";
    }

    private static String ok(String statusCode, String url) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result>\n<status>OK</status>\n"
                + (statusCode == null ? "" : "<status_code>" + statusCode + "</status_code>\n")
                + "<url_onetime_lang>" + url + "</url_onetime_lang>\n</result>\n";
    }

    private static String error(String code) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result>\n<status>NG</status>\n<error_code>"
                + code + "</error_code>\n</result>\n";
    }
}
