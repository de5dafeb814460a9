/*
 * Decides whether traffic to the configured API host leaves through a mobile-type network adapter.
 * It opens a TCP socket to that host on port 443 and maps the socket's local address to a JDK
 * NetworkInterface. It then looks in oshi's adapter list for one that is up, has the same index,
 * and whose NDIS physical medium type is in MOBILE_IFTYPES. If a marker file exists the check is
 * skipped and true is returned. Connection failures are logged and yield false.
 */
package com.dranobex.download.client.common.application.service;

import com.dranobex.download.client.common.application.port.in.CheckMobileConnectionUseCase;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.net.SocketFactory;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import oshi.SystemInfo;
import oshi.hardware.NetworkIF;

@Component
public class CheckMobileConnectionService implements CheckMobileConnectionUseCase {

    private final Logger logger = LoggerFactory.getLogger(CheckMobileConnectionService.class);

    /**
     * These are NDIS physical medium codes compared with oshi's getNdisPhysicalMediumType; any
     * code in MOBILE_IFTYPES counts as mobile.
     */
    private final int IFTYPE_WIRELESS_LAN = 1;
    private final int IFTYPE_WIRELESS_WAN = 8;
    private final int IFTYPE_WIMAX = 12;
    private final int[] MOBILE_IFTYPES = { IFTYPE_WIRELESS_LAN, IFTYPE_WIRELESS_WAN, IFTYPE_WIMAX };

    private SystemInfo systemInfo;
    private URI dranobexUrl;

    @Autowired
    public CheckMobileConnectionService(AppSettingsService appSettingsService) {
        // This constructor builds its own SystemInfo, while the two-argument constructor lets a
        // caller supply one.
        this(appSettingsService, new SystemInfo());
    }

    public CheckMobileConnectionService(AppSettingsService appSettingsService, SystemInfo systemInfo) {
        this.systemInfo = systemInfo;
        // Only the host part of this URI is used later. URI.create throws IllegalArgumentException
        // for a malformed setting, so construction fails in that case.
        this.dranobexUrl = URI.create(appSettingsService.getDranobexApiUrl());
    }

    @Override
    public boolean isConnectedViaMobile() {
        // When this file exists, the adapter check is skipped and a mobile connection is always
        // reported.
        if (Files.exists(Paths.get("C:\\Temp\\mockPdcMobileConnection.txt"))) {
            logger.debug("Mocking mobile connection");
            return true;
        }

        return checkNetworkAdapterTypeInUse();
    }

    private boolean checkNetworkAdapterTypeInUse() {
        boolean isConnectedViaMobile = false;
        // The socket is opened only to learn which local address the OS picks for the route to the
        // host, and try-with-resources closes it straight away. Port 443 is used whatever port the
        // URI names.
        try (Socket socket = SocketFactory.getDefault().createSocket(dranobexUrl.getHost(), 443)) {
            // getByInetAddress returns null when no interface has that address, and the null check
            // below turns that case into false.
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(socket.getLocalAddress());

            // Mobile only if that interface is up in oshi's list and its NDIS physical medium is in
            // MOBILE_IFTYPES; the index links the JDK and oshi views of it.
            isConnectedViaMobile = networkInterface != null &&
                    systemInfo.getHardware().getNetworkIFs().stream()
                            .filter(n -> n.getIfOperStatus() == NetworkIF.IfOperStatus.UP
                                    && n.getIndex() == networkInterface.getIndex())
                            .anyMatch(n -> ArrayUtils.contains(MOBILE_IFTYPES, n.getNdisPhysicalMediumType()));

        } catch (UnknownHostException uhe) {
            // A host that cannot be resolved is caught here before the general IOException
            // handler, and isConnectedViaMobile stays false.
            logger.error("Could not reach DRANOBEX backoffice: " + dranobexUrl);
        } catch (IOException e) {
            logger.error("Exception occured while trying to check for mobile connection", e);
        }

        if (isConnectedViaMobile)
            logger.debug("Connected via mobile");

        return isConnectedViaMobile;
    }

}
