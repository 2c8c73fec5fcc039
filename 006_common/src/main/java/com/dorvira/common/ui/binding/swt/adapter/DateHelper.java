/*
 * Parses slash-separated day/month/year text into a Date, and FRENCH is the only implementation
 * shown. Parsing starts from a GregorianCalendar set to the current moment, so any missing or
 * unparseable part keeps today's value and the time of day is never reset.
 */
package com.dorvira.common.ui.binding.swt.adapter;

import com.dorvira.common.log.PluginLogManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

public interface DateHelper
{
    public static final DateHelper FRENCH = new DateHelper()
    {
        public Date getDateFromString(String textDate)
        {
            // Empty text yields null. Null text throws NullPointerException here.
            if (textDate.length() == 0)
            {
                return null;
            }
            // Each parsed token overwrites only its own field of this current-time calendar.
            GregorianCalendar gc = new GregorianCalendar();

            StringTokenizer st = new StringTokenizer(textDate, "/");

            if (st.hasMoreTokens()) // day
            {
                int dayValue = 0;
                try
                {
                    dayValue = Integer.valueOf(st.nextToken());
                    // Calendar is lenient by default, so a day such as 32 rolls over into the
                    // following month.
                    gc.set(Calendar.DATE, dayValue);
                }
                catch (NumberFormatException e)
                {
                    // A bad day token is logged and the day stays at today's value.
                    PluginLogManager.getLogger(DateHelper.class).error(e.getMessage(), e);
                }
            }
            if (st.hasMoreTokens()) // month
            {
                int monthValue = 0;
                try
                {
                    monthValue = Integer.valueOf(st.nextToken());
                    // Calendar months run 0 to 11, so a token of 3 is stored as 2.
                    monthValue--;// zero based
                    gc.set(Calendar.MONTH, monthValue);
                }
                catch (NumberFormatException e)
                {
                    PluginLogManager.getLogger(DateHelper.class).error(e.getMessage(), e);
                }
            }
            if (st.hasMoreTokens()) // year
            {
                int yearValue = 0;
                try
                {
                    yearValue = Integer.valueOf(st.nextToken());
                    // Years up to 100 get 2000 added, so 99 becomes 2099.
                    if (yearValue <= 100)
                    {
                        yearValue += 2000;
                    }
                    gc.set(Calendar.YEAR, yearValue);
                }
                catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
            }
            return gc.getTime();
        }
    };
    
    
    public Date getDateFromString(String textDate);
}
