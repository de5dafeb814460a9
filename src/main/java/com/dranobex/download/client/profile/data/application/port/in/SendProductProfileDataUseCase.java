/*
 * Inbound port for sending product profile data, with one method taking an Update and one taking a
 * Message.
 */
package com.dranobex.download.client.profile.data.application.port.in;

import com.dranobex.download.client.message.domain.Message;
import com.dranobex.download.client.update.domain.Update;

public interface SendProductProfileDataUseCase {

	void sendUpdateProfileData(Update update);

	void sendMessageProfileData(Message message);

}
