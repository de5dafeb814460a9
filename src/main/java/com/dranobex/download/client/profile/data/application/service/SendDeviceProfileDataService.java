/*
 * Assembles the full device profile map and queues a task to upload it. sendDeviceProfileData
 * fills a fresh map in a fixed order: OS name, cached hardware data, connection type, time zone,
 * Davie profile data, component versions, custom DAO entries, the application version, region and
 * data-recovery entries. It then sets the map and the device adapter on a task taken from the
 * Spring context and queues that task on the task handler. The same flow runs when a
 * SendDeviceProfileDataEvent is published.
 */
package com.dranobex.download.client.profile.data.application.service;

import com.dranobex.download.client.common.application.port.in.CheckMobileConnectionUseCase;
import com.dranobex.download.client.common.application.service.AppSettingsService;
import com.dranobex.download.client.dao.CustomProfileDataDAO;
import com.dranobex.download.client.data.integrity.application.bean.DranobexEntityManagerFactoryBean;
import com.dranobex.download.client.event.SendDeviceProfileDataEvent;
import com.dranobex.download.client.handler.TaskHandler;
import com.dranobex.download.client.model.DavieProfileData;
import com.dranobex.download.client.model.DiagnosticContent;
import com.dranobex.download.client.profile.data.application.port.in.GetDeviceProfileDataUseCase;
import com.dranobex.download.client.profile.data.application.port.in.SendDeviceProfileDataUseCase;
import com.dranobex.download.client.profile.data.application.port.out.SendDeviceProfileDataPort;
import com.dranobex.download.client.profile.data.application.task.SendDeviceProfileDataTask;
import com.dranobex.download.client.profile.data.domain.ProfileDataConstants;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.support.RegistryUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class SendDeviceProfileDataService implements SendDeviceProfileDataUseCase {

	private static final Logger logger = LoggerFactory.getLogger(SendDeviceProfileDataService.class);

	private TaskHandler taskHandler;
	private ApplicationContext context;
	private ConfigurationService configurationService;
	private AppSettingsService appSettingsService;
	private RegistryUtil registryUtil;
	private GetDeviceProfileDataUseCase getDeviceProfileDataService;
	private CustomProfileDataDAO customProfileDataDAO;
	private DranobexEntityManagerFactoryBean dranobexEntityManagerFactoryBean;
	private SendDeviceProfileDataPort sendDeviceProfileDataDranobexAdapter;
	private CheckMobileConnectionUseCase checkMobileConnectionUseCase;

	@Autowired
	public SendDeviceProfileDataService(
			TaskHandler taskHandler,
			ApplicationContext context,
			ConfigurationService configurationService,
			AppSettingsService appSettingsService,
			RegistryUtil registryUtil,
			GetDeviceProfileDataUseCase getDeviceProfileDataService,
			CustomProfileDataDAO customProfileDataDAO,
			DranobexEntityManagerFactoryBean dranobexEntityManagerFactoryBean,
			SendDeviceProfileDataPort sendDeviceProfileDataDranobexAdapter,
			CheckMobileConnectionUseCase checkMobileConnectionUseCase
	) {
		this.taskHandler = taskHandler;
		this.context = context;
		this.configurationService = configurationService;
		this.appSettingsService = appSettingsService;
		this.registryUtil = registryUtil;
		this.getDeviceProfileDataService = getDeviceProfileDataService;
		this.customProfileDataDAO = customProfileDataDAO;
		this.dranobexEntityManagerFactoryBean = dranobexEntityManagerFactoryBean;
		this.sendDeviceProfileDataDranobexAdapter = sendDeviceProfileDataDranobexAdapter;
		this.checkMobileConnectionUseCase = checkMobileConnectionUseCase;
	}

	@Override
	public void sendDeviceProfileData() {
		// A new map is built on every call, and later steps use put and putAll, so a key written
		// by a later step replaces the same key from an earlier one.
		Map<String, String> deviceProfileData = new HashMap<>();
		addComputerProfileData(deviceProfileData);
		addDavieProfileData(deviceProfileData);
		addComponentsVersionProfileData(deviceProfileData);
		addAppSettingsToProfileData(deviceProfileData);
		addDomainDataRecoveryProfileData(deviceProfileData);

		scheduleSendDeviceProfileDataTask(deviceProfileData, sendDeviceProfileDataDranobexAdapter);
	}

	private void scheduleSendDeviceProfileDataTask(
			Map<String, String> deviceProfileData,
			SendDeviceProfileDataPort backofficeAdapter
	) {
		// The task comes from the Spring context and receives its data and port before it is
		// queued, so it is complete by the time the handler runs it.
		SendDeviceProfileDataTask sendDeviceProfileDataTask = context.getBean(SendDeviceProfileDataTask.class);
		sendDeviceProfileDataTask.setDeviceProfileData(deviceProfileData);
		sendDeviceProfileDataTask.setSendDeviceProfileDataPort(backofficeAdapter);

		taskHandler.queueTask(sendDeviceProfileDataTask);
		logger.debug("Queued task: SendDeviceProfileDataTask");
	}

	@EventListener
	public void when(SendDeviceProfileDataEvent sendDeviceProfileDataEvent) {
		// Exceptions from any data source or from queueing are logged and swallowed here, so the
		// event publisher is unaffected and no task is queued for that event.
		try {
			sendDeviceProfileData();
		} catch (Exception e) {
			logger.error("Failed to upload device profile data", e);
		}
	}

	private void addComputerProfileData(Map<String, String> deviceProfileData) {
		String winVersion = System.getProperty("os.name");
		deviceProfileData.put(ProfileDataConstants.PROFILE_DATA_WIN_VERSION, winVersion);
		deviceProfileData.putAll(getDeviceProfileDataService.getDeviceProfileData());
		// Connection type is binary: any connection not reported as mobile, whatever its kind, is
		// recorded under the Wi-Fi constant.
		deviceProfileData.put(ProfileDataConstants.PROFILE_DATA_INTERNET_TYPE, checkMobileConnectionUseCase.isConnectedViaMobile() ? ProfileDataConstants.PROFILE_DATA_INTERNET_TYPE_MOBILE : ProfileDataConstants.PROFILE_DATA_INTERNET_TYPE_WIFI);

		String timeZone = System.getProperty("user.timezone");
		deviceProfileData.put(ProfileDataConstants.PROFILE_DATA_TIME_ZONE, timeZone);
	}

	private void addDavieProfileData(Map<String, String> deviceProfileData) {
		DavieProfileData profileData = customProfileDataDAO.getDavieProfileData();
		// A null profile adds nothing, and each text field is added only when not blank; start
		// time is checked only for null, so an empty start time is still sent.
		if(profileData != null) {
			if(StringUtils.isNotBlank(profileData.getLicenseNumber())) {
				deviceProfileData.put(ProfileDataConstants.PROFILE_DATA_LICENSE_NUMBER, profileData.getLicenseNumber());
			}

			if(StringUtils.isNotBlank(profileData.getCompanyName())) {
				deviceProfileData.put(ProfileDataConstants.PROFILE_DATA_COMPANY_NAME, profileData.getCompanyName());
			}

			if(StringUtils.isNotBlank(profileData.getVCIConnectionType())) {
				deviceProfileData.put(ProfileDataConstants.PROFILE_DATA_VCI_CONNECTION, profileData.getVCIConnectionType());
			}

			if(profileData.getStartTime() != null) {
				deviceProfileData.put(ProfileDataConstants.PROFILE_DATA_DAVIE_UPTIME, profileData.getStartTime());
			}

			if(StringUtils.isNotBlank(profileData.getLanguage())) {
				deviceProfileData.put(ProfileDataConstants.PROFILE_DATA_DAVIE_LANGUAGE, profileData.getLanguage());
			}
		}
	}

	private void addComponentsVersionProfileData(Map<String, String> deviceProfileData) {
		// The toolset version is read through the registry key named in configuration and stored
		// under a literal key; a null or blank result adds no entry.
		String toolsetVersion = registryUtil.getProductVersion(configurationService.getToolsetVersionRegistryKey());
		if (StringUtils.isNotBlank(toolsetVersion)) {
			String profileType = "Toolset_PresentVersion";
			deviceProfileData.put(profileType, toolsetVersion);
		}

		DiagnosticContent diagnosticContentTypes = customProfileDataDAO.getDiagnosticContentTypes();
		if (diagnosticContentTypes != null && !diagnosticContentTypes.getDiagnosticContentTypes().isEmpty()) {
			// Each content type name is itself the registry key for its version, and the entry is
			// stored under that name plus the present-version suffix; types without a version are
			// skipped.
			for (String contentType : diagnosticContentTypes.getDiagnosticContentTypes()) {
				String contentTypeVersion = registryUtil.getProductVersion(contentType);
				if(StringUtils.isNotBlank(contentTypeVersion)) {
					String profileType = contentType + ProfileDataConstants.PROFILE_DATA_PRESENT_VERSION_SUFFIX;
					deviceProfileData.put(profileType, contentTypeVersion);
				}
			}
		}

		// Custom DAO entries are merged after the registry versions, so they override any
		// same-named keys set above.
		deviceProfileData.putAll(customProfileDataDAO.getProfileData());

		String profileType = "DRANOBEXDownloadClient_PresentVersion";
		String pdcVersion = configurationService.getApplicationVersion();
		// The application version is written without a blank check, so this key is always in the
		// map, even if the version is null.
		deviceProfileData.put(profileType, pdcVersion);
	}

	private void addAppSettingsToProfileData(Map<String, String> deviceProfileData) {
		deviceProfileData.put(ProfileDataConstants.PROFILE_DATA_REGION, appSettingsService.getRegion());
	}

	private void addDomainDataRecoveryProfileData(Map<String, String> deviceProfileData) {
		// Data-recovery entries are merged last, so they win over any earlier entry with the same
		// key.
		deviceProfileData.putAll(dranobexEntityManagerFactoryBean.getProfileData());
	}

}
