/*
 * Servlet filter that runs UserSessionGuard on each request, passing the current conversation and
 * the container's organization service and conversation registry. If the guard answered the
 * request with a redirect or a 401, the chain stops there; otherwise the request continues. A
 * runtime exception from the guard, such as a failed user lookup, is answered 503 instead of
 * passing the request on.
 */
package org.welvelix.web;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.security.ConversationRegistry;
import org.welvelix.services.security.ConversationState;

/**
 * Keeps the user of the current conversation in it, through {@link UserSessionGuard}, which ends
 * the session of a user who is gone. A failure to read the user is answered 503.
 */
public class CacheUserProfileFilter implements Filter {

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
                                                                                           ServletException {
    // The services are looked up from the container that is current for this request, not held in
    // fields.
    ExoContainer container = ExoContainerContext.getCurrentContainer();
    boolean answered;
    try {
      answered = UserSessionGuard.endSessionOfAGoneUser((HttpServletRequest) request,
                                                        (HttpServletResponse) response,
                                                        ConversationState.getCurrent(),
                                                        container.getComponentInstanceOfType(OrganizationService.class),
                                                        container.getComponentInstanceOfType(ConversationRegistry.class));
    } catch (RuntimeException e) {
      ((HttpServletResponse) response).sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
      // The chain is not called after the 503, so no later filter or servlet writes to that
      // response.
      return;
    }
    // False means the guard left the response untouched and the user may go on.
    if (!answered) {
      chain.doFilter(request, response);
    }
  }

}
