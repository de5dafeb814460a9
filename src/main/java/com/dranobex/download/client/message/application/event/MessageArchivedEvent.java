/*
 * Carries the just-archived message to Spring event listeners. ArchiveMessageService publishes it,
 * and the reference is kept exactly as given.
 */
package com.dranobex.download.client.message.application.event;

import com.dranobex.download.client.message.domain.Message;

public class MessageArchivedEvent {

  private Message message;

  public MessageArchivedEvent(Message message) {
    this.message = message;
  }

  public Message getMessage() {
    return message;
  }
}
