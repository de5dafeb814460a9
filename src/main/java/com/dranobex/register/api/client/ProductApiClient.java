/*
 * HTTP client for the product service API: ping sends a GET to the base URL, and register and
 * unregister POST to paths appended to it. Each method builds its own RestTemplate and reports
 * success only when the status is exactly 200 OK. With RestTemplate's default error handler, 4xx
 * and 5xx responses and connection failures surface as exceptions that callers must catch.
 */
package com.dranobex.register.api.client;

import com.dranobex.download.client.api.dto.SimpleResponse;
import com.dranobex.download.client.api.support.ApiConstants;
import com.dranobex.download.client.product.domain.Product;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class ProductApiClient {

    public boolean ping()  {

        RestTemplate restTemplate = new RestTemplate();

        RequestEntity<Void> request = RequestEntity.get(ApiConstants.API_BASE_URL).build();

        ResponseEntity<SimpleResponse> response = restTemplate.exchange(ApiConstants.API_BASE_URL, HttpMethod.GET,
                request, SimpleResponse.class);

        return response.getStatusCode() == HttpStatus.OK;
    }

    public boolean register(Product product) {

        RestTemplate restTemplate = new RestTemplate();

        HttpEntity<Product> request = new HttpEntity<Product>(product);
        String registerUrl = ApiConstants.API_BASE_URL + ApiConstants.PRODUCT_REGISTER;

        ResponseEntity<SimpleResponse> response = restTemplate.exchange(registerUrl, HttpMethod.POST, request, SimpleResponse.class);

        return response.getStatusCode() == HttpStatus.OK;
    }

    public boolean unregister(String productCode){

        RestTemplate restTemplate = new RestTemplate();

        // The body is the bare product code string, not a Product object as in register.
        HttpEntity<String> request = new HttpEntity<String>(productCode);
        String unregisterUrl = ApiConstants.API_BASE_URL + ApiConstants.PRODUCT_UNREGISTER;

        ResponseEntity<SimpleResponse> response = restTemplate.exchange(unregisterUrl, HttpMethod.POST, request, SimpleResponse.class);

        return response.getStatusCode() == HttpStatus.OK;
    }
}
