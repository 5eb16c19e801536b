// Stand-in for the platform's EntityManagerService: JPA through Hibernate, on the unit "exo-pu".
package org.welvelix.commons.persistence.impl;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;

/**
 * Hands each thread its entity manager, until its request ends.
 */
public class EntityManagerService {

  private final EntityManagerFactory entityManagerFactory = Persistence.createEntityManagerFactory("exo-pu");

  private final ThreadLocal<EntityManager> entityManager = new ThreadLocal<>();

  public EntityManager getEntityManager() {
    if (entityManager.get() == null) {
      entityManager.set(entityManagerFactory.createEntityManager());
    }
    return entityManager.get();
  }

  /**
   * Closes the entity manager of the request.
   */
  public void endRequest() {
    EntityManager requestEntityManager = entityManager.get();
    entityManager.remove();
    if (requestEntityManager != null) {
      requestEntityManager.close();
    }
  }

}
