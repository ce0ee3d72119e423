package org.solnerel.web.security.firewall;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.solnerel.archetype.rules.security.FirewallSettings;
import org.solnerel.archetype.rules.security.FirewallSettings.AccessType;
import org.solnerel.component.business.service.archetype.ArchetypeService;
import org.solnerel.component.model.user.User;
import org.springframework.web.filter.GenericFilterBean;

/**
 * Admits or refuses requests by client address, according to the {@link FirewallSettings}.
 * <p/>
 * It stands in the security filter chain twice: before any filter that may write a page, to judge
 * the address, and after HTTP Basic authentication, to judge the user that it found.
 */
public class FirewallFilter extends GenericFilterBean {

    /** The archetype service. */
    private final ArchetypeService service;

    /** Constructs a {@link FirewallFilter}. */
    public FirewallFilter(ArchetypeService service) {
        this.service = service;
    }

    /** Passes the request on if the firewall admits it, else responds 401. */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // Read on each request, so changes apply without a restart.
        FirewallSettings settings = new FirewallSettings(service);
        AccessType accessType = settings.getAccessType();
        // Anonymous until HTTP Basic, or a session, has authenticated the user.
        User user = service.getUser();
        if (accessType == AccessType.UNRESTRICTED || settings.isAllowed(getAddress((HttpServletRequest) request))
            || accessType == AccessType.ALLOWED_USER && (user == null || user.canConnectFromAnywhere())) {
            chain.doFilter(request, response);
        } else {
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    /** Returns the client address: the first {@code X-Forwarded-For} entry, else the remote address. */
    private String getAddress(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        return forwarded != null ? forwarded.split(",")[0].trim() : request.getRemoteAddr();
    }
}
