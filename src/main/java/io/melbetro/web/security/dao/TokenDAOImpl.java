/*
 * Maps the token operations onto JPA calls. Each call fetches the entity manager from the
 * container's service, so every method uses whichever manager that service gives at that moment.
 * Reads run outside any transaction. Every write goes through inTransaction, which either joins
 * the open transaction or begins, commits and, on failure, rolls back its own. The bulk deletes
 * load the matching rows through named queries declared on TokenEntity and remove them one by one.
 */
package io.melbetro.web.security.dao;

import io.melbetro.web.security.entity.TokenEntity;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityTransaction;

import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.container.ExoContainerContext;

/**
 * The tokens' rows, through the entity manager of the current container's
 * {@link EntityManagerService}. A write joins the caller's transaction when one is open, and
 * otherwise runs in its own.
 */
public class TokenDAOImpl implements TokenDAO {

  @Override
  public TokenEntity create(TokenEntity entity) {
    return inTransaction(entityManager -> {
      entityManager.persist(entity);
      return entity;
    });
  }

  @Override
  public TokenEntity find(String tokenId) {
    return entityManager().find(TokenEntity.class, tokenId);
  }

  @Override
  public List<TokenEntity> findByUsername(String username) {
    return entityManager().createNamedQuery("PortalToken.findByUsername", TokenEntity.class)
                          .setParameter("username", username)
                          .getResultList();
  }

  @Override
  public void delete(TokenEntity entity) {
    inTransaction(entityManager -> {
      // Reloads the row by id, so an entity passed in from outside this manager can still be
      // removed. A row that is already gone is skipped and null is returned, with nothing thrown.
      TokenEntity stored = entityManager.find(TokenEntity.class, entity.getTokenId());
      if (stored != null) {
        entityManager.remove(stored);
      }
      return stored;
    });
  }

  @Override
  public int deleteTokensByUsernameAndType(String username, String tokenType) {
    return inTransaction(entityManager -> remove(entityManager,
                                                 entityManager.createNamedQuery("PortalToken.findByUsernameAndType",
                                                                                TokenEntity.class)
                                                              .setParameter("username", username)
                                                              .setParameter("tokenType", tokenType)
                                                              .getResultList()));
  }

  @Override
  public int deleteExpired() {
    // Selects rows whose expiration time is strictly before the current moment, so a row expiring
    // exactly now is kept until the next call.
    return inTransaction(entityManager -> remove(entityManager,
                                                 entityManager.createNamedQuery("PortalToken.findExpired", TokenEntity.class)
                                                              .setParameter("now", new Date())
                                                              .getResultList()));
  }

  /**
   * Removes each loaded row and returns the list size as the count. An empty result deletes
   * nothing and returns 0.
   */
  private static int remove(EntityManager entityManager, List<TokenEntity> entities) {
    entities.forEach(entityManager::remove);
    return entities.size();
  }

  private EntityManager entityManager() {
    return ExoContainerContext.getService(EntityManagerService.class).getEntityManager();
  }

  private <R> R inTransaction(Function<EntityManager, R> work) {
    EntityManager entityManager = entityManager();
    EntityTransaction transaction = entityManager.getTransaction();
    // A caller's open transaction owns the commit, so the work only joins it. Any failure
    // propagates to the caller without a rollback here.
    if (transaction.isActive()) {
      return work.apply(entityManager);
    }
    transaction.begin();
    try {
      R result = work.apply(entityManager);
      transaction.commit();
      return result;
    } finally {
      // The transaction is still active here only when the work or the commit threw, so the one
      // begun above is rolled back before the exception leaves.
      if (transaction.isActive()) {
        transaction.rollback();
      }
    }
  }

}
