/*
 * Shows channel members as rows with a picture and a colored name, and opens a member details
 * screen when a row is tapped. The rows come from mValues, which the owner replaces as a whole.
 * Setting mValues triggers no redraw, so the owner must call a notify method afterwards. Each bind
 * rebuilds the row's click listener, which captures that row's user and the adapter's channel id.
 */
package com.drasalin.castrapp.ui.containers.channel.members

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.widget.LinearLayout
import android.widget.TextView
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.utils.ColorUtil
import com.drasalin.castrapp.domain.model.user.User
import com.drasalin.castrapp.ui.components.DrasalinProfilePic
import com.drasalin.castrapp.ui.containers.channel.members.details.MemberDetailsController

class ChannelMembersAdapter (val router: Router?,
                             val channelId: String)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts empty. getItemCount and onBindViewHolder both read this list, so replace it only
     * together with a notify call.
     */
    var mValues: List<User> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_channel_member, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val user = mValues[position]

        // The cast holds because onCreateViewHolder only ever returns this ViewHolder type.
        val mHolder: ViewHolder = holder as ViewHolder
        mHolder.setUser(user)

        // The listener is set again on every bind, so a recycled row opens the user it now shows,
        // not the one it showed before.
        mHolder.mCard.setOnClickListener{
            val bundle = Bundle()
            bundle.putString(MemberDetailsController.KEY_CHANNEL_ID, channelId)
            bundle.putString(MemberDetailsController.KEY_MEMBER_ID, user.id)
            // With a null router a tap does nothing. The bundle carries both ids under the details
            // controller's keys, and the vertical handler is used for both push and pop.
            router?.pushController(RouterTransaction.with(MemberDetailsController(bundle))
                    .pushChangeHandler(VerticalChangeHandler())
                    .popChangeHandler(VerticalChangeHandler()))
        }
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {

        val mCard: LinearLayout = mView.findViewById(R.id.item_channel_member_layout) as LinearLayout
        val mPicture: DrasalinProfilePic = mView.findViewById(R.id.item_channel_member_picture) as DrasalinProfilePic
        val mUsername: TextView = mView.findViewById(R.id.item_channel_member_username) as TextView

        /**
         * The picture gets a null uri when the user has none. One user color tints both the
         * picture and the name.
         */
        fun setUser(user: User) {
            if (user.picture != null) mPicture.setPicture(user.picture!!.uri, ColorUtil.getUserColor(itemView.resources, user.color))
            else mPicture.setPicture(null, ColorUtil.getUserColor(itemView.resources, user.color))
            mUsername.text = user.name
            mUsername.setTextColor(ColorUtil.getUserColor(itemView.resources, user.color))
        }
    }
}
