/*
 * Finds a reachable proxy for a URL through proxy-vole's default ProxySearch and mirrors it into
 * the JVM's HTTP and HTTPS proxy system properties. getProxyForUrl keeps only candidates with an
 * InetSocketAddress and returns the first one whose port accepts a TCP connection within the
 * timeout. configureProxySystemProperties writes host and port only when they differ from the
 * current HTTP values. When no proxy is reachable, it clears all four properties if both HTTP
 * values were set. These system properties are JVM-wide shared state, and
 * configureProxySystemProperties is synchronized so its reads and writes do not interleave.
 */
package com.dranobex.download.client.handler;

import com.dranobex.download.client.support.ApplicationConstants;

import com.github.markusbernhardt.proxy.ProxySearch;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ProxyHandler {
	private final Logger logger = LoggerFactory.getLogger(ProxyHandler.class);
	/**
	 * Connect timeout in milliseconds for each reachability probe.
	 */
	private static final int PROXY_TIMEOUT = 10000;

	private ProxySearch proxySearch;

	public ProxyHandler() {
		proxySearch = ProxySearch.getDefaultProxySearch();

		if (logger.isDebugEnabled()) {
			logger.debug("Is running with headless flag: {}", GraphicsEnvironment.isHeadless());
			logger.debug(proxySearch.toString());
		}
	}

	public synchronized void configureProxySystemProperties(String url) {
		// Candidates are probed while the lock is held, so a call can block for up to ten seconds
		// per unreachable candidate.
		Proxy proxy = getProxyForUrl(url);
		String currentProxyHostName = System.getProperty(ApplicationConstants.PROPERTY_PROXY_HOST_HTTP);
		String currentProxyPort = System.getProperty(ApplicationConstants.PROPERTY_PROXY_PORT_HTTP);

		if (proxy != null) {
			logger.debug("Found a proxy");
			// The cast holds because getProxyForUrl only returns proxies with an
			// InetSocketAddress.
			InetSocketAddress proxyAddress = (InetSocketAddress) proxy.address();
			String newProxyHostName = proxyAddress.getHostName();
			String newProxyPort = Integer.toString(proxyAddress.getPort());

			// Only the HTTP values are compared, since this method writes the HTTPS values
			// together with them.
			if (!newProxyHostName.equals(currentProxyHostName) || !newProxyPort.equals(currentProxyPort)) {
				logger.info("Set: {}", proxy.type());
				System.setProperty(ApplicationConstants.PROPERTY_PROXY_HOST_HTTP, newProxyHostName);
				System.setProperty(ApplicationConstants.PROPERTY_PROXY_PORT_HTTP, newProxyPort);
				System.setProperty(ApplicationConstants.PROPERTY_PROXY_HOST_HTTPS, newProxyHostName);
				System.setProperty(ApplicationConstants.PROPERTY_PROXY_PORT_HTTPS, newProxyPort);
			}
		} else {
			logger.info("No valid proxy detected");
			// clear previously set proxy values from the system properties, since no
			// reachable proxy is available anymore
			if (!StringUtils.isBlank(currentProxyHostName) && !StringUtils.isBlank(currentProxyPort)) {
				logger.info("Emptying proxy settings, previous set values: {}:{}",
						currentProxyHostName, currentProxyPort);
				System.clearProperty(ApplicationConstants.PROPERTY_PROXY_HOST_HTTP);
				System.clearProperty(ApplicationConstants.PROPERTY_PROXY_PORT_HTTP);
				System.clearProperty(ApplicationConstants.PROPERTY_PROXY_HOST_HTTPS);
				System.clearProperty(ApplicationConstants.PROPERTY_PROXY_PORT_HTTPS);
			}
		}
	}

	public Proxy getProxyForUrl(String url) {
		Proxy reachableProxy = null;

		if (StringUtils.isNotBlank(url)) {
			ProxySelector proxySelector = proxySearch.getProxySelector();

			if (proxySelector != null) {
				// URI.create throws IllegalArgumentException for a malformed URL. Candidates are
				// probed in the selector's order, and the stream stops at the first reachable one.
				// DIRECT entries have no address and are skipped, so a DIRECT-only answer gives
				// null.
				reachableProxy = proxySelector.select(URI.create(url)).stream().filter(p -> {
					if (p.address() != null) {
						SocketAddress socketAddress = p.address();
						if (socketAddress instanceof InetSocketAddress) {
							InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
							if (isProxyReachable(inetSocketAddress)) {
								return true;
							}
						}
					}
					return false;
				}).findFirst().orElse(null);
			}
		}

		return reachableProxy;
	}

	private boolean isProxyReachable(InetSocketAddress inetSocketAddress) {
		boolean isReachable = false;

		try {
			// An unresolved address has no InetAddress and counts as unreachable. The proxy port
			// itself is probed, as many hosts block ICMP and the echo port.
			if (inetSocketAddress.getAddress() != null) {
				// The socket is closed at once; only a completed TCP connect counts as reachable.
				try (Socket socket = new Socket()) {
					socket.connect(inetSocketAddress, PROXY_TIMEOUT);
					isReachable = true;
				} catch (IOException e) {
					logger.debug("Proxy connection failed", e);
				}
			}

			if (isReachable) {
				logger.info("Proxy {}:{} is reachable", inetSocketAddress.getHostName(),
						inetSocketAddress.getPort());
			} else {
				logger.info("Proxy {}:{} is not reachable", inetSocketAddress.getHostName(),
						inetSocketAddress.getPort());
			}
		} catch (Exception e) {
			logger.error("Exception occurred while checking if proxy {}:{} is reachable",
					inetSocketAddress.getHostName(), inetSocketAddress.getPort());
		}

		return isReachable;
	}
}
