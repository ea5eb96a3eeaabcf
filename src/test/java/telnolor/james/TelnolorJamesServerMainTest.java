package telnolor.james;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.apache.commons.io.FileUtils;
import org.apache.james.GuiceJamesServer;
import org.apache.james.MemoryJamesConfiguration;
import org.apache.james.core.Domain;
import org.apache.james.rrt.jpa.model.JPARecipientRewrite;
import org.apache.james.server.core.filesystem.FileSystemImpl;
import org.apache.james.utils.PropertiesProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import telnolor.api.TelnolorHttpApiStandIn;
import telnolor.james.rewrite.TelnolorJPARecipientRewriteTableModule;
import telnolor.james.utils.TelnolorRestApiClient;

/**
 * The server as TelnolorJamesServerMain builds it, from a copy of conf/, against the Telnolor HTTP
 * API stand-in.
 */
public class TelnolorJamesServerMainTest {
    /**
     * Each port must send a greeting and must appear in the `/server/_all` listing. The helpers
     * also use 1143 for IMAP and 1025 for SMTP.
     */
    private static final int[] PROTOCOL_PORTS = {1143, 1025, 1110, 1024, 4190};
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * The session has no properties; each helper picks its protocol and host when it connects.
     */
    private static final Session MAIL = Session.getInstance(new Properties());

    private static HttpServer telnolorApi;
    private static EntityManagerFactory global;
    private static GuiceJamesServer server;

    @BeforeClass
    public static void start() throws Exception {
        File workingDirectory = Files.createTempDirectory("telnolor-james").toFile();
        // The servers run against a copy, so nothing they write touches the project's conf/.
        FileUtils.copyDirectory(new File("conf"), new File(workingDirectory, "conf"));
        // The copied keystore is removed because `keytool -genkeypair` fails if the alias already
        // exists in the store.
        Files.deleteIfExists(workingDirectory.toPath().resolve("conf/keystore"));
        // The keytool of the running JDK makes a self-signed RSA key under alias "james" in a
        // PKCS12 store.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "james", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12",
                "-keystore", workingDirectory + "/conf/keystore", "-storepass", "telnolor", "-keypass", "telnolor")
                .inheritIO().start();
        // A keytool failure stops the class here, before any server starts.
        assertEquals(0, keytool.waitFor());
        // Derby reads this when its engine boots, so it is set before the first connection below.
        // That puts the embedded databases in the temporary directory.
        System.setProperty("derby.system.home", workingDirectory.getPath());
        // Port 0 lets the OS pick a free port, and the next line reads it back. The property must
        // be set before the server is built so that the client uses this URL.
        telnolorApi = TelnolorHttpApiStandIn.start(0, Path.of(TelnolorHttpApiStandIn.DEFAULT_DATA_FILE));
        System.setProperty(TelnolorRestApiClient.TELNOLOR_HTTP_API_URL_KEY, "http://localhost:" + telnolorApi.getAddress().getPort());

        MemoryJamesConfiguration configuration = MemoryJamesConfiguration.builder().workingDirectory(workingDirectory).build();
        // Rows of James's own table, for the migration at start
        global = TelnolorJPARecipientRewriteTableModule.createEntityManagerFactory("Global",
                new PropertiesProvider(new FileSystemImpl(configuration.directories()), configuration.configurationPath()));
        // The row is committed before `server.start()` so that the startup migration finds it. Its
        // target string joins two addresses with ';'.
        EntityManager entityManager = global.createEntityManager();
        entityManager.getTransaction().begin();
        entityManager.persist(new JPARecipientRewrite("old", Domain.of("testhost.example"), "telnolor1@testhost.example;telnolor2@otherhost.example"));
        entityManager.getTransaction().commit();
        entityManager.close();

        server = TelnolorJamesServerMain.createServer(configuration);
        server.start();
    }

    @AfterClass
    public static void stop() {
        // The server stops before the API it was pointed at.
        server.stop();
        global.close();
        telnolorApi.stop(0);
        // Cleared so that later test classes in the same JVM do not inherit the URL of the stopped
        // API.
        System.clearProperty(TelnolorRestApiClient.TELNOLOR_HTTP_API_URL_KEY);
    }

    /**
     * Sends an empty-bodied request with any method name (HEAD, PUT, DELETE…) and no credentials.
     * The response comes back whatever its status.
     */
    private static HttpResponse<String> webadmin(String method, String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:8000" + path))
                .method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The subject embeds the recipient so that `inbox` can wait for this exact mail. The envelope
     * recipient is passed explicitly.
     */
    private static void send(String recipient) throws Exception {
        MimeMessage message = new MimeMessage(MAIL);
        message.setFrom("sender@outside.example");
        message.setSubject("to " + recipient);
        message.setText("hello");
        message.saveChanges();
        Transport transport = MAIL.getTransport("smtp");
        // Null user and password mean the connection sends no SMTP authentication.
        transport.connect("localhost", 1025, null, null);
        transport.sendMessage(message, new InternetAddress[]{new InternetAddress(recipient)});
        transport.close();
    }

    private static Store imap(String user, String password) throws Exception {
        Store store = MAIL.getStore("imap");
        // A refused login throws `AuthenticationFailedException`, which the login test relies on.
        store.connect("localhost", 1143, user, password);
        return store;
    }

    /** The subjects in the user's INBOX, once it holds the given one or after ten seconds. */
    private static List<String> inbox(String user, String password, String awaited) throws Exception {
        List<String> subjects = new ArrayList<>();
        // The loop makes at most 50 rounds of 200 ms, about 10 s, and stops early once the awaited
        // subject is seen. Each round reconnects and rebuilds the list, so the caller gets the
        // last snapshot. After a timeout that snapshot lacks the subject, and the caller's
        // assertion fails.
        for (int i = 0; i < 50 && !subjects.contains(awaited); i++) {
            Thread.sleep(200);
            Store store = imap(user, password);
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            subjects.clear();
            for (Message message : inbox.getMessages()) {
                subjects.add(message.getSubject());
            }
            store.close();
        }
        return subjects;
    }

    @Test
    public void everyProtocolServerGreets() throws Exception {
        for (int port : PROTOCOL_PORTS) {
            try (Socket socket = new Socket("localhost", port)) {
                // Only the first line is read. It must be neither missing nor empty.
                String greeting = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
                assertTrue(port + ": " + greeting, greeting != null && !greeting.isEmpty());
            }
        }
    }

    @Test
    public void domainsComeFromTelnolorApiAndCannotBeChanged() throws Exception {
        String domains = webadmin("GET", "/domains").body();
        assertTrue(domains, domains.contains("\"testhost.example\"") && domains.contains("\"otherhost.example\""));
        // The response is ignored. Only the following GET shows whether the domain was added, and
        // 404 means it was not.
        webadmin("PUT", "/domains/added.example");
        assertEquals(404, webadmin("GET", "/domains/added.example").statusCode());
        webadmin("DELETE", "/domains/otherhost.example");
        // Web admin answers 204 for a domain that exists, so the delete did not take effect.
        assertEquals(204, webadmin("GET", "/domains/otherhost.example").statusCode());
    }

    @Test
    public void imapLoginIsCheckedByTelnolorApi() throws Exception {
        imap("telnolor1@testhost.example", "telnolor1").close();
        try {
            imap("telnolor1@testhost.example", "wrong");
            throw new AssertionError("a wrong password was accepted");
        } catch (AuthenticationFailedException expected) {
        }
        // AUTHENTICATE PLAIN as telnolor1 for telnolor2: isAdministrator is false and nobody delegates
        try (Socket socket = new Socket("localhost", 1143)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            // This line is the server greeting.
            in.readLine();
            socket.getOutputStream().write("a AUTHENTICATE PLAIN\r\n".getBytes(StandardCharsets.US_ASCII));
            // This line is the continuation request for the SASL data.
            in.readLine();
            // SASL PLAIN sends authorization id, authentication id and password, separated by NUL.
            // Here that means telnolor1's valid credentials used to act as telnolor2.
            socket.getOutputStream().write((Base64.getEncoder().encodeToString(
                    "telnolor2@otherhost.example\0telnolor1@testhost.example\0telnolor1".getBytes(StandardCharsets.US_ASCII)) + "\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            assertTrue(in.readLine().startsWith("a NO"));
        }
        // HEAD gives 200 or 404 depending on whether the API knows the user.
        assertEquals(200, webadmin("HEAD", "/users/telnolor1@testhost.example").statusCode());
        assertEquals(404, webadmin("HEAD", "/users/nobody@testhost.example").statusCode());
    }

    @Test
    public void mappingsAddedOverWebadminRewriteDelivery() throws Exception {
        // The alias is stored through web admin in the rewrite table, and 204 confirms it.
        assertEquals(204, webadmin("PUT", "/address/aliases/telnolor1@testhost.example/sources/alias@testhost.example").statusCode());
        assertTrue(webadmin("GET", "/mappings").body().contains("alias@testhost.example"));
        send("alias@testhost.example");
        // The tagged address has no mapping of its own and is expected to reach telnolor1's INBOX.
        send("telnolor1+tag@testhost.example");
        // The wait is only for the tagged mail, and then both subjects are checked in that
        // snapshot.
        List<String> subjects = inbox("telnolor1@testhost.example", "telnolor1", "to telnolor1+tag@testhost.example");
        assertTrue(subjects.toString(), subjects.contains("to alias@testhost.example") && subjects.contains("to telnolor1+tag@testhost.example"));
    }

    @Test
    public void globalRowsAreMovedToTygrysAtStart() throws Exception {
        String mappings = webadmin("GET", "/mappings/user/old@testhost.example").body();
        assertTrue(mappings, mappings.contains("telnolor1@testhost.example") && mappings.contains("telnolor2@otherhost.example"));
        EntityManager entityManager = global.createEntityManager();
        // Besides the copy, the migration leaves the Global table empty. `COUNT` yields a `Long`,
        // hence `0L`.
        assertEquals(0L, entityManager.createQuery("SELECT COUNT(r) FROM JamesRecipientRewrite r").getSingleResult());
        entityManager.close();
    }

    @Test
    public void mailForUnknownUserIsCopiedToCatchAllAndKeptInJpaRepository() throws Exception {
        send("nobody@testhost.example");
        assertTrue(inbox("catchall@testhost.example", "catchall", "to nobody@testhost.example").contains("to nobody@testhost.example"));
        assertTrue(webadmin("GET", "/mailRepositories").body().contains("var/mail/address-error"));
        // The slashes of the repository path are percent-encoded to make it one path segment.
        // Anything other than "[]" means at least one mail was kept.
        assertFalse(webadmin("GET", "/mailRepositories/var%2Fmail%2Faddress-error/mails").body().equals("[]"));
    }

    @Test
    public void certificateRoutesListAndReloadEveryServer() throws Exception {
        String servers = webadmin("GET", "/server/_all").body();
        for (int port : PROTOCOL_PORTS) {
            // Each server is listed as "localhost:port".
            assertTrue(servers, servers.contains("\"localhost:" + port + "\""));
        }
        // Only the `reload-certificate` action is accepted. The same POST without it is a bad
        // request.
        assertEquals(200, webadmin("POST", "/server/_all?reload-certificate").statusCode());
        assertEquals(400, webadmin("POST", "/server/_all").statusCode());
    }
}
