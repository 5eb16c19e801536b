/*
 * Storage contract for the token services: create a token, read it by id, and delete tokens by id,
 * by user and type, by user alone, or by expiration.
 */
package io.melbetro.web.security.storage;

import io.melbetro.web.security.model.TokenData;

/**
 * Keeps the tokens of the portal, whatever their type.
 */
public interface PortalTokenStorage {

  void createToken(TokenData token);

  /**
   * @return the token of this id, or null
   */
  TokenData getToken(String tokenId);

  void deleteToken(String tokenId);

  void deleteTokensByUsernameAndType(String username, String tokenType);

  /**
   * Deletes every token of a user, whatever its type.
   */
  void deleteTokenOfUser(String username);

  /**
   * Deletes the tokens whose expiration has passed.
   */
  void cleanExpired();

}
