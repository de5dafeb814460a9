/*
 * Fetches messages from the application's HTTP API. The recent and archived lists go through one
 * shared GET-and-parse helper that differs only in the URL it is given. A separate GET reports
 * whether new messages exist. Every failure is caught and logged, so callers get an empty list or
 * false instead of an exception.
 */
package com.dranobex.download.client.ui.service;

import com.dranobex.download.client.api.support.ApiConstants;
import com.dranobex.download.client.common.application.HttpClientUtil;
import com.dranobex.download.client.message.adapter.dto.MessageDto;
import com.dranobex.download.client.support.JsonSupport;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Service for messages.
 */
@Component
public class MessageService {
    private final Logger logger = LoggerFactory.getLogger(MessageService.class);

    /**
     * Get recent messages.
     * 
     * @return list of recent messages
     */
    public List<MessageDto> getRecentMessages() {
        return getMessagesFromService(ApiConstants.COMPLETE_MESSAGE_GET_RECENT_URL);
    }

    /**
     * Get archived messages.
     * 
     * @return list of archived messages
     */
    public List<MessageDto> getArchivedMessages() {
        return getMessagesFromService(ApiConstants.COMPLETE_MESSAGE_GET_ARCHIVED_URL);
    }

    /**
     * Check for new messages.
     * 
     * @return true - if there is new messages, false - otherwise
     */
    public boolean hasNewMessages() {
        boolean hasNewMessages = false;
        try {
            String response = HttpClientUtil.sendGetRequest(ApiConstants.COMPLETE_MESSAGE_HAS_NEW_URL);
            // Exact, case-sensitive match: only the body "true" counts, so "TRUE" or " true" gives
            // false. A null response throws here, and the catch turns that into false.
            hasNewMessages = response.equals("true");
        } catch (Exception e) {
            logger.error("Failed to retrieve messages", e);
        }
        return hasNewMessages;
    }

    private List<MessageDto> getMessagesFromService(String serviceUrl) {
        // Starts as an immutable empty list, so a blank body or an error still returns a non-null
        // list. Callers must not add to that list.
        List<MessageDto> messages = Collections.emptyList();
        try {
            String jsonResponse = HttpClientUtil.sendGetRequest(serviceUrl);
            // A null or blank body skips parsing and keeps the empty list.
            if (StringUtils.isNotBlank(jsonResponse)) {
                messages = JsonSupport.convertJsonToList(jsonResponse, MessageDto.class);
            }
        } catch (Exception e) {
            logger.error("Failed to retrieve messages", e);
        }
        return messages;
    }
}
