// Stand-in for the CV portal (a sign-in service, not rebuilt): the domain login, the SAML login it
// starts and the SAML post that opens the session, just enough for PortalAuth's authenticateCV to
// run. It accepts the one domain, email and password it is started with, issues random tokens,
// SAML responses and sessions, and remembers what it issued.
package stubs;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CvPortal extends StandInServer {

    private final String domainId;
    private final String email;
    private final String password;

    private final Set<String> tokens = remembered();
    private final Set<String> samlResponses = remembered();

    public CvPortal(String domainId, String email, String password) throws Exception {
        this.domainId = domainId;
        this.email = email;
        this.password = password;
    }

    @Override
    protected Response answer(Request request) throws Exception {
        boolean domain = domainId.equals(request.query.get("domain_id"));
        switch (request.path) {
            case "/api/authenticate_to_domain":
                JSONObject login = new JSONObject(request.body);
                JSONArray access = login.getJSONArray("domain_access");
                String givenEmail = null;
                String givenPassword = null;
                for (int i = 0; i < access.length(); i++) {
                    JSONObject property = access.getJSONObject(i);
                    if (property.getString("property").equals("email")) givenEmail = property.getString("value");
                    if (property.getString("property").equals("password")) givenPassword = property.getString("value");
                }
                if (!domain || !email.equals(givenEmail) || !password.equals(givenPassword)) {
                    return new Response(200, new JSONObject().put("success", false).put("message", "Invalid email or password").toString());
                }
                return new Response(200, new JSONObject().put("success", true).put("token", issue(tokens)).toString());
            case "/api/auth/saml_login_idp_initiated":
                if (!domain || !tokens.contains(request.headers.get("authorization"))) {
                    return new Response(401, new JSONObject().put("success", false).toString());
                }
                // base64 as a SAML response is, with characters that must be encoded in a form
                String samlResponse = "PHNhbWw+/" + random() + "==";
                samlResponses.add(samlResponse);
                return new Response(200, new JSONObject().put("SAMLResponse", samlResponse).toString());
            case "/sso-agent/SAML2/POST":
                if (!samlResponses.contains(request.form.get("SAMLResponse"))) {
                    return new Response(403, "Forbidden");
                }
                return new Response(200, "<html><body>Signed in</body></html>")
                        .header("Set-Cookie", "_shibsession_" + random() + "=" + random() + "; Path=/; Secure; HttpOnly");
            default:
                return new Response(404, "Not found");
        }
    }
}
