/*
 * Fetches the messages the back office holds for one product. It builds the shared notification
 * request, POSTs it to the message endpoint, and keeps only messages whose client-condition
 * scripts pass for this device. It then converts each remaining message into a domain Message for
 * the product. Success is reported only for a 2xx response whose body has a non-null message list;
 * any exception yields success false with null messages.
 */
package com.dranobex.download.client.product.adapter.out;

import com.dranobex.download.client.common.application.port.out.SendPostRequestToBackofficePort;
import com.dranobex.download.client.common.application.service.AppSettingsService;
import com.dranobex.download.client.conditions.application.port.in.CheckClientConditionsUseCase;
import com.dranobex.download.client.message.adapter.dto.FindMessagesForProductResponse;
import com.dranobex.download.client.message.adapter.dto.DranobexBackofficeMessageTransformer;
import com.dranobex.download.client.message.domain.Message;
import com.dranobex.download.client.product.adapter.dto.FindNotificationsForProductRequest;
import com.dranobex.download.client.product.adapter.dto.FindNotificationsForProductRequestBuilder;
import com.dranobex.download.client.product.adapter.dto.NotificationsResult;
import com.dranobex.download.client.product.application.port.out.FindNotificationsForProductPort;
import com.dranobex.download.client.product.domain.Product;

import java.net.URI;
import java.util.Collection;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class FindMessagesForProductDranobexAdapter implements FindNotificationsForProductPort {

  private static final Logger log = LoggerFactory.getLogger(FindMessagesForProductDranobexAdapter.class);

  private SendPostRequestToBackofficePort backofficePort;
  private CheckClientConditionsUseCase clientConditionsPort;
  private DranobexBackofficeMessageTransformer messageTransformer;
  private FindNotificationsForProductRequestBuilder findNotificationsForProductRequestBuilder;

  private URI endpoint;

  public FindMessagesForProductDranobexAdapter(SendPostRequestToBackofficePort backofficePort,
                                             CheckClientConditionsUseCase clientConditionsPort,
                                             DranobexBackofficeMessageTransformer messageTransformer,
                                             FindNotificationsForProductRequestBuilder findNotificationsForProductRequestBuilder,
                                             AppSettingsService appSettingsService) {
    this.backofficePort = backofficePort;
    this.clientConditionsPort = clientConditionsPort;
    this.messageTransformer = messageTransformer;
    this.findNotificationsForProductRequestBuilder = findNotificationsForProductRequestBuilder;

    // The endpoint joins the base API URL and the message path once at construction, so later
    // changes to these settings are not picked up by this bean.
    this.endpoint = URI.create(appSettingsService.getDranobexApiUrl() + appSettingsService.getMessageDranobexApiEndpoint());
  }

  @Override
  public NotificationsResult findNotificationsForProduct(Product product) {
    Collection<Message> messages = null;
    boolean success = false;

    try {
      FindNotificationsForProductRequest request = findNotificationsForProductRequestBuilder.build(product);
      ResponseEntity<FindMessagesForProductResponse> messageResponse =
          backofficePort.sendPostRequest(endpoint, request, FindMessagesForProductResponse.class);

      // The null checks come first, so a missing response or status counts as failure instead of
      // throwing.
      var isSuccessfulResponse = messageResponse != null &&
                                 messageResponse.getStatusCode() != null
                                 && messageResponse.getStatusCode().is2xxSuccessful();

      // An empty message list still counts as success, with an empty collection; a missing body or
      // a null list counts as failure, with messages left null.
      success = isSuccessfulResponse && messageResponse.hasBody() &&
                messageResponse.getBody().messages() != null;


      if (success) {
        // Filtering runs before transformation, so messages rejected by the device conditions are
        // never transformed; if a condition check or transform throws, messages stays null and the
        // catch turns success back to false.
        messages = messageResponse.getBody().messages()
                                  .stream()
                                  .filter(m -> clientConditionsPort.isValidForDevice(m.clientConditionsScripts()))
                                  .map(m -> messageTransformer.transform(m, product))
                                  .collect(Collectors.toList());
      }
    } catch (Exception ex) {
      log.error("Error occured while trying to retrieve messages", ex);
      success = false;
    }

    // Updates are always null here; FindNotificationsForProductDranobexAdapter takes updates from
    // the update adapter instead.
    return new NotificationsResult(product.getProductCode(), null, messages, success, false);
  }

}
