/*
 * Serves as the entry point for fetching notifications for a product. It checks internet
 * connectivity and, only when online, forwards to the delegate port and logs a summary of what
 * came back. When offline it contacts nothing and returns null, so callers must handle a null
 * result.
 */
package com.dranobex.download.client.product.adapter.out;

import com.dranobex.download.client.common.application.port.in.CheckInternetConnectionUseCase;
import com.dranobex.download.client.product.adapter.dto.NotificationsResult;
import com.dranobex.download.client.product.application.port.out.FindNotificationsForProductPort;
import com.dranobex.download.client.product.domain.Product;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FindAllNotificationsForProductAdapter implements FindNotificationsForProductPort {

  private static final Logger logger = LoggerFactory.getLogger(FindAllNotificationsForProductAdapter.class);

  private FindNotificationsForProductPort findNotificationsForProductDranobexAdapter;

  private CheckInternetConnectionUseCase checkInternetConnectionService;

  /**
   * Several beans implement this port, so Spring picks the delegate by matching the parameter name
   * to a bean name; renaming the parameter can change or break the wiring.
   */
  @Autowired
  public FindAllNotificationsForProductAdapter(FindNotificationsForProductPort findNotificationsForProductDranobexAdapter,
                                               CheckInternetConnectionUseCase checkInternetConnectionService) {
    this.findNotificationsForProductDranobexAdapter = findNotificationsForProductDranobexAdapter;
    this.checkInternetConnectionService = checkInternetConnectionService;
  }

  @Override
  public NotificationsResult findNotificationsForProduct(Product product) {
    NotificationsResult result = null;
    if (checkInternetConnectionService.hasInternetConnection()) {
      result = findNotificationsForProductDranobexAdapter.findNotificationsForProduct(product);
      // The summary is logged only after an online call; the offline path logs nothing.
      logResult(result, "DRANOBEX");
    }

    return result;
  }

  private void logResult(NotificationsResult result, String backoffice) {
    logger.info("{} back-office result - updates: {}, messages: {}, success: {}, shouldIgnoreProduct: {}",
                backoffice,
                getNumberOfUpdates(result),
                getNumberOfMessages(result),
                getSuccess(result),
                getShouldIgnoreProduct(result));
  }

  private int getNumberOfUpdates(NotificationsResult result) {
    // These helpers accept a null result or null collections and report 0 or false instead, so the
    // summary line is still logged when a back-office lookup failed.
    return result != null && result.updates() != null ? result.updates().size() : 0;
  }

  private int getNumberOfMessages(NotificationsResult result) {
    return result != null && result.messages() != null ? result.messages().size() : 0;
  }

  private boolean getSuccess(NotificationsResult result) {
    return result != null && result.success();
  }

  private boolean getShouldIgnoreProduct(NotificationsResult result) {
    return result != null && result.shouldIgnoreProduct();
  }
}
