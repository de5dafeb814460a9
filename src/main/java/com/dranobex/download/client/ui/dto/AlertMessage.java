/*
 * Carries one alert for the UI and is read and written with Jackson, ignoring unknown JSON
 * properties. It holds a type plus, depending on the constructor, either an update or a message
 * code and key, with optional string arguments and a displaying flag. Each instance gets a fresh
 * random UUID id when it is created.
 */
package com.dranobex.download.client.ui.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dranobex.download.client.update.adapter.dto.UpdateDto;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AlertMessage {

  private String id = UUID.randomUUID().toString();
  private AlertMessageType alertMessageType;
  private UpdateDto update;

  private String messageCode;
  private String messageKey;

  private String[] arguments;
  private boolean displaying;

  public AlertMessage() {
    // Empty constructor for Jackson
  }

  public AlertMessage(AlertMessageType alertMessageType) {
    this.alertMessageType = alertMessageType;
  }

  public AlertMessage(AlertMessageType alertMessageType, UpdateDto update,
                      String... arguments) {
    this.alertMessageType = alertMessageType;
    this.update = update;
    this.arguments = arguments;
  }

  public AlertMessage(AlertMessageType alertMessageType,
                      String messageCode,
                      String messageKey,
                      String... arguments) {
    this.alertMessageType = alertMessageType;
    this.messageCode = messageCode;
    this.messageKey = messageKey;
    this.arguments = arguments;
  }

  public String getId() {
    return id;
  }

  public AlertMessageType getAlertMessageType() {
    return alertMessageType;
  }

  public void setAlertMessageType(AlertMessageType alertMessageType) {
    this.alertMessageType = alertMessageType;
  }

  public UpdateDto getUpdate() {
    return update;
  }

  public void setUpdate(UpdateDto update) {
    this.update = update;
  }

  /**
   * True only for a non-null, non-empty array; a varargs constructor called with no arguments
   * stores an empty array, which gives false.
   */
  public boolean hasArguments() {
    return getArguments() != null && getArguments().length > 0;
  }

  /**
   * Checks an exact count: with arguments {"a","b"}, hasArguments(2) is true and hasArguments(1)
   * is false, and null gives false for every count.
   */
  public boolean hasArguments(int expectedNumberOfArgs) {
    return getArguments() != null && getArguments().length == expectedNumberOfArgs;
  }

  public String[] getArguments() {
    return arguments;
  }

  public void setArguments(String[] arguments) {
    this.arguments = arguments;
  }

  public boolean isDisplaying() {
    return displaying;
  }

  public void setDisplaying(boolean displaying) {
    this.displaying = displaying;
  }

  public String getMessageCode() {
    return messageCode;
  }

  public String getMessageKey() {
    return messageKey;
  }

  @Override
  public String toString() {
    return "AlertMessage [id=" + id + ", alertMessageType=" + alertMessageType + ", has args=" + hasArguments() + "]";
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal alerts get equal hash codes;
    // Arrays.hashCode makes array contents count rather than array identity.
    return Objects.hash(alertMessageType, update) + Arrays.hashCode(arguments);
  }

  @Override
  public boolean equals(Object obj) {
    // Compares arguments element by element and the update by its own equals; id, messageCode,
    // messageKey and displaying are not compared, so alerts differing only in those are equal.
    return obj instanceof AlertMessage other
        && (
            alertMessageType == other.alertMessageType
            && Arrays.equals(arguments, other.arguments)
            && Objects.equals(update, other.update))
        ;
  }

}
