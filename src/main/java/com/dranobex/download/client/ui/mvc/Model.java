package com.dranobex.download.client.ui.mvc;

/**
 * Declares no methods, so any class can serve as a controller's model.
 */
public interface Model
{
	// Marker Interface
}
