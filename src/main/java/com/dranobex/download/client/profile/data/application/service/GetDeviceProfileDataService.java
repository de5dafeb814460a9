/*
 * Collects hardware and Windows details for the device profile and caches them. The first call to
 * getDeviceProfileData fills a map through the OSHI hardware abstraction layer (processor,
 * computer system, memory) and through the Kernel32 wrapper (Windows architecture and build).
 * Later calls return the same map instance without reading the hardware again, because filling
 * only happens while the map is empty.
 */
package com.dranobex.download.client.profile.data.application.service;

import com.dranobex.download.client.common.jna.wrappers.Kernel32Wrapper;
import com.dranobex.download.client.profile.data.application.port.in.GetDeviceProfileDataUseCase;
import com.dranobex.download.client.profile.data.domain.ProfileDataConstants;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import oshi.SystemInfo;
import oshi.hardware.HardwareAbstractionLayer;

@Component
public class GetDeviceProfileDataService implements GetDeviceProfileDataUseCase {

	private static final Logger logger = LoggerFactory.getLogger(GetDeviceProfileDataService.class);

	private HardwareAbstractionLayer hal;
	private Kernel32Wrapper kernel32Wrapper;
	private Map<String, String> deviceProfileData;

	@Autowired
	public GetDeviceProfileDataService(Kernel32Wrapper kernel32Wrapper) {
		// The autowired constructor creates its own hardware layer from a new SystemInfo, while
		// the second constructor accepts a hardware layer from the caller and uses it instead.
		this(kernel32Wrapper, new SystemInfo().getHardware());
	}

	public GetDeviceProfileDataService(Kernel32Wrapper kernel32Wrapper, HardwareAbstractionLayer hal) {
		this.kernel32Wrapper = kernel32Wrapper;
		this.hal = hal;

		deviceProfileData = new HashMap<>();
	}

	@Override
	public Map<String, String> getDeviceProfileData() {
		// The empty check is the cache guard: once filled, the map is not rebuilt. The returned
		// map is the cached field itself, so a caller that modifies it changes what every later
		// caller receives.
		if (deviceProfileData.isEmpty()) {
			generateDeviceProfileData();
		}

		return deviceProfileData;
	}

	private void generateDeviceProfileData() {
		logger.info("Generating device profile data map");
		deviceProfileData.put(ProfileDataConstants.PROFILE_DATA_CPU_ARCHITECTURE, getCpuArch());
		deviceProfileData.put(ProfileDataConstants.PROFILE_DATA_CPU_VENDOR, getCpuVendor());
		deviceProfileData.put(ProfileDataConstants.PROFILE_DATA_CPU_MODEL, getCpuModel());
		deviceProfileData.put(ProfileDataConstants.PROFILE_DATA_CPU_NUMBER_OF_CORES, getCpuNrOfCores());
		deviceProfileData.put(ProfileDataConstants.PROFILE_DATA_DEVICE_MODEL, getDeviceModel());
		deviceProfileData.put(ProfileDataConstants.PROFILE_DATA_DEVICE_TOTAL_PHYSICAL_MEMORY, getDeviceTotalPhysicalMemory());
		deviceProfileData.put(ProfileDataConstants.PROFILE_DATA_DEVICE_BIOS_SERIAL_NUMBER, getBiosSerialNumber());
		deviceProfileData.put(ProfileDataConstants.PROFILE_DATA_WIN_ARCHITECTURE, getWinArch());
		deviceProfileData.put(ProfileDataConstants.PROFILE_DATA_WIN_BUILD, getWinBuild());
	}

	private String getCpuArch() {
		// isCpu64bit comes from the processor identifier, so this reports the CPU's capability,
		// separately from the Windows architecture that getWinArch reports.
		return hal.getProcessor().getProcessorIdentifier().isCpu64bit() ? ProfileDataConstants.CPU_ARCH_64_BIT : ProfileDataConstants.CPU_ARCH_32_BIT;
	}

	private String getCpuVendor() {
		String cpuVendor = hal.getProcessor().getProcessorIdentifier().getVendor();
		// Known vendor strings are mapped to short constants and any other vendor string passes
		// through unchanged; a switch on a null string would throw NullPointerException.
		return switch (cpuVendor) {
			case ProfileDataConstants.AMD_VENDOR -> ProfileDataConstants.AMD;
			case ProfileDataConstants.INTEL_VENDOR -> ProfileDataConstants.INTEL;
			default -> cpuVendor;
		};
	}

	private String getCpuModel() {
		return hal.getProcessor().getProcessorIdentifier().getName();
	}

	private String getCpuNrOfCores() {
		// Uses OSHI's physical processor count rather than the logical count, converted to a
		// decimal string, e.g. 4 becomes "4".
		return Integer.toString(hal.getProcessor().getPhysicalProcessorCount());
	}

	private String getDeviceModel() {
		return hal.getComputerSystem().getModel();
	}

	private String getDeviceTotalPhysicalMemory() {
		// OSHI reports total memory in bytes, so the value is a byte count as a decimal string,
		// e.g. 16 GiB gives "17179869184".
		return Long.toString(hal.getMemory().getTotal());
	}

	private String getBiosSerialNumber() {
		return hal.getComputerSystem().getSerialNumber();
	}

	private String getWinArch() {
		return kernel32Wrapper.is64BitWindows() ? ProfileDataConstants.OS_ARCH_64_BIT : ProfileDataConstants.OS_ARCH_32_BIT;
	}

	private String getWinBuild() {
		return kernel32Wrapper.getWindowsVersion(3);
	}
}
