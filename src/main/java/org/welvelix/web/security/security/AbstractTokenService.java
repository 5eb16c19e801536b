/*
 * Issues tokens and checks them later; the secret half of a token is never stored in readable
 * form. createToken saves a hash of a random secret, together with the user, the type and an
 * expiry of now plus the configured validity. getToken splits a presented token, loads the record
 * by its id, and accepts it only when both the type and the hash match. deleteToken runs that same
 * check first, while the bulk deletes go straight to storage. Subclasses add only a constructor,
 * so every token type shares this logic.
 */
package org.welvelix.web.security.security;

import io.melbetro.web.security.model.TokenData;
import io.melbetro.web.security.storage.PortalTokenStorage;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.xml.InitParams;
import org.welvelix.web.security.PortalToken;

/**
 * Hands out tokens kept in the portal's {@link PortalTokenStorage}, each valid for the time of the
 * init params {@code validityTime} and {@code validityUnit} (a {@link TimeUnit} name). A token is
 * its stored id and a secret, joined by a dot; only the hash of the secret is stored, so a token
 * opens only with its own secret, and only for its own type.
 */
public abstract class AbstractTokenService {

  /**
   * One cryptographic generator, shared by every service instance and every thread.
   */
  private static final SecureRandom  RANDOM = new SecureRandom();

  protected final PortalTokenStorage tokenStorage;

  private final long                 validityMillis;

  protected AbstractTokenService(InitParams initParams, PortalTokenStorage tokenStorage) {
    this.tokenStorage = tokenStorage;
    // Both init params must be present. An unknown unit name makes valueOf throw, and a
    // non-numeric time makes parseLong throw. For example, validityTime 7 with validityUnit DAYS
    // gives 604800000 ms.
    TimeUnit unit = TimeUnit.valueOf(initParams.getValueParam("validityUnit").getValue());
    this.validityMillis = unit.toMillis(Long.parseLong(initParams.getValueParam("validityTime").getValue()));
  }

  /**
   * @return the token service of this type in the current container
   */
  public static <T extends AbstractTokenService> T getInstance(Class<T> type) {
    return ExoContainerContext.getService(type);
  }

  /**
   * @return a new token of this type for the user
   */
  public String createToken(String username, String tokenType) {
    // The secret is 256 random bits, written as 43 URL-safe Base64 characters. Neither the secret
    // nor the UUID id contains a dot, so the first dot always separates them.
    byte[] secret = new byte[32];
    RANDOM.nextBytes(secret);
    String tokenId = UUID.randomUUID().toString();
    String encodedSecret = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
    // Only the hash is persisted, so reading the stored record does not give the secret needed to
    // present the token.
    tokenStorage.createToken(new TokenData(tokenId,
                                           hash(encodedSecret),
                                           username,
                                           new Date(System.currentTimeMillis() + validityMillis),
                                           tokenType));
    return tokenId + "." + encodedSecret;
  }

  /**
   * @return the stored token, or null when there is none of this type with this secret
   */
  public PortalToken getToken(String token, String tokenType) {
    // A null or dotless token is rejected without a storage lookup. Otherwise the token splits at
    // its first dot: "a.b.c" looks up id "a" with secret "b.c".
    int dot = token == null ? -1 : token.indexOf('.');
    if (dot < 0) {
      return null;
    }
    TokenData data = tokenStorage.getToken(token.substring(0, dot));
    // This method compares only the type and the secret, not the expiry, which callers can read
    // from the returned token.
    return data != null && data.getTokenType().equals(tokenType) && data.getHash().equals(hash(token.substring(dot + 1)))
                                                                                                                          ? data
                                                                                                                          : null;
  }

  public void deleteToken(String token, String tokenType) {
    // A wrong type or secret deletes nothing. Once the check passes, the token is known to contain
    // a dot.
    if (getToken(token, tokenType) != null) {
      tokenStorage.deleteToken(token.substring(0, token.indexOf('.')));
    }
  }

  /**
   * No secret is checked here.
   */
  public void deleteTokensByUsernameAndType(String username, String tokenType) {
    tokenStorage.deleteTokensByUsernameAndType(username, tokenType);
  }

  /**
   * Deletes every token of the user, whatever its type.
   */
  public void deleteTokensOfUser(String username) {
    tokenStorage.deleteTokenOfUser(username);
  }

  /**
   * @return how long a token is valid, in seconds
   */
  public long getValidityTime() {
    // The division truncates, so 1500 ms reads as 1 second.
    return TimeUnit.MILLISECONDS.toSeconds(validityMillis);
  }

  public long getValidityMillis() {
    return validityMillis;
  }

  private static String hash(String secret) {
    try {
      // The 32-byte digest becomes 44 padded Base64 characters. Equal secrets always give equal
      // strings, which is what getToken compares.
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
      return Base64.getEncoder().encodeToString(digest);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

}
