/*
 * Declares the lookups and deletes of token rows: by id, by user, by user and type, and by
 * expiration. The bulk deletes report how many rows they removed.
 */
package io.melbetro.web.security.dao;

import io.melbetro.web.security.entity.TokenEntity;

import java.util.List;

/**
 * Reads and writes the rows of the portal's tokens.
 */
public interface TokenDAO {

  TokenEntity create(TokenEntity entity);

  TokenEntity find(String tokenId);

  List<TokenEntity> findByUsername(String username);

  void delete(TokenEntity entity);

  /**
   * @return how many rows were deleted
   */
  int deleteTokensByUsernameAndType(String username, String tokenType);

  /**
   * @return how many expired rows were deleted
   */
  int deleteExpired();

}
