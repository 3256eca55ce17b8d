/*
 * Checks that DateUtil.fromNow turns an elapsed time into text, building each expected string from
 * Robolectric resources for seconds, minutes, yesterday, days and years. Each age sits inside its
 * unit with some margin: 5 minutes and 10 seconds must read as 5 minutes, 30 hours as yesterday,
 * and twice 31536000 seconds (365 days) plus 100 seconds as 2 years.
 */
package com.drasalin.castrapp.commons

import com.drasalin.castrapp.commons.utils.time.DateUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DateUtilTest {

    private val resources = RuntimeEnvironment.getApplication().resources

    private fun ago(seconds: Long) = DateUtil.fromNow(resources, Date(System.currentTimeMillis() - seconds * 1000))

    @Test
    fun fromNowPicksTheLargestUnitAndItsPlural() {
        assertEquals(resources.getString(com.drasalin.castrapp.R.string.time_now), ago(3))
        assertEquals(resources.getQuantityString(com.drasalin.castrapp.R.plurals.time_minutes, 5, 5), ago(5 * 60 + 10))
        assertEquals(resources.getString(com.drasalin.castrapp.R.string.time_yesterday), ago(30 * 3600))
        assertEquals(resources.getQuantityString(com.drasalin.castrapp.R.plurals.time_days, 3, 3), ago(3 * 86400 + 100))
        assertEquals(resources.getQuantityString(com.drasalin.castrapp.R.plurals.time_years, 2, 2), ago(2L * 31536000 + 100))
    }
}
