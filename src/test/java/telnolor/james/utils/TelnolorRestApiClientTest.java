package telnolor.james.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;

import org.apache.commons.configuration2.BaseHierarchicalConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.james.domainlist.api.DomainListException;
import org.apache.james.user.api.UsersRepositoryException;
import org.junit.After;
import org.junit.Test;

import telnolor.api.TelnolorHttpApiStandIn;
import telnolor.james.utils.entities.VHostList;

public class TelnolorRestApiClientTest {
    private static final Path DATA = Path.of(TelnolorHttpApiStandIn.DEFAULT_DATA_FILE);

    @After
    public void clearProperties() {
        System.clearProperty(TelnolorRestApiClient.TELNOLOR_HTTP_API_URL_KEY);
        System.clearProperty(TelnolorRestApiClient.TELNOLOR_USE_CACHE_KEY);
    }

    /**
     * Arguments are taken as key, value pairs. For example, ("a", "1") adds property a=1.
     */
    private static BaseHierarchicalConfiguration configuration(String... keysAndValues) {
        BaseHierarchicalConfiguration configuration = new BaseHierarchicalConfiguration();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            configuration.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return configuration;
    }

    /**
     * `configure` must throw a `ConfigurationException` whose message starts with the given text.
     * Returning normally fails the test.
     */
    private static void assertConfigureFails(BaseHierarchicalConfiguration configuration, String message) {
        try {
            new TelnolorRestApiClient().configure(configuration);
            fail("configured without " + message);
        } catch (ConfigurationException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    @Test
    public void configureRequiresUrlAndAdminCredentials() {
        // With nothing configured the URL is reported first. Once a URL is given, the admin
        // credentials are reported.
        assertConfigureFails(configuration(), "Telnolor HTTP API URL is required");
        assertConfigureFails(configuration(TelnolorRestApiClient.TELNOLOR_HTTP_API_URL_KEY, "http://localhost:8080"),
                "Admin username and password are required");
    }

    @Test
    public void systemPropertiesOverrideConfigurationAndCachedAnswersOutliveTheApi() throws Exception {
        HttpServer api = TelnolorHttpApiStandIn.start(0, DATA);
        System.setProperty(TelnolorRestApiClient.TELNOLOR_HTTP_API_URL_KEY, "http://localhost:" + api.getAddress().getPort());
        System.setProperty(TelnolorRestApiClient.TELNOLOR_USE_CACHE_KEY, "true");
        TelnolorRestApiClient client = new TelnolorRestApiClient();
        client.configure(configuration(
                TelnolorRestApiClient.TELNOLOR_HTTP_API_URL_KEY, "http://localhost:1",
                TelnolorRestApiClient.TELNOLOR_ADMIN_USER_KEY, "admin@testhost.example",
                TelnolorRestApiClient.TELNOLOR_ADMIN_PASSWORD_KEY, "admin",
                TelnolorRestApiClient.TELNOLOR_USE_CACHE_KEY, "false"));

        assertTrue(client.userExists("telnolor1@testhost.example"));
        assertTrue(client.isPasswordValid("telnolor1@testhost.example", "telnolor1"));
        // Joined with no separator, this pair gives the same string as the valid pair above, and
        // it must still be rejected.
        assertFalse(client.isPasswordValid("telnolor1@testhost.exampletelnolor", "1"));
        // With the API gone, the two answers above still come back, so they were cached.
        api.stop(0);
        assertTrue(client.userExists("telnolor1@testhost.example"));
        assertTrue(client.isPasswordValid("telnolor1@testhost.example", "telnolor1"));
        try {
            // This user was never asked about, so the call needs the stopped API and fails.
            client.userExists("telnolor2@otherhost.example");
            fail("an uncached answer came without the API");
        } catch (UsersRepositoryException expected) {
        }
    }

    @Test
    public void vhostRequestIsRetriedUntilTheApiAnswers() throws Exception {
        int port;
        // The socket only reserves a free port number and is closed at once, so nothing listens
        // there when the client first calls.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        TelnolorRestApiClient client = new TelnolorRestApiClient("http://localhost:" + port, "admin@testhost.example", "admin");
        HttpServer[] api = new HttpServer[1];
        // The thread starts the API on that port after 2 s, while `getVhostItemList` is already
        // waiting.
        Thread later = new Thread(() -> {
            try {
                Thread.sleep(2000);
                api[0] = TelnolorHttpApiStandIn.start(port, DATA);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        later.start();
        try {
            // The call only returns once the delayed API answers, and the list keeps the order of
            // the data file.
            assertEquals(List.of("testhost.example", "otherhost.example"), client.getVhostItemList().getVhostList());
        } finally {
            later.join();
            // This is reached after `join`, so the server exists unless the thread failed to start
            // it.
            api[0].stop(0);
        }
    }

    @Test
    public void mainPrintsUsersAndVhostsOfTheApiOnPort8080() throws Exception {
        HttpServer api = TelnolorHttpApiStandIn.start(8080, DATA);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Auto-flush makes every printed line reach the buffer before it is read.
        System.setOut(new PrintStream(printed, true));
        try {
            TelnolorRestApiClient.main(new String[0]);
        } finally {
            System.setOut(out);
            api.stop(0);
        }
        // the lines that are not the client's own log lines
        assertEquals(List.of("true", "true", "[testhost.example (default), otherhost.example]", "testhost.example",
                        "[testhost.example (default), otherhost.example]"),
                printed.toString().lines().filter(line -> !line.contains(" - ")).collect(Collectors.toList()));
    }

    /**
     * Wraps the given item elements in a `<vhosts>` root and unmarshals them with JAXB.
     */
    private static VHostList vhosts(String items) throws Exception {
        return (VHostList) JAXBContext.newInstance(VHostList.class).createUnmarshaller()
                .unmarshal(new StringReader("<vhosts>" + items + "</vhosts>"));
    }

    @Test
    public void defaultVhostIsTheFlaggedOneOrFails() throws Exception {
        // The second item carries the true flag, so "b.example" is the default.
        assertEquals("b.example", vhosts("<item><vhost>a.example</vhost><default-virtual-host>false</default-virtual-host></item>"
                + "<item><vhost>b.example</vhost><default-virtual-host>true</default-virtual-host></item>").getDefaultVhost());
        try {
            // No item is flagged, so `getDefaultVhost` throws `DomainListException` instead of
            // picking one.
            vhosts("<item><vhost>a.example</vhost><default-virtual-host>false</default-virtual-host></item>").getDefaultVhost();
            fail("a default vhost without a flagged item");
        } catch (DomainListException expected) {
        }
    }
}
