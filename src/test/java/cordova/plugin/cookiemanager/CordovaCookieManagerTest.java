/*
 * Checks that the cookie manager plugin's setCookies empties the WebView cookie store and then
 * fills it from a JSON object that maps each URL to a cookie string. Each test plants a stale
 * cookie first, so the clearing can be seen.
 */
package cordova.plugin.cookiemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.webkit.CookieManager;

import cordova.plugin.CordovaHost;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CordovaCookieManagerTest {

    private final CookieManager store = CookieManager.getInstance();

    @Test
    public void replacesTheStoreWithTheGivenCookies() throws Exception {
        store.setCookie("https://old.example.com", "stale=1");

        PluginResult result = new CordovaHost().exec("CordovaCookieManager", "setCookies", "https://a.example.com", "null",
                "{\"https://a.example.com\":\"a=1;b=2\",\"https://b.example.com\":\"c=3\"}");

        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals("{success:true}", result.getStrMessage());
        // The two pairs given as one string come back as separate cookies, which the store joins
        // with "; ".
        assertEquals("a=1; b=2", store.getCookie("https://a.example.com"));
        assertEquals("c=3", store.getCookie("https://b.example.com"));
        assertNull(store.getCookie("https://old.example.com"));
    }

    @Test
    public void noCookiesLeavesTheStoreEmpty() throws Exception {
        store.setCookie("https://old.example.com", "stale=1");

        // With the cookie argument "null" nothing is set, but the store is still cleared.
        PluginResult result = new CordovaHost().exec("CordovaCookieManager", "setCookies", "https://a.example.com", "null", "null");

        assertEquals("{success:true}", result.getStrMessage());
        assertNull(store.getCookie("https://old.example.com"));
    }
}
