/*
 * Exposes two Cordova actions that sign a user in against an OAuth 2.0 / OpenID Connect authority
 * and hand tokens back to JavaScript as a JSON string. execute copies the call arguments into
 * instance fields, runs the whole exchange synchronously on the calling thread, then clears those
 * fields, so the fields act as per-call state shared by the helper methods. For "authenticate",
 * credentials are form-posted to the authorize endpoint, the redirect is followed with the cookies
 * it set to pull out an authorization code, and that code is swapped at the token endpoint. For
 * "refreshtoken", a refresh token is swapped directly at the token endpoint.
 */
package cordova.plugin.adfs;

import com.dynatrace.android.callback.Callback;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.sdk.AuthenticationResponseParser;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HttpsURLConnection;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADFS extends CordovaPlugin {

    /**
     * Per-call settings copied from execute's arguments and reset to null when it returns;
     * authority is the base that endpoint paths are appended to, and resource is sent as
     * redirect_uri in every request.
     */
    private String authority;
    private String refreshToken;
    private String scope;
    private String resource;
    private String tenant;
    private String clientId;
    private String clientSecret;
    /**
     * Filled as authority, tenant, scope, clientId, resource; with authority A, client C and
     * resource R it gives
     * A/oauth2/authorize/?response_type=code&scope=openid%20email%20profile&client_id=C&redirect_uri=R.
     */
    private final static String GRANT_REQUEST_URL_TMPLT = "%s/%s/?response_type=code&scope=%s&client_id=%s&redirect_uri=%s";
    /**
     * Cookie text gathered from the authorize redirect and replayed on the token request; it is
     * non-null only while execute is running.
     */
    private StringBuilder cookies;
    private static final String COOKIES_HEADER = "Set-Cookie";

    @Override
    public boolean execute(final String action, final JSONArray args,
                           final CallbackContext callbackContext)
            throws JSONException {

        // Unknown actions return false, which Cordova reports to the caller as an invalid action.
        switch (action) {
            case "authenticate":
                //get the strings from the user input.
                String username = args.getString(0);
                String password = args.getString(1);
                this.clientId = args.getString(2);
                this.clientSecret = args.getString(3);
                this.authority = args.getString(4);
                this.resource = args.getString(5);
                // A fresh buffer for each call, because acquireAuthorizationCode appends to it and
                // acquireTokenByAuthorizationCode sends it.
                this.cookies = new StringBuilder();
                authenticate(username, password, callbackContext);
                // authenticate has already sent its success or error by the time it returns, as
                // all network work is synchronous, so the per-call fields can be cleared here.
                this.clientId = null;
                this.clientSecret = null;
                this.authority = null;
                this.resource = null;
                this.cookies = null;
                return true;

            case "refreshtoken":
                // Argument order here is refreshToken, clientId, clientSecret, authority,
                // resource.
                this.refreshToken = args.getString(0);
                this.clientId = args.getString(1);
                this.clientSecret = args.getString(2);
                this.authority = args.getString(3);
                this.resource = args.getString(4);
                this.cookies = new StringBuilder();
                acquireTokenByRefreshToken(callbackContext);
                this.refreshToken = null;
                this.clientId = null;
                this.clientSecret = null;
                this.authority = null;
                this.resource = null;
                this.cookies = null;
                return true;
            default:
                return false;
        }
    }

    private void authenticate(final String username, final String password, final CallbackContext context) {
        //make sure both values exist
        if (username == null || password == null || username.length() <= 0 || password.length() <= 0) {
            context.error("Expected one non-empty string argument.");
            return;
        }
        // These keys become the form field names, posted once to the authorize endpoint and again
        // to the redirect target.
        final Map<String, String> auth = new HashMap<>();
        auth.put("UserName", username);
        auth.put("Password", password);
        this.scope = "openid%20email%20profile";
        this.tenant = "oauth2/authorize";
        String reqUrlAuthorize = String.format(GRANT_REQUEST_URL_TMPLT, this.authority, this.tenant, this.scope, this.clientId, this.resource);
        try {
            // First authorization in the authority using adfs credential, returns the authorization code.
            String authorizationCode = acquireAuthorizationCode(reqUrlAuthorize, auth);
            // "error" is the value acquireAuthorizationCode returns when the first response
            // carries no Location header, and it is reported as rejected credentials.
            if(!authorizationCode.equals("error")){
                // Now using the authorization code, call the token end point to get the bearer and refresh tokens.
                context.success(acquireTokenByAuthorizationCode(authorizationCode));
            }
            else {
                context.error("Incorrect Password or UserID");
            }
            System.gc();
        }
        catch (Exception e) {
            // Failures from either step, including a failed parse or cast of the redirect, reach
            // JavaScript as the exception's toString.
            e.printStackTrace();
            context.error(e.toString());
            return;
        }


    }

    /**
     * Needs the cookies field to be a non-null builder, which execute sets up. Two POSTs with the
     * same credential body: the first is expected to redirect, and the second, sent to that
     * redirect with the first response's cookies, is expected to redirect again to a URI holding
     * the code.
     */
    public String acquireAuthorizationCode(String url, Map<String,String> auth)throws ParseException,IOException,URISyntaxException{
        String location;
        final String query;
        URL requestUrl = new URL(url);
        URLConnection urlConnection = requestUrl.openConnection();
        Callback.openConnection(urlConnection);
        // The cast needs an https URL; openConnection on an http authority gives a plain
        // HttpURLConnection and this line throws ClassCastException.
        HttpsURLConnection con = (HttpsURLConnection) urlConnection;
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        con.setRequestProperty("charset", "utf-8");
        // Redirects are not followed automatically so the Location header of each response can be
        // read here.
        con.setInstanceFollowRedirects(false);

        query =processRequestParameters(auth);

        con.setDoOutput(true);
        con.setRequestProperty("Content-Length", Integer.toString(query.length()));
        con.setUseCaches(false);

        byte[] res = query.getBytes(StandardCharsets.UTF_8);
        try (DataOutputStream out = new DataOutputStream(Callback.getOutputStream(con))) {
            out.write(res);
        }

        con.connect();

        // The body is read to the end but never used; only the Location and Set-Cookie headers
        // drive the next step.
        BufferedReader br = new BufferedReader(new InputStreamReader(Callback.getInputStream(con)));
        StringBuilder responseString = new StringBuilder();
        String line;

        while ((line = br.readLine()) != null) {
            responseString.append(line);
        }
        br.close();

        location=con.getHeaderField("Location");

        // Each Set-Cookie value is parsed and only its first cookie kept, stored under a null URI
        // in a CookieManager that lives only for this call.
        final List<String> cookiesHeader = con.getHeaderFields().get(COOKIES_HEADER);
        final CookieManager cookieManager = new CookieManager();
        if (cookiesHeader != null) {
            for (final String cookie : cookiesHeader) {
                cookieManager.getCookieStore().add(null,HttpCookie.parse(cookie).get(0));
            }
        }
        con.disconnect();
        // Now add the cookies to the next call


        System.out.println(location);

        // No Location means the authority did not redirect, which is taken as a failed login.
        if (location!=null)
        {
            URL requestUrl2 = new URL(location);
            URLConnection urlConnection2 = requestUrl2.openConnection();
            Callback.openConnection(urlConnection2);
            HttpsURLConnection connection = (HttpsURLConnection) urlConnection2;
            // The same encoded credential bytes in res are posted again, now to the redirect
            // target.
            connection.setRequestMethod("POST");

            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Length", Integer.toString(query.length()));

            connection.setUseCaches(false);
            // Cookies are joined with ";" and no space, e.g. cookies a=1 and b=2 give "a=1;b=2",
            // appended to the shared buffer.
            if (!cookieManager.getCookieStore().getCookies().isEmpty()) {
                String sep="";
                for (HttpCookie cookie: cookieManager.getCookieStore().getCookies()) {
                    cookies.append(sep).append(cookie);
                    sep = ";";
                }
                // We're using set instead add because the cookie manager will take care of the different cookie values. We do have to differentiate between the location url and the rest which
                // could have their own cookies.
                connection.setRequestProperty("Cookie", cookies.toString());
            }

            try ( DataOutputStream out = new DataOutputStream(Callback.getOutputStream(connection)) ){ out.write(res); };

            connection.connect();
            // The code sits in the second redirect's Location, which the OpenID Connect parser
            // reads; if the authority sent an error response instead, the cast throws
            // ClassCastException.
            AuthenticationSuccessResponse authnResponse = (AuthenticationSuccessResponse) AuthenticationResponseParser.parse(new URI(connection.getHeaderField("Location")));
            connection.disconnect();
            // The authorization code is the only value of interest here
            if (cookieManager.getCookieStore() != null) {
                // Only the local store is emptied; the joined text stays in cookies for the token
                // request.
                cookieManager.getCookieStore().removeAll();
            }
            return authnResponse.getAuthorizationCode().getValue();
        }
        else{
            return "error";
        }
    }
    /**
     * Keys go in unescaped and values URL-encoded, in HashMap order, e.g. {UserName=a b} gives
     * "UserName=a+b"; callers here never pass an empty map, so there is always a trailing '&' to
     * cut.
     */
    private static String processRequestParameters(final Map<String, String> urlParametersFields){
        StringBuilder sb = new StringBuilder();
        // format the form parameters.
        for(Map.Entry<String,String> param : urlParametersFields.entrySet()){
            sb.append(param.getKey()).append('=')
                    .append(urlEncode(param.getValue())).append('&');
        }
        return sb.substring(0,sb.length()-1); //remove the end '&'
    }
    /**
     * Form encoding turns a space into '+' and '&' into %26; UTF-8 support is required of every
     * Java platform, so the catch is not expected to run.
     */
    private static String urlEncode(final String str){
        String urlParameter = null;
        try{
            urlParameter = URLEncoder.encode(str,"UTF-8");
        }
        catch(final UnsupportedEncodingException ex){
        }
        return urlParameter;
    }
    /**
     * Exchanges the code at the token endpoint. Returns JSON with access_token, refresh_token and
     * refresh_token_expires_in. An IO or JSON error is thrown on, and authenticate reports it.
     */
    private String acquireTokenByAuthorizationCode(String authorizationCode) throws  URISyntaxException, MalformedURLException, ExecutionException, InterruptedException, IOException, JSONException {
        String authenticationResult = null;
        try {
            // The path is appended directly, so an authority A with no trailing slash gives
            // A/oauth2/token.
            URL requestUrl = new URL(this.authority + "/oauth2/token");
            URLConnection urlConnection = requestUrl.openConnection();
            Callback.openConnection(urlConnection);
            HttpsURLConnection con = (HttpsURLConnection) urlConnection;
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("charset", "utf-8");

            con.setDoOutput(true);
            con.setUseCaches(false);

            // Replays the cookie text built in acquireAuthorizationCode, which must therefore have
            // run earlier in the same execute call.
            con.setRequestProperty("Cookie", cookies.toString());

            Map<String,String> parameters = new HashMap<>();

            // Standard authorization_code grant fields; redirect_uri must match the value sent to
            // the authorize endpoint, which is why both use resource.
            parameters.put("client_id",this.clientId);
            parameters.put("client_secret",this.clientSecret);
            parameters.put("code",authorizationCode);
            parameters.put("redirect_uri",this.resource);
            parameters.put("grant_type","authorization_code");

            String urlParameters = processRequestParameters(parameters);
            byte[] res = urlParameters.getBytes(StandardCharsets.UTF_8);
            try ( DataOutputStream out = new DataOutputStream(Callback.getOutputStream(con)) ){ out.write(res); };

            con.connect();
            BufferedReader br = new BufferedReader(new InputStreamReader(Callback.getInputStream(con)));
            StringBuilder responseString = new StringBuilder();
            String line;

            while ((line = br.readLine()) != null) {
                responseString.append(line);
            }

            br.close();
            JSONObject JObject = new JSONObject();
            // JSONObject.get throws JSONException if a key is missing. All three keys must be
            // present, otherwise the method throws.
            JObject.put("access_token",new JSONObject(responseString.toString()).get("access_token"));
            // The body is parsed again for each key, and each value is copied with its JSON type
            // unchanged.
            JObject.put("refresh_token",new JSONObject(responseString.toString()).get("refresh_token"));
            JObject.put("refresh_token_expires_in",new JSONObject(responseString.toString()).get("refresh_token_expires_in"));
            authenticationResult = JObject.toString();

        } catch (IOException ex) {
            ex.printStackTrace();
            // Rethrown after logging so authenticate's catch turns it into the error callback.
            throw ex;
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
        return authenticationResult;
    }

    /**
     * Unlike the authorization-code path, this method reports through callbackContext itself and
     * catches every Exception rather than throwing.
     */
    private void acquireTokenByRefreshToken(CallbackContext callbackContext) {
        // IO, JSON and other errors go to error.
        String authenticationResult = "null";
        try {
            URL requestUrl = new URL(this.authority + "/oauth2/token");
            URLConnection urlConnection = requestUrl.openConnection();
            Callback.openConnection(urlConnection);
            HttpsURLConnection con = (HttpsURLConnection) urlConnection;
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("charset", "utf-8");

            con.setDoOutput(true);
            con.setUseCaches(false);

            // cookies is the empty buffer execute made for this action, so the Cookie header goes
            // out with empty text.
            con.setRequestProperty("Cookie", cookies.toString());

            Map<String,String> parameters = new HashMap<>();

            parameters.put("client_id",this.clientId);
            parameters.put("client_secret",this.clientSecret);
            // If the response lacks access_token, get throws JSONException and the second catch
            // sends it to error.
            parameters.put("redirect_uri",this.resource);
            parameters.put("refresh_token",this.refreshToken);
            parameters.put("grant_type","refresh_token");

            String urlParameters = processRequestParameters(parameters);
            byte[] res = urlParameters.getBytes(StandardCharsets.UTF_8);
            try ( DataOutputStream out = new DataOutputStream(Callback.getOutputStream(con)) ){ out.write(res); };

            con.connect();
            BufferedReader br = new BufferedReader(new InputStreamReader(Callback.getInputStream(con)));
            StringBuilder responseString = new StringBuilder();
            String line;

            while ((line = br.readLine()) != null) {
                responseString.append(line);
            }

            br.close();
            JSONObject JObject = new JSONObject();

            // Only access_token is passed back; any other field in the token response, such as a
            // new refresh token, is dropped.
            JObject.put("access_token",new JSONObject(responseString.toString()).get("access_token"));
            authenticationResult = JObject.toString();

        } catch (IOException ex) {
            ex.printStackTrace();
            callbackContext.error(ex.toString());
            return;
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error(e.toString());
            return;
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(e.toString());
            return;
        }
        try {
            if (authenticationResult == null) {
                System.out.println("Authentication result was null");
            }

            // Reached only when the request block finished, since every catch above returns early
            // after reporting the error.
            callbackContext.success(authenticationResult);
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(e.toString());
        }
    }
}
