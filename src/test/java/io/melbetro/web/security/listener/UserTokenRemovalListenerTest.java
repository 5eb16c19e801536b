/*
 * Tests a user event listener that removes cookie tokens: all of a user's tokens when the user is
 * deleted, tokens of one type when the user is disabled, and none when the user is enabled. It
 * also checks that setup registers the listener with the organization's user handler and carries
 * @PostConstruct. A reflection check confirms that the token service field is qualified by the
 * cookie token service's class name.
 */
package io.melbetro.web.security.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import jakarta.annotation.PostConstruct;

import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserHandler;
import org.welvelix.web.security.security.CookieTokenService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * With MockitoExtension's strict stubs, a stub the listener never reads fails the test, so each
 * test stubs only what its path uses.
 */
@ExtendWith(MockitoExtension.class)
public class UserTokenRemovalListenerTest { // NOSONAR

  @Mock
  private CookieTokenService cookieTokenService;

  @Mock
  private OrganizationService organizationService;

  @Mock
  private UserHandler userHandler;

  @Mock
  private User user;

  /**
   * Mockito builds the listener and fills its fields from the mocks declared above.
   */
  @InjectMocks
  private UserTokenRemovalListener listener;

  @Test
  public void testADeletedUsersTokensAreAllDeleted() {
    when(user.getUserName()).thenReturn("jdoe");

    listener.postDelete(user);

    verify(cookieTokenService).deleteTokensOfUser("jdoe");
  }

  @Test
  public void testADisabledUsersRememberMeTokensAreDeleted() {
    when(user.getUserName()).thenReturn("jdoe");
    // A disabled user sends postSetEnabled down its deletion path.
    when(user.isEnabled()).thenReturn(false);

    listener.postSetEnabled(user);

    // Only tokens of this one type are removed, not all of them as on delete.
    verify(cookieTokenService).deleteTokensByUsernameAndType("jdoe", "");
  }

  @Test
  public void testAnEnabledUsersTokensAreKept() {
    // getUserName is left unstubbed because the enabled path must not need it under strict stubs.
    when(user.isEnabled()).thenReturn(true);

    listener.postSetEnabled(user);

    // This fails on any call to the token service, not only on deletions.
    Mockito.verifyNoInteractions(cookieTokenService);
  }

  @Test
  public void testTheListenerListensToUserEvents() throws Exception {
    // setup reaches the user handler through the organization service, so this stub decides where
    // the listener gets registered.
    when(organizationService.getUserHandler()).thenReturn(userHandler);

    listener.setup();

    verify(userHandler).addUserEventListener(listener);
    // The annotation must be present so the container calls setup after injection, without any
    // explicit call.
    assertNotNull(UserTokenRemovalListener.class.getMethod("setup").getAnnotation(PostConstruct.class));
  }

  @Test
  public void testTheListenerUsesTheRememberMeTokenService() throws Exception {
    Qualifier qualifier =
                        UserTokenRemovalListener.class.getDeclaredField("cookieTokenService").getAnnotation(Qualifier.class);
    assertNotNull(qualifier);
    assertEquals("org.welvelix.web.security.security.CookieTokenService", qualifier.value());
  }

}
