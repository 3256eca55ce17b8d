/*
 * Compact variant of the channel row that shows only the profile picture and the name, with no
 * description. Construction inflates the small layout into this view and caches both children, and
 * setChannel rebinds them whenever a new Channel is given.
 */
package com.drasalin.castrapp.ui.components.channel

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.utils.ColorUtil
import com.drasalin.castrapp.domain.model.channel.Channel
import com.drasalin.castrapp.ui.components.DrasalinProfilePic

class ChannelCardContentSmall (context: Context?, attrs: AttributeSet?): LinearLayout(context, attrs) {

    /************************************************************************************
     *                                                                                  *
     *                             INITIALIZATION                                       *
     *                                                                                  *
     ***********************************************************************************/
    private val mPicture: DrasalinProfilePic
    private val mName: TextView

    init {
        val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.component_channel_card_content_small, this)
        // Each id must belong to the small layout and match the cast type; a missing or
        // differently typed view makes the cast throw while the view is being constructed.
        mPicture = findViewById(R.id.component_channel_card_content_small_pic) as DrasalinProfilePic
        mName = findViewById(R.id.component_channel_card_content_small_name) as TextView
        // Orientation is set after inflation, so the inflated children end up side by side in this
        // horizontal LinearLayout.
        orientation = HORIZONTAL
    }



    /************************************************************************************
     *                                                                                  *
     *                                 Public methods                                   *
     *                                                                                  *
     ***********************************************************************************/
    fun setChannel(channel: Channel) {
        val channelColor = ColorUtil.getUserColor(resources, channel.color)
        // The picture uri may be null when the channel has no picture; the channel colour is
        // passed along with it in every case.
        mPicture.setPicture(channel.picture?.uri, channelColor)
        mName.text = channel.name
        mName.setTextColor(channelColor)
    }
}
