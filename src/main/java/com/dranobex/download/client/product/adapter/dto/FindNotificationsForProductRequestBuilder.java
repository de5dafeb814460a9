/*
 * Assembles the request body for back-office notification lookups from a device description made
 * by the device builder and a one-element product list made by the product builder. The update
 * adapter and the message adapter each call build with the product they are querying.
 */
package com.dranobex.download.client.product.adapter.dto;

import com.dranobex.download.client.product.domain.Product;
import com.dranobex.download.client.profile.data.adapter.dto.DranobexBackofficeDevice;
import com.dranobex.download.client.profile.data.adapter.dto.DranobexBackofficeDeviceBuilder;

import java.util.Arrays;

import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class FindNotificationsForProductRequestBuilder {

  private DranobexBackofficeProductBuilder dranobexBackofficeProductBuilder;
  private DranobexBackofficeDeviceBuilder dranobexBackofficeDeviceBuilder;

  public FindNotificationsForProductRequestBuilder(DranobexBackofficeDeviceBuilder dranobexBackofficeDeviceBuilder,
                                                   DranobexBackofficeProductBuilder dranobexBackofficeProductBuilder) {
    this.dranobexBackofficeProductBuilder = dranobexBackofficeProductBuilder;
    this.dranobexBackofficeDeviceBuilder = dranobexBackofficeDeviceBuilder;
  }

  public FindNotificationsForProductRequest build(Product product) {
    // A null product fails fast here with IllegalArgumentException, before either builder runs;
    // both adapters catch it as a general exception.
    Assert.notNull(product, "Product cannot be null");

    DranobexBackofficeDevice dranobexBackofficeDevice = dranobexBackofficeDeviceBuilder.build();
    DranobexBackofficeProduct dranobexBackofficeProduct = dranobexBackofficeProductBuilder.build(product);
    // Arrays.asList gives a fixed-size list, so the request carries exactly this one product.
    return new FindNotificationsForProductRequest(dranobexBackofficeDevice, Arrays.asList(dranobexBackofficeProduct));
  }
}
