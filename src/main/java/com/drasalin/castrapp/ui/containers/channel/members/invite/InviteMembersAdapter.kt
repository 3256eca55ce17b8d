/*
 * Shows users, each paired with a Boolean, as rows with a profile picture, a name and an invite
 * button, and reports invite taps as user ids. Assigning mValues triggers no refresh, so the owner
 * must notify the adapter after replacing the list. Each bind destructures one pair and hands it
 * to ViewHolder.setUser, which styles the row and wires its button to emit on mInviteIntents.
 */
package com.drasalin.castrapp.ui.containers.channel.members.invite

import android.graphics.PorterDuff
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bluelinelabs.conductor.Router
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.utils.ColorUtil
import com.drasalin.castrapp.domain.model.user.User
import com.drasalin.castrapp.ui.components.DrasalinProfilePic
import com.jakewharton.rxrelay2.PublishRelay

import kotlin.Pair

class InviteMembersAdapter(
        val channelId: String,
        val router: Router?)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Relay with no replay: subscribers receive only ids accepted after they subscribe, and it
     * never errors or completes.
     */
    val mInviteIntents = PublishRelay.create<String>()
    /**
     * When a pair's Boolean is true, its row is grayed out and its invite button disabled.
     */
    var mValues: List<Pair<User, Boolean>> = mutableListOf()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_invite_member, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val (user, isMember) = mValues[position]
        // The cast holds because onCreateViewHolder only ever creates this ViewHolder type.
        val vh = holder as ViewHolder
        vh.setUser(user, isMember)
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val mCard = mView.findViewById<View>(R.id.item_invite_member_layout) as LinearLayout
        val mPicture = mView.findViewById<View>(R.id.item_invite_member_picture) as DrasalinProfilePic
        val mUsername = mView.findViewById<View>(R.id.item_invite_member_username) as TextView
        val mInviteButton = mView.findViewById<View>(R.id.item_invite_member_button) as LinearLayout
        val mInviteButtonImage = mView.findViewById<View>(R.id.item_invite_member_button_image) as ImageView

        fun setUser(user: User, isMember: Boolean) {
            // Both branches use the user's color; only the uri differs, null when the user has no
            // picture.
            if (user.picture != null) {
                mPicture.setPicture(user.picture.uri, ColorUtil.getUserColor(itemView.resources, user.color))
            } else {
                mPicture.setPicture(null, ColorUtil.getUserColor(itemView.resources, user.color))
            }

            // Text color and button tint are set in both branches because a recycled holder may
            // still carry the other state's styling.
            mUsername.text =
                    if (isMember) {
                        mUsername.setTextColor(itemView.resources.getColor(R.color.gray))
                        mInviteButtonImage.setColorFilter(itemView.resources.getColor(R.color.gray), PorterDuff.Mode.SRC_IN)
                        itemView.resources.getString(R.string.channel_invite_member_already_member, user.name)
                    } else {
                        mUsername.setTextColor(ColorUtil.getUserColor(itemView.resources, user.color))
                        mInviteButtonImage.clearColorFilter()
                        user.name
                    }
            mInviteButton.isEnabled = !isMember

            // Each bind replaces the previous listener, so a recycled row emits the current user's
            // id.
            mInviteButton.setOnClickListener {
                mInviteIntents.accept(user.id)
                // Stays disabled only until the row is bound again, when isEnabled is reset from
                // isMember.
                mInviteButton.isEnabled = false
            }
        }
    }
}
