/*
 * Shows one user message in a dialog card with the author's picture and name, the message's age, a
 * love count and buttons to chat, block, open member details or remove the message. The message
 * and its messaging context come as serializables in the constructor bundle. onBindView reads
 * them, looks up whether the author is blocked, and only then calls renderMessage. renderMessage
 * redraws the whole dialog and is called again after each block, unblock or removal succeeds. In a
 * channel, button visibility follows the caller's role from a watched auth-role stream; elsewhere
 * it follows whether the message is the user's own. onDestroyView releases the subscriptions and
 * the channel watch, and nulls every view reference that inflateView set.
 */
package com.drasalin.castrapp.ui.containers.dialog.message

import android.app.AlertDialog
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v7.widget.CardView
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.utils.ColorUtil
import com.drasalin.castrapp.commons.utils.MediaUtil
import com.drasalin.castrapp.commons.utils.time.DateUtil
import com.drasalin.castrapp.domain.channel.ChannelInteractor
import com.drasalin.castrapp.domain.chat.ChatInteractor
import com.drasalin.castrapp.domain.messaging.MessagingInteractor
import com.drasalin.castrapp.domain.model.channel.Role
import com.drasalin.castrapp.domain.model.embed.EmbedProvider
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.domain.model.message.MessageContent
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.domain.user.UserInteractor
import com.drasalin.castrapp.ui.base.BaseController
import com.drasalin.castrapp.ui.components.DrasalinProfilePic
import com.drasalin.castrapp.ui.components.buttons.DrasalinDividerButton
import com.drasalin.castrapp.ui.components.message.DrasalinMessageCard
import com.drasalin.castrapp.ui.components.message.content.MessageContentDisabled
import com.drasalin.castrapp.ui.components.message.content.MessageContentEmbed
import com.drasalin.castrapp.ui.components.message.content.MessageContentJoke
import com.drasalin.castrapp.ui.components.message.content.MessageContentQuote
import com.drasalin.castrapp.ui.components.message.content.MessageContentText
import com.drasalin.castrapp.ui.containers.channel.members.details.MemberDetailsController
import com.drasalin.castrapp.ui.containers.messaging.MessagingController
import com.jakewharton.rxbinding2.view.RxView

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Expects args to hold KEY_MESSAGE as a Message.UserMessage, which is cast without a check, and
 * KEY_CONTEXT as a MessagingContext. A missing context reads as null and takes the non-channel
 * branch in onBindView.
 */
class MessageDialogController(args: Bundle) : BaseController(args) {

    companion object {
        /**
         * Both keys are read in onBindView, and KEY_CONTEXT is read again in onDestroyView, so the
         * context must stay in args for the controller's whole life.
         */
        val KEY_CONTEXT = "MessageDialogController.context"
        val KEY_MESSAGE = "MessageDialogController.message"
    }

    /**
     * Full-size backdrop behind the card; its touch listener keeps taps from reaching the screen
     * underneath.
     */
    private var mView: View? = null
    /**
     * Card that onChangeStarted slides in from below and back out.
     */
    private var mDialogCard: CardView? = null
    private var mProfilePic: DrasalinProfilePic? = null
    private var mUsername: TextView? = null
    private var mContent: DrasalinMessageCard? = null
    /**
     * Holds either a WebView for an embed or an ImageView for media. clearWebviewContainer empties
     * it before each render and when the view is destroyed.
     */
    private var mWebviewContainer: FrameLayout? = null
    private var mStatsDistance: TextView? = null
    private var mStatsTime: TextView? = null
    private var mStatsLove: TextView? = null
    private var mStatsLoveIcon: ImageView? = null
    private var mButtonBack: Button? = null
    /**
     * Set only in the Channel context; it is disposed together with the stopWatchingAuthRole call
     * in onDestroyView.
     */
    private var mAuthRoleDisposable: Disposable? = null
    /**
     * Created in every context, even when the chat button is hidden.
     */
    private var mChatClicksDisposable: Disposable? = null
    private var mButtonChat: DrasalinDividerButton? = null
    private var mButtonBlock: DrasalinDividerButton? = null
    private var mButtonMemberDetails: DrasalinDividerButton? = null
    private var mButtonRemove: DrasalinDividerButton? = null

    /**
     * Looks each view up once. The fields are nullable because onDestroyView clears them, so later
     * code reaches them through ?. calls.
     */
    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View
            = inflater.inflate(R.layout.controller_dialog_message, container, false).apply {
        mView = findViewById(R.id.controller_dialog_message_background) as View
        mDialogCard = findViewById(R.id.controller_dialog_message_card) as CardView

        mProfilePic = findViewById(R.id.controller_dialog_message_user_pic) as DrasalinProfilePic
        mUsername = findViewById(R.id.controller_dialog_message_username) as TextView

        mContent = findViewById(R.id.controller_dialog_message_content_layout) as DrasalinMessageCard
        mWebviewContainer = findViewById(R.id.controller_dialog_message_webview_container) as FrameLayout

        mStatsDistance = findViewById(R.id.controller_messaging_message_stats_distance) as TextView
        mStatsTime = findViewById(R.id.controller_messaging_message_stats_time) as TextView
        mStatsLove = findViewById(R.id.controller_messaging_message_stats_love) as TextView
        mStatsLoveIcon = findViewById(R.id.controller_messaging_message_stats_love_icon) as ImageView

        mButtonChat = findViewById(R.id.controller_dialog_message_button_chat) as DrasalinDividerButton
        mButtonBlock = findViewById(R.id.controller_dialog_message_button_block) as DrasalinDividerButton
        mButtonMemberDetails = findViewById(R.id.controller_dialog_message_button_details) as DrasalinDividerButton
        mButtonRemove = findViewById(R.id.controller_dialog_message_button_remove) as DrasalinDividerButton

        mButtonBack = findViewById(R.id.controller_dialog_message_button_back) as Button
    }

    /**
     * Order of work: plain handlers first, then an async blocked-state lookup that performs the
     * first render, then context-specific button visibility, then the chat click stream.
     */
    override fun onBindView(view: View) {
        super.onBindView(view)
        // Consume all touches on the background
        mView?.setOnTouchListener { _, _ -> true }
        mButtonBack?.setOnClickListener {
            router.popCurrentController()
        }
        // resources!! assumes the controller is attached here.
        mButtonRemove?.setIconColor(resources!!.getColor(R.color.red))

        // Read without a cast, so the when below can branch on its runtime type, including null.
        val context = args.getSerializable(KEY_CONTEXT)
        val message = args.getSerializable(KEY_MESSAGE) as Message.UserMessage
        // The first render waits for this lookup. On success the fresh flag is used; on error the
        // message keeps the blocked flag it arrived with. Either way it is rendered once.
        UserInteractor.isUserBlocked(message.author.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : SingleObserver<Boolean> {
                    private var disp: Disposable? = null

                    override fun onSuccess(isBlocked: Boolean) {
                        // Copies only the metadata. For example, a message that arrived with
                        // isBlocked = false renders as blocked if the lookup now returns true.
                        renderMessage(message.copy(md = message.md.copy(isBlocked = isBlocked)))
                        // Each single-shot observer keeps the Disposable from onSubscribe and
                        // releases it once the result is handled.
                        disp?.dispose()
                        disp = null
                    }

                    override fun onError(e: Throwable?) {
                        renderMessage(message)
                        disp?.dispose()
                        disp = null
                    }

                    override fun onSubscribe(d: Disposable?) {
                        disp = d
                    }
                })
        when (context) {
            is MessagingContext.Channel -> {
                // Every emission of the caller's auth role recomputes all four action buttons and
                // rebinds the remove handler, so a role change while the dialog is open updates
                // what is offered.
                mAuthRoleDisposable = ChannelInteractor.watchAuthRole(context.channelId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ authRole ->
                            if (authRole.uid == message.author.id) {
                                mButtonChat?.visibility = View.GONE
                                mButtonBlock?.visibility = View.GONE
                                mButtonMemberDetails?.visibility = View.GONE
                                mButtonRemove?.visibility = if (message.content !is MessageContent.RemovedContent) View.VISIBLE else View.GONE
                            } else {
                                mButtonChat?.visibility = View.VISIBLE
                                mButtonBlock?.visibility = View.VISIBLE
                                // Admin and Moderator get identical rights here: member details,
                                // plus removal of content that is not already removed. Any other
                                // role sees neither button.
                                when (authRole.role) {
                                    Role.Admin -> {
                                        mButtonMemberDetails?.visibility = View.VISIBLE
                                        mButtonRemove?.visibility = if (message.content !is MessageContent.RemovedContent) View.VISIBLE else View.GONE
                                    }
                                    Role.Moderator -> {
                                        mButtonMemberDetails?.visibility = View.VISIBLE
                                        mButtonRemove?.visibility = if (message.content !is MessageContent.RemovedContent) View.VISIBLE else View.GONE
                                    }
                                    else -> {
                                        mButtonMemberDetails?.visibility = View.GONE
                                        mButtonRemove?.visibility = View.GONE
                                    }
                                }
                            }
                            // Rebound on each emission, so the handler captures the latest
                            // authRole.uid as the remover. The button is disabled at the first
                            // tap; only the cancel button and the failure paths turn it back on,
                            // which keeps a double tap from sending two requests.
                            mButtonRemove?.setOnClickListener {
                                mButtonRemove?.isEnabled = false
                                AlertDialog.Builder(activity!!)
                                        .setMessage(R.string.dialog_message_alert_text)
                                        .setPositiveButton(R.string.dialog_message_button_remove) { _, _ ->
                                            MessagingInteractor.removeMessage(authRole.uid, message)
                                                    .flatMap { success ->
                                                        UserInteractor.getUserName(authRole.uid)
                                                                .map { name ->
                                                                    Pair(name, success)
                                                                }
                                                    }
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribeWith(object : SingleObserver<Pair<String, Boolean>> {
                                                        private var disp: Disposable? = null

                                                        override fun onSuccess(success: Pair<String, Boolean>) {
                                                            if (success.second) {
                                                                // Builds the removed version locally, stamped with
                                                                // the current time and the remover's name, instead
                                                                // of reloading the message.
                                                                val removedMessage = message.copy(content = MessageContent.RemovedContent(System.currentTimeMillis(), success.first))
                                                                // Publishes the removed copy through
                                                                // RemoveMessageRelay before redrawing this dialog
                                                                // with it.
                                                                RemoveMessageRelay.get().send(removedMessage)
                                                                renderMessage(removedMessage)
                                                            } else {
                                                                // A false result from removeMessage is handled like
                                                                // an error: the content stays as it was and the
                                                                // button becomes usable again.
                                                                mButtonRemove?.isEnabled = true
                                                            }
                                                            disp?.dispose()
                                                            disp = null
                                                        }

                                                        override fun onError(e: Throwable?) {
                                                            mButtonRemove?.isEnabled = true
                                                            disp?.dispose()
                                                            disp = null
                                                        }

                                                        override fun onSubscribe(d: Disposable?) {
                                                            disp = d
                                                        }
                                                    })
                                        }
                                        .setNegativeButton(R.string.button_cancel) { dialog, _ ->
                                            mButtonRemove?.isEnabled = true
                                            dialog.dismiss()
                                        }
                                        .show()
                            }
                        }, { _ -> })

                // Closes this dialog first and then pushes the author's member screen, so the
                // dialog is no longer on the back stack beneath it.
                mButtonMemberDetails?.setOnClickListener {
                    val bundle = Bundle().apply {
                        putString(MemberDetailsController.KEY_CHANNEL_ID, context.channelId)
                        putString(MemberDetailsController.KEY_MEMBER_ID, message.author.id)
                    }
                    router.popCurrentController()
                    router?.pushController(RouterTransaction.with(MemberDetailsController(bundle))
                            .pushChangeHandler(HorizontalChangeHandler())
                            .popChangeHandler(HorizontalChangeHandler()))
                }
            }
            else -> {
                // Outside a channel, rights come from the message metadata. Remove is hidden in
                // both cases; chat is offered only for another user's message in a Chatroom
                // context.
                if (message.md.isOwnMessage) {
                    mButtonBlock?.visibility = View.GONE
                    mButtonChat?.visibility = View.GONE
                    mButtonRemove?.visibility = View.GONE
                } else {
                    mButtonBlock?.visibility = View.VISIBLE
                    mButtonChat?.visibility = if (context is MessagingContext.Chatroom) View.VISIBLE else View.GONE
                    mButtonRemove?.visibility = View.GONE
                }
            }
        }

        // Each tap maps to a chat id lookup with the author. The resulting id opens a Chat context
        // screen in place of this dialog. Because the error handler is empty, an error ends this
        // subscription and later taps trigger nothing.
        mChatClicksDisposable = RxView.clicks(mButtonChat!!)
                .flatMapSingle {
                    ChatInteractor.getChatIdWith(message.author.id)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ chatId ->
                    val bundle = Bundle().apply {
                        putSerializable(MessagingController.KEY_CONTEXT, MessagingContext.Chat(chatId, message.author.id))
                    }
                    router.popCurrentController()
                    router.pushController(RouterTransaction.with(MessagingController(bundle))
                            .pushChangeHandler(HorizontalChangeHandler())
                            .popChangeHandler(HorizontalChangeHandler()))
                }, { _ -> })
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
    }

    /**
     * Clears the view fields, destroys any WebView, disposes the auth-role stream and stops
     * watching the same channel id that onBindView watched, then disposes the click stream.
     */
    override fun onDestroyView(view: View) {
        mView = null
        mDialogCard = null
        mProfilePic = null
        mUsername = null
        mContent = null
        // Must run before the container field is nulled. clearWebviewContainer returns early on
        // null and would then leave its WebView undestroyed.
        clearWebviewContainer()
        mWebviewContainer = null
        mStatsDistance = null
        mStatsTime = null
        mStatsLove = null
        mStatsLoveIcon = null
        mButtonChat = null
        mButtonBlock = null
        mButtonMemberDetails = null
        mButtonRemove = null
        mButtonBack = null
        mAuthRoleDisposable?.dispose()
        mAuthRoleDisposable = null
        // The context is not kept in a field, so it is read from args again to find the channel
        // id.
        val context = args.getSerializable(KEY_CONTEXT)
        if (context is MessagingContext.Channel) {
            ChannelInteractor.stopWatchingAuthRole(context.channelId)
        }
        mChatClicksDisposable?.dispose()
        mChatClicksDisposable = null
        super.onDestroyView(view)
    }

    /**
     * Slides the card by the display height over 250 ms. On enter it starts one full height below
     * and moves up to 0; on pop exit it moves back down by the same amount. Other change types
     * leave it in place.
     */
    override fun onChangeStarted(changeHandler: ControllerChangeHandler, changeType: ControllerChangeType) {
        super.onChangeStarted(changeHandler, changeType)
        val displayMetrics = DisplayMetrics()
        // With no activity the metrics keep their default of 0, so height is 0 and the card does
        // not move.
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        when (changeType) {
            ControllerChangeType.PUSH_ENTER -> {
                // For example, on a display 1920 pixels tall the card starts at translationY 1920
                // and animates to 0.
                mDialogCard?.translationY = height.toFloat()
                mDialogCard?.animate()
                        ?.translationY(0f)
                        ?.setDuration(250L)
                        ?.setListener(null)
                        ?.start()
            }
            ControllerChangeType.POP_EXIT -> {
                mDialogCard?.animate()
                        ?.translationY(height.toFloat())
                        ?.setDuration(250L)
                        ?.setListener(null)?.start()
            }
            else -> {}
        }
    }

    override fun onChangeEnded(changeHandler: ControllerChangeHandler, changeType: ControllerChangeType) {
        super.onChangeEnded(changeHandler, changeType)
    }

    /**
     * Redraws everything from one message. It first resets the header and empties both content
     * areas, so repeated calls after blocking, unblocking or removal do not stack views. A blocked
     * author gets a grey header, a default picture and an unblock action.
     */
    fun renderMessage(message: Message.UserMessage) {
        // Re-enables the block button that a pending block or unblock tap disabled, since a
        // successful toggle leads back here.
        mButtonBlock?.isEnabled = true
        val userColor = ColorUtil.getUserColor(resources!!, message.author.color)
        mProfilePic?.setPicture(message.author.picture?.uri, userColor)
        mUsername?.text = message.author.name
        mUsername?.setTextColor(userColor)
        // Distance is always shown as an unknown placeholder.
        mStatsDistance?.text = "?m"
        mStatsTime?.text = DateUtil.fromNow(resources!!, Date(message.createdAt))
        // Love icon tinted gray in every case; later branches only decide whether it is visible.
        mStatsLoveIcon?.setColorFilter(resources!!.getColor(R.color.gray), PorterDuff.Mode.SRC_IN)
        mContent?.removeAllViews()
        clearWebviewContainer()
        // The author's colour is the default card background; the blocked and removed branches
        // below override it.
        mContent?.setCardBackgroundColor(userColor)

        val isBlocked = message.md.isBlocked
        if (isBlocked) {
            mUsername?.text = resources?.getString(R.string.message_username_blocked, message.author.name)
            mUsername?.setTextColor(resources!!.getColor(R.color.light_gray))
            mProfilePic?.setPicture(null, resources!!.getColor(R.color.colorPrimary))

            mButtonBlock?.setText(resources!!.getString(R.string.dialog_message_button_unblock))
            // When the author is blocked, the button unblocks. On success it publishes the author
            // id with false through BlockUserRelay and redraws as unblocked; on failure it only
            // re-enables the button.
            mButtonBlock?.setOnClickListener {
                mButtonBlock?.isEnabled = false
                UserInteractor.unblockUser(message.author.id)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(object : SingleObserver<Unit> {
                            private var disp: Disposable? = null

                            override fun onSubscribe(d: Disposable?) {
                                disp = d
                            }

                            override fun onSuccess(t: Unit?) {
                                BlockUserRelay.get().send(Pair(message.author.id, false))
                                renderMessage(message.copy(md = message.md.copy(isBlocked = false)))
                                disp?.dispose()
                                disp = null
                            }

                            override fun onError(e: Throwable?) {
                                mButtonBlock?.isEnabled = true
                                disp?.dispose()
                                disp = null
                            }
                        })
            }

            val content = message.content
            // A blocked author's removed message skips this placeholder and continues to the
            // content switch, where the removal notice is shown.
            if (content !is MessageContent.RemovedContent) {
                val contentView = MessageContentDisabled(applicationContext)
                val string = resources?.getString(R.string.message_blocked) ?: ""
                contentView.setDisabledText(string)
                mContent?.addView(contentView)
                mContent?.setCardBackgroundColor(resources!!.getColor(R.color.colorPrimary))

                mStatsLove?.text = ""
                mStatsLoveIcon?.visibility = View.GONE

                // Returns before the content switch, so a blocked message shows only the
                // placeholder and never its real content.
                return
            }
        } else {
            mButtonBlock?.setText(resources!!.getString(R.string.dialog_message_button_block))
            // Mirror of the unblock handler: on success it publishes the author id with true and
            // redraws as blocked.
            mButtonBlock?.setOnClickListener {
                mButtonBlock?.isEnabled = false
                UserInteractor.blockUser(message.author.id)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(object : SingleObserver<Unit> {
                            private var disp: Disposable? = null

                            override fun onSubscribe(d: Disposable?) {
                                disp = d
                            }

                            override fun onSuccess(t: Unit?) {
                                BlockUserRelay.get().send(Pair(message.author.id, true))
                                renderMessage(message.copy(md = message.md.copy(isBlocked = true)))
                                disp?.dispose()
                                disp = null
                            }

                            override fun onError(e: Throwable?) {
                                mButtonBlock?.isEnabled = true
                                disp?.dispose()
                                disp = null
                            }
                        })
            }
        }

        // Each content type decides what goes into the card and whether the love count shows. Only
        // media and text show the count, with a missing value shown as 0.
        when (message.content) {
            is MessageContent.Empty -> {
                mStatsLove?.text = ""
                mStatsLoveIcon?.visibility = View.GONE
            }
            is MessageContent.RemovedContent -> {
                val contentView = MessageContentDisabled(applicationContext)
                // Formats the removal time as two-digit day, month and year followed by 24-hour
                // time, using a fixed pattern and locale.
                val formattedDate = SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.FRANCE).format(Date(message.content.time))
                val string = resources!!.getString(R.string.message_removed_by, message.content.by, formattedDate)
                contentView.setDisabledText(string)
                mContent?.addView(contentView)
                mContent?.setCardBackgroundColor(resources!!.getColor(R.color.colorPrimary))
                mUsername?.setTextColor(resources!!.getColor(R.color.light_gray))
                // A removed message also greys the header and drops the picture, as a blocked
                // author does.
                mProfilePic?.setPicture(null, resources!!.getColor(R.color.colorPrimary))

                mStatsLove?.text = ""
                mStatsLoveIcon?.visibility = View.GONE
            }
            is MessageContent.EmbedContent -> {
                // If the provider is accepted and has html, the player goes into the container and
                // only the text stays in the card. Otherwise the container is hidden and the embed
                // preview view is used.
                val hasWebview = renderWebview(message.content)
                if (hasWebview) {
                    mWebviewContainer?.visibility = View.VISIBLE
                    val contentView = MessageContentText(applicationContext)
                    // A null embed text becomes an empty text view.
                    contentView.bindContent(MessageContent.TextContent(message.content.text ?: ""))
                    mContent?.addView(contentView)
                } else {
                    mWebviewContainer?.visibility = View.GONE
                    val contentView = MessageContentEmbed(applicationContext)
                    contentView.bindContent(message.content)
                    mContent?.addView(contentView)
                }

                mStatsLove?.text = ""
                mStatsLoveIcon?.visibility = View.GONE
            }
            is MessageContent.GameScoreContent -> {
                mStatsLove?.text = ""
                mStatsLoveIcon?.visibility = View.GONE
            }
            is MessageContent.JokeContent -> {
                val contentView = MessageContentJoke(applicationContext)
                contentView.bindContent(message.content)
                mContent?.addView(contentView)

                mStatsLove?.text = ""
                mStatsLoveIcon?.visibility = View.GONE
            }
            is MessageContent.MediaContent -> {
                val text = message.content.text
                if (text != null) {
                    val contentView = MessageContentText(applicationContext)
                    contentView.bindContent(MessageContent.TextContent(text))
                    mContent?.addView(contentView)
                }
                // The media always goes into the container, which is shown even when there is no
                // caption.
                renderMedia(message.content)
                mWebviewContainer?.visibility = View.VISIBLE
                mStatsLove?.text = message.md.love?.toString() ?: "0"
                mStatsLoveIcon?.visibility = View.VISIBLE
            }
            is MessageContent.PositionContent -> {
                mStatsLove?.text = ""
                mStatsLoveIcon?.visibility = View.GONE
            }
            is MessageContent.QuoteContent -> {
                val contentView = MessageContentQuote(applicationContext)
                contentView.bindContent(message.content)
                mContent?.addView(contentView)

                mStatsLove?.text = ""
                mStatsLoveIcon?.visibility = View.GONE
            }
            is MessageContent.TextContent -> {
                val contentView = MessageContentText(applicationContext)
                contentView.bindContent(message.content)
                mContent?.addView(contentView)

                mStatsLove?.text = message.md.love?.toString() ?: "0"
                mStatsLoveIcon?.visibility = View.VISIBLE
            }
            is MessageContent.ButtonContent -> {}
        }
    }

    /**
     * Returns true only when it has added a WebView to the container. The caller uses this to
     * choose between the player and the preview view.
     */
    private fun renderWebview(content: MessageContent.EmbedContent): Boolean {
        val embedContent = content.embed.content
        if (isWebviewProvider(content.embed.provider) && embedContent != null && embedContent.html != null) {
            val webView = WebView(applicationContext)
            webView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            // Wraps the provider html in a box whose padding-bottom of 56.25% makes its height
            // 9/16 of its width. For example, 640 px wide gives 360 px, plus 30 px of top padding;
            // the iframe fills the box absolutely.
            val embed =
                    "<!DOCTYPE html><html><head><style>" +
                            ".video-container {position:relative;padding-bottom:56.25%;padding-top:30px;height:0;overflow:hidden;}" +
                            ".video-container iframe, .video-container object, .video-container embed {position:absolute;top:0;left:0;width:100%;height:100%;}" +
                            "</style></head><body><div class=\"video-container\">" +
                            embedContent.html +
                            "</div></body></html>"
            // JavaScript is turned on so the embedded player markup can run.
            webView.settings.javaScriptEnabled = true
            webView.loadData(embed, "text/html", null)
            mWebviewContainer?.addView(webView)
            return true
        } else {
            return false
        }
    }

    /**
     * Adds an ImageView as wide as the container with wrapped height; MediaUtil.fitMediaInto fills
     * it from the media.
     */
    private fun renderMedia(content: MessageContent.MediaContent) {
        val media = content.media
        val imageView = ImageView(applicationContext)
        imageView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        MediaUtil.fitMediaInto(applicationContext!!, media, imageView)
        mWebviewContainer?.addView(imageView)
    }

    private fun clearWebviewContainer() {
        val container = mWebviewContainer ?: return
        // Children are copied out before removeAllViews so the WebViews can still be destroyed
        // once detached. Other children, such as media ImageViews, are just removed.
        val children = (0 until container.childCount).map { container.getChildAt(it) }
        container.removeAllViews()
        children.filterIsInstance<WebView>().forEach { it.destroy() }
    }

    /**
     * A provider qualifies by an exact, case-sensitive name in the list, or else by its url
     * containing one of the domains as a substring. For example, name "YouTube" fails the name
     * check but passes if its url contains youtube.com. A null provider, or one with neither
     * field, returns false.
     */
    private fun isWebviewProvider(provider: EmbedProvider?): Boolean {
        val allowedNames = listOf("youtube", "dailymotion", "vimeo", "vimeo.com", "soundcloud")
        val allowedDomains = listOf("youtube.com", "youtube.be", "dailymotion.com", "vimeo.com", "soundcloud.com")
        val name = provider?.name
        val url = provider?.url
        if (name != null && allowedNames.contains(name)) {
            return true
        } else if (url != null) {
            val matchingDomain = allowedDomains.filter { url.contains(it) }
            return matchingDomain.isNotEmpty()
        } else {
            return false
        }
    }
}
