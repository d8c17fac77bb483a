package com.amazonaws.services.chime.sdk.meetings.internal.utils

import java.util.GregorianCalendar
import java.util.TimeZone

class TimezoneUtils {
    companion object {
        private const val UTC_OFFSET_FORMAT = "%02d:%02d"

        /**
         * Given a timezone - return the UTC offset at the current moment for that timezone.
         * Offset is given in string form. (eg. "−08:00", "+05:30")
         */
        fun getUtcOffset(timezone: TimeZone): String {
            // Sign is dropped and re-added below from offsetMillis. Example: -28800000 ms → -480
            // min → abs 480 → "08:00" → "-08:00". Zero gives "+00:00".
            val offsetMillis = timezone.getOffset(GregorianCalendar.getInstance(timezone).timeInMillis)
            val offset = StringBuilder()
            val abs = Math.abs(offsetMillis / 60000)
            val hours = abs / 60
            val minutes = abs % 60
            offset.append(String.format(UTC_OFFSET_FORMAT, hours, minutes))

            // Add the sign
            offset.insert(0, if (offsetMillis >= 0) "+" else "-")
            return offset.toString()
        }
    }
}
