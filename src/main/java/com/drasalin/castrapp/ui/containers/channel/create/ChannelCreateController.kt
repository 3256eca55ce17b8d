/*
 * Drives a screen where the user types a channel name, sees it checked along with a list of
 * similar channels, and then creates the channel. Views are looked up in inflateView, set up in
 * onBindView and released in onDestroyView. ChannelCreatePresenter is bound only while the
 * controller is attached. The two intent methods expose name edits and create clicks as
 * observables, and render applies each ChannelCreateViewState to the views. A successful creation
 * swaps this screen for a messaging screen on the new channel.
 */
package com.drasalin.castrapp.ui.containers.channel.create

import android.graphics.PorterDuff
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.constants.Constants
import com.drasalin.castrapp.commons.relays.SoftKeyboardVisibilityRelay
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.ui.base.BaseController
import com.drasalin.castrapp.ui.containers.messaging.MessagingController
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.Observable

class ChannelCreateController : BaseController() {

    private var mInputLayout: TextInputLayout? = null
    private var mInputField: TextInputEditText? = null
    private var mCheckingLoader: ProgressBar? = null
    private var mCreateButton: Button? = null
    private var mCreatingLoader: FrameLayout? = null
    private var mValidPicture: ImageView? = null

    private var mSimilarLayout: ViewGroup? = null
    private var mSimilarList: RecyclerView? = null
    private var mSimilarListLayoutManager: LinearLayoutManager? = null
    private var mSimilarListAdapter: SimilarChannelsAdapter? = null

    /**
     * Held in a field so that the same listener instance added in onBindView can be removed in
     * onDestroyView.
     */
    private val mScrollListener = object : RecyclerView.OnScrollListener() {

        override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
            // Hide the soft keyboard as soon as the user starts dragging the list
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                SoftKeyboardVisibilityRelay.get().send(false)
            }
        }

    }

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_channel_create, container, false)

        // These references are set on every inflation and cleared in onDestroyView, so they can be
        // null between the two; most uses go through safe calls for that reason.
        mInputLayout = view.findViewById(R.id.controller_channel_create_input_layout) as TextInputLayout
        mInputField = view.findViewById(R.id.controller_channel_create_input_field) as TextInputEditText
        mCheckingLoader = view.findViewById(R.id.controller_channel_create_loader_checking) as ProgressBar
        mCreateButton = view.findViewById(R.id.controller_channel_create_button) as Button
        mCreatingLoader = view.findViewById(R.id.controller_channel_create_loader_creating) as FrameLayout
        mValidPicture = view.findViewById(R.id.controller_channel_create_valid_picture) as ImageView

        mSimilarLayout = view.findViewById(R.id.controller_channel_create_similar_layout) as ViewGroup
        mSimilarList = view.findViewById(R.id.controller_channel_create_similar_list) as RecyclerView

        return view
    }

    override fun onBindView(view: View) {
        super.onBindView(view)

        // SRC_IN keeps the icon's own shape and alpha but replaces its colour with the app colour.
        mValidPicture?.setColorFilter(resources!!.getColor(R.color.drasalin), PorterDuff.Mode.SRC_IN)
        // The layout's character counter is shown against this limit.
        mInputLayout?.counterMaxLength = Constants.Channel.NAME_MAX_LENGTH

        mSimilarListAdapter = SimilarChannelsAdapter(router)
        mSimilarListLayoutManager = LinearLayoutManager(applicationContext)
        mSimilarList?.layoutManager = mSimilarListLayoutManager
        mSimilarList?.adapter = mSimilarListAdapter
        mSimilarList?.addOnScrollListener(mScrollListener)
    }

    override fun onAttach(view: View) {
        // The title falls back to an empty string when resources are not available.
        drasalinToolbar.setTitleLayout(resources?.getString(R.string.channel_create_title) ?: "",
                resources?.getColor(R.color.light_blue), router)
        super.onAttach(view)
        // The presenter is bound after the base attach and unbound before the base detach, so it
        // only works with a fully attached view.
        ChannelCreatePresenter.bind(this)
    }

    override fun onDetach(view: View) {
        ChannelCreatePresenter.unbind()
        super.onDetach(view)
    }

    override fun onDestroyView(view: View) {
        // The listener is removed while the list reference still exists, before the field is
        // cleared below.
        mSimilarList?.removeOnScrollListener(mScrollListener)

        mInputLayout = null
        mInputField = null
        mCheckingLoader = null
        mCreateButton = null
        mCreatingLoader = null
        mValidPicture = null

        mSimilarList = null
        mSimilarListLayoutManager = null
        mSimilarListAdapter = null
        mSimilarLayout = null

        super.onDestroyView(view)
    }

    /**
     * Requires the input field to exist, so it must be called between inflation and onDestroyView
     * or the !! throws. skip(1) drops the value RxTextView emits at once on subscription, so only
     * later edits are emitted; with an empty field, typing "a" emits just "a".
     */
    fun checkNameIntent(): Observable<String> {
        return RxTextView.textChanges(mInputField!!)
                .map { it.toString() }
                .skip(1)
    }

    /**
     * The button is disabled on each notification before the text is read, so repeat clicks are
     * blocked until a Valid or CreateError state enables it again. The name is read at click time,
     * not taken from the checked value.
     */
    fun createChannelIntent(): Observable<String> {
        return RxView.clicks(mCreateButton!!)
                .doOnEach { mCreateButton?.isEnabled = false }
                .map { mInputField?.text.toString() }
    }

    fun render(state: ChannelCreateViewState) {
        when (state) {
            is ChannelCreateViewState.Initial -> {
                // INVISIBLE keeps the checking loader's space in the layout, while GONE on the
                // other views removes theirs.
                mCheckingLoader?.visibility = View.INVISIBLE
                mCreatingLoader?.visibility = View.GONE
                mValidPicture?.visibility = View.GONE
                mCreateButton?.isEnabled = false
                mInputLayout?.error = null
                mSimilarLayout?.visibility = View.GONE
            }
            is ChannelCreateViewState.Checking -> {
                mCheckingLoader?.visibility = View.VISIBLE
                mValidPicture?.visibility = View.GONE
                mCreateButton?.isEnabled = false
                mInputLayout?.error = null
                mSimilarLayout?.visibility = View.GONE
            }
            is ChannelCreateViewState.CheckError -> {
                mCheckingLoader?.visibility = View.INVISIBLE
                mValidPicture?.visibility = View.GONE
                mCreateButton?.isEnabled = false
                // The error is a string resource id and is resolved to text here.
                mInputLayout?.error = resources?.getString(state.error)
                mSimilarLayout?.visibility = View.GONE
            }
            is ChannelCreateViewState.Valid -> {
                mCheckingLoader?.visibility = View.INVISIBLE
                mValidPicture?.visibility = View.VISIBLE
                mCreateButton?.isEnabled = true
                // The similar-channels section is shown only when the list has entries; an empty
                // list hides it.
                mSimilarLayout?.visibility = if (state.channels.isEmpty()) View.GONE else View.VISIBLE

                // The adapter's values are replaced and the whole list is redrawn.
                mSimilarListAdapter?.mValues = state.channels
                mSimilarListAdapter?.notifyDataSetChanged()
            }
            is ChannelCreateViewState.Creating -> {
                // The checking loader and validity icon are left as the previous state set them.
                mCreatingLoader?.visibility = View.VISIBLE
                mCreateButton?.isEnabled = false
                mSimilarLayout?.visibility = View.GONE
            }
            is ChannelCreateViewState.CreateError -> {
                mCreatingLoader?.visibility = View.GONE
                mCreateButton?.isEnabled = true
                mSimilarLayout?.visibility = View.GONE
                // The error is passed straight to the toast, and the button is enabled so the user
                // can try again.
                Toast.makeText(applicationContext, state.error, Toast.LENGTH_SHORT).show()
            }
            is ChannelCreateViewState.CreateSuccess -> {
                val bundle = Bundle()
                // The new channel id is wrapped as a channel messaging context and stored in the
                // bundle for MessagingController to read.
                bundle.putSerializable(MessagingController.KEY_CONTEXT, MessagingContext.Channel(state.channelId))

                // Replacing the top controller removes the create screen, so going back does not
                // return to this form.
                router.replaceTopController(RouterTransaction.with(MessagingController(bundle))
                        .pushChangeHandler(VerticalChangeHandler())
                        .popChangeHandler(VerticalChangeHandler()))
            }
        }
    }

}
