/*
 * Token storage that keeps rows through the DAO and keeps reads in a cache keyed by token id. Only
 * getToken fills the cache; createToken writes just the row. Every delete goes to the DAO first
 * and then registers a cache eviction through afterCompletion. That eviction runs at once when no
 * transaction is open, and otherwise runs when the open transaction ends, whatever its outcome.
 */
package io.melbetro.web.security.storage.cache;

import io.melbetro.web.security.dao.TokenDAO;
import io.melbetro.web.security.entity.TokenEntity;
import io.melbetro.web.security.model.TokenData;
import io.melbetro.web.security.storage.PortalTokenStorage;

import jakarta.persistence.EntityTransaction;
import jakarta.transaction.Synchronization;

import java.util.List;

import org.hibernate.Transaction;
import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.services.cache.CacheService;
import org.welvelix.services.cache.ExoCache;

/**
 * Keeps the tokens through a {@link TokenDAO}, and those read in the cache {@code portal.tokens}.
 * A delete evicts what it removed when the surrounding transaction completes, so that no read in
 * that transaction puts it back for good; outside a transaction it evicts at once.
 */
public class CachedPortalTokenStorage implements PortalTokenStorage {

  /**
   * Holds TokenData by token id. Entries are added only on a cache miss in getToken and removed
   * only by the deletes.
   */
  private final ExoCache<String, TokenData> tokenCache;

  private final TokenDAO                    tokenDAO;

  public CachedPortalTokenStorage(CacheService cacheService, TokenDAO tokenDAO) {
    this.tokenCache = cacheService.getCacheInstance("portal.tokens");
    this.tokenDAO = tokenDAO;
  }

  @Override
  public void createToken(TokenData token) {
    tokenDAO.create(new TokenEntity(token.getTokenId(),
                                    token.getHash(),
                                    token.getUsername(),
                                    token.getExpiration(),
                                    token.getTokenType()));
  }

  @Override
  public TokenData getToken(String tokenId) {
    // A miss falls through to the DAO. A missing row returns null without caching anything, so the
    // next read of the same id queries the store again.
    TokenData token = tokenCache.get(tokenId);
    if (token == null) {
      TokenEntity entity = tokenDAO.find(tokenId);
      if (entity != null) {
        token = new TokenData(entity.getTokenId(),
                              entity.getHash(),
                              entity.getUsername(),
                              entity.getExpirationTime(),
                              entity.getTokenType());
        tokenCache.put(tokenId, token);
      }
    }
    return token;
  }

  @Override
  public void deleteToken(String tokenId) {
    TokenEntity entity = tokenDAO.find(tokenId);
    if (entity != null) {
      tokenDAO.delete(entity);
      // Eviction is registered only when a row was found and deleted, and it removes just this id,
      // leaving every other entry.
      afterCompletion(() -> tokenCache.remove(tokenId));
    }
  }

  @Override
  public void deleteTokensByUsernameAndType(String username, String tokenType) {
    if (tokenDAO.deleteTokensByUsernameAndType(username, tokenType) > 0) {
      // The deleted ids are not known here, so the whole cache is cleared, and only when at least
      // one row was removed.
      afterCompletion(tokenCache::clear);
    }
  }

  /**
   * Evicts every token of the user, even when the store fails to delete some of them.
   */
  @Override
  public void deleteTokenOfUser(String username) {
    // The list is loaded up front, so the finally block below still knows every id even if a
    // delete fails partway.
    List<TokenEntity> tokens = tokenDAO.findByUsername(username);
    try {
      for (TokenEntity token : tokens) {
        tokenDAO.delete(token);
      }
    } finally {
      // Registers eviction of every listed id, including ids whose delete never ran because an
      // earlier delete threw.
      afterCompletion(() -> tokens.forEach(token -> tokenCache.remove(token.getTokenId())));
    }
  }

  @Override
  public void cleanExpired() {
    if (tokenDAO.deleteExpired() > 0) {
      afterCompletion(tokenCache::clear);
    }
  }

  private static void afterCompletion(Runnable eviction) {
    EntityTransaction transaction = ExoContainerContext.getService(EntityManagerService.class)
                                                       .getEntityManager()
                                                       .getTransaction();
    // With no open transaction, the DAO has already committed its own, so the eviction runs
    // immediately.
    if (!transaction.isActive()) {
      eviction.run();
      return;
    }
    ((Transaction) transaction).registerSynchronization(new Synchronization() {
      @Override
      public void beforeCompletion() {
        // nothing is evicted before the commit
      }

      @Override
      public void afterCompletion(int status) {
        // Runs for any completion status, commit or rollback. Either way these entries leave the
        // cache and the next read reloads them from the store.
        eviction.run();
      }
    });
  }

}
