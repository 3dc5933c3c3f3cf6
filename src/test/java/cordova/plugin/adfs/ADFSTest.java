/*
 * Runs the ADFS plugin end to end through CordovaHost against a fresh AdfsServer, started before
 * each test and closed after it. The authenticate helper passes the plugin's arguments in order:
 * user, password, client id, client secret, authority and redirect URI. Tests read the JSON token
 * response or the error text that the plugin sends back.
 */
package cordova.plugin.adfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cordova.plugin.CordovaHost;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AdfsServer;

@RunWith(RobolectricTestRunner.class)
public class ADFSTest {

    private static final String REDIRECT_URI = "https://app.example/callback";

    private AdfsServer adfs;
    private CordovaHost host;

    @Before
    public void start() throws Exception {
        // The '&' in the password would split the form field when the server decodes the body, so
        // sign-in passes only if the plugin URL-encodes it.
        adfs = new AdfsServer("jane@example.com", "s3cret&pw", "app-client", "client-secret", REDIRECT_URI);
        host = new CordovaHost();
    }

    @After
    public void stop() throws Exception {
        adfs.close();
    }

    private PluginResult authenticate(String user, String password) {
        return host.exec("ADFS", "authenticate", user, password, "app-client", "client-secret", adfs.authority(), REDIRECT_URI);
    }

    @Test
    public void authenticatesAndRefreshesTheToken() throws Exception {
        PluginResult result = authenticate("jane@example.com", "s3cret&pw");

        assertEquals(result.getStrMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        JSONObject tokens = new JSONObject(result.getStrMessage());
        // 28800 is the lifetime AdfsServer sets on an authorization-code grant, so this checks
        // that the plugin passes the field through.
        assertEquals(28800, tokens.getInt("refresh_token_expires_in"));
        assertTrue(tokens.getString("access_token").length() > 0);

        PluginResult refreshed = host.exec("ADFS", "refreshtoken", tokens.getString("refresh_token"), "app-client", "client-secret",
                adfs.authority(), REDIRECT_URI);

        assertEquals(refreshed.getStrMessage(), PluginResult.Status.OK.ordinal(), refreshed.getStatus());
        String accessToken = new JSONObject(refreshed.getStrMessage()).getString("access_token");
        // The server issues a new random access token on every grant, so a different token shows
        // that the refresh reached the token endpoint.
        assertTrue(accessToken.length() > 0 && !accessToken.equals(tokens.getString("access_token")));
    }

    @Test
    public void refusesWrongOrEmptyCredentials() {
        PluginResult wrong = authenticate("jane@example.com", "wrong");
        assertEquals(PluginResult.Status.ERROR.ordinal(), wrong.getStatus());
        assertEquals("Incorrect Password or UserID", wrong.getStrMessage());

        assertEquals("Expected one non-empty string argument.", authenticate("jane@example.com", "").getStrMessage());
    }

    @Test
    public void reportsTokenEndpointErrors() {
        // Only the secret is wrong here: the sign-in form accepts the client id and redirect URI,
        // and then the token endpoint answers 400 invalid_client.
        PluginResult login = host.exec("ADFS", "authenticate", "jane@example.com", "s3cret&pw", "app-client", "wrong-secret", adfs.authority(), REDIRECT_URI);
        assertEquals(PluginResult.Status.ERROR.ordinal(), login.getStatus());

        // A refresh token that the server never issued gets 400 invalid_grant.
        PluginResult refreshed = host.exec("ADFS", "refreshtoken", "unknown-token", "app-client", "client-secret", adfs.authority(), REDIRECT_URI);
        assertEquals(PluginResult.Status.ERROR.ordinal(), refreshed.getStatus());
    }

    @Test
    public void unknownActionIsInvalid() {
        // The plugin does not handle logout, which Cordova reports as INVALID_ACTION.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), host.exec("ADFS", "logout").getStatus());
    }
}
