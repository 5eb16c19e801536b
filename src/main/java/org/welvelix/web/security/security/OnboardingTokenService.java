/*
 * Inherits all token logic unchanged. As a distinct class it is looked up separately and can carry
 * its own validity configuration.
 */
package org.welvelix.web.security.security;

import io.melbetro.web.security.storage.PortalTokenStorage;

import org.welvelix.container.xml.InitParams;

/**
 * Hands out the tokens of the onboarding links.
 */
public class OnboardingTokenService extends AbstractTokenService {

  public OnboardingTokenService(InitParams initParams, PortalTokenStorage tokenStorage) {
    super(initParams, tokenStorage);
  }

}
