/*
 * Routes message watching, paging, sending, reactions and removal to the Firebase-backed APIs,
 * choosing the database reference and id by MessagingContext variant (Channel, Chat or Chatroom).
 * Incoming data arrives as id/MessageDTO pairs and is turned into Message.UserMessage through
 * MessageParser. For text and media sends, a message id and creation time are fixed locally before
 * any network call, so every state emitted for one send shares them. Send methods return
 * Observables that may emit intermediate states before the final status. Watches opened with
 * watchMessages are closed by calling stopWatch with the same context.
 */
package com.drasalin.castrapp.domain.messaging

import android.net.Uri

import com.drasalin.castrapp.commons.constants.Constants
import com.drasalin.castrapp.data.DbRefs
import com.drasalin.castrapp.data.channel.FirebaseChannelApi
import com.drasalin.castrapp.data.magicwords.FirebaseMagicWordsApi
import com.drasalin.castrapp.data.message.FirebaseMessageApi
import com.drasalin.castrapp.data.message.MessageDTO
import com.drasalin.castrapp.data.upload.FirebaseUploadApi
import com.drasalin.castrapp.domain.model.IncomingData
import com.drasalin.castrapp.domain.model.OngoingStatus
import com.drasalin.castrapp.domain.model.error.DrasalinError
import com.drasalin.castrapp.domain.model.media.Media
import com.drasalin.castrapp.domain.model.message.Author
import com.drasalin.castrapp.domain.model.message.MagicWord
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.domain.model.message.MessageContent
import com.drasalin.castrapp.domain.model.message.MessageMetadata
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.domain.model.user.AuthUserProfile

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

/**
 * Holds no state of its own; every method delegates to the Firebase APIs, so calls can come from
 * any caller without setup order, apart from pairing watchMessages with stopWatch.
 */
object MessagingInteractor {

    /**
     * Each change event from the context's watch carries an id/DTO pair and a change type; flatMap
     * parses it and keeps the type, so one event can become as many messages as the parser emits.
     */
    fun watchMessages(
            authId: String,
            context: MessagingContext
    ): Flowable<IncomingData<Message.UserMessage>> =
            when (context) {
                is MessagingContext.Channel ->
                    FirebaseMessageApi.watchChannelMessages(context.channelId)
                            .flatMap { inc -> mapIncomingMessage(authId, context, inc) }
                is MessagingContext.Chat ->
                    FirebaseMessageApi.watchChatMessages(context.chatId)
                            .flatMap { inc -> mapIncomingMessage(authId, context, inc) }
                is MessagingContext.Chatroom ->
                    FirebaseMessageApi.watchChatroomMessages(context.chatroomId)
                            .flatMap { inc -> mapIncomingMessage(authId, context, inc) }
            }

    /**
     * Passes null as the send status, unlike sendQuote and sendJoke, which pass the status
     * returned by sendMessage. Every parsed message is wrapped with the change type of the
     * original event.
     */
    internal fun mapIncomingMessage(
            authId: String,
            context: MessagingContext,
            inc: IncomingData<Pair<String, MessageDTO>>
    ): Flowable<IncomingData<Message.UserMessage>> =
            Flowable.just(inc)
                    .switchMap { MessageParser.parseMessage(authId, context, inc.data.first, inc.data.second, null) }
                    .map { msg -> IncomingData(msg, inc.type) }

    /**
     * Loads messages older than oldestMsgId for the context and collects the parsed results into
     * one list. flatMapSingle does not tie the list order to the load order when parsing finishes
     * at different times.
     */
    fun loadPreviousPage(
            authId: String,
            context: MessagingContext,
            oldestMsgId: String
    ): Single<List<Message.UserMessage>> {
        // Both values are set in every branch of the when below, so a new context variant must set
        // both.
        val ref: String
        val contextId: String

        when (context) {
            is MessagingContext.Channel -> {
                ref = DbRefs.CHANNELS.MESSAGES
                contextId = context.channelId
            }
            is MessagingContext.Chat -> {
                ref = DbRefs.CHATS.MESSAGES
                contextId = context.chatId
            }
            is MessagingContext.Chatroom -> {
                ref = DbRefs.CHATROOMS.MESSAGES
                contextId = context.chatroomId
            }
        }

        // firstOrError keeps only the first parsed message per DTO and fails the whole page if the
        // parser completes without emitting.
        return FirebaseMessageApi.loadPreviousPage(ref, contextId, oldestMsgId)
                .flatMapSingle { MessageParser.parseMessage(authId, context, it.first, it.second, null).firstOrError() }
                .reduce(ArrayList(), { acc, el -> reduceToArray(acc, el) })
    }

    /**
     * Copies the accumulator instead of mutating it, so the seed list is never changed; for three
     * messages it makes copies of sizes 1, 2 and 3.
     */
    private fun reduceToArray(acc: List<Message.UserMessage>, el: Message.UserMessage): List<Message.UserMessage> {
        val els = ArrayList(acc)
        els.add(el)
        return els
    }

    /**
     * Returns the count together with a has-more flag. Channels compare the total message count
     * with >=, while chats and chatrooms check that the first page count equals the page size
     * exactly; with a page size of 20, a channel of 35 messages gives (35, true) and a chat whose
     * first page holds 12 gives (12, false).
     */
    fun hasMoreMessages(
            context: MessagingContext
    ): Single<Pair<Long, Boolean>> =
            when (context) {
                is MessagingContext.Channel ->
                    FirebaseMessageApi.getChannelMessagesCount(context.channelId)
                            .map { count -> Pair(count, count >= Constants.Firebase.MESSAGES_PAGE_SIZE) }
                is MessagingContext.Chat ->
                    FirebaseMessageApi.getChatFirstPageCount(context.chatId)
                            .map { count -> Pair(count, count == Constants.Firebase.MESSAGES_PAGE_SIZE.toLong()) }
                is MessagingContext.Chatroom ->
                    FirebaseMessageApi.getChatroomFirstPageCount(context.chatroomId)
                            .map { count -> Pair(count, count == Constants.Firebase.MESSAGES_PAGE_SIZE.toLong()) }
            }

    /**
     * Media takes precedence: when media is present the text becomes an optional caption; without
     * media the text is sent as it is, even if blank.
     */
    fun sendMessage(
            context: MessagingContext,
            user: AuthUserProfile,
            text: String,
            media: Media?,
            quotedIds: List<String>
    ): Observable<Message.UserMessage> =
            if (media != null) {
                // A blank caption such as "  " is passed as null, so the media message carries no
                // text.
                sendMediaMessage(context, user, media, if (text.isBlank()) null else text, quotedIds)
            } else sendTextMessage(context, user, text, quotedIds)

    private fun sendTextMessage(
            context: MessagingContext,
            user: AuthUserProfile,
            text: String,
            quotedIds: List<String>
    ): Observable<Message.UserMessage> {
        // Timestamp and id are fixed once here so the ongoing copy and the final copy below
        // describe the same message and can be matched by msgId.
        val createdAt = System.currentTimeMillis()
        val msgId = FirebaseMessageApi.createMessageId(context)
        val message = MessageDTO(
                authorId = user.userId,
                name = user.username,
                color = user.color,
                text = text)

        // Emits the message as ongoing right away, then once more with the send result
        return Observable.create<Message.UserMessage> { emitter ->
            emitter.onNext(Message.UserMessage(
                    msgId,
                    createdAt,
                    Author(user.userId, user.username, user.color, null),
                    MessageContent.TextContent(text),
                    context,
                    MessageMetadata(
                            isOwnMessage = true,
                            status = OngoingStatus.Ongoing
                    )
            ))

            // The send runs inside the create block, so it starts when the Observable is
            // subscribed, right after the ongoing copy is emitted.
            FirebaseMessageApi.sendMessage(context, msgId, message,
                    isTextOnly = true,
                    quotedIds = quotedIds
            )
                    .map { status ->
                        Message.UserMessage(
                                msgId,
                                createdAt,
                                Author(user.userId, user.username, user.color, null),
                                MessageContent.TextContent(text),
                                context,
                                MessageMetadata(
                                        isOwnMessage = true,
                                        status = status
                                )
                        )
                    }
                    .subscribeWith(object : SingleObserver<Message.UserMessage> {
                        // Keeps the send subscription so it can be released once a result or error
                        // arrives.
                        private var disp: Disposable? = null

                        // The final copy is emitted before onComplete; an item emitted after
                        // completion would be dropped.
                        override fun onSuccess(msg: Message.UserMessage) {
                            emitter.onNext(msg)
                            emitter.onComplete()
                            disp?.dispose()
                            disp = null
                        }

                        // Only releases the subscription; the error is not passed to the emitter.
                        override fun onError(e: Throwable) {
                            disp?.dispose()
                            disp = null
                        }

                        override fun onSubscribe(d: Disposable) {
                            disp = d
                        }
                    })
        }
    }

    /**
     * Uploads the media under a path built from the context, then sends the message DTO once the
     * upload reports Uploaded. concatMap keeps upload states in order, so earlier statuses reach
     * the caller before the send result.
     */
    private fun sendMediaMessage(
            context: MessagingContext,
            user: AuthUserProfile,
            media: Media,
            text: String?,
            quotedIds: List<String>
    ): Observable<Message.UserMessage> {
        val createdAt = System.currentTimeMillis()
        val msgId = FirebaseMessageApi.createMessageId(context)
        val contextId = when (context) {
            is MessagingContext.Channel -> context.channelId
            is MessagingContext.Chat -> context.chatId
            is MessagingContext.Chatroom -> context.chatroomId
        }
        // For a chat this builds "/" + the chats messages reference + "/" + chatId; the message id
        // is passed separately to the upload.
        val path = when (context) {
            is MessagingContext.Channel -> "/${DbRefs.CHANNELS.MESSAGES}/${context.channelId}"
            is MessagingContext.Chat -> "/${DbRefs.CHATS.MESSAGES}/${context.chatId}"
            is MessagingContext.Chatroom -> "/${DbRefs.CHATROOMS.MESSAGES}/${context.chatroomId}"
        }

        // The file name is the last segment of the media URI; for a URI ending in "/images/42" it
        // is "42", and it may be null for a URI without path segments.
        return FirebaseUploadApi.uploadMedia(path, msgId,
                Uri.parse(media.uri).lastPathSegment, media)
                .concatMap { result ->
                    if (result.status is OngoingStatus.Uploaded) {
                        // Only the Uploaded status carries the uploaded data that goes into the
                        // DTO's media field.
                        val uploaded = (result.status as OngoingStatus.Uploaded).data
                        val message = MessageDTO(
                                authorId = user.userId,
                                color = user.color,
                                name = user.username,
                                media = uploaded,
                                text = text
                        )
                        // The emitted content uses result.data from the upload result, while the
                        // DTO sent to the database carries the uploaded data.
                        FirebaseMessageApi.sendMessage(context, msgId, message,
                                isTextOnly = false,
                                quotedIds = quotedIds
                        )
                                .map { status ->
                                    Message.UserMessage(
                                            msgId,
                                            createdAt,
                                            Author(user.userId, user.username, user.color, null),
                                            MessageContent.MediaContent(result.data, text),
                                            context,
                                            MessageMetadata(
                                                    isOwnMessage = true,
                                                    status = status
                                            )
                                    )
                                }
                                .toFlowable()
                    } else Flowable.just(Message.UserMessage(
                            msgId,
                            createdAt,
                            Author(user.userId, user.username, user.color, null),
                            MessageContent.MediaContent(result.data, text),
                            context,
                            MessageMetadata(
                                    isOwnMessage = true,
                                    status = result.status
                            )
                    ))
                }
                .toObservable()
    }

    /**
     * Any magic word other than Quote or Joke yields one placeholder message with an empty id,
     * zero timestamp and an error status, instead of an error signal. Callers must check md.status
     * to see the failure.
     */
    fun sendMagicWord(
            context: MessagingContext,
            user: AuthUserProfile,
            magicWord: MagicWord
    ): Observable<Message.UserMessage> =
            if (magicWord is MagicWord.Quote) {
                sendQuote(context, user)
            } else if (magicWord is MagicWord.Joke) {
                sendJoke(context, user)
            } else Observable.just(Message.UserMessage(
                    "", 0, Author("","",0, null),
                    MessageContent.Empty,
                    context,
                    MessageMetadata(
                            isOwnMessage = true,
                            status = OngoingStatus.Error(DrasalinError.FIREBASE_DATABASE_ERROR)
                    )))

    /**
     * Fetches a random quote id, builds a DTO holding only that id and the author fields, sends
     * it, then parses the sent DTO with the send status so the caller gets the resolved quote
     * message.
     */
    private fun sendQuote(
            context: MessagingContext, user: AuthUserProfile
    ): Observable<Message.UserMessage> {
        val createdAt = System.currentTimeMillis()
        val msgId = FirebaseMessageApi.createMessageId(context)

        return FirebaseMagicWordsApi.getRandomQuoteId()
                .map { quoteId -> MessageDTO(
                        authorId = user.userId,
                        color = user.color,
                        name = user.username,
                        quoteId = quoteId) }
                .toFlowable()
                .flatMap { message ->
                    FirebaseMessageApi.sendMessage(context, msgId, message)
                            .toFlowable()
                            .flatMap { MessageParser.parseMessage(user.userId, context, msgId, message, it) }
                }
                .toObservable()
    }

    /**
     * Same flow as sendQuote, with a random joke id in place of the quote id.
     */
    private fun sendJoke(
            context: MessagingContext, user: AuthUserProfile
    ): Observable<Message.UserMessage> {
        val createdAt = System.currentTimeMillis()
        val msgId = FirebaseMessageApi.createMessageId(context)

        return FirebaseMagicWordsApi.getRandomJokeId()
                .map { jokeId -> MessageDTO(
                        authorId = user.userId,
                        color = user.color,
                        name = user.username,
                        jokeId = jokeId) }
                .toFlowable()
                .flatMap { message ->
                    FirebaseMessageApi.sendMessage(context, msgId, message)
                            .toFlowable()
                            .flatMap { MessageParser.parseMessage(user.userId, context, msgId, message, it) }
                }
                .toObservable()
    }

    /**
     * onErrorComplete turns any failure of the love write into completion, so the Single always
     * succeeds with Unit and callers cannot detect a failed send.
     */
    fun sendLove(
            loverId: String,
            message: Message.UserMessage,
            love: Long
    ): Single<Unit> =
            FirebaseMessageApi.sendLove(message.context, loverId, message.author.id, message.msgId, love)
                    .onErrorComplete()
                    .toSingle { Unit }

    /**
     * Stops the message watch for the context's id; a channel also stops the channel creator and
     * room-empty watchers, which take no id.
     */
    fun stopWatch(
            context: MessagingContext
    ) {
        if (context is MessagingContext.Channel) {
            FirebaseMessageApi.stopWatchingChannel(context.channelId)
            FirebaseChannelApi.stopChannelCreatorWatch()
            FirebaseChannelApi.stopIsRoomEmptyWatcher()
        } else if (context is MessagingContext.Chat) {
            FirebaseMessageApi.stopWatchingChat(context.chatId)
        } else if (context is MessagingContext.Chatroom) {
            FirebaseMessageApi.stopWatchingChatroom(context.chatroomId)
        }
    }

    /**
     * Never signals an error: completion maps to true and any failure to false.
     */
    fun removeMessage(
            removedBy: String,
            message: Message.UserMessage
    ): Single<Boolean> =
            FirebaseMessageApi.removeMessage(message.context, message.msgId, message.author.id, removedBy)
                    .toSingle { true }
                    .onErrorReturn { false }

}
