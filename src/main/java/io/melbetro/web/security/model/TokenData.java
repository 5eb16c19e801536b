/*
 * Immutable, serializable value of a stored token. It implements PortalToken, so the token
 * services can read its owner and expiration through that interface. It carries the same five
 * values as the entity row.
 */
package io.melbetro.web.security.model;

import java.io.Serializable;
import java.util.Date;

import org.welvelix.web.security.PortalToken;

/**
 * A stored token: its id, the hash of its secret, its owner, its expiration and its type.
 */
public class TokenData implements PortalToken, Serializable {

  private static final long serialVersionUID = 1L;

  private final String      tokenId;

  private final String      hash;

  private final String      username;

  private final Date        expiration;

  private final String      tokenType;

  public TokenData(String tokenId, String hash, String username, Date expiration, String tokenType) {
    this.tokenId = tokenId;
    this.hash = hash;
    this.username = username;
    this.expiration = expiration;
    this.tokenType = tokenType;
  }

  public String getTokenId() {
    return tokenId;
  }

  public String getHash() {
    return hash;
  }

  @Override
  public String getUsername() {
    return username;
  }

  public Date getExpiration() {
    return expiration;
  }

  public String getTokenType() {
    return tokenType;
  }

  @Override
  public long getExpirationTimeMillis() {
    // Throws NullPointerException if the token was built with a null expiration, and isExpired
    // calls this method too.
    return expiration.getTime();
  }

  @Override
  public boolean isExpired() {
    // Only a time strictly later than the expiration counts as expired, so at the exact
    // millisecond of expiration the token is still valid.
    return System.currentTimeMillis() > getExpirationTimeMillis();
  }

}
