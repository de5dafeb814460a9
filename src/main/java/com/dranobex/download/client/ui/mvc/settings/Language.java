package com.dranobex.download.client.ui.mvc.settings;

/**
 * This class represents a Language from the settings point of view. It holds a locale and the text displayed for it.
 */
public record Language(String locale, String displayText) {
    /**
     * The combo box shows this text, because its renderer takes the item's toString.
     */
    @Override
    public String toString() {
        return displayText;
    }
}
