package com.galritro.apac.common.time

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import java.util.Locale

/**
 * The region picks the locale, e.g. "au" gives en_AU. The offset is honoured:
 * 2020-03-01T10:15:30.000+10:00 gives 1583021730000.
 */
object Utils {

    /** Short date and medium time as written in [region] (a country code), e.g. 1/03/20 10:15:30 am. */
    fun longToShortDateMediumTimeString(millis: Long, region: String): String =
        DateTimeFormat.forStyle("SM").withLocale(Locale("en", region.uppercase())).print(millis)

    /** Milliseconds of an ISO 8601 date time, e.g. 2020-03-01T10:15:30.000+10:00. */
    fun dateStringToLong(iso: String): Long = DateTime.parse(iso).millis
}
