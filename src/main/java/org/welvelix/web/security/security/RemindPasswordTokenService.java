/*
 * Adds no behaviour of its own. Its class keeps it a separate component whose validity comes from
 * its own init params; the test expects 24 hours.
 */
package org.welvelix.web.security.security;

import io.melbetro.web.security.storage.PortalTokenStorage;

import org.welvelix.container.xml.InitParams;

/**
 * Hands out the tokens of the forgot-password and external registration links.
 */
public class RemindPasswordTokenService extends AbstractTokenService {

  public RemindPasswordTokenService(InitParams initParams, PortalTokenStorage tokenStorage) {
    super(initParams, tokenStorage);
  }

}
