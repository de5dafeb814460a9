/*
 * Exposes two Spark routes: one registers a product from a JSON body, the other unregisters a
 * product whose bare code is the body, and each delegates to the matching use case. Each route
 * validates its input first, rejecting blank input and the configured custom-profile product code
 * with a 400. It then maps the use-case result to an HTTP status and text through SparkUtils. An
 * exception escaping these steps is logged and turned into a 500 whose text carries the exception
 * message.
 */
package com.dranobex.download.client.product.adapter.in;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dranobex.download.client.product.application.port.in.RegisterProductUseCase;
import com.dranobex.download.client.product.application.port.in.UnregisterProductUseCase;
import com.dranobex.download.client.product.domain.Product;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.support.ApplicationConstants;
import com.dranobex.download.client.support.SparkUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

import spark.Request;
import spark.Response;
import spark.Route;

@Component
public class ProductApi {
  public static final String FAILED_TO_REGISTER_PRODUCT = "Failed to register product.";
  public static final String PRODUCT_REGISTERED = "Product registered.";
  public static final String PRODUCT_UNREGISTERED = "Product unregistered.";
  public static final String INVALID_INPUT_DATA = "Invalid input data.";

  private static final Logger logger = LoggerFactory.getLogger(ProductApi.class);

  private ConfigurationService configurationService;
  private RegisterProductUseCase registerProductUseCase;
  private UnregisterProductUseCase unregisterProductUseCase;
  private String logId;

  @Autowired
  public ProductApi(ConfigurationService configurationService,
                    RegisterProductUseCase registerProductUseCase,
                    UnregisterProductUseCase unregisterProductUseCase) {
    this.configurationService = configurationService;
    this.registerProductUseCase = registerProductUseCase;
    this.unregisterProductUseCase = unregisterProductUseCase;
  }

  public Route registerProduct = (Request request, Response response) -> {
    try {
      // Puts logId under the TASK_ID key of the logging MDC before the first log call, so the
      // request log line already carries it.
      MDC.put(ApplicationConstants.TASK_ID, logId);

      String productJson = request.body();
      logger.info("Request to register product: {}", productJson);

      // tryToConvert returns null for blank or unparsable JSON, so malformed input ends up as a
      // 400 through isValid rather than in the 500 catch block.
      Product product = tryToConvert(productJson);
      if (!isValid(product)) {
        logger.info(INVALID_INPUT_DATA);
        return SparkUtils.respond(response, HttpStatus.BAD_REQUEST, INVALID_INPUT_DATA);
      }

      boolean success = registerProductUseCase.register(product);
      if (success) {
        logger.info(PRODUCT_REGISTERED);
        return SparkUtils.respond(response, HttpStatus.OK, PRODUCT_REGISTERED);
      } else {
        // A false result from the register use case is reported as a client error (400), whereas
        // the unregister route reports its false result as a 500.
        return SparkUtils.respond(response, HttpStatus.BAD_REQUEST, FAILED_TO_REGISTER_PRODUCT);
      }
    } catch (Exception ex) {
      logger.error("Failed to register product", ex);
      return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: " + ex.getMessage());
    }
  };

  public Route unregisterProduct = (Request request, Response response) -> {
    try {
      MDC.put(ApplicationConstants.TASK_ID, logId);

      // The body is taken as the bare product code, not JSON, so it is passed on without parsing.
      String productCode = request.body();
      logger.info("Request to unregister product: {}", productCode);

      if (!isValid(productCode)) {
        logger.info(INVALID_INPUT_DATA);
        return SparkUtils.respond(response, HttpStatus.BAD_REQUEST, INVALID_INPUT_DATA);
      }

      boolean success = unregisterProductUseCase.unregister(productCode, true);
      if (success) {
        logger.info(PRODUCT_UNREGISTERED);
        return SparkUtils.respond(response, HttpStatus.OK, PRODUCT_UNREGISTERED);
      } else {
        return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "Failed to unregister product.");
      }
    } catch (Exception ex) {
      logger.error("Failed to unregister product", ex);
      return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: " + ex.getMessage());
    }
  };

  private Product tryToConvert(String productJson) {
    Product product = null;

    try {
      if (StringUtils.isNotBlank(productJson)) {
        // A new ObjectMapper is made on each call, and any parse or mapping exception is logged
        // and swallowed, which leaves product null.
        ObjectMapper objectMapper = new ObjectMapper();
        product = objectMapper.readValue(productJson, Product.class);
      }
    } catch (Exception ex) {
      logger.error("Error to convert json to object.", ex);
    }

    return product;
  }

  private boolean isValid(Product product) {
    // Order matters: the null check comes first so product.isValid() is never called on null, and
    // the custom-code check runs last.
    return product != null && product.isValid() && !isCustomProduct(product.getProductCode());
  }

  private boolean isValid(String productCode) {
    return StringUtils.isNotBlank(productCode) && !isCustomProduct(productCode);
  }

  private boolean isCustomProduct(String productCode) {
    // The comparison ignores case, so with a configured code ABC a request for abc is rejected
    // too; each rejection from either route logs this error.
    boolean isCustomProduct = configurationService.getProductCodeCustomProfile().equalsIgnoreCase(productCode);
    if (isCustomProduct) {
      logger.error("Cannot register or unregister the internal product codes");
    }

    return isCustomProduct;
  }
}
