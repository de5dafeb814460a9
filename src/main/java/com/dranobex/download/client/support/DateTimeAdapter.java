/*
 * Converts between strings and LocalDateTime. As a JAXB XmlAdapter it maps XML text in ISO local
 * date-time form. Its static helpers handle that ISO form, the ApplicationConstants date patterns,
 * UTC instants and legacy Date values. When parsing, blank input gives null; when formatting, null
 * gives an empty string.
 */
package com.dranobex.download.client.support;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

// TODO review this class
// TODO ouch! so much redudant. 
public class DateTimeAdapter extends XmlAdapter<String, LocalDateTime> {
	
	/**
	 * Quotes make T and Z literal text, so no zone is computed; getEventDate supplies a UTC time
	 * to match the Z.
	 */
	private static final DateTimeFormatter EVENT_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	
	@Override
	public String marshal(LocalDateTime localDateTime) throws Exception {
		if(localDateTime == null) {
			return "";
		}
		return localDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
	}
	
	/**
	 * Non-blank text must be strict ISO local date-time, or parse throws DateTimeParseException.
	 */
	@Override
	public LocalDateTime unmarshal(String localDateTimeString) throws Exception {
			if(StringUtils.isBlank(localDateTimeString)) {
				return null;
			}
			return LocalDateTime.parse(localDateTimeString, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
	}
	
	/**
	 * Uses UTC now, unlike nowFormattedToDateTime, which uses the system default zone.
	 */
	public static String getEventDate() {
		return LocalDateTime.now(ZoneOffset.UTC).format(EVENT_DATE_FORMATTER);
	}

	public static LocalDateTime parseISO(String localDateTimeString) {
			if(StringUtils.isBlank(localDateTimeString)) {
				return null;
			}
			return LocalDateTime.parse(localDateTimeString, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
	}

	/**
	 * Tolerates extra text: the first yyyy-MM-dd HH:mm:ss run found anywhere is parsed, so
	 * trailing fractions or zone text are dropped. If no such run is found, the result is null.
	 */
	public static LocalDateTime parse(String notificationDateTimeString) {
		if(StringUtils.isBlank(notificationDateTimeString)) {
			return null;
		}
		String normalizedDateTime = normalizeDateTime(notificationDateTimeString);
		return normalizedDateTime != null ? LocalDateTime.parse(normalizedDateTime, DateTimeFormatter.ofPattern(ApplicationConstants.DATE_FORMAT)) : null;
	}
	
	public static String formatToDateTimeToISO(LocalDateTime localDateTime) {
		if (localDateTime == null) {
			return "";
		}
		return localDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);

	}

	/**
	 * ISO_INSTANT converts to UTC, so any offset is folded into the time and the text ends in Z.
	 */
	public static String formatToZonedDateTimeToISO(ZonedDateTime zonedDateTime) {
		if (zonedDateTime == null) {
			return "";
		}
		return zonedDateTime.format(DateTimeFormatter.ISO_INSTANT);
	}

	public static String formatToDateTime(LocalDateTime localDateTime) {
		if (localDateTime == null) {
			return "";
		}
		return localDateTime.format(DateTimeFormatter.ofPattern(ApplicationConstants.DATE_FORMAT));
	}

	public static String nowFormattedToDateTime() {
		return formatToDateTime(LocalDateTime.now());
	}

	/**
	 * A new SimpleDateFormat per call, since that class is not thread-safe; it uses the default
	 * time zone.
	 */
	public static String formatToDateTime(Date date) {
		if (date == null) {
			return "";
		}
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(ApplicationConstants.DATE_FORMAT);
		return simpleDateFormat.format(date);
	}
	
	public static String formatToDateOnly(LocalDateTime localDateTime) {
		if (localDateTime == null) {
			return "";
		}
		return localDateTime.format(DateTimeFormatter.ofPattern(ApplicationConstants.DATE_FORMAT_WITHOUT_TIME));
	}

	/**
	 * unit takes java.util.Calendar field constants. Only SECOND, MINUTE, HOUR and DAY_OF_YEAR are
	 * recognised, so HOUR_OF_DAY or DAY_OF_MONTH return dateTime unchanged. A negative value moves
	 * back in time.
	 */
	public static LocalDateTime addValueToDateTime(LocalDateTime dateTime, int value, int unit) {
		if (dateTime == null) {
			return null;
		}
		switch (unit) {
		case Calendar.SECOND:
			return dateTime.plusSeconds(value);
		case Calendar.MINUTE:
			return dateTime.plusMinutes(value);
		case Calendar.HOUR:
			return dateTime.plusHours(value);
		case Calendar.DAY_OF_YEAR:
			return dateTime.plusDays(value);
		default:
			return dateTime;
		}
	}
	
	private static String normalizeDateTime(String dateTime) {
		if(StringUtils.isBlank(dateTime)) {
			return null;
		}
		// Matches digit shapes only, so a shape such as 9999-99-99 passes here and then throws in
		// LocalDateTime.parse rather than giving null.
		Pattern pattern = Pattern.compile("\\d\\d\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d");
		Matcher matcher = pattern.matcher(dateTime);
		if (matcher.find()) {
		    return matcher.group();
		}
		return null;
	}

}
