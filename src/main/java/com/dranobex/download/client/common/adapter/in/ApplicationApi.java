/*
 * Exposes Spark Route handlers as public lambda fields, for HTTP routes registered elsewhere. Most
 * handlers put a task id, fixed once at construction, into the logging MDC. Each handler then
 * either asks a use case for a status object or queues a Spring task on the TaskHandler, and
 * answers through SparkUtils. Queued work runs after the HTTP reply, so the caller learns only
 * that it was scheduled. Exceptions are caught per route and become a 500 reply with body "ERROR:
 * " plus the message. The two update-check routes share one private helper and differ only in the
 * user-feedback flag.
 */
package com.dranobex.download.client.common.adapter.in;

import com.dranobex.download.client.application.port.in.GetHealthCheckUseCase;
import com.dranobex.download.client.common.application.dto.HealthCheckStatus;
import com.dranobex.download.client.common.application.port.in.CheckMobileConnectionUseCase;
import com.dranobex.download.client.download.port.in.GetDownloadQueueStatusUseCase;
import com.dranobex.download.client.handler.TaskHandler;
import com.dranobex.download.client.product.application.task.FindNotificationsForAllProductsTask;
import com.dranobex.download.client.product.domain.NotificationType;
import com.dranobex.download.client.support.ApplicationConstants;
import com.dranobex.download.client.support.IdentificationSupport;
import com.dranobex.download.client.support.SparkUtils;
import com.dranobex.download.client.task.ShutdownTask;
import com.dranobex.download.client.update.adapter.dto.DownloadQueueStatusDto;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

import spark.Request;
import spark.Response;
import spark.Route;

@Component
public class ApplicationApi {

	private static final Logger logger = LoggerFactory.getLogger(ApplicationApi.class);

	/**
	 * Read once in the constructor, so every request handled by this singleton logs under the same
	 * task id.
	 */
	private String logId;

	private ApplicationContext context;

	private TaskHandler taskHandler;

	private GetHealthCheckUseCase getHealthCheckService;

	private CheckMobileConnectionUseCase checkMobileConnectionService;

	private GetDownloadQueueStatusUseCase downloadQueueStatusUseCase;

	@Autowired
	public ApplicationApi(ApplicationContext context, TaskHandler taskHandler, GetHealthCheckUseCase getHealthCheckService,
			CheckMobileConnectionUseCase checkMobileConnectionService, GetDownloadQueueStatusUseCase downloadQueueStatusUseCase) {
		this.logId = IdentificationSupport.getId();
		this.context = context;
		this.taskHandler = taskHandler;
		this.getHealthCheckService = getHealthCheckService;
		this.checkMobileConnectionService = checkMobileConnectionService;
		this.downloadQueueStatusUseCase = downloadQueueStatusUseCase;
	}

	/**
	 * Replies 200 with the body "OK", the name of the HttpStatus constant.
	 */
	public Route ping = (request, response) -> {
		MDC.put(ApplicationConstants.TASK_ID, logId);

		return SparkUtils.respond(response, HttpStatus.OK, HttpStatus.OK.name());
	};

	/**
	 * The shutdown is only queued, so the 200 reply goes out before the ShutdownTask runs.
	 */
	public Route shutdown = (request, response) -> {
		try {
			MDC.put(ApplicationConstants.TASK_ID, logId);

			ShutdownTask shutdownTask = context.getBean(ShutdownTask.class);
			taskHandler.queueTask(shutdownTask);

			logger.info("Shutdown requested");
			return SparkUtils.respond(response, HttpStatus.OK, HttpStatus.OK.name());
		} catch (Exception e) {
			logger.error("Error shutdown: " + e.getMessage(), e);

			return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: " + e.getMessage());
		}
	};

	/**
	 * Unlike the other status route, this one serializes the status as pretty-printed JSON.
	 */
	public Route getHealthCheck = (request, response) -> {
		try {
			MDC.put(ApplicationConstants.TASK_ID, logId);

			logger.debug("Health status requested");
			HealthCheckStatus status = getHealthCheckService.getHealthCheckStatus();

			return SparkUtils.respondWithPrettyJson(response, HttpStatus.OK, status);
		} catch (Exception e) {
			logger.error("Error to get health check", e);

			return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: " + e.getMessage());
		}
	};

	/**
	 * Unlike the other routes, this one does not put the task id into the MDC before logging.
	 */
	public Route checkMobileDataActive = (request, response) -> {
		try {
			return SparkUtils.respond(response, HttpStatus.OK, checkMobileConnectionService.isConnectedViaMobile());
		} catch (Exception e) {
			logger.error("Error occured while checking for mobile connection", e);

			return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: " + e.getMessage());
		}
	};

	/**
	 * An IllegalArgumentException here comes from an unknown notificationType path value and
	 * becomes a 400 reply; any other failure becomes a 500.
	 */
	public Route checkForUpdates = (request, response) -> {
		try {
			MDC.put(ApplicationConstants.TASK_ID, logId);

			logger.info("Check for updates requested");

			return checkForUpdates(request, response, true);
		} catch (IllegalArgumentException e) {
			logger.error("Error to execute DRANOBEX Download Client's refresh data service: " + e.getMessage(), e);

			return SparkUtils.respond(response, HttpStatus.BAD_REQUEST, "ERROR: Invalid notificationType");
		} catch (Exception e) {
			logger.error("Error to execute DRANOBEX Download Client's refresh data service: " + e.getMessage(), e);

			return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: " + e.getMessage());
		}
	};

	public Route checkForUpdatesSilently = (request, response) -> {
		try {
			MDC.put(ApplicationConstants.TASK_ID, logId);

			logger.info("Check for updates silently requested");

			return checkForUpdates(request, response, false);
		} catch (IllegalArgumentException e) {
			logger.error("Error to execute DRANOBEX Download Client's refresh data service: " + e.getMessage(), e);

			return SparkUtils.respond(response, HttpStatus.BAD_REQUEST, "ERROR: Invalid notificationType");
		} catch (Exception e) {
			logger.error("Error to execute DRANOBEX Download Client's refresh data service: " + e.getMessage(), e);

			return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: " + e.getMessage());
		}
	};

	/**
	 * Resolves the notification type from the path parameter: missing or blank gives ALL, "all" is
	 * upper-cased to ALL, and an unknown value such as "foo" makes valueOf throw
	 * IllegalArgumentException, which the calling route maps to 400.
	 */
	private Object checkForUpdates(Request request, Response response, boolean shouldGiveUserFeedback) {
		// The task bean is configured through its setters before it is queued, so it must be
		// fetched and set up before the queueTask call.
		FindNotificationsForAllProductsTask findNotificationsTask = context.getBean(FindNotificationsForAllProductsTask.class);

		NotificationType notificationType = NotificationType.ALL;
		String notificationTypeParam = request.params("notificationType");
		if (StringUtils.isNotBlank(notificationTypeParam)) {
			notificationType = NotificationType.valueOf(notificationTypeParam.toUpperCase());
		}

		findNotificationsTask.setNotificationType(notificationType);
		findNotificationsTask.setShouldGiveUserFeedback(shouldGiveUserFeedback);

		// The call returns at once with "scheduled"; the search for notifications runs later on
		// the task handler.
		taskHandler.queueTask(findNotificationsTask);

		logger.info("Check for notifications scheduled: {}", notificationType);

		return SparkUtils.respond(response, HttpStatus.OK, "scheduled");
	}

	/**
	 * Returns the queue status through plain respond, without the pretty JSON used for the health
	 * check.
	 */
	public Route getDownloadQueueStatus = (request, response) -> {
		try {
			MDC.put(ApplicationConstants.TASK_ID, logId);

			DownloadQueueStatusDto status = downloadQueueStatusUseCase.getDownloadQueueStatus();
			return SparkUtils.respond(response, HttpStatus.OK, status);
		} catch (Exception e) {
			logger.error("Error to get download queue status", e);

			return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: " + e.getMessage());
		}
	};
}
