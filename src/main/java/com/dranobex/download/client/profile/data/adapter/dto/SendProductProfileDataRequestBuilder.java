/*
 * Turns an update or a message into the request for the backoffice event endpoint. Both public
 * overloads reduce their source to an event type constant, a numeric id, a product and a profile
 * data map. They share one private build, which converts the product through the product builder
 * and wraps it with the profile data in an event serialised to JSON. That build then adds the
 * hardware-derived client id and the current event date.
 */
package com.dranobex.download.client.profile.data.adapter.dto;

import com.dranobex.download.client.message.domain.Message;
import com.dranobex.download.client.product.adapter.dto.DranobexBackofficeProduct;
import com.dranobex.download.client.product.adapter.dto.DranobexBackofficeProductBuilder;
import com.dranobex.download.client.product.domain.Product;
import com.dranobex.download.client.profile.data.domain.ProfileDataConstants;
import com.dranobex.download.client.support.DateTimeAdapter;
import com.dranobex.download.client.support.HardwareId;
import com.dranobex.download.client.support.JsonSupport;
import com.dranobex.download.client.update.domain.Update;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SendProductProfileDataRequestBuilder {

	private final String clientId;
	private DranobexBackofficeProductBuilder dranobexBackofficeProductBuilder;

	@Autowired
	public SendProductProfileDataRequestBuilder(
			DranobexBackofficeProductBuilder dranobexBackofficeProductBuilder,
			HardwareId hardwareId) {
		this.dranobexBackofficeProductBuilder = dranobexBackofficeProductBuilder;
		clientId = hardwareId.getHardwareIdGuid();
	}

	public SendProductProfileDataRequest build(Update update) {
		// Integer.parseInt throws NumberFormatException unless the id is a plain decimal integer,
		// e.g. "42" becomes 42 but "abc" fails before any request is built; nothing here catches
		// it.
		return build(ProfileDataConstants.PROFILE_DATA_EVENT_TYPE_UPDATE, Integer.parseInt(update.getId()), update.getProduct(), update.getProfileData());
	}

	public SendProductProfileDataRequest build(Message message) {
		return build(ProfileDataConstants.PROFILE_DATA_EVENT_TYPE_MESSAGE, Integer.parseInt(message.getId()), message.getProduct(), message.getProfileData());
	}

	/**
	 * The event JSON carries the product and profile data together, while the event type and
	 * source id travel as separate request fields.
	 */
	private SendProductProfileDataRequest build(int eventType, int eventSourceId, Product product, Map<String, Object> profileData) {
		DranobexBackofficeProduct dranobexBackofficeProduct = dranobexBackofficeProductBuilder.build(product);

		String eventJson = JsonSupport.convertToJson(new DranobexBackofficeEvent(dranobexBackofficeProduct, profileData));

		String eventDate = DateTimeAdapter.getEventDate();

		return new SendProductProfileDataRequest(
				clientId,
				eventDate,
				eventType,
				eventSourceId,
				eventJson
		);
	}

}
