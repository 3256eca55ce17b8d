/*
 * Shows an outdated-version screen with one button that opens the store listing and one that
 * dismisses it. inflateView captures the button references, onBindView attaches their click
 * handlers, onAttach and onDetach set up and tear down the toolbar, and onDestroyView drops the
 * references so the controller keeps no hold on a destroyed view.
 */
package com.drasalin.castrapp.ui.containers.depecation

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.drasalin.castrapp.R
import com.drasalin.castrapp.ui.base.BaseController

class DeprecationController : BaseController() {

    private var mUpdateButton: Button? = null
    private var mLaterButton: Button? = null

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_depecation, container, false)
        mUpdateButton = view.findViewById<View>(R.id.controller_deprecation_update_button) as Button
        mLaterButton = view.findViewById<View>(R.id.controller_deprecation_later_button) as Button
        return view
    }

    override fun onBindView(view: View) {
        super.onBindView(view)
        mUpdateButton?.setOnClickListener {
            // The same intent object is reused, so the fallback only swaps its data to the web
            // address before starting it again.
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://details?id=com.drasalin.castrapp")
            try {
                startActivity(intent)
            } catch (e: Exception) {
                // No store app available, fall back to the web page
                intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.drasalin.castrapp")
                startActivity(intent)
            }
        }
        mLaterButton?.setOnClickListener {
            // Pops only this controller off the router's stack.
            router.popCurrentController()
        }
    }

    override fun onAttach(view: View) {
        // Falls back to an empty title when resources is null.
        drasalinToolbar.setTitleLayout(resources?.getString(R.string.version_outdated_title) ?: "", null, null)
        super.onAttach(view)
    }

    override fun onDetach(view: View) {
        drasalinToolbar.unsetPager()
        super.onDetach(view)
    }

    override fun onDestroyView(view: View) {
        mUpdateButton = null
        mLaterButton = null
        super.onDestroyView(view)
    }

}
