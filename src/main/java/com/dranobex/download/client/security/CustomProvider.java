/*
 * Defines a JCA provider that maps the SunX509 KeyManagerFactory algorithm to
 * CustomKeyManagerFactorySpi. A KeyManagerFactory for SunX509 requested from this provider is
 * therefore built by that SPI, which returns the reloadable key manager bean.
 */
package com.dranobex.download.client.security;

import java.security.Provider;

import org.springframework.stereotype.Component;

@Component
public class CustomProvider extends Provider {

  public static final String NAME = "CustomProvider";
  public static final String VERSION = "1.0";
  public static final String INFO = "Custom provider";
  private static final long serialVersionUID = 1L;
  private static final String SUN_X509_KEY_MANAGER_FACTORY = "KeyManagerFactory.SunX509";
  private static final String CUSTOM_FACTORY_NAME =
      "com.dranobex.download.client.security.CustomKeyManagerFactorySpi";

  public CustomProvider() {
    super(NAME, VERSION, INFO);
    // The value is a class name, not an instance, so the JCA loads and instantiates the SPI by
    // reflection through its no-argument constructor.
    put(SUN_X509_KEY_MANAGER_FACTORY, CUSTOM_FACTORY_NAME);
  }

  /**
   * This override and the two below add no behaviour; each delegates straight to Provider.
   */
  @Override
  public Object get(Object key) {
    return super.get(key);
  }

  @Override
  public String getProperty(String key) {
    return super.getProperty(key);
  }

  @Override
  public synchronized Provider.Service getService(String type, String algorithm) {
    return super.getService(type, algorithm);
  }
}
