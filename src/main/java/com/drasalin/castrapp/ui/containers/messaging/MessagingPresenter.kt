/*
 * Drives a messaging screen for a channel, a one-to-one chat or a chatroom by folding many RxJava
 * streams into one MessagingViewState that the view renders. bind builds per-context sources
 * first: toolbar, channel info, the chat header and the magic word list. It then merges four
 * slices into a single scan. These are the messages, reduced from MessagesAction, the input box,
 * reduced from InputAction, the toolbar and the channel info. The reducers share mutable fields:
 * cached authors for @ suggestions, the magic word list and the last messages state. unbind
 * disposes every subscription and stops the watches.
 */
package com.drasalin.castrapp.ui.containers.messaging

import android.content.Context

import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.constants.Constants
import com.drasalin.castrapp.data.user.UserProfileDTO
import com.drasalin.castrapp.domain.castrbot.DrasalinBotInteractor
import com.drasalin.castrapp.domain.channel.ChannelInteractor
import com.drasalin.castrapp.domain.messaging.MessagingInteractor
import com.drasalin.castrapp.domain.model.IncomingData
import com.drasalin.castrapp.domain.model.IncomingType
import com.drasalin.castrapp.domain.model.channel.Channel
import com.drasalin.castrapp.domain.model.channel.Role
import com.drasalin.castrapp.domain.model.media.Media
import com.drasalin.castrapp.domain.model.message.Author
import com.drasalin.castrapp.domain.model.message.MagicWord
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.domain.model.result.Result
import com.drasalin.castrapp.domain.user.UserInteractor
import com.drasalin.castrapp.ui.containers.dialog.message.BlockUserRelay
import com.drasalin.castrapp.ui.containers.dialog.message.RemoveMessageRelay
import com.drasalin.castrapp.ui.containers.messaging.input.InputAction
import com.drasalin.castrapp.ui.containers.messaging.input.InputViewState
import com.drasalin.castrapp.ui.containers.messaging.messages.MessageLoveRelay
import com.drasalin.castrapp.ui.containers.messaging.messages.MessagesAction
import com.drasalin.castrapp.ui.containers.messaging.messages.MessagesListHelper
import com.drasalin.castrapp.ui.containers.messaging.messages.MessagesViewState
import com.jakewharton.rxrelay2.PublishRelay

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction

import java.util.ArrayList
import java.util.HashMap

import kotlin.Pair
import kotlin.Triple

/**
 * One instance may be bound and unbound repeatedly, and mMessagesViewState survives between binds
 * while subscriptions do not.
 */
class MessagingPresenter {

    /**
     * Assigned only for channel contexts, once the first authenticated user is known; unbind hands
     * it the last message id.
     */
    private var mDisconnector: ChannelInteractor.Disconnector? = null

    /**
     * Holds the latest result of reduceMessages, so a later bind of the same instance starts from
     * the messages already loaded instead of an empty list.
     */
    private var mMessagesViewState = MessagesViewState()

    /**
     * Each disposable is disposed and reset to null in unbind, so calling unbind twice only
     * disposes once.
     */
    private var mConnectionDisposable: Disposable? = null
    private var mLoveDisposable: Disposable? = null
    private var mChannelRoleDisposable: Disposable? = null
    private var mDisposable: Disposable? = null
    private var mTutorialDisposable: Disposable? = null

    /**
     * Set only in the Chat branch of bind. initMessagingHeader dereferences it with !! for chats,
     * so bind must assign it before allMessages runs, which the order inside bind guarantees.
     */
    private var mMessagingHeaderIntent: Observable<MessagesAction>? = null
    private var mHasMoreMessagesIntent: Observable<MessagesAction>? = null
    private var mSendClicksDisposable: Disposable? = null
    private var mMagicWordClicksDisposable: Disposable? = null

    /**
     * Emits on every send or magic word click; resetInputIntent turns each emission into
     * InputAction.Reset, which clears the input state.
     */
    private val mResetInputRelay = PublishRelay.create<Any>()
    /**
     * Carries the Triple emitted by sendMessageIntent: text, an optional media and a list of
     * strings.
     */
    private val mSendUserMessageRelay = PublishRelay.create<Triple<String, Media?, List<String>>>()
    private val mSendMagicWordRelay = PublishRelay.create<MagicWord>()
    /**
     * Authors keyed by id, filled from incoming channel messages and loaded pages. Both
     * updateQuotedAuthors and the @ suggestions in updateMagicWords read it.
     */
    private val mLoadedAuthors = HashMap<String, Author>()

    /**
     * Both fields are read with !! in reduceMessageViewState, so they must be set before the first
     * messages state is emitted. bind and allMessages set them before anything subscribes.
     */
    private var currentMessagingContext: MessagingContext? = null
    private var currentContext: Context? = null
    private var mToolBarIntent: Observable<MessagingToolbarViewState>? = null
    private var mChannelInfoIntent: Observable<MessagingChannelViewState>? = null
    /**
     * Pairs each MagicWord with its localized name, or "" when the view has no application
     * context. Suggestions come from prefix matches on that name.
     */
    private val mMagicWords = arrayListOf<Pair<MagicWord, String>>()


    companion object {
        // Presenters keyed by channel, chat or chatroom id, depending on the context variant.
        private val presenters = hashMapOf<String, MessagingPresenter>()

        // Looks up the id of the given context variant and falls back to a new presenter when the
        // map has no entry.
        fun getMessagingPresenter(context: MessagingContext): MessagingPresenter = when (context) {
            is MessagingContext.Channel -> presenters[context.channelId] ?: MessagingPresenter()
            is MessagingContext.Chat -> presenters[context.chatId] ?: MessagingPresenter()
            is MessagingContext.Chatroom -> presenters[context.chatroomId] ?: MessagingPresenter()
        }
    }

    /**
     * Per-context setup must run before the merge at the end. The merge reads mToolBarIntent,
     * mChannelInfoIntent and, through allMessages, mMessagingHeaderIntent; a null in the first two
     * would make Observable.merge throw.
     */
    fun bind(view: MessagingController, context: MessagingContext) {
        // Kept for the separators added in reduceMessageViewState.
        currentContext = view.context

        when (context) {
            is MessagingContext.Channel -> {
                // Takes only the first auth user. A null user leaves mDisconnector unset, so
                // unbind then has nothing to notify.
                mConnectionDisposable = UserInteractor.getAuthUser()
                    .firstElement()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        if (it != null) {
                            mDisconnector =
                                ChannelInteractor.updateMembership(context.channelId, it.uid)
                        }
                    }

                // withLatestFrom pairs each love event with the latest auth user. Events that
                // arrive before the auth stream has emitted are dropped.
                mLoveDisposable = MessageLoveRelay
                    .get()
                    .toObservable()
                    .withLatestFrom(
                        UserInteractor.getAuthUser().toObservable(), BiFunction { a, b ->
                            CombineLoveWithAuth.apply(a, b)
                        })
                    .flatMapSingle { SendLoveFromPair.apply(it) }
                    .doOnError { IgnoreThrowable.accept(it) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe()

                // The magic word list is rebuilt on each role emission. Admins get seven words,
                // Configure and Invite included; moderators and members get the same five. Any
                // other role keeps the previous list.
                mChannelRoleDisposable = ChannelInteractor.watchAuthRole(context.channelId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        when (it.role) {
                            Role.Admin -> {
                                // Clearing first means a role change, for example Admin to Member,
                                // shrinks the list from seven entries to five instead of
                                // appending.
                                mMagicWords.clear()
                                mMagicWords.add(Pair(MagicWord.Configure, view.applicationContext?.getString(R.string.magic_word_configure_name) ?: ""))
                                mMagicWords.add(Pair(MagicWord.Invite, view.applicationContext?.getString(R.string.magic_word_invite_name) ?: ""))
                                mMagicWords.add(Pair(MagicWord.Feedback, view.applicationContext?.getString(R.string.magic_word_feedback_name) ?: ""))
                                mMagicWords.add(Pair(MagicWord.Joke, view.applicationContext?.getString(R.string.magic_word_joke_name) ?: ""))
                                mMagicWords.add(Pair(MagicWord.Position, view.applicationContext?.getString(R.string.magic_word_position_name) ?: ""))
                                mMagicWords.add(Pair(MagicWord.Quote, view.applicationContext?.getString(R.string.magic_word_quote_name) ?: ""))
                                mMagicWords.add(Pair(MagicWord.SpeedClick, view.applicationContext?.getString(R.string.magic_word_speedclick_name) ?: ""))
                            }
                            Role.Moderator -> {
                                mMagicWords.clear()
                                mMagicWords.add(Pair(MagicWord.Feedback, view.applicationContext?.getString(R.string.magic_word_feedback_name) ?: ""))
                                mMagicWords.add(Pair(MagicWord.Joke, view.applicationContext?.getString(R.string.magic_word_joke_name) ?: ""))
                                mMagicWords.add(Pair(MagicWord.Position, view.applicationContext?.getString(R.string.magic_word_position_name) ?: ""))
                                mMagicWords.add(Pair(MagicWord.Quote, view.applicationContext?.getString(R.string.magic_word_quote_name) ?: ""))
                                mMagicWords.add(Pair(MagicWord.SpeedClick, view.applicationContext?.getString(R.string.magic_word_speedclick_name) ?: ""))
                            }
                            Role.Member -> {
                                mMagicWords.clear()
                                mMagicWords.add(Pair(MagicWord.Feedback, view.applicationContext?.getString(R.string.magic_word_feedback_name) ?: ""))
                                mMagicWords.add(Pair(MagicWord.Joke, view.applicationContext?.getString(R.string.magic_word_joke_name) ?: ""))
                                mMagicWords.add(Pair(MagicWord.Position, view.applicationContext?.getString(R.string.magic_word_position_name) ?: ""))
                                mMagicWords.add(Pair(MagicWord.Quote, view.applicationContext?.getString(R.string.magic_word_quote_name) ?: ""))
                                mMagicWords.add(Pair(MagicWord.SpeedClick, view.applicationContext?.getString(R.string.magic_word_speedclick_name) ?: ""))
                            }
                            else -> {}
                        }
                        // Runs for every role, including those that leave the magic word list
                        // untouched.
                        view.renderForRole(it)
                    }

                // view.activity!! throws if the controller has no activity at bind time; the same
                // holds for the tutorial calls below.
                DrasalinBotInteractor.checkForCreatorFirstEntry(view.activity!!, context)

                // The channel toolbar comes from a separate getChannel call, mapped so that a
                // failed result still yields an empty toolbar.
                mChannelInfoIntent = observeChannelInfo(context, view)
                mToolBarIntent = ChannelInteractor.getChannel(context.channelId)
                    .map { mapChannelToolbarIntent(it) }
                    .toObservable()
            }

            is MessagingContext.Chatroom -> {
                // Chatrooms append the five common words without clearing. They rely on unbind's
                // clear to avoid duplicates when the instance is bound again.
                mMagicWords.add(Pair(MagicWord.Feedback, view.applicationContext?.getString(R.string.magic_word_feedback_name) ?: ""))
                mMagicWords.add(Pair(MagicWord.Joke, view.applicationContext?.getString(R.string.magic_word_joke_name) ?: ""))
                mMagicWords.add(Pair(MagicWord.Position, view.applicationContext?.getString(R.string.magic_word_position_name) ?: ""))
                mMagicWords.add(Pair(MagicWord.Quote, view.applicationContext?.getString(R.string.magic_word_quote_name) ?: ""))
                mMagicWords.add(Pair(MagicWord.SpeedClick, view.applicationContext?.getString(R.string.magic_word_speedclick_name) ?: ""))

                mLoveDisposable = MessageLoveRelay
                    .get()
                    .toObservable()
                    .withLatestFrom(
                        UserInteractor.getAuthUser().toObservable(), BiFunction { a, b ->
                            CombineLoveWithAuthAlt.apply(a, b)
                        })
                    .flatMapSingle { SendLoveFromPairAlt.apply(it) }
                    .doOnError { IgnoreThrowableAlt.accept(it) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe()

                // Chatrooms have no channel info and no profile, so both slices are single
                // constant emissions.
                mChannelInfoIntent = Observable.just(MessagingChannelViewState())
                mToolBarIntent = Observable.just(MessagingToolbarViewState(null, null, true))
            }

            is MessagingContext.Chat -> {
                // Chats are the only context that sets isChat.
                mChannelInfoIntent =
                        Observable.just(MessagingChannelViewState(isChat = true))
                // One profile watch feeds both the toolbar and the header, since a second watch of
                // the same user would detach the first one's listener.
                val profile = UserInteractor
                    .getUserProfile(context.with)
                    .toObservable()
                    .replay(1)
                    .refCount()
                // The toolbar and header both map the shared replayed profile, so a late
                // subscriber still gets the last value.
                mToolBarIntent = profile.map { mapChatToolbarIntent(it) }
                mMessagingHeaderIntent = profile.map(UserHeaderMapper)

                mMagicWords.add(Pair(MagicWord.Feedback, view.applicationContext?.getString(R.string.magic_word_feedback_name) ?: ""))
                mMagicWords.add(Pair(MagicWord.Joke, view.applicationContext?.getString(R.string.magic_word_joke_name) ?: ""))
                mMagicWords.add(Pair(MagicWord.Position, view.applicationContext?.getString(R.string.magic_word_position_name) ?: ""))
                mMagicWords.add(Pair(MagicWord.Quote, view.applicationContext?.getString(R.string.magic_word_quote_name) ?: ""))
                mMagicWords.add(Pair(MagicWord.SpeedClick, view.applicationContext?.getString(R.string.magic_word_speedclick_name) ?: ""))
            }
        }

        // Each send resets the input before forwarding the message. PublishRelay delivers
        // synchronously, so the reset reaches the input reducer first.
        mSendClicksDisposable = view
            .sendMessageIntent()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                mResetInputRelay.accept(kotlin.Unit)
                mSendUserMessageRelay.accept(it)
            }

        // Works the same way as the send clicks, for magic word taps.
        mMagicWordClicksDisposable = view
            .magicWordsIntent()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                mResetInputRelay.accept(kotlin.Unit)
                mSendMagicWordRelay.accept(it)
            }

        // All four streams emit MessagingPartial subtypes, and reduceViewState routes each one
        // into its own slice of the screen state.
        val allobs = Observable.merge(
            this.allMessages(view, context),
            this.allIntents(view),
            mToolBarIntent,
            mChannelInfoIntent
        )

        // The whole screen state is rebuilt from MessagingViewState() on each bind and re-rendered
        // on every partial change. An error is printed and ends the stream, so later updates stop
        // rendering.
        mDisposable = allobs
            .scan(MessagingViewState(), { a, b -> a.reduceViewState(b) })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                view.render(it)
            }, { it.printStackTrace() })

        // The tutorial runs for every context; the around-me description is added only for
        // chatrooms.
        mTutorialDisposable = DrasalinBotInteractor
            .launchTutorial(view.activity!!, context)
            .subscribe()
        if (context is MessagingContext.Chatroom) {
            DrasalinBotInteractor.aroundMeDescription(view.activity!!, context)
        }
    }

    /**
     * unbind clears magic words first, so the next bind starts from an empty list. Notifying the
     * disconnector before disposal gives it the id of the last message seen.
     */
    fun unbind(context: MessagingContext, lastMessageId: String?) {
        mMagicWords.clear()
        mDisconnector?.onDisconnect(lastMessageId)

        mConnectionDisposable?.dispose()
        mConnectionDisposable = null

        mLoveDisposable?.dispose()
        mLoveDisposable = null

        mChannelRoleDisposable?.dispose()
        mChannelRoleDisposable = null

        mSendClicksDisposable?.dispose()
        mSendClicksDisposable = null

        mMagicWordClicksDisposable?.dispose()
        mMagicWordClicksDisposable = null

        mDisposable?.dispose()
        mDisposable = null

        mTutorialDisposable?.dispose()
        mTutorialDisposable = null

        // Stops the message watch for this context and the blocked-user watch after all local
        // subscriptions are gone.
        MessagingInteractor.stopWatch(context)
        UserInteractor
            .clearBlockedWatch()
    }

    /**
     * Messages states go through reduceMessageViewState to gain separators; the input, toolbar and
     * channel states replace their slice whole; any other partial leaves the state unchanged.
     */
    private fun MessagingViewState.reduceViewState(change: MessagingPartial): MessagingViewState =
        when (change) {
            is MessagesViewState ->
                this.reduceMessageViewState(change)
            is InputViewState ->
                this.copy(input = change)
            is MessagingToolbarViewState ->
                this.copy(toolbar = change)
            is MessagingChannelViewState ->
                this.copy(chatroom = change)
            else -> this
        }

    /**
     * Records the context for later separator building, then merges the seven message sources. The
     * scan is seeded from the stored state with outgoings emptied, so pending sends from an
     * earlier bind are not shown again.
     */
    private fun allMessages(
        activity: MessagingController,
        context: MessagingContext
    ): Observable<MessagesViewState> {
        currentMessagingContext = context
        return Observable.merge<MessagesAction>(
            listOf(
                observeAllSources(context),
                initHasMoreMessages(context),
                initMessagingHeader(context),
                loadMoreMessages(activity, context),
                sendMessage(context),
                observeBlockMessages(),
                observeRemoveMessages()
            )
        )
            .scan(
                mMessagesViewState.copy(outgoings = arrayListOf()),
                { a, b -> a.reduceMessages(b) })
    }

    /**
     * The interactor yields a flag and a count; both go into SetHasMoreMessages, which sets
     * hasMoreMessages and caps firstCount.
     */
    private fun initHasMoreMessages(context: MessagingContext): Observable<MessagesAction> = MessagingInteractor
        .hasMoreMessages(context)
        .toObservable()
        .map { MessagesAction.SetHasMoreMessages(it.first, it.second) }

    /**
     * Chats reuse the shared profile stream, channels map the channel result, and chatrooms emit a
     * single fixed CHATROOM header.
     */
    private fun initMessagingHeader(context: MessagingContext): Observable<MessagesAction> =
        when (context) {
            is MessagingContext.Chat ->
                mMessagingHeaderIntent!!
            is MessagingContext.Channel ->
                ChannelInteractor
                    .getChannel(context.channelId)
                    .toObservable()
                    .map(ChannelHeaderMapper)
            is MessagingContext.Chatroom ->
                Observable.just(
                    MessagesAction.SetMessagingHeader(
                        Message.Header(
                            type = Message.HeaderType.CHATROOM
                        )
                    )
                )
        }

    /**
     * The profile is reduced to its user id before being handed to the message watch.
     */
    private fun observeRoomMessagesSource(context: MessagingContext): Observable<IncomingData<Message>> =
        UserInteractor
            .getAuthUserProfile()
            .map(UserIdMapper)
            .flatMap<IncomingData<Message>>(WatchMessagesMapper(context))
            .toObservable()

    /**
     * Bot messages are merged with room messages and then reduced in the same way.
     */
    private fun observeDrasalinBotSource(): Observable<IncomingData<Message>> =
        DrasalinBotInteractor
            .getCastrbotMessages()
            .toObservable()

    /**
     * Every incoming item, whether from the room or the bot, becomes an IncomingChange with its
     * IncomingType intact.
     */
    private fun observeAllSources(context: MessagingContext): Observable<MessagesAction> =
        Observable
            .merge(
                observeRoomMessagesSource(context),
                observeDrasalinBotSource()
            )
            .map { MessagesAction.IncomingChange(it) }

    /**
     * Each top-of-list signal is paired with the latest auth profile; signals that arrive before
     * the profile has emitted are dropped. LoadPreviousPage turns the pair into a page, which
     * becomes a NewPage action.
     */
    private fun loadMoreMessages(
        activity: MessagingController,
        context: MessagingContext
    ): Observable<MessagesAction> =
        activity
            .topOfTheListIntent()
            .withLatestFrom(
                UserInteractor.getAuthUserProfile().toObservable(),
                MsgIdWithProfile)
            .flatMapSingle(LoadPreviousPage(context))
            .map { MessagesAction.NewPage(it) }

    /**
     * Pairs from the block dialog relay become BlockUnblockUser actions, which flag every message
     * by that user.
     */
    private fun observeBlockMessages(): Observable<MessagesAction> =
        BlockUserRelay.get()
            .toObservable()
            .map { MessagesAction.BlockUnblockUser(it.first, it.second) }

    /**
     * Each value from the remove-message relay is swapped in for the user message with the same
     * msgId.
     */
    private fun observeRemoveMessages(): Observable<MessagesAction> =
        RemoveMessageRelay.get()
            .toObservable()
            .map { MessagesAction.RemoveMessage(it) }

    /**
     * Both kinds of send produce OngoingChange, which adds a local outgoing entry. The server copy
     * later removes it through IncomingChange.
     */
    private fun sendMessage(context: MessagingContext): Observable<MessagesAction> = Observable.merge(
        sendUserMessageCommand(context),
        sendMagicWordCommand(context)
    ).map { MessagesAction.OngoingChange(it) }

    /**
     * Messages sent before the auth profile has emitted are dropped by withLatestFrom.
     */
    private fun sendUserMessageCommand(context: MessagingContext): Observable<Message.UserMessage> =
        mSendUserMessageRelay
            .withLatestFrom(UserInteractor.getAuthUserProfile()
                .toObservable(), UserMessageInputWithProfile)
            .flatMap(SendUserMessageWithProfile(context))

    private fun sendMagicWordCommand(context: MessagingContext): Observable<Message.UserMessage> =
        mSendMagicWordRelay
            .withLatestFrom(UserInteractor.getAuthUserProfile()
                .toObservable(), MagicWordWithProfile)
            .flatMap(SendMagicWordWithProfile(context))

    /**
     * Every branch returns a copy; the result is also stored in mMessagesViewState, so reductions
     * stay in step with the view.
     */
    private fun MessagesViewState.reduceMessages(change: MessagesAction): MessagesViewState {
        val newstate = when (change) {
            is MessagesAction.IncomingChange -> {
                // Only ADDED user messages in channel contexts update the author cache, and a
                // newer author object overwrites the cached one.
                if (change.data.data is Message.UserMessage && change.data.type == IncomingType.ADDED && (change.data.data as Message.UserMessage).context is MessagingContext.Channel) {
                    mLoadedAuthors[(change.data.data as Message.UserMessage).author.id] =
                        (change.data.data as Message.UserMessage).author
                }

                // ADDED and CHANGED remove any message with the same id and append the new one.
                // For example, [a, b] plus CHANGED b2 with b's id becomes [a, b2] before sorting.
                // Any other incoming type keeps the list as it is.
                val incomingOrChangedMessage =
                    (if (change.data.type == IncomingType.ADDED || change.data.type == IncomingType.CHANGED) this.messages.filterNot { it.id == change.data.data.id } + change.data.data else this.messages)
                        .toMutableList()
                // Lists of zero or one item are already ordered, so sorting is skipped.
                if (incomingOrChangedMessage.size > 1) {
                    incomingOrChangedMessage.sortWith(IncomingChangeMessageOrder())
                }

                // Only user messages count towards messagesReceived; headers and bot items of
                // other types do not.
                val totalMessages = incomingOrChangedMessage.filterIsInstance<Message.UserMessage>().size

                // The outgoing copy with the same id is dropped once the server copy arrives, so a
                // sent message is never shown twice. addHeader renews the header, so its hasMessages counts
                // this message.
                this.copy(
                    messages = MessagesListHelper.addHeader(incomingOrChangedMessage, this.header, this.hasMoreMessages),
                    pageUpdate = false,
                    messagesReceived = totalMessages.toLong(),
                    outgoings = (this.outgoings.filterNot { it.id == change.data.data.id })
                        .toMutableList()
                        .apply {
                            // Remaining outgoings are re-sorted after one is removed.
                            if (this.size > 1)
                                this.sortWith(IncomingChangeOutgoingOrder())
                        }
                )
            }

            is MessagesAction.OngoingChange -> {
                // A resend with the same id replaces its earlier outgoing entry instead of adding
                // a second one.
                this.copy(
                    pageUpdate = false,
                    outgoings = (this.outgoings.filterNot { it.id == change.message.id } + change.message)
                        .toMutableList()
                        .apply {
                            if (this.size > 1)
                                this.sortWith(OngoingChangeOutgoingOrder())
                        }
                )
            }

            is MessagesAction.NewPage -> {
                // Page authors are cached for any context but never overwrite an author already
                // known, unlike incoming ADDED messages.
                change.data.filterIsInstance<Message.UserMessage>().forEach {
                    if (!mLoadedAuthors.containsKey(it.author.id)) {
                        mLoadedAuthors[it.author.id] = it.author
                    }
                }

                // A page is joined to the current list and re-sorted. A full page, one whose size
                // equals MESSAGES_PAGE_SIZE, sets hasMoreMessages to true; any shorter page,
                // including an empty one, sets it to false and ends paging.
                val incomingPagedMessages = (this.messages + change.data)
                    .toMutableList()
                if (incomingPagedMessages.size > 1) {
                    incomingPagedMessages.sortWith(NewPageMessageOrder())
                }

                // addHeader gets the has-more flag for this page; the same flag is set in the
                // same copy.
                this.copy(
                    messages = MessagesListHelper.addHeader(
                        incomingPagedMessages,
                        this.header,
                        change.data.size == Constants.Firebase.MESSAGES_PAGE_SIZE
                    ),
                    hasMoreMessages = change.data.size == Constants.Firebase.MESSAGES_PAGE_SIZE,
                    pageUpdate = true,
                    messagesReceived = incomingPagedMessages.filterIsInstance<Message.UserMessage>().size.toLong()
                )
            }

            is MessagesAction.SetHasMoreMessages -> {
                // firstCount is the smaller of the reported count and the page size. A count of 3
                // stays 3, and any count above MESSAGES_PAGE_SIZE is capped to it;
                // firstCountReceived marks that this arrived.
                this.copy(
                    messages = MessagesListHelper.addHeader(this.messages, this.header, change.hasMoreMessages),
                    hasMoreMessages = change.hasMoreMessages,
                    firstCount = Math.min(
                        change.count,
                        Constants.Firebase.MESSAGES_PAGE_SIZE.toLong()
                    ),
                    firstCountReceived = true
                )
            }

            is MessagesAction.SetMessagingHeader -> {
                // The list is rebuilt with the new header before the header field is replaced,
                // keeping the current has-more flag.
                this.copy(
                    messages = MessagesListHelper.addHeader(
                        this.messages,
                        change.header,
                        this.hasMoreMessages
                    ),
                    header = change.header
                )
            }

            is MessagesAction.BlockUnblockUser -> {
                // Every user message by the given author gets a copy of its md with isBlocked set.
                // Messages by others and non-user messages keep their objects.
                this.copy(
                    messages = ArrayList(
                        this.messages.map {
                            if (it is Message.UserMessage) {
                                if (it.author.id == change.userId) {
                                    it.copy(
                                        md = it.md.copy(
                                            isBlocked = change.isBlocked
                                        )
                                    )
                                } else
                                    it
                            } else
                                it
                        }
                    )
                )
            }
            is MessagesAction.RemoveMessage -> {
                // The matching user message is replaced in place by the relay's message, so its
                // position is kept.
                this.copy(
                    messages = ArrayList(
                        this.messages.map {
                            if (it is Message.UserMessage && it.id == change.message.msgId)
                                change.message
                            else
                                it
                        }
                    )
                )
            }
        }

        // Stored on each reduction so that a later bind of the same instance resumes from here.
        mMessagesViewState = newstate

        return newstate
    }

    /**
     * Input state always starts from a blank InputViewState() on each bind; it is not kept between
     * binds.
     */
    private fun allIntents(view: MessagingController): Observable<InputViewState> = Observable.merge<InputAction>(
        listOf(
            textChangeIntent(view),
            resetInputIntent(),
            switchAttachmentsIntent(view),
            removeAttachmentIntent(view),
            addAttachmentIntent(view),
            atMagicWordIntent(view)
        )
    ).scan(InputViewState(), { a, b -> a.reduceInputViewState(b) })

    private fun textChangeIntent(view: MessagingController): Observable<InputAction> = view
        .textChangeIntent()
        .map { InputAction.ChangeText(it) }

    private fun resetInputIntent(): Observable<InputAction> = mResetInputRelay
        .map { InputAction.Reset }

    private fun switchAttachmentsIntent(view: MessagingController): Observable<InputAction> = view
        .switchAttachmentsIntent()
        .map { InputAction.SwitchAttachBtn }

    private fun removeAttachmentIntent(view: MessagingController): Observable<InputAction> = view
        .removePictureIntent()
        .map { InputAction.AttachMedia(null) }

    private fun addAttachmentIntent(view: MessagingController): Observable<InputAction> = view
        .attachPictureIntent()
        .map { InputAction.AttachMedia(it) }

    /**
     * Whatever QuoteAuthorMapper emits enters the same input reducer as the other actions.
     */
    private fun atMagicWordIntent(view: MessagingController): Observable<InputAction> = view
        .magicWordsAtIntent()
        .map(QuoteAuthorMapper)

    /**
     * Reset returns a blank state, and QuoteAuthor leaves the state as it is. Attaching media
     * hides the take-picture layout, while removing it (null) shows the layout again. Text changes
     * refresh quoted authors before magic words, so the @ suggestions exclude the authors just
     * quoted.
     */
    private fun InputViewState.reduceInputViewState(change: InputAction): InputViewState = when (change) {
        is InputAction.Reset -> InputViewState()

        is InputAction.QuoteAuthor -> this

        is InputAction.AttachMedia ->
            this.copy(
                media = change.media,
                isTakePictureLayoutVisible = change.media == null
            )

        is InputAction.ChangeText ->
            this.updateQuotedAuthors(change.text).updateMagicWords(change.text)

        is InputAction.SwitchAttachBtn ->
            this.copy(isTakePictureLayoutVisible = !this.isTakePictureLayoutVisible)
    }

    private fun InputViewState.updateQuotedAuthors(change: String): InputViewState {
        val authorsToKeep = this.quotedAuthors.filter { change.contains("@${it.name}") }.toMutableList()
        mLoadedAuthors.values.filter { !authorsToKeep.contains(it) }.filter { change.contains("@${it.name}") }.forEach {
            authorsToKeep.add(it)
        }

        return this.copy(quotedAuthors = authorsToKeep)
    }

    /**
     * Magic words match when their localized name starts with the trimmed text, and blank text
     * matches none. If the text holds an '@', the suggestions become cached authors instead,
     * matched on the token after the last '@'.
     */
    private fun InputViewState.updateMagicWords(change: String?): InputViewState {
        val magicWords = mMagicWords
            .filter {
                if (!(change ?: "").isBlank())
                it.second.startsWith(change!!.trim()) else false
            }
            .map { it.first }
            .toMutableList()

        // change!! throws on null, so this assumes the reducer always passes text.
        val index = change!!.lastIndexOf("@")
        if (index != -1) {
            // Keep only the "@..." token up to the first space
            var s = change.substring(index)
            // Cuts the token at its first space: "@jo there" becomes "@jo". A lone "@" stays "@",
            // so the prefix after it is empty and every unquoted author matches.
            for (i in 0..(s.length - 1)) {
                if (s[i] == ' ') {
                    s = s.substring(0, i)
                    break
                }
            }

            // Author suggestions replace the magic word suggestions
            magicWords.clear()
            // The match ignores case, but the exact-name exclusion does not. "@jo" suggests "John"
            // and "Joe", while "@Joe" drops "Joe" as already complete.
            magicWords.addAll(mLoadedAuthors.values
                .filter { !this.quotedAuthors.contains(it) }
                .filter { it.name.startsWith(s.substring(1), true) }
                .filter { it.name != s.substring(1) }
                .map { MagicWord.At(it) })
        }

        return this.copy(
            text = change,
            magicWords = magicWords
        )
    }

    /**
     * Any non-success result maps to an empty toolbar.
     */
    private fun mapChannelToolbarIntent(result: Result): MessagingToolbarViewState = when (result) {
        is Result.Success<*> ->
            mapChannelToolbarSuccessResult(result.data)

        else ->
            MessagingToolbarViewState(null, null)
    }

    /**
     * A success whose data is not a Channel also gives an empty toolbar.
     */
    private fun mapChannelToolbarSuccessResult(channel: Any?): MessagingToolbarViewState = when (channel) {
        is Channel -> MessagingToolbarViewState(
            name = channel.name,
            color = channel.color
        )
        else -> MessagingToolbarViewState(null, null)
    }

    /**
     * In a chat, the toolbar shows the other user's name and color.
     */
    private fun mapChatToolbarIntent(profile: UserProfileDTO) = MessagingToolbarViewState(
        name = profile.name,
        color = profile.color
    )

    /**
     * Separators are added only to the rendered copy. mMessagesViewState keeps the list without
     * them, so they are rebuilt from scratch on each emission.
     */
    private fun MessagingViewState.reduceMessageViewState(change: MessagesViewState): MessagingViewState =
        this.copy(
            messages = change.copy(
                messages = MessagesListHelper.addSeparators(
                    change.messages,
                    currentMessagingContext!!,
                    currentContext!!,
                    change.hasMoreMessages
                )
            )
        )

    /**
     * Channel info, the favorite watch and favorite clicks are folded into one state. Clicks only
     * produce Noop, so the favorite flag changes only when the watch reports it.
     */
    private fun observeChannelInfo(
        context: MessagingContext.Channel,
        view: MessagingController
    ): Observable<MessagingChannelViewState> =
        Observable.merge<MessagingChannelAction>(
            listOf(
                ChannelInteractor.getChannel(context.channelId)
                    .map { mapChannelInfoIntent(it) }
                    .toObservable(),
                favoriteObservable(context),
                favoriteIntent(context, view)
            )
        )
            .scan(
                MessagingChannelViewState(),
                { a, b -> a.reduceMessagingChannelViewState(b) })


    /**
     * A failure, an in-progress result or a success without a Channel all yield blank info. The
     * reducer then overwrites every info field with empty values.
     */
    private fun mapChannelInfoIntent(result: Result): MessagingChannelAction =
        when (result) {
            is Result.Success<*> -> {
                val data = result.data
                if (data is Channel) {
                    MessagingChannelAction.UpdateInfo(
                        id = data.id,
                        name = data.name,
                        description = data.description,
                        image = data.picture,
                        color = data.color,
                        public = data.public
                    )
                } else
                    MessagingChannelAction.UpdateInfo(
                        id = "",
                        name = "",
                        description = null,
                        image = null,
                        color = 0,
                        public = false
                    )
            }
            is Result.Failure, is Result.InProgress ->
                MessagingChannelAction.UpdateInfo(
                    id = "",
                    name = "",
                    description = null,
                    image = null,
                    color = 0,
                    public = false
                )
        }


    /**
     * UpdateInfo replaces all info fields but keeps isFavorite; UpdateFavorite changes only that
     * flag.
     */
    private fun MessagingChannelViewState.reduceMessagingChannelViewState(change: MessagingChannelAction): MessagingChannelViewState =
        when (change) {
            is MessagingChannelAction.UpdateInfo -> this.copy(
                id = change.id,
                name = change.name,
                description = change.description,
                image = change.image,
                color = change.color,
                isPublic = change.public
            )

            is MessagingChannelAction.UpdateFavorite -> this.copy(
                isFavorite = change.isFavorite
            )

            is MessagingChannelAction.Noop -> this
        }

    /**
     * Each favorite value from the watch becomes UpdateFavorite.
     */
    private fun favoriteObservable(context: MessagingContext): Observable<MessagingChannelAction> =
        ChannelInteractor
            .watchChannelFavorite(context)
            .map<MessagingChannelAction> { MessagingChannelAction.UpdateFavorite(it) }
            .toObservable()

    /**
     * SetFavoriteMapper handles each click, and its result is discarded as Noop.
     */
    private fun favoriteIntent(
        context: MessagingContext,
        view: MessagingController
    ): Observable<MessagingChannelAction> = view
        .favoriteIntent()
        .flatMapSingle(SetFavoriteMapper(context))
        .map { MessagingChannelAction.Noop }

}
