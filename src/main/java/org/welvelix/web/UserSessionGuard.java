/*
 * Static check run on each request. It stores the signed-in user on the conversation the first
 * time, and it ends everything tied to a user who is now missing or disabled. Once the user is
 * stored, later requests of that conversation skip the lookup, so a change made after that is not
 * seen by this check. Ending a session unregisters the conversation, invalidates the HTTP session,
 * expires the remember-me cookie and answers the request directly.
 */
package org.welvelix.web;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import org.welvelix.container.PortalContainer;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserStatus;
import org.welvelix.services.security.ConversationRegistry;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.IdentityConstants;
import org.welvelix.services.security.StateKey;

/**
 * Ends the session of a user who was deleted or disabled while signed in.
 */
public final class UserSessionGuard {

  /** The attribute of the conversation that keeps its user, read once per conversation. */
  public static final String USER_PROFILE = "UserProfile";

  /** The remember-me cookie, dropped with the session. */
  public static final String REMEMBER_ME  = "rememberme";

  private UserSessionGuard() {
  }

  /**
   * Reads the user of a signed-in conversation, once, and ends the conversation, the session and
   * the remember-me cookie of a user who is gone or disabled. A GET inside the portal webapp is
   * then redirected to the portal's root; any other request is answered 401.
   *
   * @return true when the request has been answered
   */
  public static boolean endSessionOfAGoneUser(HttpServletRequest request,
                                              HttpServletResponse response,
                                              ConversationState state,
                                              OrganizationService organizationService,
                                              ConversationRegistry conversationRegistry) throws IOException {
    // A missing conversation, the anonymous identity, or a user already stored on the conversation
    // all pass through without any lookup.
    if (state == null || IdentityConstants.ANONIM.equals(state.getIdentity().getUserId())
        || state.getAttribute(USER_PROFILE) != null) {
      return false;
    }
    // UserStatus.ANY also returns disabled users, so a disabled account is found here and then
    // fails the enabled check below, just as a deleted one returns null.
    User user = organizationService.getUserHandler().findUserByName(state.getIdentity().getUserId(), UserStatus.ANY);
    if (user != null && user.isEnabled()) {
      // Storing the user makes the first check skip this conversation on its later requests.
      state.setAttribute(USER_PROFILE, user);
      return false;
    }
    // getSession(false) creates no session; without one there is nothing to unregister or
    // invalidate.
    HttpSession session = request.getSession(false);
    if (session != null) {
      // The conversation is keyed by the session id, so it is unregistered before invalidate,
      // while that id is still readable.
      conversationRegistry.unregister(new StateKey(session.getId()), false);
      session.invalidate();
    }
    // An empty value with max age 0 on path / tells the browser to drop the remember-me cookie.
    Cookie rememberMe = new Cookie(REMEMBER_ME, "");
    rememberMe.setPath("/");
    rememberMe.setMaxAge(0);
    response.addCookie(rememberMe);
    String portal = "/" + PortalContainer.getCurrentPortalContainerName();
    // Only a GET whose context path is the portal container's, and whose servlet path is not the
    // REST context's, is redirected. For example, with a portal container named portal, a GET to
    // /portal/home goes to /portal/, while a POST or a REST call receives 401.
    if ("GET".equals(request.getMethod()) && portal.equals(request.getContextPath())
        && !("/" + PortalContainer.getCurrentRestContextName()).equals(request.getServletPath())) {
      response.sendRedirect(portal + "/");
    } else {
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }
    return true;
  }

}
