package cordova.plugin;

import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Hosts the plugins as a Cordova app does: Cordova's own web view, interface and plugin manager
 * over an activity, with the plugin entries read from plugin.xml. Tests play the JavaScript side.
 */
public class CordovaHost {

    /** What JavaScript would receive, in the order it was sent. */
    private final List<PluginResult> results = new ArrayList<>();

    private final PluginManager pluginManager;

    public CordovaHost() throws IOException, XmlPullParserException {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(android.R.style.Theme_NoDisplay);
        AppCompatActivity activity = controller.create().get();

        ConfigXmlParser config = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader("plugin.xml"));
        config.parse(xml);

        CordovaWebViewImpl webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, config.getPreferences())) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.add(result);
            }
        };
        webView.init(new CordovaInterfaceImpl(activity), config.getPluginEntries(), config.getPreferences());
        pluginManager = webView.getPluginManager();
    }

    /** Calls service.action as the JavaScript bridge does, and returns the first result sent back. */
    public PluginResult exec(String service, String action, Object... args) {
        results.clear();
        pluginManager.exec(service, action, service + "1", new JSONArray(Arrays.asList(args)).toString());
        return results.isEmpty() ? null : results.get(0);
    }
}
