/*
 * Shows the current profile picture, tinted with the user's color, using the profile from
 * UserInteractor.getAuthUserProfile. The subscription is made when the view binds and disposed
 * when the view is destroyed, so the picture view field is set only between those calls.
 */
package com.drasalin.castrapp.ui.containers.profile.edit.picture

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.utils.ColorUtil
import com.drasalin.castrapp.domain.user.UserInteractor
import com.drasalin.castrapp.ui.base.BaseController
import com.drasalin.castrapp.ui.components.DrasalinProfilePic
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class ShowPictureController : BaseController() {

    private var mProfilePictureView: DrasalinProfilePic? = null
    private var mDisposable: Disposable? = null

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {

        // Inflate the layout for this controller
        val view = inflater.inflate(R.layout.controller_profile_picture_show, container, false)

        mProfilePictureView = view.findViewById<View>(R.id.profile_show_picture_view) as DrasalinProfilePic

        return view

    }

    override fun onBindView(view: View) {
        super.onBindView(view)

        // Results are observed on the main thread because they update the picture view.
        mDisposable =
                UserInteractor.getAuthUserProfile().toObservable()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ user ->
                            val userColor = ColorUtil.getUserColor(resources!!, user.color)
                            mProfilePictureView?.setPicture(user.picture?.uri, userColor)
                        }, {
                            // The current picture stays as it is when the profile can't be loaded.
                        })
    }

    override fun onDestroyView(view: View) {
        // Disposing first keeps a late profile emission from touching the released view, and
        // clearing the field drops the reference to it.
        mDisposable?.dispose()
        mDisposable = null

        mProfilePictureView = null

        super.onDestroyView(view)
    }
}
