package com.dranobex.download.client.ui.i18n;

import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.settings.service.UserSettingsService;
import com.dranobex.download.client.support.ApplicationConstants;

import java.awt.Font;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 
 * UI Translation Service<br><br>
 * 
 * Generates the text for the UI components.<br> 
 * Uses the user-set language and the configured font for that language.
 */
@Component
public class TranslationService {

	private static final Logger logger = LoggerFactory.getLogger(TranslationService.class);

	public static final Locale DEFAULT_LOCALE = Locale.UK;
	
	private ResourceBundle bundle;
	private UserSettingsService userSettingsService;
	private ConfigurationService configurationService;
	private String region;
	private Locale currentLocale = DEFAULT_LOCALE;

	@Autowired
	public TranslationService(ConfigurationService configurationService, UserSettingsService userSettingsService) {
		this.configurationService = configurationService;
		this.userSettingsService = userSettingsService;
		// Starts as "EU" until setRegion is called. Any other value selects the DSG text, and a
		// null region makes the helpdesk getters throw.
		this.region = ApplicationConstants.REGION_EU;
		// Building this bean already loads the bundle and replaces the global Swing font defaults.
		setApplicationLocale();
	}
	/**
	 * Set the application locale from the user settings. If no resource file exists for it, the {@link #DEFAULT_LOCALE} resource file will be used. 
	 */
	public void setApplicationLocale() {
		this.currentLocale = this.userSettingsService.getApplicationLocale();
		loadResourceBundleForLocale(this.currentLocale);
		// The bundle file uses Locale.toString but the font map uses the language tag. For
		// Locale.UK that means DranobexClient_en_GB.properties and font key "en-GB".
		setUIFont(getFont(this.currentLocale.toLanguageTag()));
		logger.debug("Set application locale: {}", this.currentLocale);
	}
	/**
	 * Gets the localized message (as a String) for messageKey<br>
	 * Does any message formatting needed for the arguments given<br>
	 * 
	 * @param messageKey The message key to find
	 * @param arguments The possible arguments for the message
	 * @return The localized message
	 */
	public String getLocalizedMessage(String messageKey, Object... arguments) {
		return getLocalizedMessageWithFixedArgs(messageKey, arguments);
	}
	
	/**
	 * Failures are logged and never thrown. If the pattern fails to format, the unformatted text
	 * is returned.
	 */
	public String getLocalizedMessageWithFixedArgs(String messageKey, Object[] arguments) {
		String message = messageKey;
		try {
			message = getLocaleMessage(messageKey);
			// With no arguments, MessageFormat is skipped, so quote escaping applies only to
			// formatted messages. For example, "It''s {0}" shows as "It's x" with an argument but
			// stays "It''s {0}" without one.
			if (arguments != null && arguments.length > 0) {
				final MessageFormat messageFormat = new MessageFormat(message);
				message = messageFormat.format(arguments);
			}
		} catch (final Exception e) {
			logger.error("Error to get localized message: " + messageKey, e);
		}
		return message;
	}
	/**
	 * Gets the localized message (as a String) for messageKey, prefixed by messageCode<br>
	 * Does any message formatting needed for the arguments given<br>
	 * 
	 * @param messageCode The prefix for the message
	 * @param messageKey The message key to find
	 * @param arguments The possible arguments for the message
	 * @return The localized message
	 */
	public String getLocalizedMessage(String messageCode, String messageKey, Object... arguments) {
		return getLocalizedMessageWithFixedArgs(messageCode, messageKey, arguments);
	}
	
	public String getLocalizedMessageWithFixedArgs(String messageCode, String messageKey, Object[] arguments) {
		String message = messageKey;
		try {
			message = getLocaleMessage(messageKey);
			if (arguments != null && arguments.length > 0) {
				final MessageFormat messageFormat = new MessageFormat(message);
				message = messageFormat.format(arguments);
			}
		} catch (final Exception e) {
			logger.error("Error to get localized message: " + messageKey, e);
		}
		// The code and message are always joined by one space, even when lookup failed and the
		// message is the bare key.
		return messageCode + " " + message;
	}
	/**
	 * Gets the language string representation of the locale passed, as configured in the supported locales<br>
	 * This is the default string representation. Not the one shown on UI (see {@link #getLocalizedMessage(String, Object...) getLocalizedMessages} for I18n)<br>
	 * If locale is empty or the locale does not exists, uses the {@link #DEFAULT_LOCALE}
	 * 
	 * @param locale The locale string
	 * @return The language
	 */
	public String getDisplayLanguage(String locale) {
		// Keys are language tags such as "en-GB". Falls back to the default locale's entry, and
		// returns null if that entry is absent too.
		return (StringUtils.isNotBlank(locale) && this.configurationService.getLocaleSupported().containsKey(locale)) ? this.configurationService.getLocaleSupported().get(locale) : this.configurationService.getLocaleSupported().get(DEFAULT_LOCALE.toLanguageTag());
	}
	/**
	 * Gets the Helpdesk display message based on {@link #region}
	 * 
	 * @return The helpdesk display message
	 */
	public String getHelpdeskArgTranslation() {
		return region.equals(ApplicationConstants.REGION_EU) ? getLocaleMessage(TextIds.TXT_HELP_DESK) : getLocaleMessage(TextIds.TXT_DSG);
	}
	
	/**
	 * Gets the Davie Administrator display message based on {@link #region}
	 * 
	 * @return The Davie Administrator display message
	 */
	public String getDavieAdminArgTranslation() {
		return region.equals(ApplicationConstants.REGION_EU) ? getLocaleMessage(TextIds.TXT_DAVIE_ADMINISTRATOR) : getLocaleMessage(TextIds.TXT_DSG);
	}
	/**
	 * Sets the User Region
	 * 
	 * @param region
	 */
	public void setRegion(final String region) {
		this.region = region;
	}
	/**
	 * Get the current Application Locale.
	 * 
	 * @return The {@link #currentLocale Application Locale}
	 */
	public Locale getCurrentLocale() {
		return currentLocale;
	}
	private void loadResourceBundleForLocale(final Locale locale) {
		// Resource file names contain the locale in its underscore form, replacing the XXXX placeholder
		String filepath = ApplicationConstants.LANGUAGE_PROPERTIES_FILE.replace("XXXX", locale.toString());
		// Checked through the system class loader. A missing file falls back to the en_GB bundle.
		if (ClassLoader.getSystemResource(filepath) == null) {
			// If the locale is not found, fallback to the default locale
			logger.error("Cannot find resource file: {}, for locale: {}. Fallback to locale: {}", filepath, locale, DEFAULT_LOCALE);
			filepath = ApplicationConstants.LANGUAGE_PROPERTIES_FILE.replace("XXXX", DEFAULT_LOCALE.toString());
		}
		try (Reader reader = new BufferedReader(new InputStreamReader(ClassLoader.getSystemResourceAsStream(filepath), StandardCharsets.UTF_8))) {
		    // On a read error the previously loaded bundle stays in place.
		    bundle = new PropertyResourceBundle(reader);
		} catch (final IOException e) {
			logger.error("Error to load resource bundle: " + filepath, e);
		}
	}
	
	private void setUIFont (final Font font) {
		// Components that already exist keep their old font until their UI is updated.
		UIManager.getLookAndFeelDefaults().put("defaultFont", font);
		final FontUIResource fontUIResource = new FontUIResource(font);
		for (Iterator<Map.Entry<Object, Object>> keys = UIManager.getDefaults().entrySet().iterator();  keys.hasNext();) {
		    Map.Entry<Object, Object> entry = keys.next();
		    // Only FontUIResource entries are replaced, so fonts set explicitly on components are
		    // left unchanged.
		    if (entry.getValue() instanceof FontUIResource) {
		        UIManager.put(entry.getKey(), fontUIResource);
		    }
		}
		logger.debug("Set font to: {}", font);
	}

	private Font getFont(String locale) {
		// Falls back to the "default" entry. A null name gives Java's logical "Default" font. Size
		// is always 14 pt plain.
		final String savedFontName = this.configurationService.getLocaleFonts().containsKey(locale) ? this.configurationService.getLocaleFonts().get(locale) : this.configurationService.getLocaleFonts().get(ApplicationConstants.DEFAULT_FONT);
		return new Font(savedFontName, Font.PLAIN, 14);
	}
	
	private String getLocaleMessage(String key) {
		String str = key;
		// A missing key returns the key itself, so an untranslated id shows up as raw text.
		if (this.bundle.containsKey(key)) {
			str = this.bundle.getString(key);
		}
		return str;
	}
}
