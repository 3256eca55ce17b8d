/*
 * Shows a list of users as tappable rows, each with a profile picture and a name tinted with that
 * user's color. Binding a row sets a click handler that, unless the row is the signed-in user,
 * asks ChatInteractor for a chat id with that user. Back on the main thread, it pushes a
 * MessagingController onto the router with a MessagingContext.Chat in its bundle. Rows are read
 * straight from mValues, so whoever fills that list must also notify the adapter.
 */
package com.drasalin.castrapp.ui.containers.channel.details

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.bluelinelabs.conductor.Router
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.utils.ColorUtil
import com.drasalin.castrapp.domain.model.user.User
import com.drasalin.castrapp.ui.components.DrasalinProfilePic

import android.os.Bundle

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.drasalin.castrapp.domain.chat.ChatInteractor
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.ui.containers.messaging.MessagingController
import com.google.firebase.auth.FirebaseAuth

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.ArrayList

/**
 * When router is null, a tap still looks up the chat id, but no screen is pushed.
 */
class ChannelDetailsUserAdapter(val router: Router?, val channelId: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Positions index straight into this list, so changing it without notifying the adapter leaves
     * rows showing stale data.
     */
    var mValues: MutableList<User> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_user, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val user = mValues[position]
        // This cast holds because onCreateViewHolder only ever builds this adapter's ViewHolder.
        val vh = holder as ViewHolder
        vh.setUser(user)

        // A fresh listener is set on every bind and replaces the one a recycled row carried, so
        // the captured user always matches the row on screen.
        vh.mCard.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // With no one signed in, currentUser is null and the comparison below is null
                // against user.id.
                val currentUser = FirebaseAuth.getInstance().currentUser

                // Only open a chat when the tapped user isn't the signed-in user
                if (currentUser?.uid != user.id) {
                    ChatInteractor.getChatIdWith(user.id)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(object : SingleObserver<String> {

                                // Keeps the subscription passed to onSubscribe so each terminal
                                // callback can dispose it and drop the reference.
                                private var disp: Disposable? = null

                                override fun onSuccess(chatId: String) {
                                    val bundle = Bundle()
                                    // The resolved chat id plus the tapped user's id form the
                                    // context that the messaging screen reads back under
                                    // KEY_CONTEXT.
                                    val context = MessagingContext.Chat(chatId, user.id)
                                    bundle.putSerializable(MessagingController.KEY_CONTEXT, context)
                                    router?.pushController(RouterTransaction.with(MessagingController(
                                            bundle))
                                            .pushChangeHandler(HorizontalChangeHandler())
                                            .popChangeHandler(HorizontalChangeHandler()))
                                    disp?.dispose()
                                    disp = null
                                }

                                override fun onSubscribe(d: Disposable?) {
                                    disp = d
                                }

                                override fun onError(e: Throwable?) {
                                    disp?.dispose()
                                    disp = null
                                }
                            })
                }
            }
        })
    }

    override fun getItemCount(): Int {
        return mValues.size
    }

    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {

        /**
         * Each cast throws if item_user lacks the id or the view there has another type.
         */
        val mCard: LinearLayout = mView.findViewById(R.id.item_user_layout) as LinearLayout
        val mPicture: DrasalinProfilePic = mView.findViewById(R.id.item_user_picture) as DrasalinProfilePic
        val mUsername: TextView = mView.findViewById(R.id.item_user_username) as TextView

        fun setUser(user: User) {
            // The color is resolved through ColorUtil, with or without a picture.
            if (user.picture != null) {
                mPicture.setPicture(
                        user.picture!!.uri,
                        ColorUtil.getUserColor(itemView.resources, user.color))
            } else {
                // With no picture, a null uri is passed, so only the user's color is given to the
                // profile pic.
                mPicture.setPicture(null, ColorUtil.getUserColor(itemView.resources,
                        user.color))
            }

            mUsername.text = user.name
            mUsername.setTextColor(ColorUtil.getUserColor(itemView.resources, user.color))
        }
    }
}
