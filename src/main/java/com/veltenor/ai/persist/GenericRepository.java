/*
 * Gives entity repositories find, list, save, delete, exists and count operations, each run in its
 * own transaction through withTransaction. Every operation except save joins its id or plain
 * filter with the predicate from addSubjectIdPredicate, restricting results to rows of one
 * subject. Subclasses pass the EntityManagerFactory and entity class through the generated
 * constructor and may override the predicate for entities without a subjectId attribute.
 */
package com.veltenor.ai.persist;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.EntityTransaction;
import jakarta.persistence.NoResultException;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaDelete;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public abstract class GenericRepository<T, ID extends Serializable> {

  private final EntityManagerFactory entityManagerFactory;
  /**
   * Sets the result type and root of every criteria query, so it must be the mapped class of T.
   */
  private final Class<T> entityClass;

  /**
   * Opens a fresh EntityManager per call, runs the operation between begin and commit, and closes
   * the manager through try-with-resources; on a RuntimeException it logs the message, rolls back
   * and rethrows so callers still see the failure.
   */
  protected <R> R withTransaction(Function<EntityManager, R> operation) {
    var em = entityManagerFactory.createEntityManager();
    var tx = em.getTransaction();
    try (em) {
      tx.begin();
      var result = operation.apply(em);
      tx.commit();
      return result;
    } catch (RuntimeException e) {
      log.error("Received error when executing DB transaction: {}", e.getMessage());
      // A failed commit may already have ended the transaction, so rollback is attempted only
      // while it is still active.
      if (tx.isActive()) {
        tx.rollback();
      }
      throw e;
    }
  }

  /**
   * Creates a subject_id predicate for a query.
   * This should be overridden if the queried entity does NOT have a subject_id member variable.
   *
   * @param builder  criteria builder
   * @param root     query root
   * @param subjectId  the subject ID to filter by
   * @param <E>      the entity type being queried (usually the same as T)
   * @return a predicate to filter query based on subject_id being equal to the given subjectId
   */
  protected <E> Predicate addSubjectIdPredicate(CriteriaBuilder builder, Root<E> root, UUID subjectId) {
    // root.get throws IllegalArgumentException when the entity has no subjectId attribute, which
    // is why such entities need an override.
    return builder.equal(root.get("subjectId"), subjectId);
  }

  /**
   * Returns the entity only when both id and subject match; no match turns NoResultException into
   * empty, while two matches would throw NonUniqueResultException and roll back.
   */
  public Optional<T> findById(UUID subjectId, ID id) {
    return withTransaction(em -> {
      CriteriaBuilder cb = em.getCriteriaBuilder();
      CriteriaQuery<T> query = cb.createQuery(entityClass);
      Root<T> root = query.from(entityClass);
      Predicate idPredicate = cb.equal(root.get("id"), id);
      Predicate subjectIdPredicate = addSubjectIdPredicate(cb, root, subjectId);
      query.select(root).where(cb.and(idPredicate, subjectIdPredicate));
      try {
        return Optional.of(em.createQuery(query).getSingleResult());
      } catch (NoResultException e) {
        return Optional.empty();
      }
    });
  }

  /**
   * An unknown subject yields an empty list, not null.
   */
  public List<T> findAll(UUID subjectId) {
    return withTransaction(em -> {
      CriteriaBuilder cb = em.getCriteriaBuilder();
      CriteriaQuery<T> query = cb.createQuery(entityClass);
      Root<T> root = query.from(entityClass);
      query.select(root).where(addSubjectIdPredicate(cb, root, subjectId));
      return em.createQuery(query).getResultList();
    });
  }

  /**
   * merge inserts or updates and returns the managed copy rather than the argument; flush sends
   * the SQL inside the transaction so constraint errors surface here and trigger rollback.
   */
  public T save(T entity) {
    return withTransaction(em -> {
      var mergedEntity = em.merge(entity);
      em.flush();
      return mergedEntity;
    });
  }

  public boolean deleteById(UUID subjectId, ID id) {
    return withTransaction(em -> {
      CriteriaBuilder cb = em.getCriteriaBuilder();
      CriteriaDelete<T> delete = cb.createCriteriaDelete(entityClass);
      Root<T> root = delete.from(entityClass);
      delete.where(
          cb.and(
              cb.equal(root.get("id"), id),
              addSubjectIdPredicate(cb, root, subjectId)
          )
      );
      // The bulk delete skips the persistence context; true means at least one row with this id
      // and subject was removed.
      return em.createQuery(delete).executeUpdate() > 0;
    });
  }

  public boolean existsById(UUID subjectId, ID id) {
    return withTransaction(em -> {
      CriteriaBuilder cb = em.getCriteriaBuilder();
      CriteriaQuery<Long> query = cb.createQuery(Long.class);
      Root<T> root = query.from(entityClass);
      Predicate idPredicate = cb.equal(root.get("id"), id);
      Predicate subjectIdPredicate = addSubjectIdPredicate(cb, root, subjectId);
      query.select(cb.count(root)).where(cb.and(idPredicate, subjectIdPredicate));
      // Counting avoids loading the entity; any count above zero, such as 1, gives true.
      return em.createQuery(query).getSingleResult() > 0;
    });
  }

  /**
   * Returns how many rows belong to the subject, 0 when there are none.
   */
  public long count(UUID subjectId) {
    return withTransaction(em -> {
      CriteriaBuilder cb = em.getCriteriaBuilder();
      CriteriaQuery<Long> query = cb.createQuery(Long.class);
      Root<T> root = query.from(entityClass);
      query.select(cb.count(root)).where(addSubjectIdPredicate(cb, root, subjectId));
      return em.createQuery(query).getSingleResult();
    });
  }

}
