/*
 * Answers the internet-connectivity use case by handing the whole check to the injected
 * NetworkListManagerWrapper.
 */
package com.dranobex.download.client.common.application.service;

import com.dranobex.download.client.common.application.port.in.CheckInternetConnectionUseCase;
import com.dranobex.download.client.common.jna.wrappers.NetworkListManagerWrapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CheckInternetConnectionService implements CheckInternetConnectionUseCase {

    private NetworkListManagerWrapper networkListManagerWrapper;

    @Autowired
    public CheckInternetConnectionService(NetworkListManagerWrapper networkListManagerWrapper) {
        this.networkListManagerWrapper = networkListManagerWrapper;
    }


    @Override
    public boolean hasInternetConnection() {
        // Nothing is cached here, so each call gets whatever isConnectedToInternet reports at that
        // moment.
        return networkListManagerWrapper.isConnectedToInternet();
    }

}
