package com.torneno.connectedsystems.http.oauth;

import com.torneno.common.net.URI;
import com.torneno.security.auth.UserAgent;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

/**
 * Filter that redirects the user to the mobile app in the event of a mobile
 * unauthenticated request meant for a single-sign-on location.
 */
public class OAuthMobileFilter implements Filter {
    private static final Logger LOG = Logger.getLogger(OAuthMobileFilter.class);

    private final AntPathRequestMatcher antPathRequestMatcher;

    /**
     * Creates an instance of an OAuth mobile filter that only redirects for a
     * specific URL path.
     * @param urlPath path to filter mobile redirects on
     */
    public OAuthMobileFilter(String urlPath) {
        this.antPathRequestMatcher = new AntPathRequestMatcher(urlPath);
    }

    /**
     * Redirects only when the path matches, the user agent is a mobile browser and no
     * authenticated Spring Security authentication exists; every other request continues down the
     * chain.
     */
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        boolean shouldRedirectToMobile = false;
        HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;

        if (antPathRequestMatcher.matches(httpServletRequest)) {

            HttpServletResponse response = (HttpServletResponse) servletResponse;
            UserAgent userAgent = new UserAgent(httpServletRequest.getHeader("User-Agent"));

            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

            boolean isMobileBrowser = userAgent.isMobileBrowser();
            // An Authentication that exists but is not authenticated counts the same as none.
            boolean isAuthenticationSuccessful = authentication != null && authentication.isAuthenticated();

            shouldRedirectToMobile = isMobileBrowser && !isAuthenticationSuccessful;

            if (shouldRedirectToMobile) {
                String mobileRedirectURI = getMobileLink(httpServletRequest);
                ((HttpServletResponse) response).sendRedirect(mobileRedirectURI);
                // Returning here stops the chain, so later filters never write to a response that
                // has already been redirected.
                return;
            }
        }

        // pass request onto remaining filters
        filterChain.doFilter(servletRequest, servletResponse);
    }

    /**
     * No lifecycle work is needed; the filter holds only its path matcher.
     */
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void destroy() {
    }

    /**
     * Keeps the request path and query but replaces the scheme with talsatra and the authority with
     * the configured server and port, so the link opens the mobile app.
     */
    private String getMobileLink(HttpServletRequest request) {
        try {
            URI u = new URI(request.getRequestURI());
            u.setQuery(request.getQueryString());
            SuiteConfiguration config = (SuiteConfiguration) ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
            u.setAuthority(config.getServerAndPort());
            u.setScheme("talsatra");
            return u.toString();
        } catch (Exception e) {
            LOG.error("Could not parse uri", e);
            // Any failure becomes unchecked, so doFilter fails instead of passing the request on.
            throw new RuntimeException(e);
        }
    }
}
