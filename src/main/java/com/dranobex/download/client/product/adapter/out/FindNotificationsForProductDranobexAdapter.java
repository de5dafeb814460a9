/*
 * Merges the update lookup and the message lookup for one product into a single result. Updates
 * come from the update adapter and messages from the message adapter. shouldIgnoreProduct is
 * always false in the merged result.
 */
package com.dranobex.download.client.product.adapter.out;

import com.dranobex.download.client.product.adapter.dto.NotificationsResult;
import com.dranobex.download.client.product.application.port.out.FindNotificationsForProductPort;
import com.dranobex.download.client.product.domain.Product;

import org.springframework.stereotype.Component;

@Component
public class FindNotificationsForProductDranobexAdapter implements FindNotificationsForProductPort {

  private FindNotificationsForProductPort findUpdatesForProductDranobexAdapter;
  private FindNotificationsForProductPort findMessagesForProductDranobexAdapter;

  /**
   * Both parameters have the same port type, so Spring tells the two delegates apart by matching
   * each parameter name to a bean name; swapping or renaming them changes which adapter fills
   * which role.
   */
  public FindNotificationsForProductDranobexAdapter(FindNotificationsForProductPort findUpdatesForProductDranobexAdapter,
                                                  FindNotificationsForProductPort findMessagesForProductDranobexAdapter) {
    this.findUpdatesForProductDranobexAdapter = findUpdatesForProductDranobexAdapter;
    this.findMessagesForProductDranobexAdapter = findMessagesForProductDranobexAdapter;
  }

  @Override
  public NotificationsResult findNotificationsForProduct(Product product) {
      // Both calls run in sequence, updates first, and a failed update lookup does not stop the
      // message lookup.
      NotificationsResult updateResult = findUpdatesForProductDranobexAdapter.findNotificationsForProduct(product);
      NotificationsResult messageResult = findMessagesForProductDranobexAdapter.findNotificationsForProduct(product);
      // Success if either lookup succeeded: when updates fail and messages return a list, the
      // result has success true, updates null and that message list.
      boolean success = updateResult.success() || messageResult.success();

      return new NotificationsResult(product.getProductCode(),
                                     updateResult.updates(),
                                     messageResult.messages(),
                                     success,
                                     false);
  }
}
