package cordova.plugin.portalauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cordova.plugin.CordovaHost;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AgcePortal;
import stubs.CvPortal;
import stubs.InternPortal;

@RunWith(RobolectricTestRunner.class)
public class PortalAuthTest {

    /** Where the stand-ins' cookies are kept: java.net.CookieManager adds ".local" to a host without a dot. */
    private static final String LOCALHOST = ".localhost.local";

    private CordovaHost host;

    @Before
    public void start() throws Exception {
        host = new CordovaHost();
    }

    private static JSONObject success(PluginResult result) throws Exception {
        assertEquals(result.getStrMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getStrMessage());
    }

    private static void assertError(String message, PluginResult result) {
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertTrue(result.getStrMessage(), result.getStrMessage().contains(message));
    }

    private PluginResult cv(CvPortal portal, String user, String pw) {
        return host.exec("PortalAuth", "authenticateCV", user, pw, portal.url(), "42", "app-7", "/home", "X-Portal-Token", "false");
    }

    @Test
    public void cvLogsInWithTheDomainTokenAndTheShibbolethSession() throws Exception {
        // The quote in the password must be escaped in the JSON login body, or the portal's parse
        // fails and it answers 500.
        try (CvPortal portal = new CvPortal("42", "jane@example.com", "pa\"ss")) {
            JSONObject login = success(cv(portal, "jane@example.com", "pa\"ss"));

            String headers = login.getString("headers");
            // The domain token comes first, under the header name given as an argument, then the
            // Shibboleth session cookie, each ended by ';'.
            assertTrue(headers, headers.matches("X-Portal-Token=[0-9a-f]+;_shibsession_[0-9a-f]+=[0-9a-f]+;"));
            assertEquals(portal.url() + "/home", login.getString("redirectEndpoint"));
            // Element 1 of the split is the session pair, which is also what the cookie store
            // keeps for localhost.
            assertEquals(headers.split(";")[1], login.getJSONObject("cookies").getString(LOCALHOST));
        }
    }

    @Test
    public void cvRefusalsComeBackAsErrors() throws Exception {
        try (CvPortal portal = new CvPortal("42", "jane@example.com", "pa\"ss")) {
            assertError("Invalid email or password", cv(portal, "jane@example.com", "wrong"));
            assertError("Expected one non-empty string argument.", cv(portal, "", "pa\"ss"));
        }
    }

    private PluginResult agce(AgcePortal portal, String user, String pw) {
        // The init URL holds %s where the brand goes, and the portal serves only /acme/init.
        return host.exec("PortalAuth", "authenticateAgce", user, pw, "acme", portal.url() + "/%s/init", portal.url() + "/login",
                "localhost", "en", "false");
    }

    @Test
    public void agceLogsInWithThePdCookies() throws Exception {
        try (AgcePortal portal = new AgcePortal("acme", "jdoe", "pass word")) {
            JSONObject login = success(agce(portal, "jdoe", "pass word"));

            // the two in the order the cookie store gives them, and nothing else
            String headers = login.getString("headers");
            // The regex allows exactly two pairs drawn from the two PD names, and the contains
            // checks rule out the same name twice.
            assertTrue(headers, headers.matches("((PD-S-SESSION-ID|PD-ECC)=[0-9a-f]+;){2}") && headers.contains("PD-ECC=") && headers.contains("PD-S-SESSION-ID="));
            assertEquals(portal.url() + "/acme/home?lang=en", login.getString("redirectEndpoint"));
            assertTrue(login.getJSONObject("cookies").getString(LOCALHOST).startsWith("AGCE_SESSION="));
        }
    }

    @Test
    public void agceWrongPasswordIsWrongCredentials() throws Exception {
        try (AgcePortal portal = new AgcePortal("acme", "jdoe", "pass word")) {
            // The portal answers a wrong password with a 200 page marked passwordincorrect.error,
            // and the plugin turns that into this message.
            assertError("--2--java.lang.Exception: Wrong credentials", agce(portal, "jdoe", "wrong"));
        }
    }

    private PluginResult intern(InternPortal portal, String user, String pw) {
        // The tenth argument, "false" in cv, is "true" here and takes the intern flow with the
        // sign-in URL after it, while the CV arguments before it stay empty.
        return host.exec("PortalAuth", "authenticateCV", user, pw, "", "", "", "", "", "true", portal.url() + "/adfs/ls", "");
    }

    @Test
    public void internRetriesOnceInTheOtherDomain() throws Exception {
        // The portal knows the user only as ORG2\jane, so signing in as ORG1\jane succeeds only
        // through the retry in the other domain.
        try (InternPortal portal = new InternPortal("secret", "ORG2\\jane")) {
            JSONObject login = success(intern(portal, "ORG1\\jane", "secret"));

            assertEquals("OkIntern", login.getString("redirectEndpoint"));
            assertTrue(login.getJSONObject("cookies").getString(LOCALHOST).startsWith("MSISAuth="));

            // A wrong password fails in both domains.
            assertError("Wrong credentials", intern(portal, "ORG1\\jane", "wrong"));
        }
    }
}
