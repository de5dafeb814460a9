/*
 * Exposes three Spark routes over the message repository: a list of active messages, a list of
 * archived messages, and a flag telling whether new messages exist. Both list routes map each
 * domain message through the DTO transformer before responding. Each route first tags the logging
 * context with an id fixed when the bean is built, then hands its result to SparkUtils.respond.
 * Any exception is logged and answered with a 500 whose body is the text "ERROR: " plus the
 * exception message. The routes are public fields so that code elsewhere can register them.
 */
package com.dranobex.download.client.message.adapter.in;

import com.dranobex.download.client.message.adapter.dto.MessageDtoTransformer;
import com.dranobex.download.client.message.application.port.out.MessageRepository;
import com.dranobex.download.client.support.ApplicationConstants;
import com.dranobex.download.client.support.IdentificationSupport;
import com.dranobex.download.client.support.SparkUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

import spark.Request;
import spark.Response;
import spark.Route;

@Component
public class MessageApi {

  private static final Logger logger = LoggerFactory.getLogger(MessageApi.class);

  private MessageRepository messageRepository;
  private MessageDtoTransformer messageDtoTransformer;
  /**
   * Set once in the constructor, so every request served by this bean logs under the same task id.
   */
  private String logId;

  @Autowired
  public MessageApi(MessageRepository messageRepository,
      MessageDtoTransformer messageDtoTransformer) {
    this.messageRepository = messageRepository;
    this.messageDtoTransformer = messageDtoTransformer;
    this.logId = IdentificationSupport.getId();
  }

  public Route getRecent = (Request request, Response response) -> {
    try {
      // MDC is per thread, and the value is put before the repository call so its log lines carry
      // the id. It is never removed, so it stays on the thread afterwards.
      MDC.put(ApplicationConstants.TASK_ID, this.logId);

      return SparkUtils.respond(response, HttpStatus.OK,
          messageRepository.findActive().stream().map(m -> messageDtoTransformer.transform(m))
              .toList());
    } catch (Exception e) {
      logger.error("Error to execute DRANOBEX Download Client's get recent announcements: " + e.getMessage(), e);
      // On failure the body is a plain string rather than a list, so callers must handle both
      // shapes.
      return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR,
          "ERROR: " + e.getMessage());
    }
  };

  public Route getArchived = (Request request, Response response) -> {
    try {
      MDC.put(ApplicationConstants.TASK_ID, this.logId);

      return SparkUtils.respond(response, HttpStatus.OK,
          messageRepository.findArchived().stream().map(m -> messageDtoTransformer.transform(m))
              .toList());
    } catch (Exception e) {
      logger.error("Error to execute DRANOBEX Download Client's get archived announcements: " + e.getMessage(), e);
      return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR,
          "ERROR: " + e.getMessage());
    }
  };

  public Route hasNewMessages = (Request request, Response response) -> {
    try {
      MDC.put(ApplicationConstants.TASK_ID, this.logId);

      // The boolean is passed straight to respond, with no DTO mapping.
      return SparkUtils.respond(response, HttpStatus.OK, messageRepository.hasNewMessages());
    } catch (Exception e) {
      logger.error("Error to execute DRANOBEX Download Client's has new messages: " + e.getMessage(), e);
      return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR,
          "ERROR: " + e.getMessage());
    }
  };
}
