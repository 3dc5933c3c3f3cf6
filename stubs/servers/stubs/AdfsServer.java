// Stand-in for an ADFS authorization server (a sign-in service, not rebuilt): just enough of the
// form login and the OAuth2 token endpoint under {url}/adfs for the ADFS plugin to run. It accepts
// the one user, password, client and redirect URI it is started with, issues random sessions,
// codes and tokens, and remembers what it issued.
package stubs;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class AdfsServer extends StandInServer {

    private static final String SESSION = "MSISAuth";

    private final String user;
    private final String password;
    private final String clientId;
    private final String clientSecret;
    private final String redirectUri;

    private final Set<String> sessions = remembered();
    private final Set<String> refreshTokens = remembered();
    /** Each code issued, with the session it was issued in. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();

    public AdfsServer(String user, String password, String clientId, String clientSecret, String redirectUri) throws Exception {
        this.user = user;
        this.password = password;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
    }

    /** The authority argument of the plugin. */
    public String authority() {
        return url() + "/adfs";
    }

    @Override
    protected Response answer(Request request) throws Exception {
        if (request.path.equals("/adfs/oauth2/authorize/") && request.method.equals("POST")) {
            return authorize(request);
        }
        if (request.path.equals("/adfs/oauth2/token") && request.method.equals("POST")) {
            return token(request);
        }
        return new Response(404, "Not found");
    }

    private Response authorize(Request request) {
        boolean client = clientId.equals(request.query.get("client_id")) && redirectUri.equals(request.query.get("redirect_uri"));
        if (!client || !user.equals(request.form.get("UserName")) || !password.equals(request.form.get("Password"))) {
            return new Response(200, "<html><body><form method=\"post\">Sign in</form></body></html>");
        }
        String session = request.cookie(SESSION);
        if (session == null || !sessions.contains(session)) {
            // first step: the credentials are right, sign in again with the session. Not HttpOnly:
            // the JDK hides such cookies from getHeaderFields while a default CookieHandler is set.
            return new Response(302, "").header("Set-Cookie", SESSION + "=" + issue(sessions) + "; Path=/adfs; Secure")
                    .header("Location", authority() + "/oauth2/authorize/?" + request.queryString);
        }
        String code = random();
        codes.put(code, session);
        return new Response(302, "").header("Location", redirectUri + "?code=" + code);
    }

    private Response token(Request request) throws Exception {
        Map<String, String> form = request.form;
        if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
            return error("invalid_client");
        }
        JSONObject tokens = new JSONObject();
        if ("authorization_code".equals(form.get("grant_type"))) {
            String session = codes.remove(String.valueOf(form.get("code")));
            if (session == null || !session.equals(request.cookie(SESSION)) || !redirectUri.equals(form.get("redirect_uri"))) {
                return error("invalid_grant");
            }
            tokens.put("refresh_token", issue(refreshTokens));
            tokens.put("refresh_token_expires_in", 28800);
        } else if (!"refresh_token".equals(form.get("grant_type")) || !refreshTokens.contains(form.get("refresh_token"))) {
            return error("invalid_grant");
        }
        tokens.put("access_token", random());
        tokens.put("token_type", "bearer");
        tokens.put("expires_in", 3600);
        return new Response(200, tokens.toString());
    }

    private static Response error(String error) throws Exception {
        return new Response(400, new JSONObject().put("error", error).toString());
    }
}
