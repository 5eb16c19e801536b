/*
 * Unit tests of UserSessionGuard.endSessionOfAGoneUser, called directly with a mocked request,
 * response, session, OrganizationService and ConversationRegistry. setUp stubs a GET-less request
 * in the "/portal" context with an existing session, and opens a static mock of PortalContainer
 * naming the portal "portal" and the rest context "rest". The tests expect true when the guard has
 * ended the session and answered the request, and false when it lets the request go on. A disabled
 * user on a portal GET is redirected to "/portal/" with an expired cookie. A GET outside the
 * portal webapp, one to its rest servlet, or a POST gets 401. An enabled user is looked up once
 * per conversation, and anonymous or missing conversations are never looked up.
 */
package org.welvelix.web;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.welvelix.container.PortalContainer;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserHandler;
import org.welvelix.services.organization.UserStatus;
import org.welvelix.services.security.ConversationRegistry;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.services.security.IdentityConstants;
import org.welvelix.services.security.StateKey;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatchers;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * Verifies the revalidation of the user of a conversation by the {@link UserSessionGuard}.
 */
public class UserSessionGuardTest {

  private HttpServletRequest      request;

  private HttpServletResponse     response;

  private HttpSession             session;

  private OrganizationService     organizationService;

  private UserHandler             userHandler;

  private ConversationRegistry    conversationRegistry;

  /**
   * Opened in setUp and closed in tearDown; Mockito keeps a static mock active on the thread until
   * it is closed, and a second mockStatic of the same class would fail.
   */
  private MockedStatic<PortalContainer> portalContainer;

  @After
  public void tearDown() {
    portalContainer.close();
  }

  @Before
  public void setUp() {
    request = Mockito.mock(HttpServletRequest.class);
    response = Mockito.mock(HttpServletResponse.class);
    session = Mockito.mock(HttpSession.class);
    Mockito.when(session.getId()).thenReturn("session");
    // Only getSession(false) is stubbed, so the guard is expected to fetch an existing session
    // without creating one.
    Mockito.when(request.getSession(false)).thenReturn(session);
    // Default context matching the portal name stubbed below; refusal tests override it or the
    // servlet path.
    Mockito.when(request.getContextPath()).thenReturn("/portal");

    portalContainer = Mockito.mockStatic(PortalContainer.class);
    // With the portal named "portal" and the rest context "rest", the tests expect a redirect only
    // for the "/portal" context outside its "/rest" servlet path.
    portalContainer.when(PortalContainer::getCurrentPortalContainerName).thenReturn("portal");
    portalContainer.when(PortalContainer::getCurrentRestContextName).thenReturn("rest");
    // The URI looks like a protocol-relative address. The expected redirect is still the
    // fixed "/portal/" path, not this URI.
    Mockito.when(request.getRequestURI()).thenReturn("//other.example/dw");

    organizationService = Mockito.mock(OrganizationService.class);
    userHandler = Mockito.mock(UserHandler.class);
    Mockito.when(organizationService.getUserHandler()).thenReturn(userHandler);

    conversationRegistry = Mockito.mock(ConversationRegistry.class);
  }

  @Test
  public void testTheSessionOfADisabledUserEnds() throws Exception {
    User user = Mockito.mock(User.class);
    Mockito.when(user.isEnabled()).thenReturn(false);
    // The user exists but is disabled, and the request is a GET in the portal context, which leads
    // to the redirect path.
    Mockito.when(userHandler.findUserByName("john", UserStatus.ANY)).thenReturn(user);
    Mockito.when(request.getMethod()).thenReturn("GET");

    Assert.assertTrue(guard(new ConversationState(new Identity("john"))));

    // The conversation is expected to be removed from the registry along with the session.
    Mockito.verify(conversationRegistry).unregister(ArgumentMatchers.any(StateKey.class), ArgumentMatchers.eq(false));
    Mockito.verify(session).invalidate();
    ArgumentCaptor<Cookie> cookie = ArgumentCaptor.forClass(Cookie.class);
    Mockito.verify(response).addCookie(cookie.capture());
    // A max age of 0 tells the browser to delete the cookie at once.
    Assert.assertTrue(cookie.getValue().getMaxAge() == 0);
    // The redirect is the context path followed by "/", whatever the request URI.
    Mockito.verify(response).sendRedirect("/portal/");
  }

  @Test
  public void testAGetOutsideThePortalWebappIsRefusedNotRedirected() throws Exception {
    Mockito.when(request.getMethod()).thenReturn("GET");
    // No user is stubbed, so the mocked lookup returns null and the user counts as gone; the
    // "/rest" context is outside the portal webapp.
    Mockito.when(request.getContextPath()).thenReturn("/rest");

    Assert.assertTrue(guard(new ConversationState(new Identity("john"))));

    Mockito.verify(session).invalidate();
    Mockito.verify(response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
    Mockito.verify(response, Mockito.never()).sendRedirect(ArgumentMatchers.anyString());
  }

  @Test
  public void testAGetOfThePortalWebappRestServletIsRefusedNotRedirected() throws Exception {
    Mockito.when(request.getMethod()).thenReturn("GET");
    Mockito.when(request.getContextPath()).thenReturn("/portal");
    // Inside the portal context, but on the "/rest" servlet path, which is refused like the rest
    // webapp.
    Mockito.when(request.getServletPath()).thenReturn("/rest");

    Assert.assertTrue(guard(new ConversationState(new Identity("john"))));

    Mockito.verify(session).invalidate();
    Mockito.verify(response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
    Mockito.verify(response, Mockito.never()).sendRedirect(ArgumentMatchers.anyString());
  }

  @Test
  public void testTheSessionOfADeletedUserEndsAndAWriteIsRefused() throws Exception {
    // No user is stubbed, so the user counts as deleted; for a POST the guard answers 401 instead
    // of redirecting.
    Mockito.when(request.getMethod()).thenReturn("POST");

    Assert.assertTrue(guard(new ConversationState(new Identity("john"))));

    Mockito.verify(session).invalidate();
    Mockito.verify(response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
  }

  @Test
  public void testAnEnabledUserIsReadOncePerConversation() throws Exception {
    User user = Mockito.mock(User.class);
    Mockito.when(user.isEnabled()).thenReturn(true);
    Mockito.when(userHandler.findUserByName("john", UserStatus.ANY)).thenReturn(user);
    // The same state is passed to both calls, so the second can reuse what the first stored on it.
    ConversationState state = new ConversationState(new Identity("john"));

    Assert.assertFalse(guard(state));
    Assert.assertFalse(guard(state));

    // The user found is kept on the conversation under "UserProfile", which is why the second call
    // makes no further lookup.
    Assert.assertSame(user, state.getAttribute("UserProfile"));
    Mockito.verify(userHandler, Mockito.times(1))
           .findUserByName(ArgumentMatchers.anyString(), ArgumentMatchers.any(UserStatus.class));
    Mockito.verify(session, Mockito.never()).invalidate();
  }

  @Test
  public void testAnAnonymousRequestIsLeftAlone() throws Exception {
    // An anonymous identity and a null state both return false with no lookup.
    Assert.assertFalse(guard(new ConversationState(new Identity(IdentityConstants.ANONIM))));
    Assert.assertFalse(guard(null));
    Mockito.verify(userHandler, Mockito.never())
           .findUserByName(ArgumentMatchers.anyString(), ArgumentMatchers.any(UserStatus.class));
  }

  /**
   * Passes the shared mocks, so each test only varies the conversation and the request stubs.
   */
  private boolean guard(ConversationState state) throws Exception {
    return UserSessionGuard.endSessionOfAGoneUser(request, response, state, organizationService, conversationRegistry);
  }

}
