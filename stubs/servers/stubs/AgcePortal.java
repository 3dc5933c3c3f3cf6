// Stand-in for the AGCE portal (a sign-in service, not rebuilt): the page that opens a session
// under /{brand}/init and the form login under /login, just enough for PortalAuth's
// authenticateAgce to run. It accepts the one brand, user and password it is started with, issues
// random sessions, and remembers what it issued.
package stubs;

import java.util.Set;

public class AgcePortal extends StandInServer {

    private static final String FIRST_SESSION = "AGCE_SESSION";

    private final String brand;
    private final String user;
    private final String password;

    private final Set<String> sessions = remembered();

    public AgcePortal(String brand, String user, String password) throws Exception {
        this.brand = brand;
        this.user = user;
        this.password = password;
    }

    @Override
    protected Response answer(Request request) {
        if (request.path.equals("/" + brand + "/init") && request.method.equals("GET")) {
            return new Response(200, "<html><body>Log in</body></html>")
                    .header("Set-Cookie", FIRST_SESSION + "=" + issue(sessions) + "; Path=/; Secure");
        }
        if (!request.path.equals("/login") || !request.method.equals("POST")) {
            return new Response(404, "Not found");
        }
        if (!sessions.contains(request.cookie(FIRST_SESSION))) {
            return new Response(200, "<html><body>Your session has expired</body></html>");
        }
        if (!user.equals(request.form.get("userID"))) {
            return new Response(200, "<html><body><p class=\"usernotfound.error\">Unknown user</p></body></html>");
        }
        if (!password.equals(request.form.get("password"))) {
            return new Response(200, "<html><body><p class=\"passwordincorrect.error\">Wrong password</p></body></html>");
        }
        return new Response(302, "")
                .header("Location", url() + "/" + brand + "/home?lang=" + request.form.get("lang"))
                .header("Set-Cookie", "PD-S-SESSION-ID=" + issue(sessions) + "; Path=/; Secure; HttpOnly")
                .header("Set-Cookie", "PD-ECC=" + issue(sessions) + "; Path=/; Secure");
    }
}
