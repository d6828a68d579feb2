/*
 * Checks GenericRepository's subject-scoped reads, counts and deletes, and its transaction
 * wrapper, through a one-entity subclass on an in-memory H2 database that is dropped and recreated
 * at startup. Each call takes a subject UUID and sees only that subject's rows. Both tests share
 * one factory and repository; the second compares against a count it takes first.
 */
package com.veltenor.ai.persist;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Persistence;
import jakarta.persistence.PersistenceConfiguration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A subclass of GenericRepository for a small entity, on an in-memory H2 database.
 */
class GenericRepositoryTest {

  /**
   * Minimal entity: a generated id, a subject that may not be null and free text.
   */
  @Entity
  public static class Note {
    @Id
    @GeneratedValue
    Long id;
    @Column(nullable = false)
    UUID subjectId;
    String text;

    /**
     * JPA needs a no-argument constructor to build entities it loads.
     */
    protected Note() { }

    Note(UUID subjectId, String text) {
      this.subjectId = subjectId;
      this.text = text;
    }
  }

  /**
   * The subclass only names the entity class; all the behavior under test comes from
   * GenericRepository.
   */
  static class NoteRepository extends GenericRepository<Note, Long> {
    NoteRepository(EntityManagerFactory entityManagerFactory) {
      super(entityManagerFactory, Note.class);
    }
  }

  static final UUID ALICE = UUID.randomUUID();
  static final UUID BOB = UUID.randomUUID();

  static EntityManagerFactory factory;
  static NoteRepository repository;

  @BeforeAll
  static void start() {
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so rows
    // survive from one transaction to the next until the JVM exits.
    factory = Persistence.createEntityManagerFactory(new PersistenceConfiguration("notes")
        .managedClass(Note.class)
        .property(PersistenceConfiguration.JDBC_URL, "jdbc:h2:mem:notes;DB_CLOSE_DELAY=-1")
        .property(PersistenceConfiguration.SCHEMAGEN_DATABASE_ACTION, "drop-and-create"));
    repository = new NoteRepository(factory);
  }

  @AfterAll
  static void stop() {
    factory.close();
  }

  @Test
  void everyCallIsScopedBySubject() {
    var draft = new Note(ALICE, "first");
    Note first = repository.save(draft);
    // save returns an object other than the one passed in, and the generated id is on that
    // returned object.
    assertNotSame(draft, first);
    assertNotNull(first.id);
    Note second = repository.save(new Note(ALICE, "second"));
    Note bobs = repository.save(new Note(BOB, "bob's"));

    assertEquals("first", repository.findById(ALICE, first.id).orElseThrow().text);
    // An id that belongs to another subject reads as absent.
    assertTrue(repository.findById(BOB, first.id).isEmpty());
    assertEquals(List.of("first", "second"), repository.findAll(ALICE).stream().map(n -> n.text).sorted().toList());
    assertEquals(2, repository.count(ALICE));
    assertEquals(1, repository.count(BOB));
    assertTrue(repository.existsById(BOB, bobs.id));
    assertFalse(repository.existsById(BOB, second.id));

    // Deleting another subject's note returns false and leaves the note in place.
    assertFalse(repository.deleteById(BOB, second.id));
    assertTrue(repository.existsById(ALICE, second.id));
    assertTrue(repository.deleteById(ALICE, second.id));
    assertFalse(repository.existsById(ALICE, second.id));
    // A subject with no rows counts 0.
    assertEquals(0, repository.count(UUID.randomUUID()));
  }

  @Test
  void aFailingOperationIsRolledBackAndRethrown() {
    long before = repository.count(ALICE);
    var failure = new IllegalStateException("failed after the write");

    // withTransaction hands over an EntityManager; the flush writes the row before the throw, so
    // the count check proves that a written row was rolled back.
    var thrown = assertThrows(IllegalStateException.class, () -> repository.withTransaction(em -> {
      em.persist(new Note(ALICE, "never kept"));
      em.flush();
      throw failure;
    }));

    // The same exception object is rethrown, not wrapped.
    assertSame(failure, thrown);
    assertEquals(before, repository.count(ALICE));
    // A null subject breaks the non-null column, so save fails; only RuntimeException is required,
    // not a specific type.
    assertThrows(RuntimeException.class, () -> repository.save(new Note(null, "no subject")));
  }
}
