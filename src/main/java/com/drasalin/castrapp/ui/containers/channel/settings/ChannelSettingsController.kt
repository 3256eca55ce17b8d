/*
 * Runs the settings screen of one channel as a Conductor controller: it edits the name,
 * description, color and picture, opens the members, invite and rules screens, and can delete the
 * channel. inflateView caches the child views. onBindView wires click handlers, subscribes to the
 * picture relay and then binds ChannelSettingsPresenter with the channel id from the arguments.
 * The public intent methods expose user actions as Observables, and render draws each
 * ChannelSettingsViewState. onDestroyView unbinds the presenter, disposes the picture subscription
 * and clears every cached view, so the cycle can repeat on a new view.
 */
package com.drasalin.castrapp.ui.containers.channel.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.utils.ColorUtil
import com.drasalin.castrapp.commons.utils.TakePictureUtil
import com.drasalin.castrapp.domain.channel.ChannelInteractor
import com.drasalin.castrapp.domain.model.media.Media
import com.drasalin.castrapp.domain.model.result.Result
import com.drasalin.castrapp.ui.base.BaseController
import com.drasalin.castrapp.ui.components.DrasalinProfilePic
import com.drasalin.castrapp.ui.components.buttons.DrasalinImageButton
import com.drasalin.castrapp.ui.components.cards.DrasalinTextInputCard
import com.drasalin.castrapp.ui.containers.channel.members.ChannelMembersController
import com.drasalin.castrapp.ui.containers.channel.members.invite.InviteMembersController
import com.drasalin.castrapp.ui.containers.channel.rules.ChannelRulesController
import com.drasalin.castrapp.ui.containers.profile.edit.picture.CropPictureController
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxrelay2.PublishRelay

import io.reactivex.Observable
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class ChannelSettingsController(args: Bundle) : BaseController(args) {
    companion object {
        /**
         * Bundle key for the channel id. onBindView reads it once and passes it to the presenter
         * and to each child screen it opens.
         */
        val KEY_CHANNEL_ID = "ChannelSettingsController.KeyChannelId"
    }

    private var mProgressLayout: FrameLayout? = null
    private var mMembersButton: DrasalinImageButton? = null
    private var mRulesButton: DrasalinImageButton? = null
    private var mInviteButton: DrasalinImageButton? = null
    private var mCloseChannelButton: DrasalinImageButton? = null
    private var mNameInputCard: DrasalinTextInputCard? = null
    private var mDescriptionInputCard: DrasalinTextInputCard? = null
    private var mSaveButton: Button? = null
    /**
     * The Save button pushes a name and description pair here, and saveChangesIntent exposes it. A
     * PublishRelay does not replay, so a click made while nothing is subscribed is lost.
     */
    private var mSaveRelay: PublishRelay<Pair<String, String>> = PublishRelay.create()

    private var mImageCardLabel: TextView? = null
    private var mColorButton: DrasalinImageButton? = null
    private var mColorButtonProgress: ProgressBar? = null
    private var mChannelPicView: DrasalinProfilePic? = null
    private var mTakePictureButton: DrasalinImageButton? = null
    private var mChoosePictureButton: DrasalinImageButton? = null

    // Picture events
    private var mPictureDisposable: Disposable? = null
    /**
     * Carries Media from onActivityResult to the subscription made in onBindView. Because a
     * PublishRelay keeps nothing, a result accepted while that subscription is disposed is
     * dropped.
     */
    private var mPictureRelay: PublishRelay<Media> = PublishRelay.create()

    /**
     * This is a color index, not an ARGB value. ColorUtil.getUserColor turns it into a color. It
     * starts at 0, is set from the channel in render, and changes when the color button picks a new index.
     */
    private var mCurrentChannelColor: Int = 0
    /**
     * Lets render fill the input cards only on the first Editing state, so later states do not
     * overwrite what the user is typing. onDestroyView resets it so that a new view is filled
     * again.
     */
    private var mIsChannelLoaded: Boolean = false

    /**
     * All view fields are nullable because they live only between this call and onDestroyView.
     */
    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View =
            inflater.inflate(R.layout.controller_channel_settings, container, false).apply {
                mNameInputCard = findViewById(R.id.channel_settings_card_name)
                mDescriptionInputCard = findViewById(R.id.channel_settings_card_description)
                mImageCardLabel = findViewById(R.id.channel_settings_card_image_label)
                mMembersButton = findViewById(R.id.channel_settings_button_members)
                mRulesButton = findViewById(R.id.channel_settings_button_rules)
                mInviteButton = findViewById(R.id.channel_settings_button_invite)
                mColorButton = findViewById(R.id.channel_settings_color_button)
                mColorButtonProgress = findViewById(R.id.channel_settings_color_button_progress)
                mCloseChannelButton = findViewById(R.id.channel_settings_delete_button)
                mSaveButton = findViewById(R.id.channel_settings_button_save)
                mTakePictureButton = findViewById(R.id.chatroom_take_picture)
                mChoosePictureButton = findViewById(R.id.chatroom_use_picture)
                mChannelPicView = findViewById(R.id.channel_settings_pic_view)
                mProgressLayout = findViewById(R.id.channel_settings_progress_layout)
            }


    override fun onBindView(view: View) {
        super.onBindView(view)

        // A missing key yields null, and that null is passed on unchanged to the presenter and the
        // child bundles.
        val channelId = args.getString(KEY_CHANNEL_ID)

        // The label starts red until renderColor gives it the channel color.
        mImageCardLabel?.setTextColor(resources!!.getColor(R.color.red))

        mMembersButton?.setIconColor(resources!!.getColor(R.color.deep_orange))
        mRulesButton?.setIconColor(resources!!.getColor(R.color.deep_orange))
        mCloseChannelButton?.setIconColor(resources!!.getColor(R.color.red))

        mTakePictureButton?.setOnClickListener { TakePictureUtil.onCameraClick(this) }
        mChoosePictureButton?.setOnClickListener { TakePictureUtil.onLibraryClick(this) }

        mCloseChannelButton?.setOnClickListener {
            AlertDialog.Builder(activity!!)
                    .setTitle(R.string.channel_settings_popup_title)
                    .setMessage(R.string.channel_settings_popup_confirm_delete)
                    .setPositiveButton(R.string.channel_settings_popup_accept) { _, _ ->
                        ChannelInteractor.deleteChannel(channelId)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeWith(object : SingleObserver<Result> {
                                    // Keeps the subscription so that either terminal callback can
                                    // dispose it once the single result arrives.
                                    private var disp: Disposable? = null

                                    override fun onSuccess(t: Result) {
                                        disp?.dispose(); disp = null

                                        // Only a Success result leaves the screen, by popping to
                                        // the root. Other Result kinds and errors keep the user
                                        // here with no message.
                                        if (t is Result.Success<*>) {
                                            router?.popToRoot()
                                        }
                                    }

                                    override fun onError(e: Throwable?) {
                                        disp?.dispose(); disp = null
                                    }

                                    override fun onSubscribe(d: Disposable) {
                                        disp = d
                                    }
                                })
                    }
                    .setNegativeButton(R.string.channel_settings_popup_deny) { dialog, _ -> dialog.dismiss() }
                    .show()
        }

        mMembersButton?.setOnClickListener {
            val bundle = Bundle()
            bundle.putString(ChannelMembersController.KEY_CHANNEL_ID, channelId)
            router?.pushController(RouterTransaction.with(ChannelMembersController(bundle))
                    .pushChangeHandler(HorizontalChangeHandler())
                    .popChangeHandler(HorizontalChangeHandler()))
        }

        mInviteButton?.setOnClickListener {
            val bundle = Bundle()
            bundle.putString(InviteMembersController.KEY_CHANNEL_ID, channelId)
            router?.pushController(RouterTransaction.with(InviteMembersController(bundle))
                    .pushChangeHandler(HorizontalChangeHandler())
                    .popChangeHandler(HorizontalChangeHandler()))
        }

        // Each Media that arrives opens the crop screen with its uri, the channel picture type and
        // the channel id under "CID". The subscription is disposed in onDestroyView.
        mPictureDisposable = mPictureRelay
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { media ->
                    val bundle = Bundle()
                    bundle.putString(CropPictureController.KEY_PICTURE_URI, media.uri)
                    bundle.putString(CropPictureController.KEY_PICTURE_TYPE, CropPictureController.TYPE_CHANNEL)
                    bundle.putString("CID", channelId)
                    router.pushController(RouterTransaction.with(CropPictureController(bundle))
                            .pushChangeHandler(VerticalChangeHandler())
                            .popChangeHandler(VerticalChangeHandler()))
                }


        mRulesButton?.setOnClickListener {
            val bundle = Bundle()
            bundle.putString(ChannelRulesController.KEY_CHANNEL_ID, channelId)
            router.pushController(RouterTransaction.with(ChannelRulesController(bundle))
                    .pushChangeHandler(HorizontalChangeHandler())
                    .popChangeHandler(HorizontalChangeHandler()))
        }

        mSaveButton?.setOnClickListener {
            // Hides the soft keyboard before emitting, so the progress and validation changes that
            // follow can be seen.
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(activity?.currentFocus?.windowToken, 0)
            mSaveRelay.accept(Pair(mNameInputCard!!.text, mDescriptionInputCard!!.text))
        }

        // Bound last, after every listener and the picture subscription exist. It is unbound first
        // in onDestroyView, before the views are cleared.
        ChannelSettingsPresenter.bind(this, channelId)
    }

    override fun onAttach(view: View) {
        // The toolbar title is set before super.onAttach and falls back to an empty string if
        // resources are unavailable.
        drasalinToolbar.setTitleLayout(
                resources?.getString(R.string.channel_settings_title) ?: "",
                resources?.getColor(R.color.white),
                router
        )
        super.onAttach(view)
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
    }

    override fun onDestroyView(view: View) {
        // Unbinds before the view fields are nulled, so no late state can reach render while the
        // cards are being cleared.
        ChannelSettingsPresenter.unbind()
        mIsChannelLoaded = false
        mPictureDisposable?.dispose(); mPictureDisposable = null
        mNameInputCard = null
        mDescriptionInputCard = null
        mImageCardLabel = null
        mMembersButton = null
        mRulesButton = null
        mInviteButton = null
        mColorButtonProgress = null
        mColorButton = null
        mSaveButton = null
        mTakePictureButton = null
        mChoosePictureButton = null
        mChannelPicView = null
        mProgressLayout = null
        super.onDestroyView(view)
    }

    /**
     * RxTextView.textChanges emits the current text as soon as it is subscribed to. skip(2) drops
     * that emission and the next one, so only later changes reach subscribers. The card must
     * already be inflated, or the !! throws.
     */
    fun checkNameIntent(): Observable<String> =
            RxTextView.textChanges(mNameInputCard!!.inputCardField)
                    .map { it.toString() }
                    .skip(2)


    fun checkDescIntent(): Observable<String> =
            RxTextView.textChanges(mDescriptionInputCard!!.inputCardField)
                    .map { it.toString() }
                    .skip(2)


    /**
     * doOnEach disables the Save button on every notification, so a second tap cannot fire while a
     * save runs. The map ignores the relayed pair and reads both cards again at emission time.
     * render sets isEnabled again for each Editing state.
     */
    fun saveChangesIntent(): Observable<Pair<String, String>> =
            mSaveRelay
                    .doOnEach { mSaveButton?.isEnabled = false }
                    .map { Pair(mNameInputCard!!.text, mDescriptionInputCard!!.text) }

    /**
     * Each click picks an index different from the current one, stores it and recolors the screen
     * before the value travels downstream. For example, with a current index of 3 the new value is
     * never 3.
     */
    fun updateColorIntent(): Observable<Int> =
            RxView.clicks(mColorButton!!)
                    .map { getRandomColor() }
                    .doOnNext {
                        mCurrentChannelColor = it
                        renderColor(ColorUtil.getUserColor(resources!!, it))
                    }


    /**
     * Keeps drawing from ColorUtil until the index differs from mCurrentChannelColor, so a click
     * always changes the color.
     */
    private fun getRandomColor(): Int {
        var color: Int
        do {
            color = ColorUtil.getRandomColorIndex()
        } while (color == mCurrentChannelColor)

        return color
    }

    /**
     * TakePictureUtil reads the request and result codes and calls the lambda only with a picked
     * Media, which is forwarded to the crop flow through the relay.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        TakePictureUtil.onTakePictureActivityResult(this, requestCode, resultCode, data) {
            mPictureRelay.accept(it)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        TakePictureUtil.onRequestPermissionsResultForImageCapture(this, requestCode, permissions, grantResults)
    }

    /**
     * Loading shows the progress overlay and hides Save. LoadingError shows a toast and leaves the
     * screen. Editing draws the channel and the validation state of each field.
     */
    fun render(state: ChannelSettingsViewState) {
        when (state) {
            is ChannelSettingsViewState.Loading -> {
                mProgressLayout?.visibility = View.VISIBLE
                mSaveButton?.visibility = View.GONE
            }
            is ChannelSettingsViewState.Editing -> {
                mProgressLayout?.visibility = View.GONE
                // Stores the index so that getRandomColor avoids it. Each Editing state resets it
                // to the channel's own color.
                mCurrentChannelColor = state.channel.color
                val channelColor = ColorUtil.getUserColor(resources!!, state.channel.color)
                mChannelPicView?.setPicture(state.channel.picture?.uri, channelColor)
                renderColor(channelColor)

                if (!mIsChannelLoaded) {
                    mIsChannelLoaded = true

                    mNameInputCard?.setInputText(state.channel.name)
                    mDescriptionInputCard?.setInputText(state.channel.description ?: "")
                }

                // Save is enabled when at least one field is Valid and the other is Valid or
                // NoChange. For example, Valid with NoChange enables it, Valid with Checking
                // leaves it shown but disabled, and NoChange with NoChange hides it.
                val changed = (state.nameState is SettingState.Valid && state.descState is SettingState.Valid)
                        || (state.nameState is SettingState.Valid && state.descState is SettingState.NoChange)
                        || (state.nameState is SettingState.NoChange && state.descState is SettingState.Valid)

                // An Error in either field disables Save, even if the other field is Valid.
                val hasError = (state.nameState is SettingState.Error) || (state.descState is SettingState.Error)

                mSaveButton?.isEnabled = changed && !hasError
                val noChange = state.nameState is SettingState.NoChange && state.descState is SettingState.NoChange
                // Visibility depends only on whether both fields are unchanged, so a field that is
                // Checking or in Error still shows the disabled button.
                mSaveButton?.visibility = if (noChange) View.GONE else View.VISIBLE

                renderSettingState(state.nameState, mNameInputCard)
                renderSettingState(state.descState, mDescriptionInputCard)
            }
            is ChannelSettingsViewState.LoadingError -> {
                // The error's string resource is shown before the controller is popped, because
                // the screen cannot work without a loaded channel.
                Toast.makeText(applicationContext, state.error.stringResId, Toast.LENGTH_SHORT).show()
                router.popCurrentController()
            }
            else -> {}
        }
    }

    /**
     * NoChange and Valid look the same: no loader and no error text. Checking shows the loader.
     * Error shows the message from the state's resource id, or an empty string if resources are
     * unavailable. A null view makes every call a no-op.
     */
    fun renderSettingState(state: SettingState, view: DrasalinTextInputCard?) {
        when (state) {
            is SettingState.NoChange -> {
                view?.hideLoader()
                view?.unsetErrorText()
            }
            is SettingState.Valid -> {
                view?.hideLoader()
                view?.unsetErrorText()
            }
            is SettingState.Checking -> {
                view?.showLoader()
                view?.unsetErrorText()
            }
            is SettingState.Error -> {
                view?.hideLoader()
                view?.setErrorText(resources?.getString(state.error.stringResId) ?: "")
            }
        }
    }

    /**
     * Takes a resolved color value, not an index; callers convert the index through
     * ColorUtil.getUserColor first. It tints every colored element the same.
     */
    fun renderColor(color: Int) {
        mColorButton?.setIconColor(color)
        mNameInputCard?.setCardColor(color)
        mDescriptionInputCard?.setCardColor(color)
        mImageCardLabel?.setTextColor(color)
        mSaveButton?.setBackgroundColor(color)
    }
}
