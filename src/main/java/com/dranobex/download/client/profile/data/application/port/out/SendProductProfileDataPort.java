/*
 * Outbound port that sends profile data for an Update or for a Message, each method returning a
 * boolean.
 */
package com.dranobex.download.client.profile.data.application.port.out;

import com.dranobex.download.client.message.domain.Message;
import com.dranobex.download.client.update.domain.Update;

public interface SendProductProfileDataPort {

	boolean sendUpdateProfileData(Update update);

	boolean sendMessageProfileData(Message message);

}
