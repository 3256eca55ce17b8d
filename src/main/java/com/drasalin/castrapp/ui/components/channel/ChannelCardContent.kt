/*
 * Shows one channel as a horizontal row of profile picture, name and description. The init block
 * inflates the layout into this view and caches the children, then setChannel fills them from a
 * Channel and can be called again to rebind the same row to another channel.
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

class ChannelCardContent (context: Context?, attrs: AttributeSet?): LinearLayout(context, attrs) {

    /************************************************************************************
     *                                                                                  *
     *                             INITIALIZATION                                       *
     *                                                                                  *
     ***********************************************************************************/
    private val mPicture: DrasalinProfilePic
    private val mName: TextView
    private val mDesc: TextView

    init {
        // The layout is inflated with this view as its root, so its children are added straight
        // into this LinearLayout rather than into a separate wrapper.
        val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.component_channel_card_content, this)
        mPicture = findViewById(R.id.component_channel_card_content_pic) as DrasalinProfilePic
        mName = findViewById(R.id.component_channel_card_content_name) as TextView
        mDesc = findViewById(R.id.component_channel_card_content_desc) as TextView
        orientation = HORIZONTAL
    }



    /************************************************************************************
     *                                                                                  *
     *                                 Public methods                                   *
     *                                                                                  *
     ***********************************************************************************/
    fun setChannel(channel: Channel) {
        // One colour is computed once and reused for both the picture and the name text, so the
        // two always match for a given channel.
        val channelColor = ColorUtil.getUserColor(resources, channel.color)
        mPicture.setPicture(channel.picture?.uri, channelColor)
        mName.text = channel.name
        mName.setTextColor(channelColor)
        // A null description becomes an empty string, so text left from a previously bound channel
        // is cleared.
        mDesc.text = channel.description ?: ""
    }

}
