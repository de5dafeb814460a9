/*
 * Pairs a display label with a postpone amount and unit; toString returns the label, so a list or
 * combo box shows it, and getTimeInHours converts the amount to whole hours.
 */
package com.dranobex.download.client.ui.model;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

public class PostponeOption
{
    private String translatedText;
    private int postponeTime;
    private ChronoUnit postponeUnit;

    public PostponeOption(String translatedText, int postponeTime, ChronoUnit postponeUnit)
    {
        this.translatedText = translatedText;
        this.postponeTime = postponeTime;
        this.postponeUnit = postponeUnit;
    }

    public String getTranslatedText()
    {
        return translatedText;
    }

    /**
     * Truncates toward zero, so 90 MINUTES gives 1; DAYS count as 24 hours each.
     */
    public long getTimeInHours()
    {
        return Duration.of(postponeTime, postponeUnit).toHours();
    }

    public ChronoUnit getPostponeUnit()
    {
        return postponeUnit;
    }

    @Override
    public String toString()
    {
        return translatedText;
    }
}
