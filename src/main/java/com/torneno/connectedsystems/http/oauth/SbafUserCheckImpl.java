/*
 * Decides whether the current user may use the SAML plus OAuth flow. Both public checks share one
 * private chain: the feature toggle must be on, the user must have logged in through SAML,
 * optionally the user must be a designer or sysadmin, and then, unless the toggle says to skip it,
 * the user must belong to the SBAF group. Each failing step logs at debug level and returns false,
 * and the first failure ends the chain.
 */
package com.torneno.connectedsystems.http.oauth;

import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.auth.saml.oauth.OAuthSamlAuthGrantCsTokenRetrieveToggle;
import com.torneno.security.authz.SystemRoleAeImpl;
import com.torneno.suiteapi.security.auth.TalsatraUserDetails;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SbafUserCheckImpl implements SbafUserCheck {
    private static final Logger LOG = LoggerFactory.getLogger(SbafUserCheckImpl.class);
    private final OAuthSamlAuthGrantCsTokenRetrieveToggle oAuthSamlAuthGrantCsTokenRetrieveToggle;
    private final OAuthSamlMembershipCheck oAuthSamlMembershipCheck;

    public SbafUserCheckImpl(OAuthSamlAuthGrantCsTokenRetrieveToggle oAuthSamlAuthGrantCsTokenRetrieveToggle, OAuthSamlMembershipCheck oAuthSamlMembershipCheck) {
        this.oAuthSamlAuthGrantCsTokenRetrieveToggle = oAuthSamlAuthGrantCsTokenRetrieveToggle;
        this.oAuthSamlMembershipCheck = oAuthSamlMembershipCheck;
    }

    public boolean isValidSbafUser() {
        return isValidSbafUser(false);
    }

    @Override
    public boolean isValidSbafUserAndAllowedToAuthorize() {
        return isValidSbafUser(true);
    }

    /**
     * Steps run in a fixed order and stop at the first failure, so the toggle is read before any
     * user lookup and the privilege test comes before the membership call; with allowAuthorize
     * false, a SAML user without designer or sysadmin rights can still pass.
     */
    private boolean isValidSbafUser(boolean allowAuthorize) {
        if (!oAuthSamlAuthGrantCsTokenRetrieveToggle.isEnabled()) {
            // do not allow the SAML + OAuth flow if toggle is disabled
            LOG.debug("OAuth SAML Grant CS Token Retrieve Toggle is disabled.");
            return false;
        }

        TalsatraUserDetails ud = (TalsatraUserDetails) (Object) SpringSecurityContextHelper.getCurrentSecurityContext();
        String username = ud.getUsername();
        if (!ud.isLoggedInThroughSaml()) {
            LOG.debug("User {} did not log through SAML.", username);
            return false;
        }

        if (allowAuthorize && !isPrivilegedUser(ud)) {
            LOG.debug("User {} is not an admin nor a designer and hence not allowed to authorize.", username);
            return false;
        }

        // When the toggle turns membership checking off, every SAML user who got this far passes
        // without the membership check being called.
        if (!oAuthSamlAuthGrantCsTokenRetrieveToggle.shouldCheckSBAFGroupMembership()) {
            LOG.debug("SBAF Group Membership check was ignored for User {}.", ud.getUsername());
            return true;
        }

        if (oAuthSamlMembershipCheck.isMemberOfSBAFGroup(username)) {
            return true;
        }

        LOG.debug("User {} is not a member of the SBAF Users group. ", username);

        return false;
    }

    /**
     * This method checks if the current user is a sysadmin
     * OR a designer
     */
    @Override
    public boolean isPrivilegedUser() {
        TalsatraUserDetails ud = (TalsatraUserDetails) (Object) SpringSecurityContextHelper.getCurrentSecurityContext();
        return isPrivilegedUser(ud);
    }

    /**
     * Privileged means the role set holds the designer role's name or the user is a sysadmin; the
     * role set is consulted first, and the sysadmin flag only when that fails.
     */
    private boolean isPrivilegedUser(TalsatraUserDetails ud) {
        Set<String> roles = ud.getRoles();
        return roles.contains(SystemRoleAeImpl.DESIGNER.getName()) || ud.isSysAdmin();
    }

}
