/*
 * Converts between pixels and density-independent pixels using the system display metrics. It also
 * parses strings such as "12dp" or " 3.5 sp " into a number and a TypedValue unit constant, which
 * TypedValue.applyDimension then turns into pixels. Parsing relies on one regex and a fixed unit
 * table, both built once when the object initialises.
 */
package com.drasalin.castrapp.commons.utils

import android.content.res.Resources
import android.util.DisplayMetrics
import android.util.TypedValue

import java.util.Collections
import java.util.HashMap
import java.util.regex.Pattern

object DimensionConverter {
    private val dimensionConstantLookup: Map<String, Int> = initDimensionConstantLookup()
    private val dimensionPattern: Pattern = Pattern.compile("^\\s*(\\d+(\\.\\d+)*)\\s*([a-zA-Z]+)\\s*$")

    fun convertPixelsToDp(px: Int): Int {
        val metrics = Resources.getSystem().displayMetrics
        // The scale is densityDpi over the 160 dpi baseline. At 480 dpi the scale is 3, so 100 px
        // becomes 33.33 and rounds to 33 dp.
        val dp = px / (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
        return Math.round(dp)
    }

    fun convertDpToPixel(dp: Int): Int {
        val metrics = Resources.getSystem().displayMetrics
        val px = dp * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
        return Math.round(px)
    }

    fun getDimensionConstantLookup(): Map<String, Int> {
        return dimensionConstantLookup
    }

    /**
     * Both "dip" and "dp" map to the same unit. Keys are lowercase, matching the lowercasing done
     * before lookup.
     */
    private fun initDimensionConstantLookup(): Map<String, Int> {
        val m = HashMap<String, Int>()
        m.put("px", TypedValue.COMPLEX_UNIT_PX)
        m.put("dip", TypedValue.COMPLEX_UNIT_DIP)
        m.put("dp", TypedValue.COMPLEX_UNIT_DIP)
        m.put("sp", TypedValue.COMPLEX_UNIT_SP)
        m.put("pt", TypedValue.COMPLEX_UNIT_PT)
        m.put("in", TypedValue.COMPLEX_UNIT_IN)
        m.put("mm", TypedValue.COMPLEX_UNIT_MM)
        return Collections.unmodifiableMap(m)
    }

    fun stringToDimensionPixelSize(dimension: String, metrics: DisplayMetrics): Int {
        val (value, unit) = stringToInternalDimension(dimension)
        val f = TypedValue.applyDimension(unit, value, metrics)
        // Adds 0.5 and truncates to round. If that gives 0 for a non-zero value, the result is
        // forced to 1 or -1. For example, 0.1dp at density 1 gives 0.6, which truncates to 0 and
        // becomes 1.
        var res = (f + 0.5f).toInt()
        if (res == 0) {
            if (value == 0f)
                res = 0
            else if (value > 0f)
                res = 1
            else
                res = -1
        }
        return res
    }

    fun stringToDimension(dimension: String, metrics: DisplayMetrics): Float {
        val (value, unit) = stringToInternalDimension(dimension)
        return TypedValue.applyDimension(unit, value, metrics)
    }

    @Throws(NumberFormatException::class)
    private fun stringToInternalDimension(dimension: String): InternalDimension {
        // Match against a regex before parsing the number and unit.
        val matcher = dimensionPattern.matcher(dimension)
        // Input with no unit, a leading sign or extra text fails the match and raises
        // NumberFormatException.
        if (!matcher.matches())
            throw NumberFormatException()

        // If we have a match, our regex should make sure this will parse.
        val value = java.lang.Float.valueOf(matcher.group(1))

        val unit = matcher.group(3).toLowerCase()
        // A unit outside the table, such as "em", also raises NumberFormatException.
        val dimensionUnit = dimensionConstantLookup[unit] ?: throw NumberFormatException()
        return InternalDimension(value, dimensionUnit)
    }

    private data class InternalDimension(val value: Float, val unit: Int)

}
