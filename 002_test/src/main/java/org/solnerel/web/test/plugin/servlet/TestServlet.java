package org.solnerel.web.test.plugin.servlet;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.solnerel.web.test.plugin.TestPlugins;

/**
 * The servlet test plugin: {@code GET hello} and {@code POST patients/{id}/notes?note=...}.
 */
@WebServlet(urlPatterns = "/test-servlet/*")
public class TestServlet extends HttpServlet {

    /** The path of the notes of a patient. */
    private static final Pattern NOTES = Pattern.compile("/patients/(\\d+)/notes");

    /** Greets the user. */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Only the exact path info /hello matches; a request with no path info gets null here and
        // ends in 404.
        if ("/hello".equals(request.getPathInfo())) {
            response.setContentType("text/plain");
            response.getWriter().print(TestPlugins.hello(request.getUserPrincipal()));
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /** Adds a clinical note for a patient, answering 201 with its identifier. Anonymous requests get 401. */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (request.getUserPrincipal() == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        // String.valueOf turns a missing path info into the text "null", which the pattern
        // rejects. For /test-servlet/patients/7/notes, the path info /patients/7/notes matches
        // with group 1 "7".
        Matcher matcher = NOTES.matcher(String.valueOf(request.getPathInfo()));
        Long id = matcher.matches() ? TestPlugins.addNote(getServletContext(), Long.parseLong(matcher.group(1)),
                                                          request.getParameter("note")) : null;
        // A null id, from a path mismatch or returned by addNote itself, answers 404.
        if (id != null) {
            response.setStatus(HttpServletResponse.SC_CREATED);
            response.setContentType("text/plain");
            response.getWriter().print(id);
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
