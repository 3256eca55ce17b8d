/*
 * Hosts a three-page ViewPager whose pages are Conductor child routers holding the profile,
 * discovery and feed controllers. inflateView finds the pager and onBindView attaches the adapter.
 * onAttach and onDetach hand the pager to the toolbar and take it back, and onDestroyView releases
 * it. setPage animates to another page while a view exists.
 */
package com.drasalin.castrapp.ui.containers.home

import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.support.RouterPagerAdapter
import com.drasalin.castrapp.R
import com.drasalin.castrapp.ui.base.BaseController
import com.drasalin.castrapp.ui.containers.discovery.DiscoveryController
import com.drasalin.castrapp.ui.containers.feed.FeedController
import com.drasalin.castrapp.ui.containers.profile.ProfileController

class HomeController : BaseController() {

    private var mViewPager: ViewPager? = null

    private val mPagerAdapter = object : RouterPagerAdapter(this) {
        override fun configureRouter(router: Router, position: Int) {
            // A router that already has a root, such as one restored with its stack, keeps it, so
            // only an empty router gets a new controller. Any position of 2 or higher gets
            // FeedController.
            if (!router.hasRootController()) {
                router.setRoot(RouterTransaction.with(when (position) {
                    0 -> ProfileController()
                    1 -> DiscoveryController()
                    else -> FeedController()
                }))
            }
        }

        override fun getCount(): Int {
            return 3
        }
    }

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_home, container, false)
        mViewPager = view.findViewById(R.id.controller_home_view_pager) as ViewPager
        return view
    }

    override fun onBindView(view: View) {
        super.onBindView(view)
        mViewPager?.adapter = mPagerAdapter
        // Index 1 is DiscoveryController, so the screen opens on the middle page.
        mViewPager?.currentItem = 1
    }

    override fun onAttach(view: View) {
        drasalinToolbar.setPager(mViewPager!!)
        super.onAttach(view)
    }

    override fun onDetach(view: View) {
        drasalinToolbar.unsetPager()
        super.onDetach(view)
    }

    override fun onDestroyView(view: View) {
        // Dropping the adapter and the pager reference lets the destroyed view be released while
        // the Conductor controller itself outlives it.
        mViewPager?.adapter = null
        mViewPager = null
        super.onDestroyView(view)
    }

    fun setPage(page: Int) {
        val currentItem = mViewPager?.currentItem
        // Nothing happens without a view (currentItem is null) or when the pager is already on the
        // requested page.
        if (currentItem != null && currentItem != page) {
            mViewPager?.setCurrentItem(page, true)
        }
    }
}
