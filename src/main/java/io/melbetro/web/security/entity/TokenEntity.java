/*
 * JPA entity for one row of PORTAL_TOKENS, keyed by a token id and holding a hash, an owner, an
 * expiration time and a type, all of them required. It declares the three named queries the DAO
 * runs: all rows of a user, the rows of a user with one type, and the rows that expired before a
 * given moment. Its fields are set only by the constructor and read through getters.
 */
package io.melbetro.web.security.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

import java.util.Date;

/**
 * A row of the portal's tokens.
 */
@Entity(name = "PortalToken")
@Table(name = "PORTAL_TOKENS")
@NamedQuery(name = "PortalToken.findByUsername", query = "SELECT t FROM PortalToken t WHERE t.username = :username")
@NamedQuery(name = "PortalToken.findByUsernameAndType",
    query = "SELECT t FROM PortalToken t WHERE t.username = :username AND t.tokenType = :tokenType")
@NamedQuery(name = "PortalToken.findExpired", query = "SELECT t FROM PortalToken t WHERE t.expirationTime < :now")
public class TokenEntity {

  /**
   * Primary key, assigned by the caller. The DAO finds and removes rows by this value.
   */
  @Id
  @Column(name = "TOKEN_ID")
  private String tokenId;

  @Column(name = "HASH", nullable = false)
  private String hash;

  @Column(name = "USERNAME", nullable = false)
  private String username;

  /**
   * Compared with the current time by the findExpired query.
   */
  @Column(name = "EXPIRATION_TIME", nullable = false)
  private Date   expirationTime;

  @Column(name = "TOKEN_TYPE", nullable = false)
  private String tokenType;

  /**
   * No-argument constructor, required by JPA to build instances when it loads rows.
   */
  protected TokenEntity() {
  }

  public TokenEntity(String tokenId, String hash, String username, Date expirationTime, String tokenType) {
    this.tokenId = tokenId;
    this.hash = hash;
    this.username = username;
    this.expirationTime = expirationTime;
    this.tokenType = tokenType;
  }

  public String getTokenId() {
    return tokenId;
  }

  public String getHash() {
    return hash;
  }

  public String getUsername() {
    return username;
  }

  public Date getExpirationTime() {
    return expirationTime;
  }

  public String getTokenType() {
    return tokenType;
  }

}
