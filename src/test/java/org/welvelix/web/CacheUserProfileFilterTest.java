/*
 * Unit tests of CacheUserProfileFilter run with mocks only. setUp makes a mocked container
 * current, returning a mocked OrganizationService and ConversationRegistry, and sets the current
 * conversation to the identity "john". tearDown clears both again. The tests check that a failing
 * user lookup is answered with 503 without calling the chain, and that an exception from the chain
 * reaches the caller unchanged.
 */
package org.welvelix.web;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserHandler;
import org.welvelix.services.organization.UserStatus;
import org.welvelix.services.security.ConversationRegistry;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;

/**
 * Verifies the behaviour of {@link CacheUserProfileFilter} when reading the user profile.
 */
public class CacheUserProfileFilterTest {

  private HttpServletRequest request;

  private HttpServletResponse response;

  private FilterChain        chain;

  /**
   * Stubbed in each test to return a user or throw for "john".
   */
  private UserHandler        userHandler;

  @Before
  public void setUp() {
    request = Mockito.mock(HttpServletRequest.class);
    response = Mockito.mock(HttpServletResponse.class);
    chain = Mockito.mock(FilterChain.class);

    OrganizationService organizationService = Mockito.mock(OrganizationService.class);
    userHandler = Mockito.mock(UserHandler.class);
    Mockito.when(organizationService.getUserHandler()).thenReturn(userHandler);

    ExoContainer container = Mockito.mock(ExoContainer.class);
    Mockito.when(container.getComponentInstanceOfType(OrganizationService.class)).thenReturn(organizationService);
    // Lookups of any other type on the mocked container return null, as Mockito does by default
    // for unstubbed methods.
    Mockito.when(container.getComponentInstanceOfType(ConversationRegistry.class)).thenReturn(Mockito.mock(ConversationRegistry.class));
    ExoContainerContext.setCurrentContainer(container);
    // Conversation of "john", the name for which the tests stub findUserByName.
    ConversationState.setCurrent(new ConversationState(new Identity("john")));
  }

  @After
  public void tearDown() {
    // Resets the current conversation and container so later tests do not see these mocks.
    ConversationState.setCurrent(null);
    ExoContainerContext.setCurrentContainer(null);
  }

  @Test
  public void testAFailedUserReadIsAnswered503() throws Exception {
    // The lookup is stubbed with UserStatus.ANY, so the filter is expected to read the user
    // whatever its status.
    Mockito.when(userHandler.findUserByName("john", UserStatus.ANY)).thenThrow(new IllegalStateException("store down"));

    new CacheUserProfileFilter().doFilter(request, response, chain);

    // A failed read ends the request with 503, and the chain is never reached.
    Mockito.verify(response).sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
    Mockito.verify(chain, Mockito.never())
           .doFilter(ArgumentMatchers.any(ServletRequest.class), ArgumentMatchers.any(ServletResponse.class));
  }

  @Test
  public void testAFailureOfTheChainIsNotSwallowed() throws Exception {
    User user = Mockito.mock(User.class);
    // An enabled user lets the request pass the lookup and reach the chain, whose failure is under
    // test.
    Mockito.when(user.isEnabled()).thenReturn(true);
    Mockito.when(userHandler.findUserByName("john", UserStatus.ANY)).thenReturn(user);

    ServletException failure = new ServletException("chain");
    Mockito.doThrow(failure).when(chain).doFilter(request, response);

    ServletException thrown = Assert.assertThrows(ServletException.class,
                                                  () -> new CacheUserProfileFilter().doFilter(request, response, chain));
    // The very same exception object must come out, not a wrapped one.
    Assert.assertSame(failure, thrown);
    // The chain's failure must not be turned into a 503 the way a failed user read is.
    Mockito.verify(response, Mockito.never()).sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
  }

}
