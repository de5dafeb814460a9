/*
 * Enumerates four screen values for the client UI, NONE among them.
 */
package com.dranobex.download.client.ui.model;

public enum Screen {
  NONE,
  MESSAGES,
  UPDATES,
  SETTINGS
}
