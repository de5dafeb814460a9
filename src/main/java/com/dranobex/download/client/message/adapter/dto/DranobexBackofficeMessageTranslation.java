/*
 * Holds one language's title and description for a backoffice message.
 */
package com.dranobex.download.client.message.adapter.dto;

public record DranobexBackofficeMessageTranslation(String languageName, String title, String description) {
}
