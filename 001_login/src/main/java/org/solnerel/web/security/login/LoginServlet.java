/*
 * Serves the login, forgotten password and password reset views, choosing the view by servlet
 * path. A GET writes the form with a status message. A POST to /forgotpassword emails a code
 * through PasswordResetService and redirects to the reset view with the code's identifier. Any
 * other POST tries the reset and, on success, redirects to the login view, which then shows that
 * the password changed. init must run before any POST, because it creates the reset service.
 */
package org.solnerel.web.security.login;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.solnerel.component.business.service.archetype.ArchetypeService;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.util.HtmlUtils;

/**
 * The login, forgotten password and password reset views, at {@code /login}, {@code /forgotpassword}
 * and {@code /resetpassword}. Spring Security handles the login form's POST.
 */
public class LoginServlet extends HttpServlet {

    /** The password reset service. */
    private PasswordResetService resetService;

    /** Creates the password reset service. */
    @Override
    public void init() {
        // The codes are held in this servlet's own PasswordResetService, so a code can only be
        // used through this servlet instance.
        resetService = new PasswordResetService(WebApplicationContextUtils
                .getRequiredWebApplicationContext(getServletContext()).getBean(ArchetypeService.class));
    }

    /** Shows the view's form. */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The remote user is set once Spring Security has authenticated the session; the name is
        // escaped because it is written into the page.
        String user = request.getRemoteUser();
        // Being logged in takes precedence over an error, and an error over a reset, so at most
        // one message shows.
        show(request, response, user != null ? "Logged in as " + HtmlUtils.htmlEscape(user)
                                : request.getParameter("error") != null ? "Invalid username or password"
                                : request.getParameter("reset") != null ? "Your password has been changed" : "");
    }

    /** Sends a reset code, or resets a password. */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // Only /forgotpassword sends a code; every other POST path is treated as a reset attempt.
        if ("/forgotpassword".equals(request.getServletPath())) {
            String id;
            try {
                id = resetService.sendCode(request.getParameter("email"));
            } catch (MessagingException exception) {
                // Mail failures are wrapped so that they can pass through doPost's declared
                // exceptions.
                throw new ServletException(exception);
            }
            if (id != null) {
                // The identifier goes in the query string so that show can put it in the reset
                // form's hidden field.
                response.sendRedirect("resetpassword?id=" + id);
            } else {
                show(request, response, "No user has that email address");
            }
        } else if (resetService.reset(request.getParameter("id"), request.getParameter("code"),
                                      request.getParameter("password"))) {
            // The bare reset parameter is enough, because doGet tests only that it is present.
            response.sendRedirect("login?reset");
        } else {
            // Each wrong code uses up one of the code's tries; after the last one the code is
            // dropped, so later tries also end here.
            show(request, response, "The code is wrong or has expired");
        }
    }

    /** Writes the form of the view that the request is for. */
    private void show(HttpServletRequest request, HttpServletResponse response, String message)
            throws IOException {
        String path = request.getServletPath();
        String id = request.getParameter("id");
        // Any path other than /login and /forgotpassword gets the reset form.
        String fields = "/login".equals(path)
                        ? "<input name=username placeholder=Username> <input type=password name=password>"
                        : "/forgotpassword".equals(path) ? "<input type=email name=email placeholder=Email required>"
                        : "<input type=hidden name=id value=\"" + HtmlUtils.htmlEscape(id != null ? id : "")
                          + "\"><input name=code placeholder=Code required> <input type=password name=password required>";
        // The CSRF filter puts the token in this request attribute, and it is echoed as a hidden
        // field so that the form's POST is accepted.
        CsrfToken token = (CsrfToken) request.getAttribute(CsrfToken.class.getName());
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().print("<!DOCTYPE html><html><head><title>SolneRel</title></head><body><p>" + message
                                   + "</p><form method=post>" + fields + "<input type=hidden name="
                                   + token.getParameterName() + " value=\"" + token.getToken()
                                   + "\"> <button>Submit</button></form>"
                                   + ("/login".equals(path) ? "<a href=forgotpassword>Forgot password?</a>" : "")
                                   + "</body></html>");
    }
}
