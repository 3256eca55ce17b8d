/*
 * Runs the discovery screen: a child router shows one of three content tabs, while a search bar,
 * autocomplete results, an add-channel button and an "around me" button open screens on the parent
 * controller's router. inflateView looks up the views, onBindView restores or sets the selected
 * tab, wires every listener and then binds DiscoveryPresenter, and onDestroyView unbinds it before
 * dropping the view references. mCurrentTab is shared between the bind-time restore and
 * transitionIndicator, which animates the indicator's colour from the old tab's colour to the new
 * one. searchIntent exposes the search bar's query stream and render applies a DiscoveryViewState
 * to the views.
 */
package com.drasalin.castrapp.ui.containers.discovery

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.utils.PermissionUtil
import com.drasalin.castrapp.data.location.LocationService
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.domain.model.user.AuthProvider
import com.drasalin.castrapp.domain.user.UserInteractor
import com.drasalin.castrapp.ui.base.BaseController
import com.drasalin.castrapp.ui.components.search.DrasalinSearchBar
import com.drasalin.castrapp.ui.containers.channel.create.ChannelBlockController
import com.drasalin.castrapp.ui.containers.channel.create.ChannelCreateController
import com.drasalin.castrapp.ui.containers.discovery.content.DiscoveryActivesController
import com.drasalin.castrapp.ui.containers.discovery.content.DiscoveryPopularController
import com.drasalin.castrapp.ui.containers.discovery.content.DiscoveryRecentController
import com.drasalin.castrapp.ui.containers.discovery.search.AutocompleteResultsAdapter
import com.drasalin.castrapp.ui.containers.messaging.MessagingController
import com.drasalin.castrapp.ui.containers.search.SearchController
import com.jakewharton.rxbinding2.view.RxView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class DiscoveryController : BaseController() {

    private var mSearchBar: DrasalinSearchBar? = null

    private var mSearchResultLayout: ViewGroup? = null
    private var mSearchResults: RecyclerView? = null
    private var mSearchResultsLayoutManager: LinearLayoutManager? = null
    /**
     * Created in onBindView; render replaces its mValues and mQuery on every state.
     */
    private var mAutocompleteResultsAdapter: AutocompleteResultsAdapter? = null

    private var mPopularTab: TextView? = null
    private var mActivesTab: TextView? = null
    private var mRecentTab: TextView? = null
    private var mTabIndicator: View? = null

    private var mAddChanChannelBtn: CardView? = null

    /**
     * Holds the add-channel click chain so onDestroyView can dispose it.
     */
    private var mClickSub: Disposable? = null

    /**
     * Defaults to ACTIVES, which matches the root set when the child router is empty;
     * transitionIndicator reads it as the starting colour and then overwrites it.
     */
    private var mCurrentTab = DiscoveryTabs.ACTIVES

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_discovery, container, false)

        mSearchBar = view.findViewById<View>(R.id.controller_discovery_search) as DrasalinSearchBar
        mSearchResultLayout = view.findViewById<View>(R.id.controller_discovery_search_result_layout) as ViewGroup
        mSearchResults = view.findViewById<View>(R.id.controller_discovery_search_results) as RecyclerView
        mAddChanChannelBtn = view.findViewById<View>(R.id.controller_discovery_btn_add_channel) as CardView

        mPopularTab = view.findViewById<View>(R.id.controller_discovery_content_tab_popular) as TextView
        mActivesTab = view.findViewById<View>(R.id.controller_discovery_content_tab_actives) as TextView
        mRecentTab = view.findViewById<View>(R.id.controller_discovery_content_tab_recent) as TextView

        mTabIndicator = view.findViewById<View>(R.id.controller_discovery_content_tab_indicator) as View

        return view
    }

    override fun onBindView(view: View) {
        super.onBindView(view)

        // Each tab is a third of the screen width, so on a 1080 px screen the indicator is 360 px
        // wide and sits at 0, 360 or 720 for popular, actives and recent; with no application
        // context the width becomes 0.
        val tabWidth = (applicationContext?.resources?.displayMetrics?.widthPixels ?: 0) / 3
        mTabIndicator?.layoutParams?.width = tabWidth

        val containerView = view.findViewById<View>(R.id.controller_discovery_container) as ViewGroup
        val childRouter = getChildRouter(containerView)

        // A new child router gets the actives tab as root; mCurrentTab is not set here and relies
        // on its ACTIVES default.
        if (!childRouter.hasRootController()) {
            childRouter.setRoot(RouterTransaction.with(DiscoveryActivesController()))
            mActivesTab?.isEnabled = false
            mActivesTab?.setTextColor(resources!!.getColor(DiscoveryTabs.ACTIVES.colorRes))
            mTabIndicator?.translationX = tabWidth.toFloat()
            mTabIndicator?.setBackgroundColor(resources!!.getColor(DiscoveryTabs.ACTIVES.colorRes))
        } else {
            // Every tab switch uses setRoot, so the first backstack entry is the shown tab; it is
            // non-empty because hasRootController returned true. A controller of any other type
            // leaves the tabs and indicator untouched.
            val lastController = childRouter.backstack.first().controller()
            when (lastController) {

                is DiscoveryPopularController -> {
                    mPopularTab?.isEnabled = false
                    mPopularTab?.setTextColor(resources!!.getColor(DiscoveryTabs.POPULAR.colorRes))
                    mTabIndicator?.translationX = 0f
                    mTabIndicator?.setBackgroundColor(resources!!.getColor(DiscoveryTabs.POPULAR.colorRes))
                    mCurrentTab = DiscoveryTabs.POPULAR
                }

                is DiscoveryActivesController -> {
                    mActivesTab?.isEnabled = false
                    mActivesTab?.setTextColor(resources!!.getColor(DiscoveryTabs.ACTIVES.colorRes))
                    mTabIndicator?.translationX = tabWidth.toFloat()
                    mTabIndicator?.setBackgroundColor(resources!!.getColor(DiscoveryTabs.ACTIVES.colorRes))
                    mCurrentTab = DiscoveryTabs.ACTIVES
                }

                is DiscoveryRecentController -> {
                    mRecentTab?.isEnabled = false
                    mRecentTab?.setTextColor(resources!!.getColor(DiscoveryTabs.RECENT.colorRes))
                    mTabIndicator?.translationX = tabWidth.toFloat() * 2.0f
                    mTabIndicator?.setBackgroundColor(resources!!.getColor(DiscoveryTabs.RECENT.colorRes))
                    mCurrentTab = DiscoveryTabs.RECENT
                }
            }
        }

        // The enabled flags set here are overwritten straight away by transitionIndicator, which
        // disables all three tabs until its 200 ms animation ends.
        mPopularTab?.setOnClickListener {
            mPopularTab?.setTextColor(resources!!.getColor(R.color.orange))
            mActivesTab?.setTextColor(resources!!.getColor(R.color.white))
            mRecentTab?.setTextColor(resources!!.getColor(R.color.white))

            mPopularTab?.isEnabled = false
            mActivesTab?.isEnabled = true
            mRecentTab?.isEnabled = true

            transitionIndicator(DiscoveryTabs.POPULAR, mPopularTab!!)

            // setRoot replaces the child backstack with a fresh instance, so the tab's previous
            // controller and its state are discarded.
            childRouter.setRoot(
                    RouterTransaction.with(DiscoveryPopularController())
                            .pushChangeHandler(FadeChangeHandler())
                            .popChangeHandler(FadeChangeHandler()))
        }

        mActivesTab?.setOnClickListener {
            mPopularTab?.setTextColor(resources!!.getColor(R.color.white))
            mActivesTab?.setTextColor(resources!!.getColor(R.color.purple))
            mRecentTab?.setTextColor(resources!!.getColor(R.color.white))

            mPopularTab?.isEnabled = true
            mActivesTab?.isEnabled = false
            mRecentTab?.isEnabled = true

            transitionIndicator(DiscoveryTabs.ACTIVES, mActivesTab!!)

            childRouter.setRoot(
                    RouterTransaction.with(DiscoveryActivesController())
                            .pushChangeHandler(FadeChangeHandler())
                            .popChangeHandler(FadeChangeHandler()))
        }

        mRecentTab?.setOnClickListener {
            mPopularTab?.setTextColor(resources!!.getColor(R.color.white))
            mActivesTab?.setTextColor(resources!!.getColor(R.color.white))
            mRecentTab?.setTextColor(resources!!.getColor(R.color.light_blue))

            mPopularTab?.isEnabled = true
            mActivesTab?.isEnabled = true
            mRecentTab?.isEnabled = false

            transitionIndicator(DiscoveryTabs.RECENT, mRecentTab!!)

            childRouter.setRoot(
                    RouterTransaction.with(DiscoveryRecentController())
                            .pushChangeHandler(FadeChangeHandler())
                            .popChangeHandler(FadeChangeHandler()))
        }

        // Each click fetches the current auth user; take(1) keeps only its first value, so one
        // click leads to at most one navigation.
        mClickSub = RxView.clicks(mAddChanChannelBtn!!)
                .flatMap {
                    UserInteractor.getAuthUser().take(1).toObservable()
                }
                .map {
                    // Anonymous users are sent to ChannelBlockController and all other users to
                    // ChannelCreateController.
                    it.provider == AuthProvider.Anonymous
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    val controller: BaseController =
                        if (it) ChannelBlockController()
                        else ChannelCreateController()

                    // The screen is pushed on the parent's router, so it covers the whole parent
                    // screen rather than only the tab container.
                    parentController?.router?.pushController(
                            RouterTransaction.with(controller)
                                    .pushChangeHandler(VerticalChangeHandler())
                                    .popChangeHandler(VerticalChangeHandler()))
                }

        // Submitting a search opens SearchController with the query stored under KEY_SEARCH_QUERY.
        mSearchBar?.setSearchAction {
            val args = Bundle()
            args.putString(SearchController.KEY_SEARCH_QUERY, it)

            parentController?.router?.pushController(
                    RouterTransaction.with(SearchController(args))
                            .pushChangeHandler(VerticalChangeHandler())
                            .popChangeHandler(VerticalChangeHandler()))
        }

        mSearchResultsLayoutManager = LinearLayoutManager(applicationContext)
        // The adapter is given the parent router so that its rows can open screens at the same
        // level as search and messaging.
        mAutocompleteResultsAdapter = AutocompleteResultsAdapter(parentController?.router)
        mSearchResults?.layoutManager = mSearchResultsLayoutManager
        mSearchResults?.adapter = mAutocompleteResultsAdapter

        // The presenter is bound last, after every view, listener and the adapter exist.
        DiscoveryPresenter.bind(this)
    }

    override fun onAttach(view: View) {
        // The search bar is reset on each attach, before the base class handles the attach.
        mSearchBar?.resetState()
        super.onAttach(view)
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
    }

    override fun onDestroyView(view: View) {
        // The presenter is unbound first, while the views it may still reference are set.
        DiscoveryPresenter.unbind()
        mSearchBar = null

        mSearchResultLayout = null
        mSearchResultsLayoutManager = null
        mAutocompleteResultsAdapter = null
        mSearchResults = null

        mPopularTab = null
        mActivesTab = null
        mRecentTab = null
        mTabIndicator = null

        mAddChanChannelBtn = null

        // Disposing ends the click chain, so it no longer holds the button or this controller.
        mClickSub?.dispose()
        mClickSub = null

        super.onDestroyView(view)
    }

    //<editor-fold desc="Intent">

    fun searchIntent(): Observable<String> {
        // The !! throws if this is called before inflateView or after onDestroyView, so it may
        // only be used while the view is bound.
        return mSearchBar!!.observeSearch()
    }

    //</editor-fold>

    //<editor-fold desc="Render">

    fun render(state: DiscoveryViewState) {
        mSearchBar?.setState(state.isSearching, state.query)

        // A blank query, whether empty or only whitespace, hides the results list; any other text
        // shows it.
        mSearchResultLayout?.visibility = if (state.query.isBlank()) View.GONE else View.VISIBLE
        mAutocompleteResultsAdapter?.mValues = state.searchResults
        mAutocompleteResultsAdapter?.mQuery = state.query
        // The whole list is refreshed on each render, even when only the query changed.
        mAutocompleteResultsAdapter?.notifyDataSetChanged()

        // "Around me" opens the nearest chatroom once the location is known; before, it asks for it.
        view?.findViewById<View>(R.id.controller_discovery_btn_around_me)?.setOnClickListener {
            // The listener is reinstalled on every render and captures that state's
            // nearestChatroomId, so a click always acts on the latest rendered state.
            val chatroomId = state.nearestChatroomId
            if (chatroomId == null) {
                // With no chatroom known, the location service is started only once fine location
                // permission is handled; the button has to be clicked again after a later render
                // supplies the chatroom.
                PermissionUtil.handleWithPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) {
                    activity?.startService(Intent(activity, LocationService::class.java))
                }
            } else {
                val args = Bundle()
                // The chatroom id is wrapped in MessagingContext.Chatroom and passed to
                // MessagingController as a serializable argument.
                args.putSerializable(MessagingController.KEY_CONTEXT, MessagingContext.Chatroom(chatroomId))
                parentController?.router?.pushController(
                        RouterTransaction.with(MessagingController(args))
                                .pushChangeHandler(VerticalChangeHandler())
                                .popChangeHandler(VerticalChangeHandler()))
            }
        }
    }

    //</editor-fold>

    //<editor-fold desc="Animation">

    private enum class DiscoveryTabs(val colorRes: Int) {
        /**
         * These colours match the text colours that the tab click handlers set, so the indicator
         * and the selected tab label use the same colour.
         */
        POPULAR(R.color.orange), ACTIVES(R.color.purple), RECENT(R.color.light_blue)
    }

    /**
     * Tabs stay disabled while the indicator moves, so a second click cannot start an overlapping
     * animation or read a half-updated mCurrentTab.
     */
    private fun transitionIndicator(tab: DiscoveryTabs, to: View) {
        mPopularTab?.isEnabled = false
        mActivesTab?.isEnabled = false
        mRecentTab?.isEnabled = false

        val from = mCurrentTab
        val colorFrom = resources!!.getColor(from.colorRes)
        val colorTo = resources!!.getColor(tab.colorRes)
        // ArgbEvaluator blends the two colours channel by channel over 200 ms, going from the
        // current tab's colour to the target tab's colour.
        val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), colorFrom, colorTo)
        colorAnimation.duration = 200
        colorAnimation.addUpdateListener { animator ->
            val suppliedColor: Any? = animator.animatedValue
            // animatedValue is checked as an Int before it is used, because it is typed as Any.
            if (suppliedColor is Int)
                mTabIndicator?.setBackgroundColor(suppliedColor)
        }
        colorAnimation.start()

        // The indicator slides to the clicked tab's x position over the same 200 ms as the colour
        // change.
        mTabIndicator!!
                .animate()
                .translationX(to.x)
                .setDuration(200)
                .setListener(object : AnimatorListenerAdapter() {
                    // At the end every tab is enabled again except the one just selected, which
                    // stays disabled so it cannot be picked twice.
                    override fun onAnimationEnd(animation: Animator?) {
                        mPopularTab?.isEnabled = true
                        mActivesTab?.isEnabled = true
                        mRecentTab?.isEnabled = true
                        to.isEnabled = false
                    }
                })
                .start()

        mTabIndicator?.setBackgroundColor(resources!!.getColor(tab.colorRes))

        // mCurrentTab is updated when the animation starts, not when it ends, so the next
        // transition's colour starts from this tab's colour.
        mCurrentTab = tab
    }

    //</editor-fold>
}
