/*
 * Stand-in for the vendor's portal server (a Roundup tracker), which can't be had here. It serves
 * HTTPS on port 443 of this machine's loopback address, with a self-signed certificate from a key
 * store it makes with the JDK's keytool when missing, and answers the portal client's XML-RPC calls
 * (through Apache XML-RPC) and plain GET and POST requests at any tracker path. Users and their
 * subscriptions come from a data file given at start. As a licence server's stand-in, it refuses
 * every licence call.
 *
 * Usage: PortalServer KEY_STORE PASSWORD DATA_FILE
 *
 * Data file lines, fields separated by white space:
 *   user NAME PASSWORD ADDRESS REAL NAME...
 *   subscription USER ID CUSTOMER TARGET-ARCH TARGET-OS HOST-OS[,HOST-OS...] EDITION IS-EVAL EXPIRATION(YYYY-MM-DD)
 */
package standin.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import jdk.security.jarsigner.JarSigner;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcErrorLogger;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

public class PortalServer
{
    public static final int PORT = 443;
    private static final String ALIAS = "portal";
    private static final String COOKIE = "portal_session";
    private static final Pattern COOKIE_VALUE = Pattern.compile("(?:^|[;,]\\s*)" + COOKIE + "=\"?([^\";,]+)");
    private static final Pattern ISSUE_PATH = Pattern.compile("/[^/]+/(issue\\d+)");

    /** The user's fields and subscriptions, as read from the data file. */
    private static class User
    {
        String name, password, address, realName;
        List<Map<String, Object>> subscriptions = new ArrayList<Map<String, Object>>();
    }

    /** One jar_multipart_sign session: the pieces received, then the signed pieces. */
    private static class Signing
    {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        List<byte[]> signed = new ArrayList<byte[]>();
        StringBuilder log = new StringBuilder();
    }

    /** The request of one XML-RPC call, so that its handler knows the session. */
    private static class Call extends XmlRpcHttpRequestConfigImpl
    {
        final HttpExchange exchange;
        final User user;

        Call(HttpExchange exchange, User user)
        {
            this.exchange = exchange;
            this.user = user;
            setEncoding("UTF-8");
        }
    }

    private final Map<String, User> users = new HashMap<String, User>();
    private final Map<String, User> sessions = new HashMap<String, User>();
    /**
     * Issues, releases, sessions and signing sessions live only in memory and are lost when the
     * process stops, unlike the real tracker, which keeps its items in a database.
     */
    private final Map<String, Map<String, Object>> issues = new LinkedHashMap<String, Map<String, Object>>();
    private final Map<String, Map<String, Object>> releases = new LinkedHashMap<String, Map<String, Object>>();
    private final Map<String, Signing> signings = new HashMap<String, Signing>();
    private final Map<String, XmlRpcHandler> methods = new HashMap<String, XmlRpcHandler>();
    private final XmlRpcStreamServer xmlRpc = new XmlRpcStreamServer() {};
    private final SecureRandom random = new SecureRandom();
    private final KeyStore keyStore;
    private final char[] password;
    private HttpsServer server;

    public static void main(String[] args) throws Exception
    {
        if (args.length != 3) {
            System.err.println("usage: PortalServer KEY_STORE PASSWORD DATA_FILE");
            System.exit(2);
        }
        start(new File(args[0]), args[1], new File(args[2]));
        System.out.println("Portal stand-in serving https on port " + PORT);
    }

    public static PortalServer start(File keyStoreFile, String password, File dataFile) throws Exception
    {
        PortalServer portal = new PortalServer(keyStoreFile, password.toCharArray(), dataFile);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(portal.keyStore, portal.password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        portal.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        portal.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        portal.server.createContext("/", portal::handle);
        portal.server.setExecutor(Executors.newCachedThreadPool());
        portal.server.start();
        return portal;
    }

    public void stop()
    {
        server.stop(0);
    }

    private PortalServer(File keyStoreFile, char[] password, File dataFile) throws Exception
    {
        this.password = password;
        if (!keyStoreFile.exists())
            makeKeyStore(keyStoreFile, new String(password));
        keyStore = KeyStore.getInstance(keyStoreFile, password);
        readData(dataFile);

        methods.put("login", this::login);
        for (String licence : new String[] {"download_license", "reseller_sign_license", "mips_get_license"})
            methods.put(licence, request -> {
                throw reject(request.getMethodName() + " is a licence server's part, which this stand-in"
                             + " never does; it was sent " + describe(argument(request)));
            });
        methods.put("upload_release", request -> addRelease(argument(request)));
        methods.put("upload_release_docs", this::uploadReleaseDocs);
        methods.put("upload_release_by_manifest", request -> addRelease(argument(request)));
        methods.put("announce_releases", this::announceReleases);
        methods.put("jar_sign", request -> sign((byte[]) argument(request).get("content")));
        methods.put("jar_multipart_sign", this::jarMultipartSign);
        methods.put("get_subscriptions", request -> call(request).user.subscriptions.toArray());
        methods.put("issue_wizard", request -> addIssue(new HashMap<String, Object>(argument(request))));
        methods.put("get_current_user", this::currentUser);
        // A fault is the client's answer; the log gets one line of it, not a stack trace.
        xmlRpc.setErrorLogger(new XmlRpcErrorLogger() {
            public void log(String message, Throwable fault)
            {
                System.err.println("Fault: " + message);
            }
        });
        xmlRpc.setHandlerMapping(name -> {
            XmlRpcHandler method = methods.get(name);
            if (method == null)
                throw new XmlRpcNoSuchHandlerException("No XMLRPC action: " + name);
            return method;
        });
    }

    private static void makeKeyStore(File file, String password) throws Exception
    {
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA",
                                       "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                                       "-ext", "san=dns:localhost,ip:127.0.0.1", "-keystore", file.getPath(),
                                       "-storepass", password, "-keypass", password)
            .inheritIO().start();
        if (p.waitFor() != 0)
            throw new IOException("keytool could not make " + file);
    }

    private void readData(File dataFile) throws IOException
    {
        for (String line : Files.readAllLines(dataFile.toPath())) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("user") && f.length >= 4) {
                User user = new User();
                user.name = f[1];
                user.password = f[2];
                user.address = f[3];
                user.realName = String.join(" ", Arrays.copyOfRange(f, 4, f.length));
                users.put(user.name, user);
            } else if (f[0].equals("subscription") && f.length == 10 && users.containsKey(f[1])) {
                LocalDate expiration = LocalDate.parse(f[9]);
                Map<String, Object> s = new HashMap<String, Object>();
                s.put("id", f[2]);
                s.put("customer", f[3]);
                s.put("target-arch", f[4]);
                s.put("target-os", f[5]);
                s.put("host-os", f[6].split(","));
                s.put("edition", f[7]);
                s.put("is-eval", Boolean.valueOf(f[8]));
                s.put("expired", expiration.isBefore(LocalDate.now()));
                s.put("expiration", Date.from(expiration.atStartOfDay(ZoneId.systemDefault()).toInstant()));
                users.get(f[1]).subscriptions.add(s);
            } else if (!f[0].isEmpty() && !f[0].startsWith("#")) {
                throw new IOException("Bad line in " + dataFile + ": " + line);
            }
        }
    }

    private synchronized User session(HttpExchange exchange)
    {
        String cookies = String.join(";", exchange.getRequestHeaders().getOrDefault("Cookie", List.of()));
        Matcher m = COOKIE_VALUE.matcher(cookies);
        return m.find() ? sessions.get(m.group(1)) : null;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try {
            User user = session(exchange);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            // Any POST that is not XML-RPC files a new issue, without the action field the
            // tracker's web forms send.
            if (exchange.getRequestMethod().equals("POST") && type != null && type.startsWith("text/xml"))
                xmlRpc(exchange, user);
            else if (user == null)
                respond(exchange, 403, "Log in first.\n");
            else if (exchange.getRequestMethod().equals("POST"))
                respond(exchange, 200, postIssue(exchange) + "\n");
            else
                respond(exchange, 200, getIssue(exchange.getRequestURI().getPath()));
        } catch (IOException e) {
            respond(exchange, 404, e.getMessage() + "\n");
        } finally {
            exchange.close();
        }
    }

    private static void respond(HttpExchange exchange, int status, String text) throws IOException
    {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private void xmlRpc(final HttpExchange exchange, User user) throws IOException
    {
        try {
            xmlRpc.execute(new Call(exchange, user), new ServerStreamConnection() {
                public InputStream newInputStream()
                {
                    return exchange.getRequestBody();
                }

                public OutputStream newOutputStream() throws IOException
                {
                    exchange.getResponseHeaders().set("Content-Type", "text/xml");
                    exchange.sendResponseHeaders(200, 0);
                    return exchange.getResponseBody();
                }

                public void close()
                {
                }
            });
        } catch (XmlRpcException e) {
            throw new IOException(e);
        }
    }

    private static Call call(XmlRpcRequest request) throws XmlRpcException
    {
        Call call = (Call) request.getConfig();
        if (call.user == null && !request.getMethodName().equals("login"))
            throw new XmlRpcException("roundup.exceptions.Unauthorised: log in first");
        return call;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> argument(XmlRpcRequest request) throws XmlRpcException
    {
        call(request);
        if (request.getParameterCount() != 1 || !(request.getParameter(0) instanceof Map))
            throw reject(request.getMethodName() + " takes one struct of named arguments");
        return (Map<String, Object>) request.getParameter(0);
    }

    private static XmlRpcException reject(String message)
    {
        return new XmlRpcException("roundup.exceptions.Reject: " + message);
    }

    /** The named arguments as text, sorted by name, arrays spelled out. */
    private static String describe(Map<String, Object> arguments)
    {
        return describe(arguments, ", ");
    }

    private static String describe(Map<String, Object> arguments, String separator)
    {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Object> a : new TreeMap<String, Object>(arguments).entrySet()) {
            Object value = a.getValue();
            if (value instanceof Object[])
                value = Arrays.toString((Object[]) value);
            else if (value instanceof byte[])
                value = ((byte[]) value).length + " bytes";
            text.append(text.length() == 0 ? "" : separator).append(a.getKey()).append('=').append(value);
        }
        return text.toString();
    }

    private Object login(XmlRpcRequest request) throws XmlRpcException
    {
        Map<String, Object> credentials = argument(request);
        User user = users.get(credentials.get("username"));
        if (user == null || !user.password.equals(credentials.get("password")))
            throw new XmlRpcException("roundup.exceptions.LoginError: Invalid login");
        byte[] token = new byte[16];
        random.nextBytes(token);
        String session = new java.math.BigInteger(1, token).toString(16);
        synchronized (this) {
            sessions.put(session, user);
        }
        call(request).exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
        return Boolean.TRUE;
    }

    private synchronized String addRelease(Map<String, Object> release)
    {
        String id = "release" + (releases.size() + 1);
        release.put("announced", Boolean.FALSE);
        releases.put(id, release);
        System.err.println("Stored " + id + ": " + describe(release));
        return id;
    }

    private synchronized Object uploadReleaseDocs(XmlRpcRequest request) throws XmlRpcException
    {
        Map<String, Object> docs = argument(request);
        for (Map.Entry<String, Map<String, Object>> release : releases.entrySet()) {
            Map<String, Object> r = release.getValue();
            if (r.containsKey("packages") && r.get("target_arch").equals(docs.get("target_arch"))
                && r.get("target_os").equals(docs.get("target_os")) && r.get("version").equals(docs.get("version"))) {
                r.put("docs", docs.get("docs"));
                System.err.println("Added docs to " + release.getKey() + ": " + describe(docs));
                return release.getKey();
            }
        }
        throw reject("no release was uploaded for " + describe(docs));
    }

    private synchronized Object announceReleases(XmlRpcRequest request) throws XmlRpcException
    {
        Object[] names = (Object[]) argument(request).get("releases");
        for (Object name : names)
            if (!releases.containsKey(name))
                throw reject("no such release: " + name);
        for (Object name : names)
            releases.get(name).put("announced", Boolean.TRUE);
        return Boolean.TRUE;
    }

    /** Signs the JAR with the stand-in's own key and answers the signed bytes. */
    private byte[] sign(byte[] jar) throws XmlRpcException
    {
        File unsigned = null;
        try {
            KeyStore.PrivateKeyEntry key = (KeyStore.PrivateKeyEntry)
                keyStore.getEntry(ALIAS, new KeyStore.PasswordProtection(password));
            JarSigner signer = new JarSigner.Builder(key.getPrivateKey(), CertificateFactory.getInstance("X.509")
                .generateCertPath(Arrays.asList(key.getCertificateChain()))).signerName("PORTAL").build();
            unsigned = File.createTempFile("unsigned", ".jar");
            Files.write(unsigned.toPath(), jar);
            ByteArrayOutputStream signed = new ByteArrayOutputStream();
            try (ZipFile zip = new ZipFile(unsigned)) {
                signer.sign(zip, signed);
            }
            return signed.toByteArray();
        } catch (Exception e) {
            throw reject("could not sign the JAR: " + e);
        } finally {
            if (unsigned != null)
                unsigned.delete();
        }
    }

    private Object jarMultipartSign(XmlRpcRequest request) throws XmlRpcException
    {
        Map<String, Object> step = argument(request);
        String method = String.valueOf(step.get("method"));
        if (method.equals("SESSION")) {
            String session = "sign" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            synchronized (signings) {
                signings.put(session, new Signing());
            }
            return session;
        }
        Signing signing;
        synchronized (signings) {
            signing = signings.get(step.get("session"));
        }
        if (signing == null)
            throw reject("no signing session " + step.get("session"));
        synchronized (signing) {
            signing.log.append(method).append(' ').append(step.get("filename")).append('\n');
            switch (method) {
            case "SET":
                signing.received.writeBytes((byte[]) step.get("content"));
                return Boolean.TRUE;
            case "SIGN":
                byte[] signed = sign(signing.received.toByteArray());
                int size = Integer.parseInt(String.valueOf(step.get("chunk_size")));
                if (size < 1)
                    throw reject("bad chunk size " + size);
                signing.signed.clear();
                for (int at = 0; at == 0 || at < signed.length; at += size)
                    signing.signed.add(Arrays.copyOfRange(signed, at, Math.min(signed.length, at + size)));
                return signing.signed.size() - 1;
            case "GET":
                int offset = (Integer) step.get("offset");
                if (offset < 0 || offset >= signing.signed.size())
                    throw reject("no signed piece " + offset);
                return signing.signed.get(offset);
            case "LOG":
                return signing.log.toString();
            case "DELETE":
                synchronized (signings) {
                    signings.remove(step.get("session"));
                }
                return Boolean.TRUE;
            default:
                throw reject("unknown signing step " + method);
            }
        }
    }

    private Object currentUser(XmlRpcRequest request) throws XmlRpcException
    {
        User user = call(request).user;
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("username", user.name);
        result.put("address", user.address);
        result.put("realname", user.realName);
        return result;
    }

    private synchronized String addIssue(Map<String, Object> issue)
    {
        String id = "issue" + (issues.size() + 1);
        issues.put(id, issue);
        System.err.println("Stored " + id + ": " + describe(issue));
        return id;
    }

    /** A form POST to the tracker path files an issue from the form's fields. */
    private String postIssue(HttpExchange exchange) throws IOException
    {
        Map<String, Object> issue = new LinkedHashMap<String, Object>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            if (field.isEmpty())
                continue;
            String[] pair = field.split("=", 2);
            String name = URLDecoder.decode(pair[0], StandardCharsets.UTF_8);
            String value = pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "";
            issue.merge(name, value, (a, b) -> a + "," + b);
        }
        return addIssue(issue);
    }

    private synchronized String getIssue(String path) throws IOException
    {
        Matcher m = ISSUE_PATH.matcher(path);
        Map<String, Object> issue = m.matches() ? issues.get(m.group(1)) : null;
        if (issue == null)
            throw new IOException("No such issue: " + path);
        // An issue is answered as plain text, its id and then one name=value line per field, where
        // the tracker's web interface answers an HTML page.
        return m.group(1) + "\n" + describe(issue, "\n") + "\n";
    }
}
