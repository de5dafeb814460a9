/*
 * Spring Data JPA repository for Update entities keyed by UpdateId, with query methods derived
 * from their names plus explicit JPQL queries. Every method runs in a transaction because the
 * interface is annotated Transactional.
 */
package com.dranobex.download.client.update.application.port.out;

import com.dranobex.download.client.product.domain.NotificationSource;
import com.dranobex.download.client.update.domain.Status;
import com.dranobex.download.client.update.domain.Update;
import com.dranobex.download.client.update.domain.UpdateId;

import jakarta.transaction.Transactional;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Optional;

import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
@Transactional
public interface CrudUpdateRepository extends CrudRepository<Update, UpdateId> {

  /**
   * Answers whether at least one update has any of the given statuses, without loading the
   * matching updates.
   */
  boolean existsByStatusIn(final Collection<Status> pendingInstall);

  /**
   * Redeclared to return a Collection instead of the Iterable that CrudRepository declares.
   */
  @Override
  Collection<Update> findAll();

  Collection<Update> findAllByStatus(Status status);

  Collection<Update> findAllByStatusNot(Status status);

  /**
   * ProductProductCode navigates from the update's product to its productCode property; the
   * variants below add StatusNotIn and SourceIn filters over a collection of values.
   */
  Collection<Update> findAllByProductProductCode(String productCode);

  Collection<Update> findAllByProductProductCodeAndStatusNotIn(String productCode, Collection<Status> statuses);

  Collection<Update> findAllByProductProductCodeAndSourceIn(String productCode, Collection<NotificationSource> source);

  Optional<Update> findById(String id);

  Optional<Update> findByIdAndProductProductCode(String id, String productCode);

  /**
   * The underscore marks the boundary between the installationStatus property and its nested flag,
   * so the path is resolved without ambiguity.
   */
  Collection<Update> findAllByInstallationStatus_WasFirstDueDateExpiredMessageDisplayed(Boolean wasFirstDueDateExpiredMessageDisplayed);

  /**
   * Joins the additionalProperties map and keeps updates having one entry with the given key and
   * value; the caller's Sort orders the result.
   */
  @Query(value = "select u from Update u INNER JOIN u.additionalProperties as p where (KEY(p)) = :propertyName and (value(p)) = :propertyValue")
  Collection<Update> findAllByAdditionalPropertiesKeyAndValue(String propertyName, String propertyValue, Sort sort);

  /**
   * Writes only the profile data sync fields, so a status that another task saves meanwhile is
   * kept.
   */
  @Modifying
  @Query("UPDATE Update u SET u.profileDataServerSyncDate = :syncDate, u.shouldSendProfileData = false WHERE u.id = :id AND u.product.productCode = :productCode")
  int setProfileDataServerSyncDate(String productCode, String id, LocalDateTime syncDate);
}
