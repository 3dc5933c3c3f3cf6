/*
 * Logs a user in through one of three HTTPS login flows and returns the resulting cookies to
 * JavaScript as JSON. execute picks the flow: an internal form post when args 7 is "true";
 * otherwise, by action name, either a three-step JSON and SAML exchange (cv) or a GET, a form
 * login and a cookie pick (agce). Each flow first installs a fresh java.net.CookieManager as the
 * process-wide CookieHandler default, so its connections store response cookies there. getCookies
 * then groups those cookies by domain into the same domain-to-";"-list shape that the cookie
 * manager plugin's injectCookies reads. Connections are opened, written and read through Dynatrace
 * Callback wrappers.
 */
package cordova.plugin.portalauth;

import com.dynatrace.android.callback.Callback;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalAuth extends CordovaPlugin {

  protected static final String LOG_TAG = "PortalAuth";

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    boolean retValue = false;
    String user = args.getString(0);
    String pw = args.getString(1);
    // Args 7 is read before the action is checked, so every call needs at least eight args, or
    // getString throws JSONException out of execute.
    String onlyIntern = args.getString(7);
    if (onlyIntern.equals("true")) {
      String portalEndpoint = args.getString(8);
      String internEndpointPrefix = args.getString(9);
      if (!internEndpointPrefix.equals("")) {
        // With prefix P and endpoint E, the URL is P + E + "redirect_uri"; an empty prefix leaves
        // E unchanged.
        portalEndpoint = internEndpointPrefix + portalEndpoint + "redirect_uri";
      }
      // Passing true allows authenticateIntern exactly one retry with the user moved to the other
      // domain.
      authenticateIntern(user, pw, portalEndpoint , true, callbackContext);
      retValue = true;
    } else {
      // An unrecognised action leaves retValue false, which Cordova reports as an invalid action.
      if (action.compareTo("authenticateCV") == 0) {
        String portalEndpoint = args.getString(2);
        String domainId = args.getString(3);
        String applicationId = args.getString(4);
        String redirectEndpoint = portalEndpoint + args.getString(5);
        String header = args.getString(6);
        cvAuthenticate(user, pw, portalEndpoint, domainId, applicationId, redirectEndpoint, header, callbackContext);
        retValue = true;
      } else if (action.compareTo("authenticateAgce") == 0) {
        String brand = args.getString(2);
        String initAuthenticateEndpoint = String.format(args.getString(3), brand);
        String loginEndpoint = args.getString(4);
        String domain = args.getString(5);
        String header = args.getString(6);
        // Args 6 lands in agceAuthenticate's language parameter and is sent there as both the
        // language and lang form fields.
        agceAuthenticate(user, pw, header, loginEndpoint, initAuthenticateEndpoint, domain, callbackContext);
        retValue = true;
      }
    }
    return retValue;
  }

  private void cvAuthenticate(String user, String pw, String portalEndpoint, String domainId, String applicationId, String redirectEndpoint, String header, CallbackContext callbackContext) {
    LOG.d(LOG_TAG, "cvAuthenticate username=" + user + " portalEndpoint=" + portalEndpoint);
        
    // Empty or null credentials are rejected before any network request.
    if (user != null && user.length() > 0 && pw != null && pw.length() > 0) {
        String domainAuthenticateEndpoint = portalEndpoint + "/api/authenticate_to_domain?domain_id=" + domainId;
        String initiateSamlLoginEndpoint = portalEndpoint + "/api/auth/saml_login_idp_initiated?domain_id=" + domainId;
        String saml2PostEndpoint = portalEndpoint + "/sso-agent/SAML2/POST";

        try {
            // The manager must be installed before the first connection. It accepts every cookie,
            // and cvSaml2Post and getCookies read them back from this instance.
            CookieManager msCookieManager = new CookieManager();
            msCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(msCookieManager);

            // The user and password go through JSONObject.quote, so quotes and backslashes are
            // escaped; domainId is inserted as is.
            String reqData = "{\"domain_id\":\"" + domainId+ "\",\""+
            "policy_type\":\"credentials\", \"domain_access\":[{\"property\":\"email\",\"value\":" + JSONObject.quote(user) + "},{\"property\":\"password\",\"value\":" + JSONObject.quote(pw) + "}],\"ldap_enabled\":true}";

            // The steps depend on each other in order: the token from the first authorizes the
            // second, whose SAMLResponse is posted in the third. Any step that throws skips the
            // rest and lands in the catch below.
            String portalToken = cvDomainAuthenticate(domainAuthenticateEndpoint, reqData);
            
            reqData = "{\"domain_id\":\"" + domainId + "\", \"application_id\": \"" + applicationId + "\", \"json\": true}"; 
            String samlResponse = cvInitiateSamlLogin(initiateSamlLoginEndpoint, reqData, portalToken);

            String shibsession_key = cvSaml2Post(saml2PostEndpoint, samlResponse, msCookieManager);
            
            JSONObject result = new JSONObject();
            // For example, header "X", token "t" and "_shibsession_a=b" give
            // "X=t;_shibsession_a=b;"; with no shibsession cookie, the result is "X=t;;".
            result.put("headers", String.format("%s=%s;%s;", header, portalToken, shibsession_key));
            result.put("redirectEndpoint", redirectEndpoint);
            result.put("cookies", getCookies(msCookieManager));
            callbackContext.success(result.toString());
          } catch (Exception e) {
          callbackContext.error(e.toString());
        }
    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }
  }

  private String cvDomainAuthenticate(String domainAuthenticateEndpoint, String reqData) throws Exception {
    URL url = new URL(domainAuthenticateEndpoint);
    URLConnection urlConnection = url.openConnection();
    Callback.openConnection(urlConnection);
    // A non-HTTPS URL makes this cast throw ClassCastException, which the caller reports through
    // callbackContext.error.
    HttpsURLConnection connection = (HttpsURLConnection) urlConnection;
    
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type","application/json");
    connection.setRequestProperty("charset", StandardCharsets.UTF_8.toString());
    connection.setRequestProperty("Accept", "application/json");
    connection.setUseCaches(false);
    connection.setDoOutput(true);

    OutputStream outputStream = Callback.getOutputStream(connection);
    outputStream.write(reqData.getBytes(StandardCharsets.UTF_8));
    outputStream.close();
    // The status code is only logged; success is decided from the JSON body below.
    int rc = Callback.getResponseCode(connection);
    LOG.d(LOG_TAG, "cvDomainAuthenticate responseCode=" + rc);
    StringBuilder response = new StringBuilder();
    connection.getContent();
    InputStream inputStream = Callback.getInputStream(connection);
    // Lines are joined without separators, which leaves a JSON body parseable.
    try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
      String responseLine = null;
      while ((responseLine = br.readLine()) != null) {
        response.append(responseLine);
      }
    }

    JSONObject jsonObject = new JSONObject(response.toString());
    // getBoolean throws if "success" is missing; false turns the server's message into the thrown
    // exception.
    boolean success = jsonObject.getBoolean("success");
    if (!success) {
      String errorMsg = jsonObject.getString("message");
      LOG.d(LOG_TAG, "cvDomainAuthenticate errorMsg=" + errorMsg);
      throw new Exception(errorMsg);
    }

    return jsonObject.getString("token");
  }

  private String cvInitiateSamlLogin(String initiateSamlLoginEndpoint, String reqData, String portalToken) throws Exception {
    URL url = new URL(initiateSamlLoginEndpoint);
    URLConnection urlConnection = url.openConnection();
    Callback.openConnection(urlConnection);
    HttpsURLConnection connection = (HttpsURLConnection) urlConnection;
    
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type","application/json");
    connection.setRequestProperty("charset", StandardCharsets.UTF_8.toString());
    connection.setRequestProperty("Accept", "application/json");
    // The token is sent as the whole Authorization value, with no scheme prefix.
    connection.setRequestProperty("Authorization", portalToken);
    connection.setUseCaches(false);
    connection.setDoOutput(true);

    OutputStream outputStream = Callback.getOutputStream(connection);
    outputStream.write(reqData.getBytes(StandardCharsets.UTF_8));
    outputStream.close();
    int rc = Callback.getResponseCode(connection);
    LOG.d(LOG_TAG, "cvInitiateSamlLogin responseCode=" + rc);
    StringBuilder response = new StringBuilder();
    connection.getContent();
    InputStream inputStream = Callback.getInputStream(connection);
    try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
      String responseLine = null;
      while ((responseLine = br.readLine()) != null) {
        response.append(responseLine);
      }
    }

    JSONObject jsonObject = new JSONObject(response.toString());
    // The value is URL-encoded here because cvSaml2Post inserts it directly into a form body.
    return URLEncoder.encode(jsonObject.getString("SAMLResponse"), StandardCharsets.UTF_8.toString());
  }

  private String cvSaml2Post(String saml2PostEndpoint, String samlResponse, CookieManager msCookieManager) throws Exception {
    String reqData = "SAMLResponse=" +samlResponse;
    
    URL url = new URL(saml2PostEndpoint);
    URLConnection urlConnection = url.openConnection();
    Callback.openConnection(urlConnection);
    HttpsURLConnection connection = (HttpsURLConnection) urlConnection;
    
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
    connection.setRequestProperty("charset", StandardCharsets.UTF_8.toString());
     
    connection.setUseCaches(false);
    connection.setDoOutput(true);

    OutputStream outputStream = Callback.getOutputStream(connection);
    outputStream.write(reqData.getBytes(StandardCharsets.UTF_8));
    outputStream.close();
    int rc = Callback.getResponseCode(connection);
    LOG.d(LOG_TAG, "cvSaml2Post responseCode=" + rc);
    connection.getContent();
    connection.disconnect();
    String shibsession = "";

    // This scans every cookie in the store, so if several are named _shibsession_*, the last in
    // store order wins; the result is "" if none match.
    for (HttpCookie cookie : msCookieManager.getCookieStore().getCookies()) {
      if (cookie.getName().startsWith("_shibsession_")) {
        shibsession = cookie.toString();
      }
    }

    return shibsession;
  }

  private void agceAuthenticate(String user, String pw, String language, String loginEndpoint, String initAuthenticateEndpoint, String domain, CallbackContext callbackContext) {
    LOG.d(LOG_TAG, "agceAuthenticate username=" + user + " resourceEndpoint=" + initAuthenticateEndpoint);
    
    if (user != null && user.length() > 0 && pw != null && pw.length() > 0) {
      CookieManager msCookieManager = new CookieManager();
      String redirectEndpoint = null;
      try {
          msCookieManager = new CookieManager();
          // A fresh manager per call keeps cookies from earlier logins out of this result.
          msCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
          CookieHandler.setDefault(msCookieManager);
          agceInitAuthenticate(initAuthenticateEndpoint, msCookieManager);
      } catch (Exception e) {
          callbackContext.error("--1--"+e.toString());
      }  
        
      try {
          // The user and password are URL-encoded, so "a b" is sent as "a+b"; language is inserted
          // unencoded.
          String reqData = "language=" + language + "&lang=" + language + "&userID=" + URLEncoder.encode(user, StandardCharsets.UTF_8.toString()) + "&password=" + URLEncoder.encode(pw, StandardCharsets.UTF_8.toString()) + "&action=Log+In";
          // The error prefixes --1--, --2-- and --3-- tell which of the three steps failed.
          redirectEndpoint = agceLogin(loginEndpoint, reqData);
      } catch (Exception e) {
          callbackContext.error("--2--"+e.toString());
      }

      try {
          String authCookieValue = agceGetAuthCookie(domain, msCookieManager);

          JSONObject result = new JSONObject();
          result.put("headers", authCookieValue);
          result.put("redirectEndpoint", redirectEndpoint);
          result.put("cookies", getCookies(msCookieManager));
          callbackContext.success(result.toString());
      } catch (Exception e) {
          callbackContext.error("--3--"+e.toString());
        }
    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }
  }

  private void agceInitAuthenticate(String initAuthenticateEndpoint, CookieManager msCookieManager) throws Exception {
    URL url = new URL(initAuthenticateEndpoint);
    URLConnection urlConnection = url.openConnection();
    Callback.openConnection(urlConnection);
    HttpsURLConnection connection = (HttpsURLConnection) urlConnection;
    
    connection.setRequestMethod("GET");
    connection.setUseCaches(false);
    connection.setDoOutput(true);
    // Redirects are not followed, so only this single response is fetched and its cookies stored.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestProperty("charset", StandardCharsets.UTF_8.toString());
    
    int rc = Callback.getResponseCode(connection);
    LOG.d(LOG_TAG, "agceInitAuthenticate responseCode=" + rc);
    connection.getContent();
    connection.disconnect();

    // Logging only; the cookies stay in msCookieManager for the later steps.
    for (HttpCookie cookie : msCookieManager.getCookieStore().getCookies()) {
      LOG.d(LOG_TAG, "agceInitAuthenticate domain=" + cookie.getDomain() + " cookie=" + cookie.toString());
    }
  }

  private String agceLogin(String loginEndpoint, String reqData) throws Exception {
    URL url = new URL(loginEndpoint);
    URLConnection urlConnection = url.openConnection();
    Callback.openConnection(urlConnection);
    HttpsURLConnection connection = (HttpsURLConnection) urlConnection;
    
    connection.setRequestMethod("POST");
    connection.setUseCaches(false);
    connection.setDoOutput(true);
    // Redirects must stay off so the 302 itself, with its Location header, is seen here.
    connection.setInstanceFollowRedirects(false);
    
    connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
    connection.setRequestProperty("charset", StandardCharsets.UTF_8.toString());

    OutputStream outputStream = Callback.getOutputStream(connection);
    outputStream.write(reqData.getBytes(StandardCharsets.UTF_8));
    outputStream.close();
    int rc = Callback.getResponseCode(connection);
    LOG.d(LOG_TAG, "agceLogin responseCode=" + rc);
    connection.getContent();
    String redirectEndpoint = null;
    boolean isWrongCredentials = false;
    // Only status 302 counts as success; a 200, 301 or 303 goes to the failure branch.
    if (HttpsURLConnection.HTTP_MOVED_TEMP == rc) {
      redirectEndpoint = connection.getHeaderField("location");
      connection.disconnect();
    } else {
      InputStream inputStream = Callback.getInputStream(connection);
      try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
        String responseLine = null;
        
        while ((responseLine = br.readLine()) != null) {
          // The whole body is scanned, and either error key in any line marks the failure as wrong
          // credentials; otherwise it is reported as having no redirect.
          if (responseLine.contains("passwordincorrect.error") || responseLine.contains("usernotfound.error")) {
            isWrongCredentials = true;
          }
        }
      } finally {
        if (inputStream != null) {
          inputStream.close();
        }
      }
      // no redirect means the login failed
      String errorMsg;
      if (isWrongCredentials) {
        errorMsg = "Wrong credentials";
      } else {
        errorMsg = "No resource to redirect";
      }
      LOG.d(LOG_TAG, "agceAuthenticate errorMsg=" + errorMsg);
      throw new Exception(errorMsg);
    }
    return redirectEndpoint;
  }

  private String agceGetAuthCookie(String domain, CookieManager msCookieManager) {
    List<HttpCookie> cookies = msCookieManager.getCookieStore().getCookies();
    StringBuilder result = new StringBuilder();
    for (HttpCookie cookie : cookies) {
      LOG.d(LOG_TAG, "agceGetAuthCookie domain=" + cookie.getDomain() + " cookie=" + cookie.toString());
      // A cookie is kept when its domain starts with the given domain and its name=value text
      // starts with one of the two prefixes. For example, PD-S-SESSION-ID=a and PD-ECC=b give
      // "PD-S-SESSION-ID=a;PD-ECC=b;".
      if (cookie.getDomain().startsWith(domain) && (cookie.toString().startsWith("PD-S-SESSION-ID") || cookie.toString().startsWith("PD-ECC"))) {
        result.append(cookie.toString());
        result.append(";");
      }
    }
    return result.toString();
  }

  private JSONObject getCookies(CookieManager msCookieManager) throws JSONException {
    List<HttpCookie> cookies = msCookieManager.getCookieStore().getCookies();
    Map<String, String> tempMap = new HashMap<>();
    for (HttpCookie cookie : cookies) {
      String domain = cookie.getDomain();
      String cookieValue = cookie.toString();
      //set the value with starting dot
      if (!domain.startsWith(".")) {
        domain = "." + domain;
      }
      LOG.d(LOG_TAG, "getCookies domain=" + domain + " value=" + cookieValue);
      String existingValue = tempMap.get(domain);
      if (existingValue != null) {
        cookieValue = existingValue + ";" + cookieValue;
      }
      tempMap.put(domain, cookieValue);
    }

    JSONObject jsonResult = new JSONObject();
    for (Map.Entry<String, String> entry : tempMap.entrySet()) {
      jsonResult.put(entry.getKey(), entry.getValue());
    }
    return jsonResult;
  }

  private void authenticateIntern(String user, String pw, String portalEndpoint, boolean retryOtherDomain, CallbackContext callbackContext) {
    try {
      CookieManager msCookieManager = new CookieManager();
      msCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
      // Each attempt, including the retry, gets its own manager, so cookies from a failed first
      // attempt do not count toward the second.
      CookieHandler.setDefault(msCookieManager);
      URL url = new URL(portalEndpoint);
      URLConnection urlConnection = url.openConnection();
      Callback.openConnection(urlConnection);
      HttpsURLConnection connection = (HttpsURLConnection) urlConnection;
      connection.setRequestMethod("POST");
      connection.setUseCaches(false);
      connection.setDoOutput(true);
      // Redirects are not followed, and the status code is only logged; success is judged solely
      // by whether any cookies were stored.
      connection.setInstanceFollowRedirects(false);

      connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
      connection.setRequestProperty("charset", StandardCharsets.UTF_8.toString());

      final String urlParameters = String.format("UserName=%s&Password=%s&AuthMethod=FormsAuthentication", URLEncoder.encode(user, StandardCharsets.UTF_8.toString()), URLEncoder.encode(pw, StandardCharsets.UTF_8.toString()));

      OutputStream outputStream = Callback.getOutputStream(connection);
      outputStream.write(urlParameters.getBytes(StandardCharsets.UTF_8));
      outputStream.close();
      int rc = Callback.getResponseCode(connection);
      LOG.d(LOG_TAG, "auth intern responseCode=" + rc);
      connection.getContent();
      connection.disconnect();

      JSONObject result = new JSONObject();

      // A fixed marker in place of a URL, used for every internal login that succeeds.
      result.put("redirectEndpoint", "OkIntern");
      JSONObject msCookies = getCookies(msCookieManager);
      // The recursive call passes false, so there are at most two attempts and the callback is
      // answered exactly once.
      if (msCookies.length() == 0 && retryOtherDomain) {
        // no session cookies: retry once with the user in the other domain
        authenticateIntern(getOtherDomain(user), pw, portalEndpoint, false, callbackContext);
      } else if (msCookies.length() == 0) {
        // no session cookies in the other domain either
        callbackContext.error("Wrong credentials");
      } else {
        result.put("cookies", msCookies);
        callbackContext.success(result.toString());
      }
      
    } catch (Exception e) {
      callbackContext.error(e.toString());
    }
  }

  String getOtherDomain(String user) {
    return user.contains("ORG1") ? "ORG2\\" + user.split("\\\\")[1] : "ORG1\\" + user.split("\\\\")[1];
  }
}
