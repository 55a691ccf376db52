/*
 * Parses timestamps shaped like yyyy-MM-ddTHH:mm:ss followed by a +hh:mm or -hh:mm offset into a
 * Calendar set to that offset's zone. The offset is prefixed with GMT so the z pattern of
 * SimpleDateFormat accepts it. Text that doesn't match the shape yields null.
 */
package com.jalvaren.help911.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateParser {
  
  private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.US);

  public static Calendar parseDateWoGMTTimezonePrefix(String dateStr) throws ParseException {
    Calendar calendar = null;
    Pattern datePattern = Pattern.compile("(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})([+-]\\d{2}:\\d{2})");
    Matcher m = datePattern.matcher(dateStr);
    
    if (m.matches()) {
      String datePart = m.group(1);
      // An offset of +05:30 becomes "GMT+05:30", which is used both for parsing and as the
      // Calendar's zone.
      String timeZonePart = "GMT" + m.group(2);
      
      String dateWithTimeZone = datePart + timeZonePart;
      TimeZone timeZone = TimeZone.getTimeZone(timeZonePart);
      
      Date parsedDate = DATE_TIME_FORMAT.parse(dateWithTimeZone);
      
      calendar = Calendar.getInstance();
      calendar.setTimeZone(timeZone);
      calendar.setTime(parsedDate);
    }
    
    return calendar;
  }
}
