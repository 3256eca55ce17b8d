/*
 * Picks a color index for a user, then maps that index onto three parallel palettes of ten: the
 * resource color array, a list of hex strings and a list of fallback image names. Each lookup
 * wraps the index with a modulo, so any non-negative index is valid.
 */
package com.drasalin.castrapp.commons.utils

import android.content.res.Resources
import com.drasalin.castrapp.R
import java.util.Random

object ColorUtil {
    /**
     * Starts at 1, so getRandomColorIndex returns 0 until setColorLength is called; nextInt needs
     * a length above zero.
     */
    private var colorLength = 1

    fun setColorLength(length: Int) {
        colorLength = length
    }

    fun getRandomColorIndex(): Int = Random().nextInt(colorLength)

    fun getUserColor(res: Resources, index: Int): Int {
        val colors = res.obtainTypedArray(R.array.user_colors)
        // Wraps the index around the array length, so with ten colors, index 12 reads entry 2.
        val color = colors.getColor(index % colors.length(), R.color.pink)
        colors?.recycle()
        return color
    }

    /**
     * There is [getUserColor] using android resources but this one is returning hex colors.
     * Do not remove this yet!
     */
    fun getHexColor(index: Int): String {
        val colors = listOf(
                "#EC297B",
                "#CE1BCE",
                "#37B34A",
                "#46CECE",
                "#DB8700",

                "#31AFCA",
                "#F2460A",
                "#2C7BD8",
                "#Ef2E2E",
                "#78AF00"
        )

        // Index 13 wraps to 3 and gives "#46CECE". A negative index leaves a negative remainder,
        // so getOrNull returns null and the first color is used.
        return colors.getOrNull(index % colors.size) ?: "#EC297B"
    }


    /**
     * Returns the URL of the fallback picture for the color at [index].
     */
    fun getFallbackPicture(index: Int): String {
        val host = "https://assets-host.example/colors"
        val ext = ".jpg"

        val colors = listOf(
                "pink",
                "purple",
                "green",
                "cyan",
                "orange",

                "light_blue",
                "deep_orange",
                "blue",
                "red",
                "lime"
        )

        // Index 12 wraps to "green", giving host + "/green.jpg". A negative index falls back to
        // the pink image.
        return colors.getOrNull(index % colors.size)?.let {
            host + "/" + it + ext
        } ?: host + "/pink" + ext
    }
}
