/*
 * Adds no behaviour to its base class. Being its own class makes it a separate component, found by
 * type, with its own validity init params.
 */
package org.welvelix.web.security.security;

import io.melbetro.web.security.storage.PortalTokenStorage;

import org.welvelix.container.xml.InitParams;

/**
 * Hands out the remember-me tokens of the portal, of type "".
 */
public class CookieTokenService extends AbstractTokenService {

  public CookieTokenService(InitParams initParams, PortalTokenStorage tokenStorage) {
    super(initParams, tokenStorage);
  }

}
