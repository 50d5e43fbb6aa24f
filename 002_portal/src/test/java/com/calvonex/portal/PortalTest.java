/*
 * Exercises the portal client against a PortalServer started once for the class. The server's
 * users and subscriptions come from a text file, and its key store is written to a file. Most
 * tests go through run, which calls executeCommandLine with the options from args and captures
 * standard output. failure returns the PortalException that a command line throws, so its code can
 * be checked against PortalException's kinds. The host comes from a system property, which one
 * test switches and restores. Other tests call connection methods directly, check jar signatures
 * and go through tinyproxy instances.
 */
package com.calvonex.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.apache.commons.httpclient.NameValuePair;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.portal.PortalServer;

/** Runs the portal client's commands and library calls against the stand-in portal server. */
public class PortalTest
{
    /**
     * The connection reads the portal's host from this system property; startServer sets it to
     * localhost.
     */
    private static final String HOST_PROPERTY = "com.calvonex.portal.PortalConnection.host";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static PortalServer server;
    private static File keyStore;

    @BeforeClass
    public static void startServer() throws Exception
    {
        File users = tmp.newFile("users.txt");
        // Each line is a user or a subscription record. Subscription 102 ended in 2020, which
        // libraryCalls reads as expired.
        Files.write(users.toPath(), ("user alice secret alice@example.com Alice Example\n"
            + "subscription alice 101 acme arm linux linux,windows standard false 2099-06-30\n"
            + "subscription alice 102 acme mips elf linux pro true 2020-01-31\n").getBytes());
        keyStore = new File(tmp.getRoot(), "portal.p12");
        // The key store file is later given to the client as its key store, and
        // assertSignedByThePortal reads the portal's certificate from it.
        server = PortalServer.start(keyStore, "changeit", users);
        System.setProperty(HOST_PROPERTY, "localhost");
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop();
    }

    private static String[] args(String... command)
    {
        // Logs in as alice with the server's key store and its password; the command and its
        // options follow.
        List<String> args = new ArrayList<String>(Arrays.asList(
            "-u", "alice", "-p", "secret", "--key-store", keyStore.getPath(), "--key-password", "changeit"));
        args.addAll(Arrays.asList(command));
        return args.toArray(new String[0]);
    }

    /** Runs the command line and answers what it printed. */
    private static String run(PortalConnection pc, String... args) throws PortalException
    {
        // System.out is swapped for an autoflushing buffer and restored in finally, even when the
        // command throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            pc.executeCommandLine(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    private static PortalException failure(String... args)
    {
        try {
            run(new SGXXPortalConnection(), args);
        } catch (PortalException e) {
            return e;
        }
        // A command line that succeeds fails the test here.
        throw new AssertionError("no failure");
    }

    @Test
    public void loginAndTheCommandLineErrors()
    {
        // doMain is expected to return normally after a good login.
        new SGXXPortalConnection().doMain(args("login"));
        // A wrong password is a rejected login, code 2.
        assertEquals(2, failure("-u", "alice", "-p", "wrong", "--key-store", keyStore.getPath(),
                                "--key-password", "changeit", "login").getCode());
        // A missing user, no command at all and an unknown command are all command-line problems,
        // code 3.
        assertEquals(3, failure("-p", "secret", "login").getCode());
        assertEquals(3, failure(args()).getCode());
        assertEquals(3, failure(args("frobnicate")).getCode());
        System.setProperty(HOST_PROPERTY, "127.0.0.2");
        try {
            assertEquals(1, failure(args("login")).getCode());
        } finally {
            System.setProperty(HOST_PROPERTY, "localhost");
        }
    }

    @Test
    public void keyStoreWithoutThePortalsCertificateFails() throws Exception
    {
        File other = new File(tmp.getRoot(), "other.p12");
        // keytool makes a store that holds only a new key pair of its own. It lacks the portal's
        // certificate, so the handshake fails and gives code 1.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                                             "-genkeypair", "-alias", "other", "-keyalg", "RSA", "-dname", "CN=other",
                                             "-keystore", other.getPath(), "-storepass", "changeit").start();
        assertEquals(0, keytool.waitFor());
        assertEquals(1, failure("-u", "alice", "-p", "secret", "--key-store", other.getPath(),
                                "--key-password", "changeit", "login").getCode());
        // Without a key store the test portal's certificate is taken unchecked.
        run(new SGXXPortalConnection(), "-u", "alice", "-p", "secret", "login");
    }

    @Test
    public void releasesByManifestAreUploadedAndAnnounced() throws Exception
    {
        File manifest = tmp.newFile("manifest.txt");
        Files.write(manifest.toPath(), "version: 1.0\n".getBytes());
        // Each upload prints the new release's id; the second upload, with -d, must give a
        // different id.
        String now = run(new SGXXPortalConnection(), args("upload-release-by-manifest", manifest.getPath())).trim();
        String later = run(new SGXXPortalConnection(), args("upload-release-by-manifest", "-d", manifest.getPath())).trim();
        assertTrue(now + " " + later, now.startsWith("release") && !now.equals(later));
        // -r takes several ids at once. An id the server doesn't know is code 3, and so is an
        // upload with no manifest.
        run(new SGXXPortalConnection(), args("announce-releases", "-r", now, later));
        assertEquals(3, failure(args("announce-releases", "-r", "release999")).getCode());
        assertEquals(3, failure(args("upload-release-by-manifest")).getCode());

        // SVXXPortalConnection takes the same command line and reaches the same server.
        String viaSVXX = run(new SVXXPortalConnection(), args("upload-release-by-manifest", manifest.getPath()));
        assertTrue(viaSVXX, viaSVXX.startsWith("release"));
    }

    @Test
    public void releasesAndTheirDocsAreUploaded() throws Exception
    {
        // Both calls are expected to return normally; the docs upload names its release by
        // architecture, OS, version and edition.
        run(new SGXXPortalConnection(), args("upload-release", "-a", "arm", "-o", "linux", "-v", "2.0", "-t",
                                             "release", "-e", "standard", "pro", "--package", "p.tar", "-l", "f", "-p"));
        run(new SGXXPortalConnection(), args("upload-release-docs", "-a", "arm", "-o", "linux", "-v", "2.0",
                                             "-e", "standard", "--doc", "manual.pdf"));
        // Docs for a version never uploaded are rejected by the server, whose reason reaches the
        // message with code 3.
        PortalException e = failure(args("upload-release-docs", "-a", "arm", "-o", "linux", "-v", "9.9",
                                         "-e", "standard", "--doc", "manual.pdf"));
        assertEquals(3, e.getCode());
        assertTrue(e.getMessage(), e.getMessage().contains("roundup.exceptions.Reject: no release"));
        // An upload given only -a is missing options it needs, a command-line problem.
        assertEquals(3, failure(args("upload-release", "-a", "arm")).getCode());
    }

    @Test
    public void licenceRequestsAreRefused() throws Exception
    {
        // The message echoes the parameters the server got, which shows how the options map: -h to
        // host_os_name, -a to target_arch_name, -o to target_os_name, and the values after -i to
        // host_ids.
        PortalException e = failure(args("request-license", "-h", "linux", "-a", "arm", "-o", "elf", "-i", "A", "B"));
        assertEquals(3, e.getCode());
        assertTrue(e.getMessage(), e.getMessage().contains(
            "host_ids=[A, B], host_os_name=linux, target_arch_name=arm, target_os_name=elf"));

        // The static defaults fill in the options left off the command line, so -h and -o come
        // from them while the given -a wins over the default mips. Because they are static,
        // finally resets them to null to keep them out of other tests.
        SGXXPortalConnection.setDefaultHostOS("win32");
        SGXXPortalConnection.setDefaultTargetArch("mips");
        SGXXPortalConnection.setDefaultTargetOs("linux");
        try {
            e = failure(args("request-license", "-a", "arm", "-i", "C"));
            assertTrue(e.getMessage(), e.getMessage().contains(
                "host_ids=[C], host_os_name=win32, target_arch_name=arm, target_os_name=linux"));
        } finally {
            SGXXPortalConnection.setDefaultHostOS(null);
            SGXXPortalConnection.setDefaultTargetArch(null);
            SGXXPortalConnection.setDefaultTargetOs(null);
        }

        e = failure(args("reseller-sign-license", "-x", "2027-01-01", "-i", "H", "-p", "P", "-v", "1", "-e"));
        // A rejected reseller signing comes back as code 0, another portal error, with its own
        // message prefix; the same command without -x is an invalid argument, code 4.
        assertEquals(0, e.getCode());
        assertTrue(e.getMessage(), e.getMessage().startsWith("Could not sign license: Reject: reseller_sign_license"));
        assertEquals(4, failure(args("reseller-sign-license", "-i", "H", "-p", "P", "-v", "1")).getCode());

        // -e becomes is_eval=true and -b becomes borrow_hours; options that aren't given are sent
        // as empty values, here count and host_os.
        e = failure(args("mips-get-license", "-x", "2027-01-01", "-b", "24", "-e", "-i", "H1", "-s", "S1"));
        assertEquals(3, e.getCode());
        assertTrue(e.getMessage(), e.getMessage().contains("borrow_hours=24, count=, expiration=2027-01-01, "
                                                           + "host_ids=[H1], host_os=, is_eval=true, server_ids=[S1]"));
    }

    private static File jar(String name, int size) throws Exception
    {
        File file = tmp.newFile(name);
        byte[] content = new byte[size];
        // Seeding with the size makes each jar's data the same on every run.
        new Random(size).nextBytes(content);
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file))) {
            jar.putNextEntry(new JarEntry("data.bin"));
            jar.write(content);
            jar.putNextEntry(new JarEntry("a/b.txt"));
            jar.write("b".getBytes());
        }
        return file;
    }

    private static void assertSignedByThePortal(File file) throws Exception
    {
        // The portal's certificate is read from the server's key store under the alias portal.
        Certificate portal = KeyStore.getInstance(keyStore, "changeit".toCharArray()).getCertificate("portal");
        int signed = 0;
        try (JarFile jar = new JarFile(file, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                // META-INF holds the manifest and the signature files, which are not signed
                // themselves.
                if (entry.getName().startsWith("META-INF/"))
                    continue;
                try (InputStream in = jar.getInputStream(entry)) {
                    // JarFile checks an entry's signature only once its data has been read to the
                    // end, and getCodeSigners gives null before that.
                    in.readAllBytes();
                }
                // The first certificate in the signer's path is the one that signed, and it must
                // be the portal's.
                assertEquals(portal, entry.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0));
                signed++;
            }
        }
        // Both data.bin and a/b.txt must have been checked, so a signed jar that lost an entry
        // fails here.
        assertEquals(2, signed);
    }

    /** Answers whether this process still has the file open. */
    private static boolean heldOpen(File file) throws Exception
    {
        // toRealPath resolves links in the temporary path so it can match the targets of the
        // /proc/self/fd links; this works on Linux only.
        Path path = file.toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return path.equals(Files.readSymbolicLink(fd));
                } catch (IOException e) {
                    // A descriptor closed between the listing and the read counts as not being
                    // this file.
                    return false;
                }
            });
        }
    }

    @Test
    public void jarsAreSignedWholeOrInPieces() throws Exception
    {
        File whole = jar("whole.jar", 1000);
        run(new SGXXPortalConnection(), args("jar-sign", whole.getPath()));
        assertSignedByThePortal(whole);

        // Over 10 MiB, so that it goes up and comes back in two pieces.
        File pieces = jar("pieces.jar", 11 << 20);
        // heldOpen checks through /proc that the command closed every handle it opened on the jar.
        run(new SGXXPortalConnection(), args("jar-multi-sign", pieces.getPath()));
        assertFalse("jar-multi-sign left the JAR open", heldOpen(pieces));
        assertSignedByThePortal(pieces);
    }

    @Test
    public void libraryCalls() throws Exception
    {
        SGXXPortalConnection pc = new SGXXPortalConnection();
        // The library calls below rely on the login done here through the same object.
        run(pc, args("login"));

        List<Subscription> subscriptions = pc.getSubscriptions();
        assertEquals(2, subscriptions.size());
        // Subscription 101 lists linux and windows as host OS and runs to 2099, so it isn't
        // expired; 102 ended in 2020.
        assertEquals(Arrays.asList("linux", "windows"), subscriptions.get(0).getHostOS());
        assertEquals(false, subscriptions.get(0).isExpired());
        assertEquals(true, subscriptions.get(1).isExpired());
        assertEquals("alice", pc.getCurrentUser().get("username"));

        // createIssue answers a path that doGet can fetch back; the second form attaches a file of
        // 8 bytes.
        String plain = pc.createIssue("101", "1.0", "linux", "Crash", "It crashes.", "bug", "major");
        String attached = pc.createIssue("101", "1.0", "linux", "Log", "See the log.", "bug", "minor",
                                         "log.txt", "text/plain", "log text".getBytes());
        assertTrue(pc.doGet(plain).contains("title=Crash\n"));
        // The URL names another host, yet the test expects the answer to come from the portal for
        // the attached issue's path.
        String text = new String(pc.doGetRaw(new URL("https://elsewhere/GNUToolchain/" + attached)).readAllBytes());
        assertTrue(text, text.contains("attachment_content=8 bytes\n"));

        ArrayList<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new NameValuePair("title", "Posted"));
        // doPost with only a title creates an item and prints its path, which doGet then reads.
        String posted = pc.doPost(form).trim();
        assertTrue(pc.doGet(posted).contains("title=Posted\n"));

        // Both URLs are built from the configured host and port 443.
        assertEquals("https://localhost:443/GNUToolchain/user?@template=register", pc.getRegistrationURLAsString());
        assertEquals("https://localhost:443/GNUToolchain/issue?@template=submit", pc.getSupportRequestURLAsString());
    }

    /** Starts tinyproxy on a free port, asking for proxy credentials when auth is given. */
    private static Process proxy(int port, String auth) throws Exception
    {
        File conf = tmp.newFile();
        // The proxy listens on loopback only, allows only local clients and tunnels CONNECT only
        // to port 443; BasicAuth makes it require that user and password.
        Files.write(conf.toPath(), ("Port " + port + "\nListen 127.0.0.1\nAllow 127.0.0.1\nConnectPort 443\n"
                                    + (auth == null ? "" : "BasicAuth " + auth + "\n")).getBytes());
        Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.getPath())
            .redirectErrorStream(true).redirectOutput(tmp.newFile()).start();
        // Polls up to 100 times at 100 ms until the port takes a connection, then kills the
        // process and fails.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return proxy;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        proxy.destroy();
        throw new AssertionError("tinyproxy did not start");
    }

    private static int freePort() throws Exception
    {
        // Binding to port 0 lets the system pick a free port, which is closed again before the
        // proxy takes it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void reachesThePortalThroughAProxy() throws Exception
    {
        int open = freePort(), guarded = freePort();
        Process openProxy = proxy(open, null), guardedProxy = proxy(guarded, "puser ppass");
        try {
            // The arguments are the proxy's host and port, whether to send proxy credentials, and
            // the user and password.
            SGXXPortalConnection pc = new SGXXPortalConnection("127.0.0.1", open, false, null, null);
            run(pc, args("login"));
            assertEquals(2, pc.getSubscriptions().size());

            pc = new SGXXPortalConnection("127.0.0.1", guarded, true, "puser", "ppass");
            run(pc, args("login"));
            assertEquals("alice", pc.getCurrentUser().get("username"));

            try {
                // A wrong proxy password gives code 1, a communication failure, not a rejected
                // login.
                run(new SGXXPortalConnection("127.0.0.1", guarded, true, "puser", "wrong"), args("login"));
                fail("the proxy let a wrong password through");
            } catch (PortalException e) {
                assertEquals(1, e.getCode());
            }
        } finally {
            openProxy.destroy();
            guardedProxy.destroy();
        }
    }
}
