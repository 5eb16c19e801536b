/*
 * Integration tests that run a portal container and check how the PortalTokenStorage component
 * keeps the "portal.tokens" cache in step with deletions. setUp begins a request life cycle and
 * looks up the storage, that cache and the EntityManagerService, and tearDown removes the test
 * tokens and ends the life cycle. The tests expect a delete or clean that removes rows to clear
 * the whole cache, and one that removes nothing to keep it. They also expect deleteTokenOfUser to
 * evict only that user's tokens, eviction to happen at commit, and a failing DAO to still leave
 * the user's entries evicted.
 */
package io.melbetro.web.security.storage.cache;

import io.melbetro.web.security.dao.TokenDAO;
import io.melbetro.web.security.dao.TokenDAOImpl;
import io.melbetro.web.security.model.TokenData;
import io.melbetro.web.security.storage.PortalTokenStorage;

import jakarta.persistence.EntityTransaction;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.component.test.AbstractKernelTest;
import org.welvelix.component.test.ConfigurationUnit;
import org.welvelix.component.test.ConfiguredBy;
import org.welvelix.component.test.ContainerScope;
import org.welvelix.container.PortalContainer;
import org.welvelix.container.component.RequestLifeCycle;
import org.welvelix.services.cache.CacheService;
import org.welvelix.services.cache.ExoCache;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;

@ConfiguredBy({
  @ConfigurationUnit(scope = ContainerScope.PORTAL, path = "conf/exo.portal.component.security-configuration-local.xml"),
  @ConfigurationUnit(scope = ContainerScope.PORTAL, path = "conf/exo.portal.component.identity-configuration-local.xml")
})
public class TestCachedPortalTokenStorage extends AbstractKernelTest {

  // Type given to every token created here; tearDown deletes only tokens of this type, so other
  // rows of the same users are left in place.
  private static final String TOKEN_TYPE = "cache-test";

  // User whose tokens are removed with deleteTokenOfUser, kept apart from "jdoe" and "mary" so the
  // effect on the other user's cache entry can be checked.
  private static final String TOKEN_OWNER = "cache-test-owner";

  private PortalTokenStorage  storage;

  // Read directly by the assertions to tell whether an entry is cached or evicted, independently
  // of what getToken returns.
  private ExoCache<String, TokenData> cache;

  // Used to open a transaction spanning a delete and a put, and to clear the persistence context
  // before counting rows.
  private EntityManagerService entityManagerService;

  @Override
  public void setUp() throws Exception {
    PortalContainer container = getContainer();

    // Paired with RequestLifeCycle.end() in tearDown, so each test runs inside one request life
    // cycle.
    RequestLifeCycle.begin(container);

    storage = container.getComponentInstanceOfType(PortalTokenStorage.class);

    CacheService cacheService = container.getComponentInstanceOfType(CacheService.class);
    cache = cacheService.getCacheInstance("portal.tokens");

    entityManagerService = container.getComponentInstanceOfType(EntityManagerService.class);
  }

  @Override
  public void tearDown() throws Exception {
    // Cleans up every username the tests create tokens for, so rows from one test are not seen by
    // the next.
    storage.deleteTokensByUsernameAndType("jdoe", TOKEN_TYPE);
    storage.deleteTokensByUsernameAndType("mary", TOKEN_TYPE);
    storage.deleteTokensByUsernameAndType(TOKEN_OWNER, TOKEN_TYPE);
    RequestLifeCycle.end();
  }

  public void testDeleteOfTheTokensOfAUserClearsTheCache() throws Exception {
    createToken("jdoe-token", "jdoe");
    createToken("mary-token", "mary");
    // Confirms mary-token is cached after createToken read it back, so the null check after the
    // delete shows an eviction and not a plain miss.
    assertNotNull(cache.get("mary-token"));

    storage.deleteTokensByUsernameAndType("jdoe", TOKEN_TYPE);

    assertNull(storage.getToken("jdoe-token"));
    // Only jdoe's tokens were deleted, yet mary's entry is gone: the test expects a delete that
    // removes rows to clear the whole cache.
    assertNull(cache.get("mary-token"));
  }

  // No token of jdoe exists, so the delete removes no row, and the cached entry of another user is
  // expected to stay.
  public void testDeleteThatRemovesNoTokenKeepsTheCache() throws Exception {
    createToken("mary-token", "mary");

    storage.deleteTokensByUsernameAndType("jdoe", TOKEN_TYPE);

    assertNotNull(cache.get("mary-token"));
  }

  public void testDeleteOfAllTheTokensOfAUserEvictsThemOnly() throws Exception {
    createToken("owner-token", TOKEN_OWNER);
    createToken("mary-token", "mary");

    storage.deleteTokenOfUser(TOKEN_OWNER);

    assertNull(storage.getToken("owner-token"));
    assertNotNull(cache.get("mary-token"));
  }

  public void testCleanOfExpiredTokensClearsTheCache() throws Exception {
    // Expiry set one hour in the past (now minus 3,600,000 ms), so cleanExpired is bound to remove
    // this row.
    storage.createToken(new TokenData("jdoe-expired-token",
                                      "hash",
                                      "jdoe",
                                      new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1)),
                                      TOKEN_TYPE));
    createToken("mary-token", "mary");

    storage.cleanExpired();

    assertNull(storage.getToken("jdoe-expired-token"));
    // The cleanup removed a row, so the whole cache is expected to be cleared, including an
    // unexpired token of another user.
    assertNull(cache.get("mary-token"));
  }

  public void testCleanThatRemovesNoTokenKeepsTheCache() throws Exception {
    // Run before mary-token exists, so any expired rows already stored are gone and the second
    // call below removes nothing.
    storage.cleanExpired();

    createToken("mary-token", "mary");
    storage.cleanExpired();

    assertNotNull(cache.get("mary-token"));
  }

  // Eviction has to happen after the commit. Evicting at delete time would let the put below
  // survive.
  public void testTokenCachedAgainBeforeTheCommitIsEvictedAfterIt() throws Exception {
    createToken("jdoe-token", "jdoe");

    // Entry taken from the cache so the same object can be put back after the delete, inside the
    // transaction.
    TokenData token = cache.get("jdoe-token");

    // Within one transaction, delete the tokens of the user and put the
    // same token back into the cache before the commit.
    EntityTransaction transaction = entityManagerService.getEntityManager().getTransaction();
    transaction.begin();
    try {
      storage.deleteTokensByUsernameAndType("jdoe", TOKEN_TYPE);
      cache.put("jdoe-token", token);
    } finally {
      // Committed in finally so the transaction is closed even if the delete or the put throws.
      transaction.commit();
    }

    assertNull(cache.get("jdoe-token"));
  }

  public void testAFailedDeleteOfAllTheTokensOfAUserEvictsThemAll() throws Exception {
    // The real DAO is kept apart from the spy so the remaining rows can be counted and removed
    // without going through the failing delete.
    TokenDAOImpl impl = new TokenDAOImpl();

    // The spy lets the first delete through and throws on the second, so one of the owner's two
    // rows stays stored (checked below).
    TokenDAO failingDAO = Mockito.spy(impl);
    // Counts delete calls on the spy: the first reaches the real method, the second and any later
    // one throw.
    AtomicInteger deletes = new AtomicInteger();
    Mockito.doAnswer(invocation -> {
      if (deletes.incrementAndGet() > 1) {
        throw new IllegalStateException("store unavailable");
      }
      return invocation.callRealMethod();
    }).when(failingDAO).delete(ArgumentMatchers.any());

    // Built by hand around the spy rather than taken from the container; it gets the container's
    // CacheService, the same service the cache field was taken from.
    CachedPortalTokenStorage failingStorage = new CachedPortalTokenStorage(getContainer().getComponentInstanceOfType(CacheService.class),
                                                                           failingDAO);

    failingStorage.createToken(token("owner-token", TOKEN_OWNER));
    failingStorage.createToken(token("owner-second-token", TOKEN_OWNER));
    // Both rows are readable through the failing storage before the delete is attempted.
    assertNotNull(failingStorage.getToken("owner-token"));
    assertNotNull(failingStorage.getToken("owner-second-token"));

    try {
      try {
        failingStorage.deleteTokenOfUser(TOKEN_OWNER);
        fail("The failure of the store reaches the caller");
      } catch (IllegalStateException expected) {
        // the failure is reported to the caller
      }

      // The delete failed after removing one row, yet both entries of the owner are expected to be
      // evicted.
      assertNull(cache.get("owner-token"));
      assertNull(cache.get("owner-second-token"));

      // Detaches the entities already loaded so the count below reads what is actually stored.
      entityManagerService.getEntityManager().clear();
      // Two rows were created and only the first delete went through, so exactly one row remains.
      assertEquals(1, impl.findByUsername(TOKEN_OWNER).size());
    } finally {
      // Cleanup goes through the real DAO, since the spy would throw on any further delete.
      impl.deleteTokensByUsernameAndType(TOKEN_OWNER, TOKEN_TYPE);
    }
  }

  // Builds a token of the test type expiring one hour from now; unlike createToken it neither
  // stores nor reads back, so it can be used with failingStorage.
  private static TokenData token(String tokenId, String username) {
    return new TokenData(tokenId,
                         "hash",
                         username,
                         new Date(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1)),
                         TOKEN_TYPE);
  }

  // Stores the token through the container's storage with a one-hour expiry and asserts it can be
  // read back at once.
  private void createToken(String tokenId, String username) throws Exception {
    storage.createToken(new TokenData(tokenId,
                                      "hash",
                                      username,
                                      new Date(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1)),
                                      TOKEN_TYPE));
    assertNotNull(storage.getToken(tokenId));
  }

}
