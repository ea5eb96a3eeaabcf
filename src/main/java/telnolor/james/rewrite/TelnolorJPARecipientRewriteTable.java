/*
 * Stores recipient rewrite mappings as TygrysJPARecipientRewrite rows through the "Tygrys"
 * persistence unit, and at startup moves rows of the standard JPARecipientRewrite entity out of
 * the other factory into it. Writes go through executeInTransaction and reads through
 * executeWithoutTransaction. Each helper opens an EntityManager per call, turns
 * PersistenceException into RecipientRewriteTableException and closes the manager. mapAddress,
 * which AbstractRecipientRewriteTable uses while resolving, handles plus addressing first, then
 * user mappings, then domain mappings. Both factories must be injected before init runs, since
 * init reads through one and writes through the other.
 */
package telnolor.james.rewrite;

import com.google.common.base.Preconditions;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;
import javax.persistence.PersistenceUnit;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.james.backends.jpa.EntityManagerUtils;
import org.apache.james.core.Domain;
import org.apache.james.rrt.api.RecipientRewriteTable;
import org.apache.james.rrt.api.RecipientRewriteTableException;
import org.apache.james.rrt.jpa.model.JPARecipientRewrite;
import org.apache.james.rrt.lib.AbstractRecipientRewriteTable;
import org.apache.james.rrt.lib.Mapping;
import org.apache.james.rrt.lib.MappingSource;
import org.apache.james.rrt.lib.Mappings;
import org.apache.james.rrt.lib.MappingsImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelnolorJPARecipientRewriteTable extends AbstractRecipientRewriteTable {
    private static final Logger LOGGER = LoggerFactory.getLogger(TelnolorJPARecipientRewriteTable.class);
    private final Object MAPPING_LOCK = new Object();

    /**
     * Backs every read and write of this table's own rows.
     */
    private EntityManagerFactory entityManagerFactory;
    /**
     * Used only by init, as the source whose rows are moved.
     */
    private EntityManagerFactory globalEntityManagerFactory;

    @Inject
    @PersistenceUnit(unitName = "Tygrys")
    public void setEntityManagerFactory(@Named("Tygrys") EntityManagerFactory entityManagerFactory) {
        this.entityManagerFactory = entityManagerFactory;
    }

    @Inject
    @PersistenceUnit(unitName = "Global")
    public void setGlobalEntityManagerFactory( EntityManagerFactory entityManagerFactory) {
        this.globalEntityManagerFactory = entityManagerFactory;
    }

    // Moves mappings from the global store into this table and removes them from the global store
    @PostConstruct
    public final void init() throws Exception {
        EntityManager entityManager = globalEntityManagerFactory.createEntityManager();
        EntityTransaction transaction = entityManager.getTransaction();

        try {
            transaction.begin();
            CriteriaBuilder builder = globalEntityManagerFactory.getCriteriaBuilder();
            CriteriaQuery<JPARecipientRewrite> criteriaQuery = builder.createQuery(JPARecipientRewrite.class);
            criteriaQuery.from(JPARecipientRewrite.class);
            // Loads every row of the global table into memory inside the global transaction.
            List<JPARecipientRewrite> itemsToUpdate = entityManager.createQuery(criteriaQuery).getResultList();
            for (JPARecipientRewrite item : itemsToUpdate) {
                MappingSource mappingSource = MappingSource.fromUser(item.getUser(), item.getDomain());
                // The stored target string may hold several mappings; fromRawString splits it so
                // each one is added on its own.
                Mappings mappings = MappingsImpl.fromRawString(item.getTargetAddress());
                for (Mapping mapping : mappings) {
                    // addMapping runs and commits its own transaction on the Tygrys factory, so
                    // copied mappings stay even if the global commit later fails; a rerun then
                    // skips them because addMapping ignores duplicates. A
                    // RecipientRewriteTableException thrown here is not caught below and leaves
                    // the global transaction uncommitted.
                    addMapping(mappingSource, mapping);
                }
                // The removal takes effect only when the commit below succeeds.
                entityManager.remove(item);
            }
            transaction.commit();
        } catch (PersistenceException e) {
            LOGGER.debug("Failed to update mapping", e);
            // Commit itself may have failed and ended the transaction, so rollback runs only while
            // it is still active.
            if (transaction.isActive()) {
                transaction.rollback();
            }
            throw new RecipientRewriteTableException("Unable to update mapping", e);
        } finally {
            EntityManagerUtils.safelyClose(entityManager);
        }
    }

    @Override
    public void addMapping(MappingSource source, Mapping mapping) throws RecipientRewriteTableException {
        // The check and the insert share one transaction, so adding a source and mapping pair that
        // is already stored changes nothing.
        executeInTransaction(entityManager -> {
            if (!containsMapping(entityManager, source, mapping)) {
                insertMapping(entityManager, source, mapping);
            }
        });
    }

    private void executeInTransaction(Consumer<EntityManager> operation) throws RecipientRewriteTableException {
        EntityManager entityManager = entityManagerFactory.createEntityManager();
        EntityTransaction transaction = entityManager.getTransaction();
        try {
            transaction.begin();
            // Only PersistenceException takes the rollback path; other runtime exceptions from the
            // operation propagate, and the manager is still closed in finally.
            operation.accept(entityManager);
            transaction.commit();
        } catch (PersistenceException e) {
            LOGGER.debug("Failed to update mapping", e);
            if (transaction.isActive()) {
                transaction.rollback();
            }
            throw new RecipientRewriteTableException("Unable to update mapping", e);
        } finally {
            EntityManagerUtils.safelyClose(entityManager);
        }
    }

    private <T> T executeWithoutTransaction(Function<EntityManager, T> operation) throws RecipientRewriteTableException {
        EntityManager entityManager = entityManagerFactory.createEntityManager();
        try {
            // The result is returned after the manager closes, so an operation must finish reading
            // rows before it returns.
            return operation.apply(entityManager);
        } catch (PersistenceException e) {
            LOGGER.debug("Failed to get all mappings", e);
            throw new RecipientRewriteTableException("Error while retrieve mappings", e);
        } finally {
            EntityManagerUtils.safelyClose(entityManager);
        }
    }

    private void insertMapping(EntityManager entityManager, MappingSource source, Mapping mapping) {
        // One row per mapping, with the target kept as the mapping's string form, which
        // getEntities compares and getStoredMappings parses back.
        TygrysJPARecipientRewrite jpaRecipientRewrite = new TygrysJPARecipientRewrite(source.getFixedUser(), Domain.of(source.getFixedDomain()), mapping.asString());
        entityManager.persist(jpaRecipientRewrite);
    }

    private boolean containsMapping(EntityManager entityManager, MappingSource source, Mapping mapping) {
        return !getEntities(entityManager, source, mapping).isEmpty();
    }

    private void deleteMapping(EntityManager entityManager, MappingSource source, Mapping mapping) {
        List<TygrysJPARecipientRewrite> entries = getEntities(entityManager, source, mapping);
        for (TygrysJPARecipientRewrite entity : entries) {
            entityManager.remove(entity);
        }
    }

    private List<TygrysJPARecipientRewrite> getEntities(EntityManager entityManager, MappingSource source, Mapping mapping) {
        CriteriaBuilder builder = entityManagerFactory.getCriteriaBuilder();
        CriteriaQuery<TygrysJPARecipientRewrite> criteriaQuery = builder.createQuery(TygrysJPARecipientRewrite.class);
        Root<TygrysJPARecipientRewrite> itemRoot = criteriaQuery.from(TygrysJPARecipientRewrite.class);
        // All three columns must match exactly; deleteMapping removes every row returned, not just
        // the first.
        criteriaQuery.where(
                builder.equal(itemRoot.get("targetAddress"), mapping.asString()),
                builder.equal(itemRoot.get("user"), source.getFixedUser()),
                builder.equal(itemRoot.get("domain"), source.getFixedDomain()));
        return entityManager.createQuery(criteriaQuery).getResultList();
    }

    @Override
    public void removeMapping(MappingSource source, Mapping mapping) throws RecipientRewriteTableException {
        executeInTransaction(entityManager -> deleteMapping(entityManager, source, mapping));
    }

    @Override
    public Mappings getResolvedMappings(String user, Domain domain) throws RecipientRewriteTable.ErrorMappingException, RecipientRewriteTableException {
        return super.getResolvedMappings(user, domain);
    }

    @Override
    public Mappings getStoredMappings(MappingSource source) throws RecipientRewriteTableException {
        return executeWithoutTransaction(entityManager -> {
            CriteriaBuilder builder = entityManagerFactory.getCriteriaBuilder();
            CriteriaQuery<TygrysJPARecipientRewrite> criteriaQuery = builder.createQuery(TygrysJPARecipientRewrite.class);
            Root<TygrysJPARecipientRewrite> itemRoot = criteriaQuery.from(TygrysJPARecipientRewrite.class);
            // where ANDs all of its arguments, so rows must match both user and domain even though
            // builder.and wraps only the user predicate.
            criteriaQuery.where(builder.and(
                    builder.equal(itemRoot.get("user"), source.getFixedUser())), builder.equal(itemRoot.get("domain"), source.getFixedDomain())
            );
            // No matching rows give empty Mappings, which mapAddress treats as no stored mapping.
            return MappingsImpl.fromMappings(entityManager.createQuery(criteriaQuery).getResultList()
                    .stream()
                    .map(TygrysJPARecipientRewrite::getTargetAddress)
                    .map(Mapping::of));
        });
    }

    @Override
    public Map<MappingSource, Mappings> getAllMappings() throws RecipientRewriteTableException {
        return executeWithoutTransaction(entityManager -> {
            CriteriaBuilder builder = entityManagerFactory.getCriteriaBuilder();
            CriteriaQuery<TygrysJPARecipientRewrite> criteriaQuery = builder.createQuery(TygrysJPARecipientRewrite.class);
            criteriaQuery.from(TygrysJPARecipientRewrite.class);
            List<TygrysJPARecipientRewrite> virtualUsers = entityManager.createQuery(criteriaQuery).getResultList();
            // Rows are grouped by a source built from user and domain; for example, two rows for
            // bob at example.org become one key holding both mappings.
            Map<MappingSource, List<Mapping>> groupedMappings = virtualUsers.stream()
                    .collect(Collectors.groupingBy(
                            entity -> MappingSource.fromUser(entity.getUser(), entity.getDomain()),
                            Collectors.mapping(entity -> Mapping.of(entity.getTargetAddress()),  Collectors.toList())
                    ));
            return groupedMappings.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> MappingsImpl.fromMappings(e.getValue().stream())));
        });
    }

    @Override
    public Stream<MappingSource> listSources(Mapping mapping) throws RecipientRewriteTableException {
        // listSourcesSupportedType comes from the superclass; an unsupported mapping type fails
        // with IllegalArgumentException before any query runs.
        Preconditions.checkArgument(listSourcesSupportedType.contains(mapping.getType()),
                "Not supported mapping of type %s", mapping.getType());
        return executeWithoutTransaction(entityManager -> {
            CriteriaBuilder builder = entityManagerFactory.getCriteriaBuilder();
            CriteriaQuery<TygrysJPARecipientRewrite> criteriaQuery = builder.createQuery(TygrysJPARecipientRewrite.class);
            Root<TygrysJPARecipientRewrite> itemRoot = criteriaQuery.from(TygrysJPARecipientRewrite.class);
            criteriaQuery.where(builder.equal(itemRoot.get("targetAddress"), mapping.asString()));
            // distinct merges repeats when several rows of one source have the same target.
            return entityManager.createQuery(criteriaQuery).getResultList().stream()
                    .map(virtualUser -> MappingSource.fromUser(virtualUser.getUser(), virtualUser.getDomain()))
                    .distinct();
        });
    }

    @Override
    protected Mappings mapAddress(String user, Domain domain) throws RecipientRewriteTableException {
        // "user+tag" is mapped to "user@domain"
        if (user != null) {
            int idx = user.indexOf('+');
            // idx > 0 requires text before the '+', so "+news" (idx 0) or a name without '+' (idx
            // -1) falls through to the stored mappings.
            if (idx > 0) {
                String realUser = user.substring(0, idx);
                return MappingsImpl.builder().add(Mapping.address(realUser + "@" + domain.asString())).build();
            }
        }
        // User-specific mappings take priority; the domain-wide lookup runs only when the user has
        // none.
        Mappings userDomainMapping = getStoredMappings(MappingSource.fromUser(user, domain));
        if (userDomainMapping != null && !userDomainMapping.isEmpty()) {
            return userDomainMapping;
        }
        Mappings domainMapping = getStoredMappings(MappingSource.fromDomain(domain));
        if (domainMapping != null && !domainMapping.isEmpty()) {
            return domainMapping;
        }
        return MappingsImpl.empty();
    }


}
