/*
 * Supplies a JSSE key manager factory whose only key manager is the Spring-managed
 * ReloadableX509KeyManager bean. The context is fixed at construction, and the bean is looked up
 * from it during either init call. Until init runs, the factory hands out no key managers.
 */
package com.dranobex.download.client.security;

import com.dranobex.download.client.support.SpringContext;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;

import org.springframework.context.ApplicationContext;

public class CustomKeyManagerFactorySpi extends KeyManagerFactorySpi {
  private ReloadableX509KeyManager reloadableX509KeyManager;
  private ApplicationContext context;

  /**
   * No-argument constructor, which the JCA uses when it instantiates an SPI class named in a
   * Provider entry, so the context has to come from the SpringContext singleton.
   */
  public CustomKeyManagerFactorySpi() {
    this.context = SpringContext.getInstance().getContext();
  }

  /**
   * A null context falls back to the same SpringContext singleton as the no-argument constructor.
   */
  public CustomKeyManagerFactorySpi(ApplicationContext context) {
    this.context = (context == null) ? SpringContext.getInstance().getContext() : context;
  }

  @Override
  protected KeyManager[] engineGetKeyManagers() {
    // Before either engineInit call the field is null, so an empty array is returned instead of an
    // array holding null.
    return (reloadableX509KeyManager != null) ? new KeyManager[] {reloadableX509KeyManager}
        : new KeyManager[0];
  }

  @Override
  protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
    // The parameters are ignored; the key material comes entirely from the bean's own key store
    // loading.
    this.reloadableX509KeyManager = context.getBean(ReloadableX509KeyManager.class);
  }

  @Override
  protected void engineInit(KeyStore ks, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
    // The key store and password passed in are ignored, as in the other init; both paths yield the
    // same singleton bean.
    this.reloadableX509KeyManager = context.getBean(ReloadableX509KeyManager.class);
  }
}
