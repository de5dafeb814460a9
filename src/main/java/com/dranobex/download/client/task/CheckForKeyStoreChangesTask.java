/*
 * Reloads the key store through CertificateHandler only when keyStoreHasChanged reports a change,
 * so runs that find no change only write trace logs. Prototype scope gives each lookup from the
 * context its own instance.
 */
package com.dranobex.download.client.task;

import com.dranobex.download.client.handler.CertificateHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "prototype", proxyMode = ScopedProxyMode.NO)
public class CheckForKeyStoreChangesTask extends Task {

    private static final Logger log = LoggerFactory.getLogger(CheckForKeyStoreChangesTask.class);

    private CertificateHandler certificateHandler;

    @Autowired
    public CheckForKeyStoreChangesTask(CertificateHandler certificateHandler) {
        this.certificateHandler = certificateHandler;
    }

    @Override
    protected void execute() {
        log.trace("Running CheckForKeyStoreChangesTask");

        // Checking first avoids a reload on every run, and the info log marks only the runs where
        // a reload actually happened.
        if(certificateHandler.keyStoreHasChanged()) {
            certificateHandler.reloadKeyStore();
            log.info("KeyStore file was reloaded.");
        }

        log.trace("Finished CheckForKeyStoreChangesTask");
    }

}
