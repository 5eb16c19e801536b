/*
 * Tests a listener on conversation registry events that deletes a signed-in user's onboarding
 * tokens. Each test builds its mocks by hand and passes them to the constructor. The listener
 * looks up the identity's user ID through the user handler and uses the stored user's name.
 * Anonymous identities, empty user IDs and null states must delete nothing.
 */
package org.welvelix.web.login.recovery;

import static org.mockito.ArgumentMatchers.nullable;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.welvelix.services.listener.Event;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.UserHandler;
import org.welvelix.services.organization.UserStatus;
import org.welvelix.services.organization.idm.UserImpl;
import org.welvelix.services.security.ConversationRegistry;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.services.security.IdentityConstants;
import org.welvelix.web.security.security.OnboardingTokenService;
import org.junit.jupiter.api.Test;

class OnboardingLinkSignInListenerTest {

  @Test
  void aSignInEndsTheAccountsOnboardingLinks() throws Exception {
    OnboardingTokenService onboardingTokenService = mock(OnboardingTokenService.class);
    OrganizationService organizationService = mock(OrganizationService.class);
    UserHandler userHandler = mock(UserHandler.class);
    when(organizationService.getUserHandler()).thenReturn(userHandler);
    // The lookup returns a name whose casing differs from the identity's, so the verification
    // below shows that the stored name is used.
    when(userHandler.findUserByName("JDoe", UserStatus.ANY)).thenReturn(new UserImpl("jdoe"));
    OnboardingLinkSignInListener listener = new OnboardingLinkSignInListener(onboardingTokenService, organizationService);

    listener.onEvent(event(new ConversationState(new Identity("JDoe"))));

    // Expecting "jdoe" rather than "JDoe" shows the token type is removed for the user found, not
    // for the raw identity ID.
    verify(onboardingTokenService).deleteTokensByUsernameAndType("jdoe", "onboard");
  }

  @Test
  void anAnonymousSessionEndsNoLink() {
    OnboardingTokenService onboardingTokenService = mock(OnboardingTokenService.class);
    OnboardingLinkSignInListener listener =
                                          new OnboardingLinkSignInListener(onboardingTokenService,
                                                                           mock(OrganizationService.class));

    // These three events cover the anonymous identity, an empty user ID and a missing state, and
    // none of them may reach the token service.
    listener.onEvent(event(new ConversationState(new Identity(IdentityConstants.ANONIM))));
    listener.onEvent(event(new ConversationState(new Identity(""))));
    listener.onEvent(event(null));

    // The nullable matchers accept any string or null, so never() rules out every deletion call.
    verify(onboardingTokenService, never()).deleteTokensByUsernameAndType(nullable(String.class), nullable(String.class));
  }

  /**
   * Wraps the given state, which may be null, in an event under the registry's register event
   * name, with a mocked registry.
   */
  private static Event<ConversationRegistry, ConversationState> event(ConversationState state) {
    return new Event<>("exo.core.security.ConversationRegistry.register", mock(ConversationRegistry.class), state);
  }

}
