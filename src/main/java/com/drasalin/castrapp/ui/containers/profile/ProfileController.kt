/*
 * Drives the profile screen: inflateView caches the views, onBindView wires navigation and
 * sign-out clicks, and the screen is bound to ProfilePresenter only while attached. render applies
 * a ProfileViewState, leaving picture, color and name alone while the state marks a change of them
 * in progress. Name and color changes are shown locally first: updateNameIntent and
 * updateColorIntent turn button clicks into random values, display them at once and emit them as
 * streams. The invite button launches an app-invite activity whose result comes back to
 * onActivityResult. View references live from inflateView until onDestroyView clears them.
 */
package com.drasalin.castrapp.ui.containers.profile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.utils.ColorUtil
import com.drasalin.castrapp.commons.utils.DeepLinkUtil
import com.drasalin.castrapp.commons.utils.InvitationUtil
import com.drasalin.castrapp.commons.utils.NameUtil
import com.drasalin.castrapp.commons.utils.rx.SilentSingleObserver
import com.drasalin.castrapp.domain.model.user.AuthProvider
import com.drasalin.castrapp.domain.model.user.AuthUserProfile
import com.drasalin.castrapp.domain.model.result.Result
import com.drasalin.castrapp.domain.user.UserInteractor
import com.drasalin.castrapp.ui.base.BaseController
import com.drasalin.castrapp.ui.components.DrasalinProfilePic
import com.drasalin.castrapp.ui.components.buttons.DrasalinImageButton
import com.drasalin.castrapp.ui.containers.auth.register.AuthRegisterProviderController
import com.drasalin.castrapp.ui.containers.auth.signin.AuthSigninController
import com.drasalin.castrapp.ui.containers.messaging.MessagingController
import com.drasalin.castrapp.ui.containers.profile.edit.name.ChangeNameController
import com.drasalin.castrapp.ui.containers.profile.edit.picture.ChangePictureController
import com.drasalin.castrapp.ui.containers.profile.settings.ProfileSettingsController
import com.google.android.gms.appinvite.AppInviteInvitation
import com.jakewharton.rxbinding2.view.RxView
import com.orhanobut.logger.Logger

import io.reactivex.Observable
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class ProfileController : BaseController() {

    /**
     * A color index, not a resolved color: render sets it from the state when no color change
     * runs, and updateColorIntent sets it to each new random index. getRandomColor excludes it. It
     * is 0 until one of these runs.
     */
    private var mCurrentUserColor: Int = 0

    /**
     * The view fields are nullable because they exist only between inflateView and onDestroyView;
     * most uses go through ?., so calls outside that span do nothing.
     */
    private var mProfilePicView: DrasalinProfilePic? = null
    private var mUsernameTextView: TextView? = null
    private var mMessageCountTextView: TextView? = null
    private var mLoveCountTextView: TextView? = null
    private var mRegisterButton: Button? = null
    private var mSignInButton: Button? = null
    private var mChangeNameButton: DrasalinImageButton? = null
    private var mChangeNameRegisteredButton: DrasalinImageButton? = null
    private var mChangeImageButton: DrasalinImageButton? = null
    private var mChangeColorButton: DrasalinImageButton? = null
    private var mSettingsButton: DrasalinImageButton? = null
    private var mInviteButton: DrasalinImageButton? = null
    private var mBottomLayout: LinearLayout? = null
    private var mSignOutButton: Button? = null

    companion object {
        var REQUEST_INVITE = 10
            private set
    }


    /**
     * The view is inflated without attaching it to the container and only caches child views here;
     * listeners and tints are set up in onBindView.
     */
    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_profile, container, false)

        mProfilePicView = view.findViewById(R.id.controller_profile_picture) as DrasalinProfilePic
        mUsernameTextView = view.findViewById(R.id.controller_profile_username) as TextView
        mMessageCountTextView = view.findViewById(R.id.controller_profile_messages_count) as TextView
        mLoveCountTextView = view.findViewById(R.id.controller_profile_love_count) as TextView
        mRegisterButton = view.findViewById(R.id.controller_profile_btn_register) as Button
        mSignInButton = view.findViewById(R.id.controller_profile_btn_sign_in) as Button

        mChangeNameButton = view.findViewById(R.id.profile_button_change_name) as DrasalinImageButton
        mChangeNameRegisteredButton = view.findViewById(R.id.profile_button_change_name_registered) as DrasalinImageButton
        mChangeImageButton = view.findViewById(R.id.profile_button_change_image) as DrasalinImageButton
        mChangeColorButton = view.findViewById(R.id.profile_button_change_color) as DrasalinImageButton
        mSettingsButton = view.findViewById(R.id.profile_button_settings) as DrasalinImageButton
        mInviteButton = view.findViewById(R.id.profile_button_invite) as DrasalinImageButton
        mBottomLayout = view.findViewById(R.id.controller_profile_layout_bottom) as LinearLayout

        mSignOutButton = view.findViewById(R.id.profile_button_sign_out) as Button

        return view
    }

    override fun onBindView(view: View) {
        super.onBindView(view)

        // These icon tints are fixed; the change-color icon is instead tinted with the user's
        // color by renderColor.
        mChangeNameButton?.setIconColor(resources!!.getColor(R.color.red))
        mChangeNameRegisteredButton?.setIconColor(resources!!.getColor(R.color.red))
        mChangeImageButton?.setIconColor(resources!!.getColor(R.color.orange))
        // Screens are pushed on the parent controller's router, with vertical animations on both
        // push and pop; with no parent or router the click does nothing.
        mRegisterButton?.setOnClickListener({
            parentController?.router?.pushController(RouterTransaction.with(AuthRegisterProviderController())
                    .pushChangeHandler(VerticalChangeHandler())
                    .popChangeHandler(VerticalChangeHandler()))
        })
        mSignInButton?.setOnClickListener({
            parentController?.router?.pushController(RouterTransaction.with(AuthSigninController())
                    .pushChangeHandler(VerticalChangeHandler())
                    .popChangeHandler(VerticalChangeHandler()))
        })

        // Sign-out needs confirmation. Only the positive button calls UserInteractor.signOut,
        // observed on the main thread; the observer keeps the disposable just to dispose it once
        // the call succeeds or fails, and the Result is ignored here.
        mSignOutButton?.setOnClickListener {
            AlertDialog.Builder(activity!!)
                    .setMessage(R.string.profile_popup_sign_out_message)
                    .setPositiveButton(R.string.profile_popup_sign_out_positive, { _, _ ->
                        UserInteractor.signOut().observeOn(AndroidSchedulers.mainThread())
                                .subscribeWith(object : SingleObserver<Result> {
                                    private var disp: Disposable? = null
                                    override fun onSubscribe(d: Disposable?) {
                                        disp = d
                                    }

                                    override fun onError(e: Throwable?) {
                                        disp?.dispose()
                                        disp = null
                                    }

                                    override fun onSuccess(t: Result?) {
                                        disp?.dispose()
                                        disp = null
                                    }

                                })
                    })
                    .setNegativeButton(R.string.profile_popup_sign_out_negative, { dialog, _ ->
                        dialog.dismiss()
                    })
                    .show()
        }

        // The displayed username goes to ChangeNameController under USER_NAME_KEY; if the text
        // view is already gone, the null text becomes the string "null".
        mChangeNameRegisteredButton?.setOnClickListener {
            val data = Bundle()
            data.putString(ChangeNameController.USER_NAME_KEY, mUsernameTextView?.text.toString())
            parentController?.router?.pushController(RouterTransaction.with(
                    ChangeNameController(data))
                    .pushChangeHandler(VerticalChangeHandler())
                    .popChangeHandler(VerticalChangeHandler()))
        }

        // This is the only push given a tag, so the router can find this controller later by
        // "CHANGE_PICTURE_CONTROLLER".
        mChangeImageButton?.setOnClickListener {
            parentController?.router?.pushController(RouterTransaction.with(ChangePictureController())
                    .pushChangeHandler(VerticalChangeHandler())
                    .popChangeHandler(VerticalChangeHandler())
                    .tag("CHANGE_PICTURE_CONTROLLER")
                    )
        }


        mSettingsButton?.setOnClickListener({
            parentController?.router?.pushController(RouterTransaction.with(ProfileSettingsController())
                    .pushChangeHandler(VerticalChangeHandler())
                    .popChangeHandler(VerticalChangeHandler()))
        })
    }

    /**
     * Presenter binding follows attach and detach; unbind runs before super.onDetach so the
     * presenter lets go while the view is still in place.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)
        ProfilePresenter.bind(this)
    }

    override fun onDetach(view: View) {
        ProfilePresenter.unbind()
        super.onDetach(view)
    }

    /**
     * Conductor controllers outlive their views, so every view reference is dropped here before
     * the base class finishes.
     */
    override fun onDestroyView(view: View) {
        mProfilePicView = null
        mUsernameTextView = null
        mMessageCountTextView = null
        mLoveCountTextView = null
        mRegisterButton = null
        mSignInButton = null
        mChangeNameButton = null
        mChangeNameRegisteredButton = null
        mChangeImageButton = null
        mChangeColorButton = null
        mSettingsButton = null
        mInviteButton = null
        mBottomLayout = null

        mSignOutButton = null
        super.onDestroyView(view)
    }

    /**
     * Only acts on the invite request code with RESULT_OK. Ids of sent invitations are registered
     * with UserInteractor only when there is at least one; its result is ignored through
     * SilentSingleObserver. Each id is also logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == MessagingController.REQUEST_INVITE) {
            if (resultCode == Activity.RESULT_OK) {
                val ids = AppInviteInvitation.getInvitationIds(resultCode, data!!)
                Logger.d("ids: " + ids + ", " + ids.firstOrNull())
                if (!ids.isEmpty()) {
                    UserInteractor.registerInvitation(ids.asList())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(SilentSingleObserver())
                }
                for (id in ids) {
                    Logger.d("onActivityResult: sent invitation " + id)
                }
            }
        }
    }

    fun randomizeName(): String {
        return NameUtil.getRandomName()
    }

    // Picks a color index different from the current user color
    fun getRandomColor(): Int {
        // Retries until the index differs from the current one. For example, with current color 3
        // and draws 3, 3, 5, it returns 5.
        var result = ColorUtil.getRandomColorIndex()
        while (result == mCurrentUserColor) {
            result = ColorUtil.getRandomColorIndex()
        }
        return result
    }

    /**
     * Each click yields a new random name, written to the username view before it is emitted. The
     * cast needs the button to exist, so this must be called after inflateView and before
     * onDestroyView.
     */
    fun updateNameIntent(): Observable<String> = RxView.clicks(mChangeNameButton as View)
            .map { randomizeName() }
            .doOnNext { mUsernameTextView?.setText(it) }

    /**
     * mCurrentUserColor is updated before the preview so the next click cannot draw the same index
     * again; render then keeps this local value while isChangingColor is set.
     */
    fun updateColorIntent(): Observable<Int> = RxView.clicks(mChangeColorButton as View)
            .map { getRandomColor() }
            .doOnNext {
                mCurrentUserColor = it
                renderColor(ColorUtil.getUserColor(resources!!, it))
            }

    /**
     * Resolves the state's color index to a color once, for both the picture and renderColor.
     * Message and love counts are always refreshed, whatever change is in progress.
     */
    fun render(state: ProfileViewState) {
        val userColor = ColorUtil.getUserColor(resources!!, state.profile.color)

        // While a color change is in progress, the presenter's state would overwrite the local
        // preview, so picture, colors and the stored color are left alone.
        if (!state.isChangingColor) {
            mCurrentUserColor = state.profile.color
            mProfilePicView?.setPicture(state?.profile?.picture?.uri, userColor)
            renderColor(userColor)
        }

        if (!state.isChangingName) {
            mUsernameTextView?.setText(state?.profile?.username)
        }

        mMessageCountTextView?.setText(state?.profile?.messages.toString())
        mLoveCountTextView?.setText(state?.profile?.love.toString())


        // The invite is set up only when neither name nor color is changing. Each such render
        // replaces the click listener, so the invite carries the username, color and picture of
        // the last settled state.
        if (!state.isChangingName and !state.isChangingColor) {

            // Without a picture URI, a fallback picture chosen from the color index is used for
            // the invitation email.
            val uri = state?.profile?.picture?.uri
                    ?: ColorUtil.getFallbackPicture(state.profile.color)
            val picture = uri
            val title = resources!!.getString(R.string.invite_drasalin_title)
            val message = resources!!.getString(R.string.invite_drasalin_message)
            val emailSubject = resources!!.getString(R.string.invite_drasalin_email_subject)

            mInviteButton?.setIconColor(resources!!.getColor(R.color.light_blue))

            mInviteButton?.setOnClickListener({
                val intentBuilder = AppInviteInvitation.IntentBuilder(title)
                        .setMessage(message)
                        .setDeepLink(Uri.parse(DeepLinkUtil.createInviteToDrasalinLink()))
                        .setEmailSubject(emailSubject)
                        .setEmailHtmlContent(InvitationUtil.getEmailTemplate(state.profile.username, ColorUtil.getHexColor(state.profile.color), picture))
                        .build()
                // Using MessagingController's request code here matches the check in
                // onActivityResult; any other code would be ignored there.
                startActivityForResult(intentBuilder, MessagingController.REQUEST_INVITE)

            })
            // The invite button's visibility is only ever set here, and only to visible.
            mInviteButton?.visibility = View.VISIBLE
        }

        // With no provider, the visibility of the auth-related buttons stays as the layout or the
        // previous render left it.
        state.profile.provider?.let { provider ->
            when (provider) {
                is AuthProvider.Anonymous -> renderProfileAnonymous(state.profile)
                is AuthProvider.EmailPassword -> renderProfileEmailPassword(state.profile)
            }
        }
    }

    /**
     * Shared by render and the local color preview in updateColorIntent. The sign-in button always
     * gets the fixed background color, while the register button follows the user's color.
     */
    fun renderColor(userColor: Int) {
        mProfilePicView?.setColor(userColor)
        mLoveCountTextView?.setTextColor(userColor)
        mMessageCountTextView?.setTextColor(userColor)
        mRegisterButton?.setBackgroundColor(userColor)
        val backgroundColor = resources!!.getColor(R.color.drasalin_background)
        mSignInButton?.setBackgroundColor(backgroundColor)
        mChangeColorButton?.setIconColor(userColor)
    }

    /**
     * An anonymous user gets the random-name button and the register/sign-in area; the picture
     * change, the name change for registered users and sign-out are hidden.
     */
    fun renderProfileAnonymous(profile: AuthUserProfile) {

        mChangeImageButton?.visibility = View.GONE
        mChangeNameButton?.visibility = View.VISIBLE
        mChangeNameRegisteredButton?.visibility = View.GONE
        mBottomLayout?.visibility = View.VISIBLE
        mRegisterButton?.visibility = View.VISIBLE
        mSignInButton?.visibility = View.VISIBLE
        mSignOutButton?.visibility = View.GONE
    }

    /**
     * The reverse of the anonymous layout: picture change, registered name change and sign-out are
     * shown, and the register/sign-in area is hidden.
     */
    fun renderProfileEmailPassword(profile: AuthUserProfile) {
        mChangeImageButton?.visibility = View.VISIBLE
        mChangeNameButton?.visibility = View.GONE
        mChangeNameRegisteredButton?.visibility = View.VISIBLE
        mRegisterButton?.visibility = View.GONE
        mSignInButton?.visibility = View.GONE
        mBottomLayout?.visibility = View.GONE
        mSignOutButton?.visibility = View.VISIBLE
    }
}
