/*
 * Renders channel entries of a feed list as cards. FeedChannelDelegate claims only
 * FeedItem.ChannelFeed items, creates FeedChannelViewHolder and forwards each bind along with the
 * delegate's feedType. Because holders are recycled, bind sets the visibility of every section on
 * each call. It fills the last-message row, then shows either the closed-chatroom state or the
 * invite, ban and warn sections under an expand toggle. Clicks are not handled here: they go to
 * relays or to interactor Singles. The invite-profile request state lives on the holder and
 * persists across binds.
 */
package com.drasalin.castrapp.ui.containers.feed.delegates

import android.graphics.PorterDuff
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.adapter.DelegateAdapter
import com.drasalin.castrapp.commons.extensions.inflate
import com.drasalin.castrapp.commons.utils.ColorUtil
import com.drasalin.castrapp.commons.utils.rx.SilentSingleObserver
import com.drasalin.castrapp.data.user.UserProfileDTO
import com.drasalin.castrapp.data.user.feed.FeedType
import com.drasalin.castrapp.domain.channel.ChannelFeedCleaner
import com.drasalin.castrapp.domain.feed.FeedInteractor
import com.drasalin.castrapp.domain.model.feed.FeedItem
import com.drasalin.castrapp.domain.user.UserInteractor
import com.drasalin.castrapp.ui.components.DrasalinProfilePic
import com.drasalin.castrapp.ui.components.channel.ChannelFeedCardContent
import com.drasalin.castrapp.ui.containers.feed.relays.FeedChannelRemoveRelay
import com.drasalin.castrapp.ui.containers.feed.relays.FeedItemClickRelay

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Adapter delegate for channel feed items; feedType is the same for every bound card and is used
 * when the expanded flag is written back.
 */
class FeedChannelDelegate(viewType: Int, val feedType: FeedType)
    : DelegateAdapter<FeedItem>(viewType) {

    override fun isForViewType(item: FeedItem): Boolean {
        return item is FeedItem.ChannelFeed
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return FeedChannelViewHolder(parent)
    }

    /**
     * Holders of any other type are left untouched.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: FeedItem, prevItem: FeedItem?) {
        if (holder is FeedChannelViewHolder) {
            holder.bind(item, feedType)
        }
    }

    /**
     * All child views are looked up once at construction and reused on every bind.
     */
    class FeedChannelViewHolder(view: ViewGroup) : RecyclerView.ViewHolder(view.inflate(R.layout.item_feed_channel)) {

        private val mCard: CardView = itemView.findViewById(R.id.item_feed_channel_card) as CardView
        private val mRemoveButton: CardView = itemView.findViewById(R.id.item_feed_channel_remove_button) as CardView
        private val mRemoveButtonIcon: ImageView = itemView.findViewById(R.id.item_feed_channel_remove_button_icon) as ImageView
        private val mContent: ChannelFeedCardContent = itemView.findViewById(R.id.item_feed_channel_content) as ChannelFeedCardContent
        private val mLastMessageSeparator: View = itemView.findViewById(R.id.item_feed_channel_last_message_separator) as View;
        private val mLastMessageLayout: RelativeLayout = itemView.findViewById(R.id.item_feed_channel_last_message_layout) as RelativeLayout
        private val mLastMessagePic: DrasalinProfilePic = itemView.findViewById(R.id.item_feed_channel_last_message_pic) as DrasalinProfilePic
        private val mLastMessageText: TextView = itemView.findViewById(R.id.item_feed_channel_last_message_text) as TextView
        private val mExpandButton: ImageView = itemView.findViewById(R.id.item_feed_channel_expand) as ImageView
        private val mCollapsableSeparator: View = itemView.findViewById(R.id.item_feed_channel_additional_separator) as View
        private val mCollapsableLayout: LinearLayout = itemView.findViewById(R.id.item_feed_channel_additional_layout) as LinearLayout
        private val mClosedLayout: LinearLayout = itemView.findViewById(R.id.item_feed_channel_closed_layout) as LinearLayout
        private val mClosedPic: ImageView = itemView.findViewById(R.id.item_feed_channel_closed_picture) as ImageView
        private val mClosedText: TextView = itemView.findViewById(R.id.item_feed_channel_closed_text) as TextView
        private val mInviteLayout: LinearLayout = itemView.findViewById(R.id.item_feed_channel_invite_layout) as LinearLayout
        private val mInvitePic: DrasalinProfilePic = itemView.findViewById(R.id.item_feed_channel_invite_picture) as DrasalinProfilePic
        private val mInviteText: TextView = itemView.findViewById(R.id.item_feed_channel_invite_text) as TextView
        private val mInviteDismissButton: ImageView = itemView.findViewById(R.id.item_feed_channel_invite_dismiss) as ImageView
        private val mWarnLayout: LinearLayout = itemView.findViewById(R.id.item_feed_channel_warn_layout) as LinearLayout
        private val mWarnPic: ImageView = itemView.findViewById(R.id.item_feed_channel_warn_picture) as ImageView
        private val mWarnText: TextView = itemView.findViewById(R.id.item_feed_channel_warn_content) as TextView
        private val mWarnDismissButton: ImageView = itemView.findViewById(R.id.item_feed_channel_warn_dismiss) as ImageView
        private val mBanLayout: LinearLayout = itemView.findViewById(R.id.item_feed_channel_ban_layout) as LinearLayout
        private val mBanPic: ImageView = itemView.findViewById(R.id.item_feed_channel_ban_picture) as ImageView
        private val mBanText: TextView = itemView.findViewById(R.id.item_feed_channel_ban_content) as TextView
        private val mBanDismissButton: ImageView = itemView.findViewById(R.id.item_feed_channel_ban_dismiss) as ImageView

        // The inviting user's profile is requested only once per inviting user
        private var mIsInviteProfileLoaded: Boolean = false
        /**
         * Inviter id of the most recent profile request. Callbacks compare their own inviter
         * against it, so a response that arrives after the holder was rebound to another inviter
         * is dropped.
         */
        private var mInviteProfileFrom: String? = null

        fun bind(feedChannel: FeedItem, feedType: FeedType) {
            // Throws ClassCastException for any other FeedItem subtype; isForViewType ensures that
            // only ChannelFeed items reach this holder.
            feedChannel as FeedItem.ChannelFeed

            // The warn icon gets a deep orange SRC_IN tint, and the ban and closed icons get red,
            // replacing the drawable's own colours.
            mWarnPic.setColorFilter(itemView.resources!!.getColor(R.color.deep_orange), PorterDuff.Mode.SRC_IN)
            mBanPic.setColorFilter(itemView.resources!!.getColor(R.color.red), PorterDuff.Mode.SRC_IN)
            mClosedPic.setColorFilter(itemView.resources!!.getColor(R.color.red), PorterDuff.Mode.SRC_IN)

            // Listeners are replaced on every bind so they capture the current item; a recycled
            // holder would otherwise send the previous item to the relays.
            mContent.setOnClickListener {
                FeedItemClickRelay.get().send(feedChannel)
            }

            mRemoveButton.setOnClickListener {
                FeedChannelRemoveRelay.get().send(feedChannel)
            }

            mContent.setChannel(feedChannel.channel)
            mContent.setAuthStats(feedChannel.authProfile, feedChannel.authMessagesCount)

            if (feedChannel.lastMsg != null) {
                mLastMessageSeparator.visibility = View.VISIBLE
                mLastMessageLayout.visibility = View.VISIBLE
                // INVISIBLE rather than GONE keeps the picture's space, so the text stays in the
                // same place when there is no user.
                if (feedChannel.user != null) {
                    mLastMessagePic.visibility = View.VISIBLE
                    mLastMessagePic.setPicture(feedChannel.user.picture?.uri, ColorUtil.getUserColor(itemView.resources, feedChannel.lastMsg.color))
                } else {
                    mLastMessagePic.visibility = View.INVISIBLE
                }
                // The picture and the text share one colour, derived from the last message's color
                // value.
                mLastMessageText.setTextColor(ColorUtil.getUserColor(itemView.resources, feedChannel.lastMsg.color))

                // The first non-null field wins, in this order: text, media, joke, quote. A
                // message with both text and media shows its text. A message with none of these
                // hides the whole row, just as a missing message does.
                when {
                    feedChannel.lastMsg.text != null -> mLastMessageText.text = feedChannel.lastMsg.text
                    feedChannel.lastMsg.media != null -> mLastMessageText.text = itemView.resources!!.getString(R.string.feed_channel_photo_post, feedChannel.lastMsg.name)
                    feedChannel.lastMsg.jokeId != null -> mLastMessageText.text = itemView.resources!!.getString(R.string.feed_channel_joke_post, feedChannel.lastMsg.name)
                    feedChannel.lastMsg.quoteId != null -> mLastMessageText.text = itemView.resources!!.getString(R.string.feed_channel_quote_post, feedChannel.lastMsg.name)
                    else -> {
                        mLastMessageSeparator.visibility = View.GONE
                        mLastMessageLayout.visibility = View.GONE
                        mLastMessagePic.visibility = View.INVISIBLE
                    }
                }

            } else {
                mLastMessageSeparator.visibility = View.GONE
                mLastMessageLayout.visibility = View.GONE
                mLastMessagePic.visibility = View.INVISIBLE
            }

            // A null item marks a closed chatroom. The closed notice is shown, the unseen count is
            // forced to 0 and the invite, ban and warn sections are hidden.
            if (feedChannel.item == null) {
                mClosedText.text = itemView.resources.getString(R.string.feed_channel_closed_chatroom)
                mClosedLayout.visibility = View.VISIBLE
                mContent.setUnseenMessagesCount(0)
                // Forces the collapsible section visible; the expand button is hidden on the next
                // line, so the user cannot collapse it.
                setCardExpanded(true)
                mExpandButton.visibility = View.GONE
                mInviteLayout.visibility = View.GONE
                mWarnLayout.visibility = View.GONE
                mBanLayout.visibility = View.GONE
                mCard.setOnClickListener {  }
            } else {
                mClosedLayout.visibility = View.GONE
                // Writes the inverted open flag for this feed type and item id. The views are not
                // changed here: the new state shows only when the item is bound again with its
                // updated open value.
                mExpandButton.setOnClickListener {
                    FeedInteractor.setFeedItemExpanded(feedType, feedChannel.id, !feedChannel.open)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(SilentSingleObserver<Any>())
                }
                // For example, an item with only a ban gives true, so the card follows
                // feedChannel.open. An item with no invite, ban or warn is always collapsed and
                // has no expand button.
                val hasAdditionals: Boolean = feedChannel.item?.invite != null || feedChannel.item?.ban != null || feedChannel.item?.warn != null
                setCardExpanded(if (hasAdditionals) feedChannel.open else false)
                if (!hasAdditionals) {
                    mExpandButton.visibility = View.GONE
                } else {
                    mExpandButton.visibility = View.VISIBLE
                }
                if (feedChannel.item?.invite != null) {
                    mInviteLayout.visibility = View.VISIBLE
                    // Captured by the callbacks below so they can check whether the holder still
                    // shows this inviter.
                    val inviteFrom = feedChannel.item?.invite!!.from
                    // A request is made when none has succeeded or is pending, or when the inviter
                    // changed. If the holder moves from inviter A to inviter B, B is fetched; if
                    // it is bound to A again, nothing is fetched.
                    if (!mIsInviteProfileLoaded || mInviteProfileFrom != inviteFrom) {
                        // Set before the request starts, so a rebind while the request is in
                        // flight does not start a second one.
                        mIsInviteProfileLoaded = true
                        mInviteProfileFrom = inviteFrom
                        UserInteractor.getSingleUserProfile(inviteFrom)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeWith(object : SingleObserver<UserProfileDTO> {

                                    // Kept so the observer can dispose its own subscription after
                                    // success or error.
                                    private var disposable: Disposable? = null

                                    override fun onSubscribe(d: Disposable?) {
                                        // Show an empty profile until the real one arrives
                                        val profile: UserProfileDTO = UserProfileDTO()
                                        // A default UserProfileDTO fills the picture and text
                                        // until the real profile arrives.
                                        mInvitePic.setPicture(profile.picture?.uri, ColorUtil.getUserColor(itemView.resources, profile.color))
                                        mInviteText.text = itemView.resources.getString(R.string.feed_channel_user_invite, profile.name)
                                        disposable = d
                                    }

                                    override fun onSuccess(profile: UserProfileDTO) {
                                        // A late answer for an inviter this holder no longer shows
                                        // is ignored.
                                        if (mInviteProfileFrom == inviteFrom) {
                                            mInvitePic.setPicture(profile.picture?.uri, ColorUtil.getUserColor(itemView.resources, profile.color))
                                            mInviteText.text = itemView.resources.getString(R.string.feed_channel_user_invite, profile.name)
                                        }
                                        disposable?.dispose()
                                        disposable = null
                                    }

                                    override fun onError(e: Throwable?) {
                                        if (mInviteProfileFrom == inviteFrom) {
                                            // Clearing the flag lets the next bind retry. The
                                            // check prevents a stale failure from forcing a
                                            // refetch for a different inviter.
                                            mIsInviteProfileLoaded = false
                                        }
                                        disposable?.dispose()
                                        disposable = null
                                    }
                                })
                    }
                } else {
                    mInviteLayout.visibility = View.GONE
                }
                // Hides the section at once, then asks ChannelFeedCleaner to remove the invite for
                // this item id. The ban and warn buttons below follow the same pattern. Each
                // listener is set even when its section is hidden.
                mInviteDismissButton.setOnClickListener {
                    mInviteLayout.visibility = View.GONE
                    ChannelFeedCleaner
                            .removeChannelFeedInvite(feedChannel.id)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(SilentSingleObserver<Any>())
                }
                if (feedChannel.item?.ban != null) {
                    mBanLayout.visibility = View.VISIBLE
                    // The ban reason is formatted into the string resource; the warn text below is
                    // built the same way.
                    mBanText.text = itemView.resources.getString(R.string.feed_channel_user_ban, feedChannel.item?.ban?.reason)
                } else {
                    mBanLayout.visibility = View.GONE
                }
                mBanDismissButton.setOnClickListener {
                    mBanLayout.visibility = View.GONE
                    ChannelFeedCleaner
                            .removeChannelFeedBan(feedChannel.id)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(SilentSingleObserver<Any>())
                }
                if (feedChannel.item?.warn != null) {
                    mWarnLayout.visibility = View.VISIBLE
                    mWarnText.text = itemView.resources.getString(R.string.feed_channel_user_warn, feedChannel.item?.warn?.reason)
                } else {
                    mWarnLayout.visibility = View.GONE
                }
                mWarnDismissButton.setOnClickListener {
                    mWarnLayout.visibility = View.GONE
                    ChannelFeedCleaner
                            .removeChannelFeedWarn(feedChannel.id)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(SilentSingleObserver<Any>())
                }

                // The real unseen count is shown only for open chatrooms; closed ones show 0.
                mContent.setUnseenMessagesCount(feedChannel.unseenCount)
            }
        }

        /**
         * Toggles the expand arrow and the collapsible separator and layout together, so they
         * always agree.
         */
        fun setCardExpanded(isExpanded: Boolean) {
            if (isExpanded) {
                // A rotationX of 180 degrees flips the arrow vertically to show the expanded
                // state.
                mExpandButton.rotationX = 180f
            } else {
                mExpandButton.rotationX = 0f
            }
            mCollapsableSeparator.visibility = if (isExpanded) View.VISIBLE else View.GONE
            mCollapsableLayout.visibility = if (isExpanded) View.VISIBLE else View.GONE
        }
    }
}
