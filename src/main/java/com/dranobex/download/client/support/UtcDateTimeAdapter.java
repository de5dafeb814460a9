/*
 * JAXB adapter that maps XML text to ZonedDateTime and back in ISO offset date-time format, with
 * blank text and null standing for each other.
 */
package com.dranobex.download.client.support;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang3.StringUtils;

public class UtcDateTimeAdapter extends XmlAdapter<String, ZonedDateTime> {

    @Override
    public ZonedDateTime unmarshal(String utcDateTime){
        if (StringUtils.isBlank(utcDateTime)) return null;
        // Text without an offset, such as a bare local time, fails to parse with
        // DateTimeParseException.
        return ZonedDateTime.parse(utcDateTime, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    @Override
    public String marshal(ZonedDateTime utcDateTime) {
        if (utcDateTime == null) return "";
        // Offset only, without a zone id in brackets, so unmarshal reads it back.
        return utcDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }
}
