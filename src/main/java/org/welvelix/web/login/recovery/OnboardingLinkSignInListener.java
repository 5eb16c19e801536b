/*
 * Listener for conversation registrations. Once a user has a registered conversation, it deletes
 * that user's onboarding tokens, so an onboarding link stops working after sign-in. It resolves
 * the user through the organization service before deleting, and ignores missing, empty or
 * anonymous identities.
 */
package org.welvelix.web.login.recovery;

import org.welvelix.services.listener.Event;
import org.welvelix.services.listener.Listener;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserStatus;
import org.welvelix.services.security.ConversationRegistry;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.IdentityConstants;
import org.welvelix.web.security.security.OnboardingTokenService;

/**
 * Ends the onboarding links of an account once its user has signed in: added to the registrations
 * of conversations, {@code exo.core.security.ConversationRegistry.register}.
 */
public class OnboardingLinkSignInListener extends Listener<ConversationRegistry, ConversationState> {

  private final OnboardingTokenService onboardingTokenService;

  private final OrganizationService    organizationService;

  public OnboardingLinkSignInListener(OnboardingTokenService onboardingTokenService, OrganizationService organizationService) {
    this.onboardingTokenService = onboardingTokenService;
    this.organizationService = organizationService;
  }

  @Override
  public void onEvent(Event<ConversationRegistry, ConversationState> event) {
    ConversationState state = event.getData();
    // A null conversation leaves userId null, which the next check turns into a return.
    String userId = state == null ? null : state.getIdentity().getUserId();
    if (userId == null || userId.isEmpty() || IdentityConstants.ANONIM.equals(userId)) {
      return;
    }
    // UserStatus.ANY finds the user whether enabled or not. The delete then uses the stored user
    // name rather than the identity id.
    User user = organizationService.getUserHandler().findUserByName(userId, UserStatus.ANY);
    if (user != null) {
      // Deletes every onboarding token of the user, not only the token of the link that was used.
      onboardingTokenService.deleteTokensByUsernameAndType(user.getUserName(), PasswordRecoveryServiceImpl.ONBOARDING_TOKEN);
    }
  }

}
