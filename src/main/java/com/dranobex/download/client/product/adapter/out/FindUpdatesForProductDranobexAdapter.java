/*
 * Fetches the updates the back office offers for one product. It builds the shared notification
 * request, POSTs it to the update endpoint, and keeps only updates whose client-condition scripts
 * pass for this device. It then converts each remaining update into a domain Update for the
 * product. Success is reported only for a 2xx response whose body has a non-null update list; any
 * exception yields success false with null updates.
 */
package com.dranobex.download.client.product.adapter.out;

import com.dranobex.download.client.common.application.port.out.SendPostRequestToBackofficePort;
import com.dranobex.download.client.common.application.service.AppSettingsService;
import com.dranobex.download.client.conditions.application.port.in.CheckClientConditionsUseCase;
import com.dranobex.download.client.product.adapter.dto.FindNotificationsForProductRequest;
import com.dranobex.download.client.product.adapter.dto.FindNotificationsForProductRequestBuilder;
import com.dranobex.download.client.product.adapter.dto.NotificationsResult;
import com.dranobex.download.client.product.application.port.out.FindNotificationsForProductPort;
import com.dranobex.download.client.product.domain.Product;
import com.dranobex.download.client.update.adapter.dto.FindUpdatesForProductResponse;
import com.dranobex.download.client.update.adapter.dto.DranobexBackofficeUpdateTransformer;
import com.dranobex.download.client.update.domain.Update;

import java.net.URI;
import java.util.Collection;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class FindUpdatesForProductDranobexAdapter implements FindNotificationsForProductPort {

  private static final Logger log = LoggerFactory.getLogger(FindUpdatesForProductDranobexAdapter.class);

  private SendPostRequestToBackofficePort backofficePort;
  private CheckClientConditionsUseCase clientConditionsPort;
  private DranobexBackofficeUpdateTransformer updateTransformer;
  private FindNotificationsForProductRequestBuilder findNotificationsForProductRequestBuilder;

  private URI endpoint;

  public FindUpdatesForProductDranobexAdapter(SendPostRequestToBackofficePort backofficePort,
                                            CheckClientConditionsUseCase clientConditionsPort,
                                            DranobexBackofficeUpdateTransformer updateTransformer,
                                            FindNotificationsForProductRequestBuilder findNotificationsForProductRequestBuilder,
                                            AppSettingsService appSettingsService) {
    this.backofficePort = backofficePort;
    this.clientConditionsPort = clientConditionsPort;
    this.updateTransformer = updateTransformer;
    this.findNotificationsForProductRequestBuilder = findNotificationsForProductRequestBuilder;

    // The endpoint joins the base API URL and the update path once at construction, so later
    // changes to these settings are not picked up by this bean.
    this.endpoint = URI.create(appSettingsService.getDranobexApiUrl() + appSettingsService.getUpdateDranobexApiEndpoint());
  }

  @Override
  public NotificationsResult findNotificationsForProduct(Product product) {
    Collection<Update> updates = null;
    boolean success = false;

    try {
      FindNotificationsForProductRequest request = findNotificationsForProductRequestBuilder.build(product);
      ResponseEntity<FindUpdatesForProductResponse> updateResponse =
          backofficePort.sendPostRequest(endpoint, request, FindUpdatesForProductResponse.class);

      // The null checks come first, so a missing response or status counts as failure instead of
      // throwing.
      var isSuccessfulResponse = updateResponse != null &&
                                 updateResponse.getStatusCode() != null
                                 && updateResponse.getStatusCode().is2xxSuccessful();

      // An empty update list still counts as success, with an empty collection; a missing body or
      // a null list counts as failure, with updates left null.
      success = isSuccessfulResponse && updateResponse.hasBody() &&
                updateResponse.getBody().updates() != null;

      if (success) {
        // Filtering runs before transformation, so updates rejected by the device conditions are
        // never transformed; if a condition check or transform throws, updates stays null and the
        // catch turns success back to false.
        updates = updateResponse.getBody()
                                .updates()
                                .stream()
                                .filter(u -> clientConditionsPort.isValidForDevice(u.clientConditionsScripts()))
                                .map(u -> updateTransformer.transform(u, product))
                                .collect(Collectors.toList());
      }
    } catch (Exception ex) {
      log.error("Error occured while trying to retrieve updates", ex);
      success = false;
    }

    // Messages are always null here; FindNotificationsForProductDranobexAdapter takes messages from
    // the message adapter instead.
    return new NotificationsResult(product.getProductCode(), updates, null, success, false);
  }

}
