/*
 * Receives a URL, a headers JSON object and a cookies JSON object from JavaScript, parses the two
 * objects into string maps, then on the UI thread clears the WebView cookie store and sets the
 * given cookies in it. execute parses first, then posts a runnable that calls showWebPage and
 * sends success. Because that runnable already runs on the UI thread, the nested runOnUiThread in
 * showWebPage runs its body at once, so the cookies are set before success is sent. One WebView is
 * kept in a field and the previous one is destroyed on each call.
 */
package cordova.plugin.cookiemanager;

import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dynatrace.android.agent.Dynatrace;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CordovaCookieManager extends CordovaPlugin  {

    /**
     * Literal text that parse and injectCookies treat as an absent value.
     */
    private static final String NULL = "null";

    /**
     * Kept between calls only so the next showWebPage call can destroy it before creating a new
     * one.
     */
    private WebView inAppWebView;

    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        final String url = args.getString(0);
        // Parsing happens here on the calling thread, so a JSONException leaves execute directly
        // and no UI work is posted.
        final HashMap<String, String> headers = parse(args.optString(1));
        final HashMap<String, String> cookies = parse(args.optString(2));

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
              System.out.println("COOKIEMANAGER - Before showWeb");
              showWebPage(url,headers,cookies);
              System.out.println("COOKIEMANAGER - ENDOF JAVA");
              // Runs after the cookie work, because the inner runOnUiThread executed synchronously
              // on this same UI thread.
              callbackContext.success("{success:true}");
            }
          };

        cordova.getActivity().runOnUiThread(runnable);

        return true;
    }

    /**
     * Values must be JSON strings, because any other type fails the cast. Malformed JSON is logged
     * and thrown on, so execute reports it before any cookie is removed.
     */
    private HashMap<String, String> parse(String object) throws JSONException {
        // A null map is later skipped by injectCookies, so no cookies are set, though existing
        // ones are still removed.
        if(object.equals(NULL)) return null;
        HashMap<String,String> map = new HashMap<String, String>();
  
        JSONTokener tokener = new JSONTokener(object);
        try {
            JSONObject jsonObject = new JSONObject(tokener);
  
            Iterator<String> iterator = jsonObject.keys();
            while(iterator.hasNext()) {
                String key = iterator.next();
                map.put(key,(String) jsonObject.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
  
        return map;
    }


    public String showWebPage(final String page, final HashMap<String, String> headers, final HashMap<String, String> cookies) {
        
        String result="";

        
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                final LinearLayout webLayout = new LinearLayout(cordova.getActivity());

                System.out.println("COOKIEMANAGER - Cookies");
                // Destroying the old view first means at most one WebView from this plugin is
                // alive after each call.
                if (inAppWebView != null) {
                    inAppWebView.destroy();
                }
                inAppWebView = new WebView(cordova.getActivity());

                // Both the persistent and session cookies are removed, each followed by
                // Dynatrace.restoreCookies, and all of this happens before injectCookies, so the
                // injected cookies survive the removal.
                CookieManager.getInstance().removeAllCookie();
                Dynatrace.restoreCookies();
                CookieManager.getInstance().removeSessionCookie();
                Dynatrace.restoreCookies();

                // setAcceptThirdPartyCookies exists only from API 21, so older devices skip it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                  CookieManager.getInstance().setAcceptThirdPartyCookies(inAppWebView, true);
                }

                System.out.println("COOKIEMANAGER - Inject Cookie");
                injectCookies(cookies);

                inAppWebView.setId(6);
                
                RelativeLayout container = new RelativeLayout(cordova.getActivity());
                container.addView(inAppWebView);
                webLayout.addView(container);
                

            }
        };
      
        cordova.getActivity().runOnUiThread(runnable);

        return result;
    }

    private void injectCookies(HashMap<String, String> cookies) {
        CookieManager cookieManager = CookieManager.getInstance();

        if (cookies != null) {
            String domain;
            String cookiejS;
            String[] cookiejSs;
    
            // Each entry maps a domain to its ";"-separated cookies
            for ( Map.Entry<String, String> entry : cookies.entrySet()) {
                domain = entry.getKey();
                cookiejS = entry.getValue();

                // Entries are skipped when the value is null or the domain key is null, empty or
                // "null". For example, "example.com" -> "a=1;b=2" gives
                // setCookie("example.com","a=1") and setCookie("example.com","b=2"); split does
                // not trim, so "a=1; b=2" passes " b=2" with its leading space.
                if(cookiejS !=null && domain !=null && !domain.equals(NULL) && !domain.equals("") )
                {
                    cookiejSs = cookiejS.split(";");
                    for (String string : cookiejSs ) {
                        cookieManager.setCookie(domain, string);
                    }
                }
            }
        }
    }
}
