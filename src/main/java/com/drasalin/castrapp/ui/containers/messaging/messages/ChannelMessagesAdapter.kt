/*
 * Feeds a RecyclerView from the Message list in mValues and hands all per-type work to an
 * AdapterDelegatesManager that is filled in the init block. For each position, RecyclerView first
 * calls getItemViewType, and the manager picks a type from the message. RecyclerView then passes
 * that int to onCreateViewHolder, where the manager builds the holder. onBindViewHolder gives the
 * manager the holder, the current item and the item before it. Recycle and window-detach events
 * also go to the manager before the base class sees them. Besides the router, the adapter's only
 * state is the list and the manager.
 */
package com.drasalin.castrapp.ui.containers.messaging.messages

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.bluelinelabs.conductor.Router
import com.drasalin.castrapp.commons.adapter.AdapterDelegatesManager
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.ui.containers.messaging.messages.delegates.castrbot.DrasalinBotMessageDelegateAdapter
import com.drasalin.castrapp.ui.containers.messaging.messages.delegates.header.HeaderMessageDelegateAdapter
import com.drasalin.castrapp.ui.containers.messaging.messages.delegates.info.InfoMessageDelegateAdapter
import com.drasalin.castrapp.ui.containers.messaging.messages.delegates.own.OwnDisabledMessageDelegateAdapter
import com.drasalin.castrapp.ui.containers.messaging.messages.delegates.own.OwnEmbedMessageDelegateAdapter
import com.drasalin.castrapp.ui.containers.messaging.messages.delegates.own.OwnEmptyMessageDelegateAdapter
import com.drasalin.castrapp.ui.containers.messaging.messages.delegates.own.OwnJokeMessageDelegateAdapter
import com.drasalin.castrapp.ui.containers.messaging.messages.delegates.own.OwnMediaMessageDelegateAdapter
import com.drasalin.castrapp.ui.containers.messaging.messages.delegates.own.OwnQuoteMessageDelegateAdapter
import com.drasalin.castrapp.ui.containers.messaging.messages.delegates.own.OwnTextMessageDelegateAdapter
import com.drasalin.castrapp.ui.containers.messaging.messages.delegates.user.UserDisabledMessageDelegateAdapter
import com.drasalin.castrapp.ui.containers.messaging.messages.delegates.user.UserEmbedMessageDelegateAdapter
import com.drasalin.castrapp.ui.containers.messaging.messages.delegates.user.UserEmptyMessageDelegateAdapter
import com.drasalin.castrapp.ui.containers.messaging.messages.delegates.user.UserJokeMessageDelegateAdapter
import com.drasalin.castrapp.ui.containers.messaging.messages.delegates.user.UserMediaMessageDelegateAdapter
import com.drasalin.castrapp.ui.containers.messaging.messages.delegates.user.UserQuoteMessageDelegateAdapter
import com.drasalin.castrapp.ui.containers.messaging.messages.delegates.user.UserTextMessageDelegateAdapter

/**
 * Shows a channel's messages by handing each item to one of the registered delegates. The Router
 * is passed only to the DrasalinBot delegate.
 */
class ChannelMessagesAdapter(
    val router: Router
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Created once per adapter, filled by the chained addDelegate calls in init, and the target of
     * the RecyclerView callbacks below.
     */
    val mDelegatesManager = AdapterDelegatesManager<Message>()
    /**
     * Source of every position used here: getItemCount returns its size, and getItemViewType and
     * onBindViewHolder both index into it. An empty list therefore means no row is created or
     * bound.
     */
    var mValues = arrayListOf<Message>()

    /**
     * Each delegate receives its view-type constant at construction. All 17 constants are used
     * exactly once, so no two delegates share a type.
     */
    init {
        mDelegatesManager
            .addDelegate(OwnTextMessageDelegateAdapter(VIEW_TYP_OWN_TEXT_MSG))
            .addDelegate(UserTextMessageDelegateAdapter(VIEW_TYP_USR_TEXT_MSG))
            .addDelegate(OwnMediaMessageDelegateAdapter(VIEW_TYP_OWN_MEDIA_MSG))
            .addDelegate(UserMediaMessageDelegateAdapter(VIEW_TYP_USR_MEDIA_MSG))
            .addDelegate(OwnJokeMessageDelegateAdapter(VIEW_TYP_OWN_JOKE_MSG))
            .addDelegate(UserJokeMessageDelegateAdapter(VIEW_TYP_USR_JOKE_MSG))
            .addDelegate(OwnQuoteMessageDelegateAdapter(VIEW_TYP_OWN_QUOTE_MSG))
            .addDelegate(UserQuoteMessageDelegateAdapter(VIEW_TYP_USR_QUOTE_MSG))
            .addDelegate(OwnEmbedMessageDelegateAdapter(VIEW_TYP_OWN_EMBED_MSG))
            .addDelegate(UserEmbedMessageDelegateAdapter(VIEW_TYP_USR_EMBED_MSG))
            .addDelegate(OwnEmptyMessageDelegateAdapter(VIEW_TYP_OWN_EMPTY_MSG))
            .addDelegate(UserEmptyMessageDelegateAdapter(VIEW_TYP_USR_EMPTY_MSG))
            .addDelegate(OwnDisabledMessageDelegateAdapter(VIEW_TYP_OWN_DISABLED_MSG))
            .addDelegate(UserDisabledMessageDelegateAdapter(VIEW_TYP_USR_DISABLED_MSG))
            .addDelegate(InfoMessageDelegateAdapter(VIEW_TYP_INFO_MSG))
            .addDelegate(DrasalinBotMessageDelegateAdapter(VIEW_TYP_CASTRBOT_MSG, router))
            .addDelegate(HeaderMessageDelegateAdapter(VIEW_TYP_HEADER))
    }

    /**
     * viewType is the value getItemViewType produced for some position, passed back by
     * RecyclerView, and only the manager turns it into a holder.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder = mDelegatesManager.onCreateViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The previous item travels with the current one, and the first row has none, so it gets
        // null. Example: position 0 calls (holder, mValues[0], null), and position 3 calls
        // (holder, mValues[3], mValues[2]).
        val prevValue = if (position > 0) mValues[position - 1] else null
        // Despite its name, this is the item at position itself, not the one after it.
        val nextValue = mValues[position]
        mDelegatesManager.onBindViewHolder(holder, nextValue, prevValue)
    }

    override fun getItemCount(): Int = mValues.size

    /**
     * The message at the position decides the type, and RecyclerView reuses only holders created
     * for the same type.
     */
    override fun getItemViewType(position: Int) = mDelegatesManager.getItemViewType(mValues[position])

    /**
     * The manager sees the holder before the base class handles the recycle, in the same order as
     * onViewDetachedFromWindow.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        mDelegatesManager.onViewRecycled(holder)
        super.onViewRecycled(holder)
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        mDelegatesManager.onViewDetachedFromWindow(holder)
        super.onViewDetachedFromWindow(holder)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView?) {
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * View-type ids 0 to 12 run in sequence, and the other four sit at 97 to 100. The values only
     * need to differ from each other, since RecyclerView compares view types by value.
     */
    companion object {
        private const val VIEW_TYP_HEADER = 0
        private const val VIEW_TYP_OWN_TEXT_MSG = 1
        private const val VIEW_TYP_USR_TEXT_MSG = 2
        private const val VIEW_TYP_OWN_MEDIA_MSG = 3
        private const val VIEW_TYP_USR_MEDIA_MSG = 4
        private const val VIEW_TYP_OWN_JOKE_MSG = 5
        private const val VIEW_TYP_USR_JOKE_MSG = 6
        private const val VIEW_TYP_OWN_QUOTE_MSG = 7
        private const val VIEW_TYP_USR_QUOTE_MSG = 8
        private const val VIEW_TYP_OWN_EMBED_MSG = 9
        private const val VIEW_TYP_USR_EMBED_MSG = 10
        private const val VIEW_TYP_OWN_DISABLED_MSG = 11
        private const val VIEW_TYP_USR_DISABLED_MSG = 12
        private const val VIEW_TYP_INFO_MSG = 97
        private const val VIEW_TYP_CASTRBOT_MSG = 98
        private const val VIEW_TYP_OWN_EMPTY_MSG = 99
        private const val VIEW_TYP_USR_EMPTY_MSG = 100
    }

}
