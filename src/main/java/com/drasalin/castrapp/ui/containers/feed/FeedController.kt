/*
 * Shows a three-tab feed screen: a child router hosts the selected tab's controller, each tab has
 * its own icon, and a colored indicator bar sits under the selected tab. inflateView looks up the
 * tab views and onDestroyView releases them. In between, onBindView tints the icons, sizes the
 * indicator, restores the selection from the child router's root (or starts on the favorite tab)
 * and wires the click listeners. Each click swaps the icons, calls transitionIndicator and
 * replaces the router root with a fade. mCurrentTab records the selected tab so the indicator
 * knows which color to animate from, and the selected tab's view stays disabled so it can't be
 * tapped again.
 */
package com.drasalin.castrapp.ui.containers.feed

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.drasalin.castrapp.R
import com.drasalin.castrapp.ui.base.BaseController
import com.drasalin.castrapp.ui.containers.feed.tabs.all.FeedAllController
import com.drasalin.castrapp.ui.containers.feed.tabs.chat.FeedChatController
import com.drasalin.castrapp.ui.containers.feed.tabs.favorite.FeedFavoriteController

class FeedController : BaseController() {

    /**
     * Tab and indicator views are nullable because they exist only between inflateView and
     * onDestroyView, so every use goes through a safe call.
     */
    private var mTabAll: ImageView? = null
    private var mTabFavorite: ImageView? = null
    private var mTabChat: ImageView? = null
    private var mTabIndicator: View? = null

    /**
     * Selected tab. transitionIndicator reads its color as the animation start, so it must change
     * on every switch; onBindView overwrites this default whenever the router root matches a tab.
     */
    private var mCurrentTab: FeedTabs = FeedTabs.ALL

    /**
     * Each tab's icon for the unselected and selected state, plus one color used both to tint its
     * icon and to fill the indicator.
     */
    private enum class FeedTabs(
        val unselectedRes: Int,
        val selectedRes: Int,
        val colorRes: Int
    ) {
        ALL(R.drawable.svg_feed_empty, R.drawable.svg_feed_full, R.color.purple),
        FAVORITE(R.drawable.svg_favorite_empty, R.drawable.svg_favorite_full, R.color.yellow),
        CHAT(R.drawable.svg_messages_small, R.drawable.svg_message_small_full, R.color.blue);
    }

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_feed, container, false)
        mTabAll = view.findViewById<View>(R.id.controller_feed_tab_all) as ImageView
        mTabFavorite = view.findViewById<View>(R.id.controller_feed_tab_favorite) as ImageView
        mTabChat = view.findViewById<View>(R.id.controller_feed_tab_chat) as ImageView
        mTabIndicator = view.findViewById<View>(R.id.controller_feed_tab_indicator) as View
        return view
    }

    override fun onBindView(view: View) {
        super.onBindView(view)
        // Each of the three tabs takes a third of the screen width
        val thirdWidth = (applicationContext?.resources?.displayMetrics?.widthPixels ?: 0) / 3
        // Example: on a 1080 px wide screen thirdWidth is 360, so the indicator is 360 px wide and
        // sits at 0, 360 or 720 px for ALL, FAVORITE or CHAT; without an application context the
        // width is 0.
        mTabIndicator?.layoutParams?.apply { width = thirdWidth }
        // SRC_IN paints the tab's color over the drawable's shape; the filter is applied once here
        // for each tab, and the icons are swapped below.
        mTabAll?.setColorFilter(resources!!.getColor(FeedTabs.ALL.colorRes), PorterDuff.Mode.SRC_IN)
        mTabFavorite?.setColorFilter(
            resources!!.getColor(FeedTabs.FAVORITE.colorRes),
            PorterDuff.Mode.SRC_IN
        )
        mTabChat?.setColorFilter(resources!!.getColor(FeedTabs.CHAT.colorRes), PorterDuff.Mode.SRC_IN)
        mTabAll?.setImageResource(FeedTabs.ALL.unselectedRes)
        mTabFavorite?.setImageResource(FeedTabs.FAVORITE.unselectedRes)
        mTabChat?.setImageResource(FeedTabs.CHAT.unselectedRes)

        // The child router's backstack can outlive this view, which is why the branch below checks
        // for an existing root before setting one.
        val childRouter =
            getChildRouter(view.findViewById<View>(R.id.controller_feed_container) as ViewGroup)

        // First bind: the favorite tab is the initial screen, so its icon is selected and the
        // indicator sits one third across.
        if (!childRouter.hasRootController()) {
            childRouter.setRoot(RouterTransaction.with(FeedFavoriteController()))
            mTabFavorite?.isEnabled = false
            mTabFavorite?.setImageResource(FeedTabs.FAVORITE.selectedRes)
            mTabIndicator?.translationX = thirdWidth.toFloat()
            mTabIndicator?.setBackgroundColor(resources!!.getColor(FeedTabs.FAVORITE.colorRes))
            mCurrentTab = FeedTabs.FAVORITE
        } else {
            // Re-bind: match the surviving root's type to restore icon, indicator offset, color
            // and mCurrentTab without animating; if no case matches, nothing is marked selected
            // and mCurrentTab keeps its value.
            val controller = childRouter.backstack.first().controller()
            when (controller) {
                is FeedAllController -> {
                    mTabAll?.isEnabled = false
                    mTabAll?.setImageResource(FeedTabs.ALL.selectedRes)
                    mTabIndicator?.translationX = 0F
                    mTabIndicator?.setBackgroundColor(resources!!.getColor(FeedTabs.ALL.colorRes))
                    mCurrentTab = FeedTabs.ALL
                }
                is FeedFavoriteController -> {
                    mTabFavorite?.isEnabled = false
                    mTabFavorite?.setImageResource(FeedTabs.FAVORITE.selectedRes)
                    mTabIndicator?.translationX = thirdWidth.toFloat()
                    mTabIndicator?.setBackgroundColor(resources!!.getColor(FeedTabs.FAVORITE.colorRes))
                    mCurrentTab = FeedTabs.FAVORITE
                }
                is FeedChatController -> {
                    mTabChat?.isEnabled = false
                    mTabChat?.setImageResource(FeedTabs.CHAT.selectedRes)
                    mTabIndicator?.translationX = thirdWidth.toFloat() * 2
                    mTabIndicator?.setBackgroundColor(resources!!.getColor(FeedTabs.CHAT.colorRes))
                    mCurrentTab = FeedTabs.CHAT
                }
            }
        }

        // Each listener disables and fills the clicked tab, re-enables and empties the other two,
        // animates the indicator, then replaces the whole backstack with the tab's controller
        // using fade handlers.
        mTabAll?.setOnClickListener {
            mTabAll?.isEnabled = false
            mTabAll?.setImageResource(FeedTabs.ALL.selectedRes)
            mTabFavorite?.isEnabled = true
            mTabFavorite?.setImageResource(FeedTabs.FAVORITE.unselectedRes)
            mTabChat?.isEnabled = true
            mTabChat?.setImageResource(FeedTabs.CHAT.unselectedRes)
            // mTabAll is the view this listener was set on, so it is non-null unless the views
            // were already cleared.
            transitionIndicator(FeedTabs.ALL, mTabAll ?: throw NullPointerException())
            childRouter.setRoot(
                RouterTransaction.with(FeedAllController()).pushChangeHandler(FadeChangeHandler())
                    .popChangeHandler(FadeChangeHandler())
            )
        }

        mTabFavorite?.setOnClickListener {
            mTabAll?.isEnabled = true
            mTabAll?.setImageResource(FeedTabs.ALL.unselectedRes)
            mTabFavorite?.isEnabled = false
            mTabFavorite?.setImageResource(FeedTabs.FAVORITE.selectedRes)
            mTabChat?.isEnabled = true
            mTabChat?.setImageResource(FeedTabs.CHAT.unselectedRes)
            transitionIndicator(FeedTabs.FAVORITE, mTabFavorite ?: throw NullPointerException())
            childRouter.setRoot(
                RouterTransaction.with(FeedFavoriteController()).pushChangeHandler(
                    FadeChangeHandler()
                ).popChangeHandler(FadeChangeHandler())
            )
        }

        mTabChat?.setOnClickListener {
            mTabAll?.isEnabled = true
            mTabAll?.setImageResource(FeedTabs.ALL.unselectedRes)
            mTabFavorite?.isEnabled = true
            mTabFavorite?.setImageResource(FeedTabs.FAVORITE.unselectedRes)
            mTabChat?.isEnabled = false
            mTabChat?.setImageResource(FeedTabs.CHAT.selectedRes)
            transitionIndicator(FeedTabs.CHAT, mTabChat ?: throw NullPointerException())
            mTabIndicator?.translationX = mTabChat?.x ?: 0F
            mTabIndicator?.setBackgroundColor(resources!!.getColor(FeedTabs.CHAT.colorRes))
            childRouter.setRoot(
                RouterTransaction.with(FeedChatController()).pushChangeHandler(FadeChangeHandler())
                    .popChangeHandler(FadeChangeHandler())
            )
        }

        // Bound after the listeners are wired; onDestroyView unbinds it.
        FeedPresenter.bind(this)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
    }

    fun render(state: FeedViewState) {

    }

    override fun onDestroyView(view: View) {
        // Unbinds the presenter first, then drops the view references so the controller holds
        // nothing from the destroyed hierarchy.
        FeedPresenter.unbind()
        mTabAll = null
        mTabFavorite = null
        mTabChat = null
        mTabIndicator = null
        super.onDestroyView(view)
    }

    // Slides and recolors the indicator towards the given tab; tabs stay disabled while animating
    private fun transitionIndicator(tab: FeedTabs, to: View) {
        // All tabs are disabled while animating so another tap can't start overlapping animations;
        // the end listener enables them again.
        mTabAll?.isEnabled = false
        mTabFavorite?.isEnabled = false
        mTabChat?.isEnabled = false
        // The start color comes from mCurrentTab, which is only updated at the end of this method.
        val colorFrom = resources!!.getColor(mCurrentTab.colorRes)
        val colorTo = resources!!.getColor(tab.colorRes)

        // ArgbEvaluator blends each color channel over 200 ms, for example from the ALL tab's
        // purple to the FAVORITE tab's yellow.
        ValueAnimator.ofObject(
            ArgbEvaluator(),
            colorFrom,
            colorTo
        ).apply {
            duration = 200
            addUpdateListener { animator ->
                val evaluate = animator.animatedValue
                // animatedValue is untyped, so only Int results are applied as colors.
                if (evaluate is Int) {
                    mTabIndicator?.setBackgroundColor(evaluate)
                }
            }
        }.start()

        // Slides the indicator to the target view's x in 200 ms, the same as the color animation.
        mTabIndicator?.animate()!!.translationX(to.x)
            .setDuration(200)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    mTabAll?.isEnabled = true
                    mTabFavorite?.isEnabled = true
                    mTabChat?.isEnabled = true
                    // After every tab is enabled again, the target is disabled because it is now
                    // the selected tab.
                    to.isEnabled = false
                }
            })
            .start()

        mTabIndicator?.setBackgroundColor(resources!!.getColor(tab.colorRes))

        // Updated right away, before either animation has finished.
        mCurrentTab = tab
    }
}
