/*
 * Holds the lists of available and installed updates as observable properties. Each setter swaps
 * in the new list and fires a property change named by the matching constant, which listeners use
 * to tell the two lists apart. The getters never return null, because a missing list is replaced
 * by an empty one.
 */
package com.dranobex.download.client.ui.mvc.update;

import com.dranobex.download.client.ui.AbstractModel;
import com.dranobex.download.client.update.adapter.dto.UpdateDto;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class UpdateModel extends AbstractModel {
	public static final String PROPERTY_AVAILABLE_UPDATES = "availableUpdates";
	public static final String PROPERTY_INSTALLED_UPDATES = "installedUpdates";
	private List<UpdateDto> availableUpdates;
	private List<UpdateDto> installedUpdates;

	public List<UpdateDto> getAvailableUpdates() {
		if (availableUpdates == null) {
			availableUpdates = new ArrayList<>();
		}
		return availableUpdates;
	}

	/**
	 * A null argument is ignored, so the old list stays and no event is fired.
	 */
	public void setAvailableUpdates(List<UpdateDto> availableUpdates) {
		if (availableUpdates != null) {
			List<UpdateDto> oldAvailableUpdates = this.availableUpdates;
			this.availableUpdates = availableUpdates;
			firePropertyChange(PROPERTY_AVAILABLE_UPDATES, oldAvailableUpdates, this.availableUpdates);
		}
	}

	public List<UpdateDto> getInstalledUpdates() {
		if (installedUpdates == null) {
			installedUpdates = new ArrayList<>();
		}
		return installedUpdates;
	}

	public void setInstalledUpdates(List<UpdateDto> installedUpdates) {
		if (installedUpdates != null) {
			List<UpdateDto> oldInstalledUpdates = this.installedUpdates;
			this.installedUpdates = installedUpdates;
			firePropertyChange(PROPERTY_INSTALLED_UPDATES, oldInstalledUpdates, this.installedUpdates);
		}
	}

	/**
	 * Swaps in empty lists directly instead of going through the setters, so no property change is
	 * fired from here.
	 */
	@Override
	public void reset() {
		availableUpdates = new ArrayList<>();
		installedUpdates = new ArrayList<>();
	}
}
