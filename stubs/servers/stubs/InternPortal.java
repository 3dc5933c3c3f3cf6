// Stand-in for the intern portal (a sign-in service, not rebuilt): the forms login, just enough for
// PortalAuth's intern flow to run. It accepts the users ("DOMAIN\name") and the password it is
// started with, and sets a random session cookie only for them.
package stubs;

import java.util.Arrays;
import java.util.List;

public class InternPortal extends StandInServer {

    private final String password;
    private final List<String> users;

    public InternPortal(String password, String... users) throws Exception {
        this.password = password;
        this.users = Arrays.asList(users);
    }

    @Override
    protected Response answer(Request request) {
        Response page = new Response(200, "<html><body>Sign in</body></html>");
        if (request.method.equals("POST") && "FormsAuthentication".equals(request.form.get("AuthMethod"))
                && users.contains(request.form.get("UserName")) && password.equals(request.form.get("Password"))) {
            page.header("Set-Cookie", "MSISAuth=" + random() + "; Path=/; Secure; HttpOnly");
        }
        return page;
    }
}
