/*
 * Shows a channel as a feed card: picture, coloured name, and message and member totals. It also
 * has optional parts for a description, a given user profile's own message count and an
 * unseen-message badge. Construction inflates the layout, caches every child, tints both stat
 * icons gray and hides the description and user section. setChannel fills the parts that are
 * always shown. setAuthStats, setDescription and setUnseenMessagesCount each switch one optional
 * part on or off, so a caller binds a card by calling setChannel and then whichever of those
 * apply.
 */
package com.drasalin.castrapp.ui.components.channel

import android.content.Context
import android.graphics.PorterDuff
import android.support.v7.widget.CardView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.utils.ColorUtil
import com.drasalin.castrapp.data.user.UserProfileDTO
import com.drasalin.castrapp.domain.model.channel.Channel
import com.drasalin.castrapp.ui.components.DrasalinProfilePic

class ChannelFeedCardContent (context: Context?, attrs: AttributeSet?): LinearLayout(context, attrs) {
    /************************************************************************************
     *                                                                                  *
     *                             INITIALIZATION                                       *
     *                                                                                  *
     ***********************************************************************************/
    private val mPicture: DrasalinProfilePic
    private val mName: TextView
    private val mDescription: TextView
    private val mUserLayout: LinearLayout
    private val mUserPic: DrasalinProfilePic
    private val mUserMessageCount: TextView
    private val mMessageIcon: ImageView
    private val mMessageCount: TextView
    private val mMemberIcon: ImageView
    private val mMemberCount: TextView
    private val mUnseenMessagesCard: CardView
    private val mUnseenMessagesCount: TextView

    init {
        val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.component_feed_channel_card_content, this)
        mPicture = findViewById(R.id.component_channel_feed_card_content_pic) as DrasalinProfilePic
        mName = findViewById(R.id.component_channel_feed_card_content_name) as TextView
        mDescription = findViewById(R.id.component_channel_feed_card_content_desc) as TextView
        mUserLayout = findViewById(R.id.component_channel_feed_card_content_auth_layout) as LinearLayout
        mUserPic = findViewById(R.id.component_channel_feed_card_content_auth_pic) as DrasalinProfilePic
        mUserMessageCount = findViewById(R.id.component_channel_feed_card_content_auth_message_count) as TextView
        mMessageIcon = findViewById(R.id.component_channel_feed_card_content_message_icon) as ImageView
        mMessageCount = findViewById(R.id.component_channel_feed_card_content_message_count) as TextView
        mMemberIcon = findViewById(R.id.component_channel_feed_card_content_member_icon) as ImageView
        mMemberCount = findViewById(R.id.component_channel_feed_card_content_member_count) as TextView
        mUnseenMessagesCard = findViewById(R.id.component_channel_feed_card_content_unseen_card) as CardView
        mUnseenMessagesCount = findViewById(R.id.component_channel_feed_card_content_unseen_count) as TextView
        // SRC_IN draws the gray colour only where the icon's own pixels are, so each icon keeps
        // its shape but takes the tint.
        mMessageIcon.setColorFilter(context.resources.getColor(R.color.gray), PorterDuff.Mode.SRC_IN)
        mMemberIcon.setColorFilter(context.resources.getColor(R.color.gray), PorterDuff.Mode.SRC_IN)

        // init state
        mDescription.visibility = View.GONE
        mUserLayout.visibility = View.GONE
        mUserPic.visibility = View.GONE
        mUserMessageCount.visibility = View.GONE
        orientation = HORIZONTAL
    }



    /************************************************************************************
     *                                                                                  *
     *                              PUBLIC Methods                                      *
     *                                                                                  *
     ***********************************************************************************/
    fun setChannel(channel: Channel) {
        val channelColor = ColorUtil.getUserColor(resources, channel.color)
        mPicture.setPicture(channel.picture?.uri, channelColor)
        mName.text = channel.name
        mName.setTextColor(channelColor)
        // Counts are shown as plain numbers, so for example 1500 messages reads "1500" with no
        // shortening.
        mMessageCount.text = channel.stats.messages.toString()
        mMemberCount.text = channel.stats.members.toString()
        // The badge gets the channel colour here, but whether it is visible is decided only by
        // setUnseenMessagesCount.
        mUnseenMessagesCard.setCardBackgroundColor(channelColor)
    }


    fun setAuthStats (authProfile: UserProfileDTO, authMessagesCount: Long) {
        // A count of exactly zero hides the whole user section; any other value, negative
        // included, loads the profile picture in the profile's colour and shows the count.
        if (authMessagesCount == 0L) {
            mUserLayout.visibility = View.GONE
            mUserPic.visibility = View.GONE
            mUserMessageCount.visibility = View.GONE
        } else {
            val uri = authProfile.picture?.uri
            mUserPic.setPicture(uri, ColorUtil.getUserColor(resources, authProfile.color))
            mUserMessageCount.text = authMessagesCount.toString()
            mUserLayout.visibility = View.VISIBLE
            mUserPic.visibility = View.VISIBLE
            mUserMessageCount.visibility = View.VISIBLE
        }
    }


    fun setUnseenMessagesCount (count: Long) {
        // Counts of 100 or more are capped in the text, so 150 shows "99+"; zero or negative hides
        // the badge and clears its text; 1 to 99 show as they are, so 42 shows "42".
        if (count >= 100) {
            mUnseenMessagesCard.visibility = View.VISIBLE
            mUnseenMessagesCount.text = "99+"
        } else if (count <=0) {
            mUnseenMessagesCard.visibility = View.GONE
            mUnseenMessagesCount.text = ""
        } else {
            mUnseenMessagesCard.visibility = View.VISIBLE
            mUnseenMessagesCount.text = count.toString()
        }
    }


    fun setDescription (description: String?) {
        // A null, empty or whitespace-only description such as "   " hides the view and clears its
        // text, so an earlier description does not stay on screen when the card is rebound.
        if (description == null || description.isBlank()) {
            mDescription.text = ""
            mDescription.visibility = View.GONE
        } else {
            mDescription.text = description
            mDescription.visibility = View.VISIBLE
        }
    }
}
