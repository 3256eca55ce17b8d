/*
 * Formats elapsed time and compares calendar days against the device's current time in the default
 * Calendar time zone. fromNow turns a past Date into a localized relative phrase using string and
 * plural resources. isYesterday and getDayOffsetBackward take millisecond timestamps and step
 * Calendar instances back by whole days.
 */
package com.drasalin.castrapp.commons.utils.time

import android.content.res.Resources
import com.drasalin.castrapp.R
import java.util.Calendar
import java.util.Date

object DateUtil {

  fun fromNow(resources: Resources, date: Date): String {
    val current = Date().time
    val timestamp = date.time
    // Elapsed whole seconds; a future date gives a negative value, which falls through to the
    // seconds branch and becomes time_now.
    val diff = (current - timestamp) / 1000

    var amount: Int; var what: Int

    when {
      // Thresholds use fixed lengths (365-day years, 30-day months) and strict greater-than, so
      // exactly 3600 seconds reports 60 minutes.
      diff > 31536000 -> {
        amount = (diff / 31536000).toInt()
        what = R.plurals.time_years
      }
      diff > 2592000 -> {
        amount = (diff / 2592000).toInt()
        what = R.plurals.time_months
      }
      diff > 604800 -> {
        amount = (diff / 604800).toInt()
        what = R.plurals.time_weeks
      }
      diff > 86400 -> {
        amount = (diff / 86400).toInt()
        what = R.plurals.time_days
      }
      diff > 3600 -> {
        amount = (diff / 3600).toInt()
        what = R.plurals.time_hours
      }
      diff > 60 -> {
        amount = (diff / 60).toInt()
        what = R.plurals.time_minutes
      }
      else -> {
        amount = diff.toInt()
        what = R.plurals.time_seconds
        if (amount < 6) what = R.string.time_now
      }
    }

    // Exactly one day, for example 90000 seconds, reads as yesterday instead of a plural form.
    if (amount == 1 && what == R.plurals.time_days)
      what = R.string.time_yesterday

    return when(what) {
      R.string.time_now, R.string.time_yesterday -> resources.getString(what)
      else -> resources.getQuantityString(what, amount, amount)
    }
  }

  // Check if the date given in parameter is yesterday or not
  // * @param date timestamp in milliseconds
  // * @return Boolean
  fun isYesterday(date: Long): Boolean {
    val calendarOne = Calendar.getInstance()
    val calendarTwo = Calendar.getInstance()
    calendarOne.add(Calendar.DAY_OF_YEAR, -1)
    calendarTwo.time = Date(date)
    return (calendarOne.get(Calendar.YEAR) == calendarTwo.get(Calendar.YEAR) &&
        calendarOne.get(Calendar.DAY_OF_YEAR) == calendarTwo.get(Calendar.DAY_OF_YEAR))
  }

  // Return the number of days between today and the date given in parameter
  // * @param date timestamp in milliseconds
  // * @return Int
  fun getDayOffsetBackward(date: Long): Int {
    val calendarOne = Calendar.getInstance()
    val calendarTwo = Calendar.getInstance()
    var numbersOfDays = 0

    calendarTwo.time = Date(date)
    // Steps back one day per pass until year and day-of-year match, so today gives 0; the date is
    // expected to be on or before today.
    while (calendarOne.get(Calendar.YEAR) != calendarTwo.get(Calendar.YEAR) ||
        calendarOne.get(Calendar.DAY_OF_YEAR) != calendarTwo.get(Calendar.DAY_OF_YEAR)) {
      numbersOfDays += 1
      calendarOne.add(Calendar.DAY_OF_YEAR, -1)
    }
    return numbersOfDays
  }
}
