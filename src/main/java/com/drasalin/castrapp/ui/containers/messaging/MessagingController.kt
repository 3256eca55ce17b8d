/*
 * Runs a chat screen as a Conductor controller. It inflates a message list, an input bar, floating
 * action buttons and a loading overlay, then binds a MessagingPresenter with the MessagingContext
 * read from its args. User actions leave through the *Intent() observables, and new state comes
 * back through render() and renderForRole(). render() compares each sub-state with the copy kept
 * in the matching mPrevious* field and redraws only the sections that changed, so those fields are
 * the memory shared between renders. View references live only from inflateView/onBindView until
 * onDestroyView, which clears them, disposes the click subscription and unbinds the presenter.
 */
package com.drasalin.castrapp.ui.containers.messaging

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.constants.Constants
import com.drasalin.castrapp.commons.utils.ColorUtil
import com.drasalin.castrapp.commons.utils.DeepLinkUtil
import com.drasalin.castrapp.commons.utils.TakePictureUtil
import com.drasalin.castrapp.commons.utils.rx.SilentSingleObserver
import com.drasalin.castrapp.domain.channel.ChannelInteractor
import com.drasalin.castrapp.domain.model.channel.AuthRole
import com.drasalin.castrapp.domain.model.channel.Role
import com.drasalin.castrapp.domain.model.media.Media
import com.drasalin.castrapp.domain.model.message.MagicWord
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.ui.base.BaseController
import com.drasalin.castrapp.ui.components.input.DrasalinMessageInput
import com.drasalin.castrapp.ui.components.input.MagicWordListView
import com.drasalin.castrapp.ui.components.input.TakePicture
import com.drasalin.castrapp.ui.containers.channel.details.ChannelDetailsController
import com.drasalin.castrapp.ui.containers.channel.members.ChannelMembersController
import com.drasalin.castrapp.ui.containers.channel.members.invite.InviteMembersController
import com.drasalin.castrapp.ui.containers.channel.settings.ChannelSettingsController
import com.drasalin.castrapp.ui.containers.dialog.message.MessageDialogController
import com.drasalin.castrapp.ui.containers.messaging.input.InputViewState
import com.drasalin.castrapp.ui.containers.messaging.messages.ChannelMessagesAdapter
import com.drasalin.castrapp.ui.containers.messaging.messages.MessageClickRelay
import com.drasalin.castrapp.ui.containers.messaging.messages.MessagesViewState
import com.google.android.gms.appinvite.AppInviteInvitation
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxrelay2.PublishRelay
import com.orhanobut.logger.Logger
import io.reactivex.BackpressureStrategy
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.Random

/**
 * The args Bundle must hold a MessagingContext under KEY_CONTEXT. onBindView, onDestroyView and
 * onActivityResult each cast it with `as`, so a missing value or one of another type throws there.
 */
class MessagingController(args: Bundle) : BaseController(args) {
    internal var mButtonsLayout : ViewGroup? = null
    private var mConfigureButton : FloatingActionButton? = null
    private var mMembersButton : FloatingActionButton? = null
    private var mFavoriteButton : FloatingActionButton? = null
    private var mInfoButton : FloatingActionButton? = null
    private var mInviteButton : FloatingActionButton? = null
    private var mShareButton : FloatingActionButton? = null
    
    private var mMessageInput : DrasalinMessageInput? = null
    private var mMagicWords : MagicWordListView? = null
    private var mMessagesListView : RecyclerView? = null
    private var mLoadingLayout: LinearLayout? = null
    private var mLoadingGif: ImageView? = null
    internal var mMessagesListAdapter : ChannelMessagesAdapter? = null
    internal var mMessagesListLayoutManager : LinearLayoutManager? = null
    private var mTakePicture : TakePicture? = null
    /**
     * Receives each Media that TakePictureUtil returns in onActivityResult, and
     * attachPictureIntent exposes it. A PublishRelay emits only to current subscribers, so a
     * picture that arrives while nothing is subscribed is dropped, not replayed.
     */
    private var mPictureRelay : PublishRelay<Media> = PublishRelay.create()
    
    private var mPresenter : MessagingPresenter? = null
    private var mCurrentRole : Role? = null
    /**
     * Holds the channel id for a Channel context and null for any other context. magicWordsIntent
     * checks it for null to decide whether the Configure and Invite words may open their screens.
     */
    private var mChannelId : String? = null
    private var mMessageClickDisposable : Disposable? = null
    /**
     * Id of the newest confirmed user message from the latest renderMessages call. onDestroyView
     * passes it to the presenter's unbind, and it is null when no such message was rendered.
     */
    private var mLastMessageId : String? = null
    
    /**
     * Each mPrevious* field starts as a default-constructed state. render() compares with !=, so
     * an incoming sub-state that equals the default is not drawn on the first render.
     */
    private var mPreviousToolbarState : MessagingToolbarViewState = MessagingToolbarViewState()
    private var mPreviousInputState : InputViewState = InputViewState()
    /**
     * The scroll listener also reads this field for the oldest message id. onDestroyView resets
     * it, unlike the other three mPrevious* states.
     */
    private var mPreviousMessagesState : MessagesViewState = MessagesViewState()
    private var mPreviousChannelState : MessagingChannelViewState = MessagingChannelViewState()
    
    /**
     * Allows only one older-page request at a time. The scroll listener sets it when it emits, and
     * only a renderMessages call with pageUpdate true clears it.
     */
    internal var mIsLoadMorePageRequestSent = false
    /**
     * True while the 500 ms fade-out of the loader runs, so renders that arrive during the fade do
     * not start it again.
     */
    private var mLoaderIsHiding = false
    private val mScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Ask for the previous page once the top of the list is reached
            val firstVisible = mMessagesListLayoutManager?.findFirstVisibleItemPosition() ?: return
            // onScrolled fires many times while row 0 is in view. The flag turns all but the first
            // of those calls into no-ops until the requested page arrives.
            if (firstVisible == 0 && !mIsLoadMorePageRequestSent) {
                // With no confirmed messages there is no anchor id. Nothing is emitted and the
                // flag stays false, so a later scroll can try again.
                val firstMessageId = mPreviousMessagesState.messages.firstOrNull()?.id ?: return
                mIsLoadMorePageRequestSent = true
                mTopListRelay.accept(firstMessageId)
            }
        }
    }
    /**
     * Carries the id of the oldest confirmed message shown when the list top is reached.
     * topOfTheListIntent exposes it.
     */
    internal var mTopListRelay : PublishRelay<String> = PublishRelay.create()
    
    companion object {
        val KEY_CONTEXT = "MessagingController.context"
        
        // Request code for the invitation activity. onActivityResult passes every other request
        // code to TakePictureUtil.
        val REQUEST_INVITE = 10
    }
    
    /**
     * Throws a NullPointerException whenever applicationContext is null. Inside onBindView, from
     * the MessagingContext declaration on, a local named context shadows this property.
     */
    val context: Context get() = applicationContext!!
    
    /**
     * Only looks up and caches views. Listeners, the adapter and the presenter are wired in
     * onBindView. Each cast throws if the layout lacks the id or the view there has another type.
     */
    override fun inflateView(inflater : LayoutInflater, container : ViewGroup) : View {
        val view = inflater.inflate(R.layout.controller_messaging, container, false)
        mMessagesListView = view.findViewById(R.id.controller_messaging_messages) as RecyclerView
        mMessageInput = view.findViewById(R.id.controller_messaging_message_input) as DrasalinMessageInput
        mButtonsLayout = view.findViewById(R.id.controller_messaging_buttons_layout) as ViewGroup
        mConfigureButton = view.findViewById(R.id.controller_messaging_configure_channel_button) as FloatingActionButton
        mMembersButton = view.findViewById(R.id.controller_messaging_members_button) as FloatingActionButton
        mFavoriteButton = view.findViewById(R.id.controller_messaging_favorite_button) as FloatingActionButton
        mInfoButton = view.findViewById(R.id.controller_messaging_info_button) as FloatingActionButton
        mInviteButton = view.findViewById(R.id.controller_messaging_invite_button) as FloatingActionButton
        mShareButton = view.findViewById(R.id.controller_messaging_share_button) as FloatingActionButton
        mMagicWords = view.findViewById(R.id.controller_messaging_magic_words) as MagicWordListView
        mTakePicture = view.findViewById(R.id.controller_messaging_take_picture) as TakePicture
        mLoadingLayout = view.findViewById(R.id.controller_messaging_loader) as LinearLayout
        mLoadingGif = view.findViewById(R.id.controller_messaging_loader_image) as ImageView
        return view
    }
    
    override fun onBindView(view : View) {
        super.onBindView(view)
        
        // SRC_IN keeps the drawable's shape and replaces its colors with light blue.
        val inviteDrawable = resources!!.getDrawable(R.drawable.svg_invite)
        inviteDrawable.setColorFilter(resources!!.getColor(R.color.light_blue), PorterDuff.Mode.SRC_IN)
        mInviteButton?.setImageDrawable(inviteDrawable)
        
        // The overlay shows from the start and hides only in renderMessages, once enough messages
        // have arrived.
        mLoadingLayout?.visibility = View.VISIBLE
        // Swallow touches while the loader covers the screen
        mLoadingLayout?.setOnTouchListener { _, _ -> true }
        // The gif view stays hidden and the progress circle spins until Glide reports the gif
        // ready.
        val dancerImage = view.findViewById(R.id.controller_messaging_loader_image) as ImageView
        dancerImage.visibility = View.GONE
        val progressCircle = view.findViewById(R.id.controller_messaging_loader_progress) as ProgressBar
        // Show the dancer once the gif is ready
        val glideListener = object : RequestListener<Int, GifDrawable> {
            override fun onException(e: Exception?, model: Int?, target: Target<GifDrawable>?,
                    isFirstResource: Boolean): Boolean {
                // Returning false leaves failure handling to Glide. Only onResourceReady hides the
                // progress circle, so it stays visible when loading fails.
                return false
            }

            override fun onResourceReady(resource: GifDrawable?, model: Int?, target: Target<GifDrawable>?,
                    isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
                progressCircle.visibility = View.GONE
                dancerImage.visibility = View.VISIBLE
                // Returning false lets Glide still put the drawable into dancerImage. This
                // listener only swaps which view is visible.
                return false
            }
        }
        // nextInt(6) returns 0 through 5, so each of the six branches below can be chosen with
        // equal chance and no other value reaches the when.
        val rand = Random()
        val randomized = rand.nextInt(6)
        when (randomized) {
            0 -> {
                Glide.with(context).load(R.raw.dancer01).asGif()
                        .listener(glideListener).into(dancerImage)
            }
            1 -> {
                Glide.with(context).load(R.raw.dancer02).asGif()
                        .listener(glideListener).into(dancerImage)
            }
            2 -> {
                Glide.with(context).load(R.raw.dancer03).asGif()
                        .listener(glideListener).into(dancerImage)
            }
            3 -> {
                Glide.with(context).load(R.raw.dancer04).asGif()
                        .listener(glideListener).into(dancerImage)
            }
            4 -> {
                Glide.with(context).load(R.raw.dancer05).asGif()
                        .listener(glideListener).into(dancerImage)
            }
            5 -> {
                Glide.with(context).load(R.raw.dancer06).asGif()
                        .listener(glideListener).into(dancerImage)
            }
        
        }
        // This local shadows the context property. From here on, context means the
        // MessagingContext, and that is what the click lambdas below and mPresenter?.bind receive.
        val context = args.getSerializable(KEY_CONTEXT) as MessagingContext
        // The value of the when becomes mChannelId. A Channel context wires the channel buttons
        // and yields its id. Any other context hides the configure, members and favorite buttons
        // and yields null.
        mChannelId = when(context) {
            is MessagingContext.Channel -> {
                mConfigureButton?.setOnClickListener {
                    val bundle = Bundle()
                    bundle.putSerializable(ChannelSettingsController.KEY_CHANNEL_ID, context.channelId)
                    // Uses the same tag as the Configure magic-word path in magicWordsIntent, so
                    // both routes push a settings controller under one tag.
                    router.pushController(RouterTransaction.with(ChannelSettingsController(bundle))
                            .pushChangeHandler(HorizontalChangeHandler())
                            .popChangeHandler(HorizontalChangeHandler())
                            .tag("CHANNEL_SETTINGS_CONTROLLER"))
                }
                mMembersButton?.setOnClickListener {
                    val bundle = Bundle()
                    bundle.putSerializable(ChannelMembersController.KEY_CHANNEL_ID, context.channelId)
                    router.pushController(RouterTransaction.with(ChannelMembersController(bundle))
                            .pushChangeHandler(HorizontalChangeHandler())
                            .popChangeHandler(HorizontalChangeHandler()))
                }
                mInfoButton?.visibility = View.VISIBLE
                mInfoButton?.isEnabled = true
                mInfoButton?.setOnClickListener {
                    val bundle = Bundle()
                    bundle.putString(ChannelDetailsController.KEY_CHANNEL_ID, context.channelId)
                    router.pushController(RouterTransaction.with(ChannelDetailsController(bundle))
                            .pushChangeHandler(HorizontalChangeHandler(false))
                            .popChangeHandler(HorizontalChangeHandler()))
                }
    
                mFavoriteButton?.visibility = View.VISIBLE
                // Favorite stays disabled until renderChannelState draws isFavorite and enables
                // it. This keeps favoriteIntent from emitting before a channel state exists.
                mFavoriteButton?.isEnabled = false
                mInviteButton?.visibility = View.VISIBLE

                // Share stays disabled until renderChannelState checks isPublic and either enables
                // it or hides it.
                mShareButton?.isEnabled = false
                mShareButton?.visibility = View.VISIBLE
                mShareButton?.isEnabled = false
                context.channelId
            }
            else -> {
                mConfigureButton?.visibility = View.GONE
                mMembersButton?.visibility = View.GONE
                mFavoriteButton?.visibility = View.GONE
                null
            }
        }
        // Receives the MessagingContext through the shadowing local, not the Android Context.
        mPresenter = MessagingPresenter.getMessagingPresenter(context)
        
        mMessagesListAdapter = ChannelMessagesAdapter(router)
        mMessagesListLayoutManager = LinearLayoutManager(applicationContext)
        // stackFromEnd fills the list from the bottom, so a short conversation sits just above the
        // input.
        mMessagesListLayoutManager?.stackFromEnd = true
        mMessagesListView?.adapter = mMessagesListAdapter
        mMessagesListView?.layoutManager = mMessagesListLayoutManager
        // onDestroyView removes this same listener instance before it drops the list view.
        mMessagesListView?.addOnScrollListener(mScrollListener)
        
        val packageManager = applicationContext?.packageManager
        // The != true check also covers a null packageManager, so the camera is disabled whenever
        // the feature cannot be confirmed.
        if (packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA) != true) {
            mTakePicture?.disableCamera()
        }

        // Both listeners hand this controller to TakePictureUtil. Results come back through
        // onActivityResult and onRequestPermissionsResult below.
        mTakePicture?.setCameraListener {
            TakePictureUtil.onCameraClick(this)
        }
        mTakePicture?.setLibraryListener {
            TakePictureUtil.onLibraryClick(this)
        }
        
        // Each message click opens MessageDialogController with this MessagingContext and the
        // clicked message. onDestroyView disposes the subscription, so a destroyed view stops
        // pushing dialogs.
        mMessageClickDisposable = MessageClickRelay.get().toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    val bundle = Bundle()
                    bundle.putSerializable(MessageDialogController.KEY_CONTEXT, context)
                    bundle.putSerializable(MessageDialogController.KEY_MESSAGE, it)
                    router.pushController(RouterTransaction.with(MessageDialogController(bundle))
                            .pushChangeHandler(FadeChangeHandler(false))
                            .popChangeHandler(FadeChangeHandler()))
                }
        
        // Called last. By then every view that the *Intent() methods dereference with !! is set,
        // along with the adapter and listeners.
        mPresenter?.bind(this, context)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
    }

    /**
     * Releases what onBindView created. The toolbar, input and channel mPrevious* states, the
     * load-more and loader-hiding flags and both relays stay, so they carry into the next
     * onBindView.
     */
    override fun onDestroyView(view : View) {
        mChannelId = null
        mMessagesListView?.removeOnScrollListener(mScrollListener)
        mMessagesListView?.adapter = null
        mMessagesListView?.layoutManager = null
        mMessagesListView = null
        mMessageInput = null
        mButtonsLayout = null
        mConfigureButton = null
        mMembersButton = null
        mFavoriteButton = null
        mInfoButton = null
        mInviteButton = null
        mShareButton = null
        mMagicWords = null
        mTakePicture = null
        mLoadingLayout = null
        mLoadingGif = null
        mMessageClickDisposable?.dispose()
        mMessageClickDisposable = null
        val context = args.getSerializable(KEY_CONTEXT) as MessagingContext
        // Passes the same MessagingContext as bind plus the last confirmed user message id. The id
        // is null if no such message was rendered.
        mPresenter?.unbind(context, mLastMessageId)
        mPresenter = null
        mLastMessageId = null
        // With this reset, the first messages render after a rebind always draws, even if its
        // state equals the old one.
        mPreviousMessagesState = MessagesViewState()
        mMessagesListAdapter = null
        mMessagesListLayoutManager = null
        super.onDestroyView(view)
    }
    
    override fun onChangeStarted(changeHandler : ControllerChangeHandler, changeType : ControllerChangeType) {
        super.onChangeStarted(changeHandler, changeType)
        when (changeType) {
            // POP_ENTER means the controller above this one was popped. The toolbar is redrawn
            // from the stored state directly, because render() would skip an unchanged toolbar
            // state.
            ControllerChangeType.POP_ENTER -> {
                renderToolbar(mPreviousToolbarState)
            }
            else -> {
                // Do nothing for any other status
            }
        }
    }
    
    override fun onActivityResult(requestCode : Int, resultCode : Int, data : Intent?) {
        if (requestCode == REQUEST_INVITE) {
            if (resultCode == Activity.RESULT_OK) {
                val context = args.getSerializable(KEY_CONTEXT) as MessagingContext
                when(context) {
                    is MessagingContext.Channel -> {
                        // Reached only with RESULT_OK. data!! throws if the result Intent is null.
                        val ids = AppInviteInvitation.getInvitationIds(resultCode, data!!)
                        if (ids.isNotEmpty()) {
                            Logger.d("ids: $ids, ${ids.firstOrNull()}")
                            // Registers the returned ids against this channel. The Single is
                            // observed on the main thread by a SilentSingleObserver.
                            ChannelInteractor.registerInvitation(context.channelId, ids.asList())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeWith(SilentSingleObserver())
                        }
                        for (id in ids) {
                            Logger.d("onActivityResult: sent invitation $id")
                        }
                    }
                    else -> {
                        // Do nothing
                    }
                }
            }
        } else {
            // Every request code other than REQUEST_INVITE goes here. The lambda receives the
            // resulting Media and feeds mPictureRelay, which reaches attachPictureIntent
            // subscribers.
            TakePictureUtil.onTakePictureActivityResult(this, requestCode, resultCode, data) {
                mPictureRelay.accept(it)
            }
        }
    }
    
    override fun onRequestPermissionsResult(requestCode : Int, permissions : Array<String>,
            grantResults : IntArray) {
        TakePictureUtil.onRequestPermissionsResultForImageCapture(this, requestCode, permissions, grantResults)
    }
    
    fun switchAttachmentsIntent() : Observable<Any> {
        // Each *Intent() method uses !! on its view, so it works only between onBindView and
        // onDestroyView.
        return mMessageInput!!.getAttachClicks()
    }

    fun attachPictureIntent() : Observable<Media> {
        return mPictureRelay.toFlowable(BackpressureStrategy.LATEST).toObservable()
    }

    fun removePictureIntent() : Observable<Any> {
        return mTakePicture!!.getRemovePictureClicks()
    }

    fun textChangeIntent() : Observable<String> {
        // skip(1) drops the first value the input emits, so only later edits reach the subscriber.
        return mMessageInput!!.getTextChanges().skip(1)
    }

    /**
     * Each send click becomes a Triple of the current text, the attached media or null, and the
     * ids of the quoted authors in the last rendered input state.
     */
    fun sendMessageIntent() : Observable<Triple<String, Media?, List<String>>> {
        return mMessageInput!!.getSendClicks()
                .map { Triple(mMessageInput!!.getText(), mTakePicture!!.getMedia(),
                        mPreviousInputState.quotedAuthors.map { it.id }) }
                .doOnEach {
                    mMessageInput!!.setText("")
                    // The last index includes outgoing messages, because renderMessages appends
                    // them after the confirmed ones.
                    mMessagesListLayoutManager?.scrollToPosition(
                            if (mMessagesListAdapter != null) mMessagesListAdapter!!.itemCount - 1 else 0)
                }
    }

    fun magicWordsIntent() : Observable<MagicWord> {
        return mMagicWords!!.getMagicWordsClicks()
                .doOnEach {
                    mMessageInput!!.setText("")
                    if (it.value == MagicWord.Configure && mChannelId != null) {
                        val bundle = Bundle()
                        bundle.putString(ChannelSettingsController.KEY_CHANNEL_ID, mChannelId)
                        router.pushController(RouterTransaction.with(ChannelSettingsController(bundle))
                                .pushChangeHandler(HorizontalChangeHandler())
                                .popChangeHandler(HorizontalChangeHandler())
                                .tag("CHANNEL_SETTINGS_CONTROLLER"))
                    } else if (it.value == MagicWord.Invite && mChannelId != null) {
                        val bundle = Bundle()
                        bundle.putString(InviteMembersController.KEY_CHANNEL_ID, mChannelId)
                        router.pushController(RouterTransaction.with(InviteMembersController(bundle))
                                .pushChangeHandler(HorizontalChangeHandler())
                                .popChangeHandler(HorizontalChangeHandler()))
                    } else if (it.value == MagicWord.Feedback) {
                        val bundle = Bundle()
                        val context = MessagingContext.Channel("-Ki6i0tDmp5eQj_H78aw")
                        bundle.putSerializable(MessagingController.KEY_CONTEXT, context)
                        // replaceTopController swaps this screen for a new MessagingController
                        // instead of stacking on it, so Back does not return here.
                        router.replaceTopController(RouterTransaction.with(MessagingController(bundle))
                                .pushChangeHandler(VerticalChangeHandler())
                                .popChangeHandler(VerticalChangeHandler()))
                    }
                }
                .filter { it != MagicWord.Feedback }
    }

    fun magicWordsAtIntent() : Observable<MagicWord.At> {
        return mMagicWords!!.getMagicWordsAtClicks()
                .doOnNext {
                    val currentText = mMessageInput!!.getText()
                    val lastAtIndex = currentText.lastIndexOf('@')
                    val newText = StringBuilder()
                            .append(currentText.substring(0, lastAtIndex + 1))
                            .append(it.author.name)
                            .append(" ")
                            .toString()
                    mMessageInput!!.setText(newText)
                }
    }
    
    /**
     * Emits the wanted new value, the opposite of the last rendered isFavorite. The button is
     * disabled on each click and only the next renderChannelState enables it again.
     */
    fun favoriteIntent() : Observable<Boolean> {
        return RxView.clicks(mFavoriteButton!!)
                .doOnEach { mFavoriteButton?.isEnabled = false }
                .map { !mPreviousChannelState.isFavorite }
    }
    
    fun topOfTheListIntent() : Observable<String> {
        // Emits the oldest-message id each time the scroll listener reaches the top of the list.
        return mTopListRelay.toFlowable(BackpressureStrategy.LATEST).toObservable()
    }
    
    /**
     * Sections are checked in order: toolbar, channel, input, messages. Each one redraws only when
     * its sub-state is not equal to the stored one, so an identical state passed twice costs four
     * comparisons and no drawing.
     */
    fun render(state : MessagingViewState) {
        if (state.toolbar !=  mPreviousToolbarState) {
            renderToolbar(state.toolbar)
        }
        if (state.chatroom != mPreviousChannelState) {
            renderChannelState(state.chatroom)
        }
        if (state.input != mPreviousInputState) {
            renderInputViewState(state.input)
        }
        if (state.messages != mPreviousMessagesState) {
            renderMessages(state.messages)
        }
    }
    
    private fun renderToolbar(state : MessagingToolbarViewState) {
        when {
            // A colored title needs both name and color. Otherwise a chatroom gets the nearby
            // label with no color. Any other state leaves the toolbar unchanged, yet it is still
            // stored below as the previous state.
            state.name != null && state.color != null -> {
                drasalinToolbar.setTitleLayout(state.name!!, ColorUtil.getUserColor(resources!!, state.color!!),
                        router)
            }
            state.isChatroom -> {
                val nearbyText = resources!!.getString(R.string.discovery_button_around_me)
                drasalinToolbar.setTitleLayout(nearbyText, null, router)
            }
        }
        mPreviousToolbarState = state
    }
    
    private fun renderChannelState(state: MessagingChannelViewState) {
        val favoriteDrawable = if (state.isFavorite)
            resources!!.getDrawable(R.drawable.svg_favorite_full)
        else
            resources!!.getDrawable(R.drawable.svg_favorite_empty)
        // Full or empty star, both tinted yellow with SRC_IN.
        favoriteDrawable.setColorFilter(resources!!.getColor(R.color.yellow), PorterDuff.Mode.SRC_IN)
        mFavoriteButton?.setImageDrawable(favoriteDrawable)
        mPreviousChannelState = state
        // Enables favorite again after favoriteIntent disabled it on click, or for the first time
        // after onBindView.
        mFavoriteButton?.isEnabled = true
        // With an empty id, the invite and share buttons keep whatever listeners and enabled state
        // they already had.
        if (state.id != "") {
            val inviteTitle = resources!!.getString(R.string.invite_channel_title, state.name)
            val inviteMessage = resources!!.getString(R.string.invite_channel_message, state.name)
            val inviteEmailSubject = resources!!.getString(R.string.invite_channel_email_subject, state.name)
            
            // The invitation (with the email HTML its subject needs) comes back under REQUEST_INVITE.
            mInviteButton?.setOnClickListener(ChannelInviteClickListener(this, state, inviteTitle, inviteMessage, inviteEmailSubject))
            mInviteButton?.isEnabled = true
            
            if (state.isPublic) {
                val shareChannelMessage =
                        resources!!.getString(R.string.share_channel_message, state.name,
                                DeepLinkUtil.createShareChannelLink(state.id))
                
                mShareButton?.setOnClickListener {
                    val sendIntent = Intent()
                    sendIntent.action = Intent.ACTION_SEND
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareChannelMessage)
                    sendIntent.type = "text/plain"
                    // Sends plain text through ACTION_SEND, started from the controller without a
                    // chooser.
                    startActivity(sendIntent)
                }
                mShareButton?.visibility = View.VISIBLE
                mShareButton?.isEnabled = true
            } else {
                // Non-public channels hide the share button.
                mShareButton?.visibility = View.GONE
                mShareButton?.isEnabled = false
            }
        }
    }
    
    private fun renderInputViewState(state : InputViewState) {
        // Magic-word suggestions and the picture control swap places: whenever there is at least
        // one suggestion, the picture control is hidden.
        val magicWordsVisible = state.magicWords.isNotEmpty()
        mMagicWords?.setMagicWords(state.magicWords)
        mMagicWords?.visibility = if (magicWordsVisible) View.VISIBLE else View.GONE
        mTakePicture?.visibility = if (magicWordsVisible) View.GONE else View.VISIBLE

        mTakePicture?.setPicturePreview(state.media)
        mTakePicture?.setPicturesButtonsVisible(state.isTakePictureLayoutVisible)
        mTakePicture?.setPreviewLayoutVisible(state.media != null)
        
        // Send is enabled with a picture or with non-blank text. For example, text '  ' with no
        // media gives false.
        val enableSend = state.media != null || !state.text.isBlank()
        mMessageInput?.setSendButtonEnabled(enableSend)

        mPreviousInputState = state
    }
    
    private fun renderMessages(state : MessagesViewState) {
        // Only confirmed user messages set the last id that unbind receives, never bot or outgoing ones. The
        // list shows confirmed messages first, then outgoing ones.
        mLastMessageId = state.messages.lastOrNull { it is Message.UserMessage }?.id
        // Builds a new list each time and redraws it in full with notifyDataSetChanged.
        val values = ArrayList<Message>(state.messages)
        values.addAll(state.outgoings)
        mMessagesListAdapter?.mValues = values
        mMessagesListAdapter?.notifyDataSetChanged()
        // The loader stays shown, or comes back at full alpha, until firstCount is known and at
        // least that many messages have arrived. For example, firstCount 20 with 12 received keeps
        // it on screen.
        if (!(state.firstCountReceived && state.messagesReceived >= state.firstCount)) {
            if (mLoadingLayout?.visibility != View.VISIBLE) {
                mLoadingLayout?.alpha = 1f
                mLoadingLayout?.visibility = View.VISIBLE
            }
        } else if (!mLoaderIsHiding) {
            mLoaderIsHiding = true
            // Fades over 500 ms. onAnimationEnd hides the layout, clears the flag and drops the
            // gif drawable.
            mLoadingLayout!!.animate()
                    .alpha(0.0f)
                    .setDuration(500)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            mLoadingLayout?.visibility = View.GONE
                            mLoaderIsHiding = false
                            mLoadingGif?.setImageDrawable(null)
                        }
                    })
                    .start()
            // The layout is still VISIBLE while the fade runs, so the render that starts the fade
            // jumps the list to its last row behind the overlay.
            if (mLoadingLayout?.visibility == View.VISIBLE)
                mMessagesListLayoutManager?.scrollToPosition(
                        if (mMessagesListAdapter != null) mMessagesListAdapter!!.itemCount - 1 else 0)
        }
        
        // pageUpdate false means the state is not an older-page load, so the code decides whether
        // to follow the bottom.
        if (!state.pageUpdate) {
            val lastItemPos = mMessagesListLayoutManager?.findLastCompletelyVisibleItemPosition() ?: 0
            val itemCountHotfix =
                    state.messages.filter { it is Message.UserMessage }.size - 2
            val itemCount = if (mMessagesListLayoutManager != null)
                mMessagesListLayoutManager!!.itemCount - 2 else 0
            // Keep the list pinned to the bottom when the user is already near it
            if(itemCountHotfix < Constants.Firebase.MESSAGES_PAGE_SIZE && lastItemPos >= itemCountHotfix)
                mMessagesListLayoutManager?.scrollToPosition(
                        if (mMessagesListAdapter != null) mMessagesListAdapter!!.itemCount - 1 else 0)
            // -1 means no row is completely visible, for example before the first layout pass.
            if (lastItemPos == -1)
                mMessagesListLayoutManager?.scrollToPosition(
                        if (mMessagesListAdapter != null) mMessagesListAdapter!!.itemCount - 1 else 0)
            // Layout item count minus 2: for 30 rows this is 28, so a last fully visible position
            // of 28 or 29 counts as being at the bottom and the list scrolls to row 29.
            if (lastItemPos >= itemCount)
                mMessagesListLayoutManager?.scrollToPosition(
                        if (mMessagesListAdapter != null) mMessagesListAdapter!!.itemCount - 1 else 0)
        } else {
            // An older page arrived, so the scroll listener may request the next one.
            mIsLoadMorePageRequestSent = false
            if (state.hasMoreMessages) {
                // Puts the row at index MESSAGES_PAGE_SIZE 1 pixel below the top. When a full page
                // sits above the old first row, that row is the one that was at the top before.
                mMessagesListLayoutManager?.scrollToPositionWithOffset(Constants.Firebase.MESSAGES_PAGE_SIZE, 1)
            }
        }
        
        // Stored last, so the scroll listener's oldest-id lookup and the next render compare
        // against what was just drawn.
        mPreviousMessagesState = state
    }
    
    /**
     * Admins see configure, moderators see members and members see neither. Spectators and banned
     * users lose the input and picture controls, but Banned changes visibility only and leaves
     * enableInput as it was. renderInputViewState also sets mTakePicture's visibility, so
     * whichever runs last decides it.
     */
    fun renderForRole(auth: AuthRole) {
        mCurrentRole = auth.role
        when (auth.role) {
            Role.Admin -> {
                mConfigureButton?.visibility = View.VISIBLE
                mMembersButton?.visibility = View.GONE
                mTakePicture?.visibility = View.VISIBLE
                mMessageInput?.visibility = View.VISIBLE
                mMessageInput?.enableInput(true)
                mMessageInput?.enableImageButton(true)
            }
            Role.Moderator -> {
                mConfigureButton?.visibility = View.GONE
                mMembersButton?.visibility = View.VISIBLE
                mTakePicture?.visibility = View.VISIBLE
                mMessageInput?.visibility = View.VISIBLE
                mMessageInput?.enableInput(true)
                mMessageInput?.enableImageButton(true)
            }
            Role.Member -> {
                mConfigureButton?.visibility = View.GONE
                mMembersButton?.visibility = View.GONE
                mTakePicture?.visibility = View.VISIBLE
                mMessageInput?.visibility = View.VISIBLE
                mMessageInput?.enableInput(true)
                mMessageInput?.enableImageButton(true)
            }
            Role.Spectator -> {
                mConfigureButton?.visibility = View.GONE
                mMembersButton?.visibility = View.GONE
                mTakePicture?.visibility = View.GONE
                mMessageInput?.visibility = View.GONE
                mMessageInput?.enableInput(false)
                mMessageInput?.enableImageButton(false)
            }
            Role.Banned -> {
                mConfigureButton?.visibility = View.GONE
                mMembersButton?.visibility = View.GONE
                mTakePicture?.visibility = View.GONE
                mMessageInput?.visibility = View.GONE
            }
            else -> {
                // Do nothing for default
            }
        }
    }
}
