/*
 * Base screen for one feed tab: a subclass supplies the presenter and empty-state texts, and this
 * class shows the list, raises paging requests and draws each FeedViewState. inflateView looks up
 * the views, onBindView wires them and subscribes to the relays, and onDestroyView unbinds the
 * presenter, disposes both subscriptions and drops every view reference. The presenter reads
 * paging cursors from loadMoreIntent and pushes states back into render. Taps from the
 * process-wide click relay open a messaging screen, and news items from the news relay are removed
 * from the feed in the background.
 */
package com.drasalin.castrapp.ui.containers.feed.tabs

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.bumptech.glide.Glide
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.constants.Constants
import com.drasalin.castrapp.domain.model.feed.FeedItem
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.domain.news.NewsFeedCleaner
import com.drasalin.castrapp.ui.base.BaseController
import com.drasalin.castrapp.ui.containers.feed.FeedAdapter
import com.drasalin.castrapp.ui.containers.feed.FeedViewState
import com.drasalin.castrapp.ui.containers.feed.relays.FeedItemClickRelay
import com.drasalin.castrapp.ui.containers.feed.relays.FeedNewsClickRelay
import com.drasalin.castrapp.ui.containers.messaging.MessagingController
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

abstract class FeedTabController: BaseController() {

    abstract val presenter: FeedTabPresenter

    abstract val emptyStateTitle: Int

    abstract val emptyStateDescription: Int

    /**
     *  Load More Relay
     */
    private var mLoadMoreRelay = PublishRelay.create<Pair<String, Double>>()

    /**
     *  Feed views
     */
    private var mFeedList: RecyclerView?            = null
    private var mFeedLayoutManager: LinearLayoutManager? = null
    private var mFeedAdapter: FeedAdapter?          = null
    private var mFeedLoaderLayout: LinearLayout?    = null

    private var mFeedEmptyStateLayout: LinearLayout? = null
    private var mFeedEmptyStateImage: ImageView?     = null
    private var mFeedEmptyStateTitle: TextView?      = null
    private var mFeedEmptyStateDesc: TextView?       = null

    /**
     *  ItemClick
     */
    private var mItemClicksDisposable: Disposable?  = null
    private var mNewsClickDisposable: Disposable?   = null

    /**
     *
     * Scroll listener
     *
     */

    private val mScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
            // Fires when the last item is fully visible. With 25 items, position 24 equals
            // itemCount minus 1, which is 24. With an empty list both sides are -1 and the check
            // passes, so the size check below stops it. With no layout manager the left side is
            // null and the right side is 0, so nothing happens.
            if (mFeedLayoutManager?.findLastCompletelyVisibleItemPosition() == mFeedLayoutManager?.itemCount?.minus(1) ?: 0) {
                // Paging is asked for only when the adapter holds at least PAGE_SIZE items, so a
                // shorter list never triggers loading. Every scroll callback while at the bottom
                // emits again, so the same cursor can be sent more than once.
                if ((mFeedAdapter?.mValues?.size ?: 0) >= Constants.Feed.PAGE_SIZE) {
                    val lastFeedItemId      = mFeedAdapter?.mValues?.lastOrNull()?.id
                    val lastFeedItemDate    = mFeedAdapter?.mValues?.lastOrNull()?.lastUpdate
                    
                    // The cursor is the last item's id and its lastUpdate as a Double. It is
                    // emitted only if both are non-null.
                    if (lastFeedItemId != null && lastFeedItemDate != null) {
                        mLoadMoreRelay.accept(Pair(lastFeedItemId, lastFeedItemDate.toDouble()))
                    }
                }
            }
        }
    }

    /**
     *
     * Lifecycle methods
     *
     */

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_feed_tab, container, false)

        mFeedList           = view.findViewById(R.id.controller_feed_tab_list) as RecyclerView
        // The layout manager is created here but is attached to the list only in onBindView.
        mFeedLayoutManager  = LinearLayoutManager(applicationContext)

        mFeedLoaderLayout       = view.findViewById(R.id.controller_feed_tab_loader) as LinearLayout

        mFeedEmptyStateLayout   = view.findViewById(R.id.controller_feed_tab_empty_state) as LinearLayout
        mFeedEmptyStateImage    = view.findViewById(R.id.controller_feed_tab_empty_state_image) as ImageView
        mFeedEmptyStateTitle    = view.findViewById(R.id.controller_feed_tab_empty_state_title) as TextView
        mFeedEmptyStateDesc     = view.findViewById(R.id.controller_feed_tab_empty_state_desc) as TextView

        return view
    }

    override fun onBindView(view: View) {
        super.onBindView(view)

        /**
         *  Feed
         */

        mFeedAdapter = FeedAdapter(presenter.getFeedType())

        // The adapter created just above starts empty on every bind and fills only when render
        // runs.
        mFeedList?.layoutManager    = mFeedLayoutManager
        mFeedList?.adapter          = mFeedAdapter
        mFeedList?.addOnScrollListener(mScrollListener)

        Glide.with(applicationContext).load(R.drawable.illu_alone).into(mFeedEmptyStateImage)

        mFeedEmptyStateTitle?.setText(emptyStateTitle)
        mFeedEmptyStateDesc?.setText(emptyStateDescription)

        /**
         *  Item clicks
         */

        mItemClicksDisposable = FeedItemClickRelay.get()
                .toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<FeedItem> {
                    // Runs on the main thread. Only channel and chat items open a
                    // MessagingController, and any other FeedItem is ignored. The screen is pushed
                    // on the router of this controller's grandparent. If either parent or that
                    // router is null, the tap does nothing.
                    override fun accept(item: FeedItem) {
                        // Channel item
                        if (item is FeedItem.ChannelFeed) {
                            val args = Bundle()
                            // Channel screens open with a 250 ms vertical transition both ways.
                            // The chat branch below uses VerticalChangeHandler's default duration.
                            args.putSerializable(MessagingController.KEY_CONTEXT, MessagingContext.Channel(item.channel.id))

                            parentController?.parentController?.router?.pushController(
                                    RouterTransaction.with(MessagingController(args))
                                            .pushChangeHandler(VerticalChangeHandler(250))
                                            .popChangeHandler(VerticalChangeHandler(250)))
                            // Chat Item
                        } else if (item is FeedItem.ChatFeed) {
                            val args = Bundle()
                            // A chat context carries the chat id and the id of chat.with.
                            args.putSerializable(MessagingController.KEY_CONTEXT, MessagingContext.Chat(item.chat.id, item.chat.with.id))

                            parentController?.parentController?.router?.pushController(
                                    RouterTransaction.with(MessagingController(args))
                                            .pushChangeHandler(VerticalChangeHandler())
                                            .popChangeHandler(VerticalChangeHandler()))
                        }
                    }
                })

        // Remove news from feed
        mNewsClickDisposable = FeedNewsClickRelay.get()
                .toObservable()
                .flatMapMaybe { NewsFeedCleaner.removeNewsFromFeed(it.id).toMaybe().onErrorComplete() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe()

        // Binding comes last, so a render triggered during bind finds the adapter and
        // subscriptions already in place.
        presenter.bind(this)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
    }

    override fun onDestroyView(view: View) {
        // The presenter is unbound before the views are cleared. render uses null-checked calls,
        // so a state arriving later changes nothing on screen.
        presenter.unbind()

        // Disposing stops only this controller's subscriptions. The relays are process-wide and
        // keep running for other subscribers.
        mItemClicksDisposable?.dispose()
        mItemClicksDisposable   = null

        mNewsClickDisposable?.dispose()
        mNewsClickDisposable    = null

        // The listener object is a field that outlives the view, so it is detached before the list
        // reference is dropped.
        mFeedList?.removeOnScrollListener(mScrollListener)
        mFeedList               = null

        mFeedLayoutManager      = null
        mFeedAdapter            = null

        mFeedLoaderLayout       = null

        mFeedEmptyStateLayout   = null
        mFeedEmptyStateImage    = null
        mFeedEmptyStateTitle    = null
        mFeedEmptyStateDesc     = null

        super.onDestroyView(view)
    }

    /**
     *
     * Intents
     *
     */

    fun loadMoreIntent(): Observable<Pair<String, Double>> {
        // The relay is created with the controller, not per view, so a presenter subscription made
        // at one bind keeps receiving after the view is rebuilt.
        return mLoadMoreRelay
    }

    /**
     *
     * Render
     *
     */
    fun render(state: FeedViewState) {

        // With hasFeedItem true and an empty feed, only the loader shows. With hasFeedItem true
        // and items present, neither the loader nor the empty state shows. With hasFeedItem false,
        // only the empty state shows.
        if (state.hasFeedItem) {
            mFeedEmptyStateLayout?.visibility = View.GONE

            if (state.feed.isEmpty()) {
                mFeedLoaderLayout?.visibility = View.VISIBLE
            } else {
                mFeedLoaderLayout?.visibility = View.GONE
            }

        } else {
            mFeedLoaderLayout?.visibility       = View.GONE
            mFeedEmptyStateLayout?.visibility   = View.VISIBLE
        }

        // The adapter's list is replaced and fully redrawn on every state, whatever changed.
        mFeedAdapter?.mValues = state.feed
        mFeedAdapter?.notifyDataSetChanged()
    }
}
