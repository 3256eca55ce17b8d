/*
 * Wraps Firebase Realtime Database message access for three contexts (chatrooms, channels, chats)
 * and exposes it as RxJava streams, and it writes user actions as task nodes under queue paths.
 * Each context has one shared ChildEventListener and a PublishRelay. The watch methods attach that
 * listener to a newest-page query per id, and every child event is pushed into the relay.
 * Last-message watchers keep one query and listener pair per id and swap it out when the same id
 * is subscribed again. Send, love and remove calls build a multi-path update under a fresh push
 * key. clear() detaches every recorded listener and empties the maps, and the relays stay open.
 */
package com.drasalin.castrapp.data.message

import com.drasalin.castrapp.commons.constants.Constants
import com.drasalin.castrapp.data.DbRefs
import com.drasalin.castrapp.domain.model.IncomingData
import com.drasalin.castrapp.domain.model.IncomingType
import com.drasalin.castrapp.domain.model.OngoingStatus
import com.drasalin.castrapp.domain.model.error.DrasalinError
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.jakewharton.rxrelay2.PublishRelay
import com.orhanobut.logger.Logger
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * A singleton, so the watcher maps, relays and listeners below are process-wide state shared by
 * every caller. Only mLastMsgQueries is accessed under a lock.
 */
object FirebaseMessageApi {

    /**
     * Maps a chatroom id to the queries the shared chatroom listener is attached to. A present key
     * is how watchChatroomMessages avoids attaching a second listener for the same room. As built
     * here each list holds exactly one query.
     */
    private val mChatroomWatchers = hashMapOf<String, ArrayList<Query>>()
    /**
     * One relay serves every watched chatroom, so a subscriber gets events from all rooms being
     * watched. The pair's first element is the message key from the snapshot, not the chatroom id.
     * PublishRelay keeps no history, so events delivered before a subscriber subscribes are not
     * replayed to it.
     */
    internal val mChatroomMessagesRelay = PublishRelay.create<IncomingData<Pair<String, MessageDTO>>>()
    /**
     * A single listener instance is attached to every chatroom query. removeEventListener with
     * this same instance detaches it from one query without touching the others.
     */
    private val mChatroomListener = object: ChildEventListener {
        override fun onCancelled(databaseError: DatabaseError) { Logger.e(databaseError.toException(), "DatabaseError") }
        override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            val msg = parseDataSnapshotMessage(dataSnapshot)
            mChatroomMessagesRelay.accept(IncomingData(Pair(dataSnapshot.key, msg), IncomingType.MOVED))
        }

        override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            val msg = parseDataSnapshotMessage(dataSnapshot)
            mChatroomMessagesRelay.accept(IncomingData(Pair(dataSnapshot.key, msg), IncomingType.CHANGED))
        }

        // Fires once for each message already in the page when the listener is first attached,
        // then once for each new message that enters the last-page window.
        override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
            val msg = parseDataSnapshotMessage(dataSnapshot)
            mChatroomMessagesRelay.accept(IncomingData(Pair(dataSnapshot.key, msg), IncomingType.ADDED))
        }

        // With a limitToLast query, a new message pushes the oldest one out of the window and
        // raises a REMOVED event for it. So REMOVED here can mean the message scrolled out of the
        // page, not that it was deleted.
        override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            val msg = parseDataSnapshotMessage(dataSnapshot)
            mChatroomMessagesRelay.accept(IncomingData(Pair(dataSnapshot.key, msg), IncomingType.REMOVED))
        }
    }

    /**
     * Both branches return an equivalent relay-backed Flowable. Only the first call for an id
     * attaches a Firebase query. Disposing the returned Flowable does not detach anything; only
     * stopWatchingChatroom or clear removes the listener.
     */
    fun watchChatroomMessages(chatroomId: String) =
        if (mChatroomWatchers[chatroomId] == null) {
            // Push keys sort in creation order, so orderByKey with limitToLast selects the newest
            // MESSAGES_PAGE_SIZE messages of the room.
            val query = FirebaseDatabase.getInstance()
                .getReference("/${DbRefs.CHATROOMS.MESSAGES}/$chatroomId")
                .orderByKey()
                .limitToLast(Constants.Firebase.MESSAGES_PAGE_SIZE)
            query.addChildEventListener(mChatroomListener)
            val queryList = arrayListOf<Query>().apply { add(query) }
            mChatroomWatchers[chatroomId] = queryList
            // Relay events arrive on the thread Firebase invokes callbacks on. observeOn moves
            // downstream work to the io scheduler, and BUFFER queues without limit if the consumer
            // lags.
            mChatroomMessagesRelay.observeOn(Schedulers.io()).toFlowable(BackpressureStrategy.BUFFER)
        } else {
            mChatroomMessagesRelay.observeOn(Schedulers.io()).toFlowable(BackpressureStrategy.BUFFER)
        }

    /**
     * Does nothing for an id that is not watched. After removal, a later watch call attaches a new
     * query and replays the current page as ADDED events.
     */
    fun stopWatchingChatroom(chatroomId: String) {
        mChatroomWatchers[chatroomId]?.let { queries ->
            queries.forEach { it.removeEventListener(mChatroomListener) }
            mChatroomWatchers.remove(chatroomId)
        }
    }

    /**
     * Reads the newest page once and reports how many children it holds, so the result is capped
     * at MESSAGES_PAGE_SIZE. For example, with a page size of 20, a room with 7 messages yields 7
     * and a room with 50 yields 20.
     */
    fun getChatroomFirstPageCount(chatroomId: String) =
        Single.create<Long> { emitter ->
            FirebaseDatabase.getInstance()
                .getReference("/${DbRefs.CHATROOMS.MESSAGES}/$chatroomId")
                .orderByKey()
                .limitToLast(Constants.Firebase.MESSAGES_PAGE_SIZE)
                .addListenerForSingleValueEvent(object: ValueEventListener {
                    // A cancelled read succeeds with 0 instead of erroring, so callers see a
                    // failure the same way as an empty room.
                    override fun onCancelled(databaseError: DatabaseError) { Logger.e(databaseError.toException(), "DatabaseError"); emitter.onSuccess(0L) }
                    override fun onDataChange(dataSnapshot: DataSnapshot) { emitter.onSuccess(dataSnapshot.childrenCount) }
                })
        }

    //
    // Channels messages
    //
    private val mChannelWatchers = hashMapOf<String, ArrayList<Query>>()
    /**
     * Shared by all watched channels, with the same semantics as the chatroom relay above: keys
     * are message keys and nothing is replayed.
     */
    internal val mChannelMessagesRelay = PublishRelay.create<IncomingData<Pair<String, MessageDTO>>>()
    /**
     * Attached to every channel query and detached by instance in stopWatchingChannel and clear.
     */
    private val mChannelListener = object: ChildEventListener {
        override fun onCancelled(databaseError: DatabaseError) { Logger.e(databaseError.toException(), "DatabaseError") }
        override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            val msg = parseDataSnapshotMessage(dataSnapshot)
            mChannelMessagesRelay.accept(IncomingData(Pair(dataSnapshot.key, msg), IncomingType.MOVED))
        }

        override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            val msg = parseDataSnapshotMessage(dataSnapshot)
            mChannelMessagesRelay.accept(IncomingData(Pair(dataSnapshot.key, msg), IncomingType.CHANGED))
        }

        override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
            val msg = parseDataSnapshotMessage(dataSnapshot)
            mChannelMessagesRelay.accept(IncomingData(Pair(dataSnapshot.key, msg), IncomingType.ADDED))
        }

        override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            val msg = parseDataSnapshotMessage(dataSnapshot)
            mChannelMessagesRelay.accept(IncomingData(Pair(dataSnapshot.key, msg), IncomingType.REMOVED))
        }
    }

    /**
     * Maps a channel id to the query and listener currently attached for its last-message watch,
     * so that the pair can be detached later. Reads and writes in this file happen inside
     * synchronized(mLastMsgQueries).
     */
    internal val mLastMsgQueries = hashMapOf<String, Pair<Query, ChildEventListener>>()
    /**
     * First emits the channel id with an empty MessageDTO, so each subscriber gets a value at
     * once. It then emits the newest message whenever one enters the limitToLast(1) window. Edits,
     * moves and removals are ignored. The Flowable never completes, and disposing it leaves the
     * Firebase listener attached.
     */
    fun watchLastChannelMessage(channelId: String) =
        Flowable.create<Pair<String, MessageDTO>>({ emitter ->
            emitter.onNext(Pair(channelId, MessageDTO()))
            val listener = object: ChildEventListener {
                override fun onCancelled(databaseError: DatabaseError) { Logger.e(databaseError.toException(), "DatabaseError") }
                override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
                override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
                override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
                override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    val msg = parseDataSnapshotMessage(dataSnapshot)
                    emitter.onNext(Pair(channelId, msg))
                }
            }
            // Subscription runs on the io scheduler, so subscriptions for several channels can run
            // at the same time. The lock keeps the check, detach and put steps atomic.
            synchronized(mLastMsgQueries) {
                if (!mLastMsgQueries.containsKey(channelId)) {
                    val query = FirebaseDatabase.getInstance()
                        .getReference("/${DbRefs.CHANNELS.MESSAGES}/$channelId")
                        .orderByKey()
                        .limitToLast(1)
                    query.addChildEventListener(listener)
                    mLastMsgQueries[channelId] = Pair(query, listener)
                } else {
                    // Re-subscribing for a channel detaches the earlier listener first, so only
                    // the latest subscription receives updates. The older Flowable stays open but
                    // emits nothing more.
                    mLastMsgQueries[channelId]?.let { it.first?.removeEventListener(it.second) }
                    val query = FirebaseDatabase.getInstance()
                        .getReference("/${DbRefs.CHANNELS.MESSAGES}/$channelId")
                        .orderByKey()
                        .limitToLast(1)
                    query.addChildEventListener(listener)
                    mLastMsgQueries[channelId] = Pair(query, listener)
                }
            }
        }, BackpressureStrategy.BUFFER)
            .subscribeOn(Schedulers.io())

    fun stopWatchingLastChannelsMessages() {
        synchronized(mLastMsgQueries) {
            // Detaches every last-message listener and forgets the pairs. Open last-message
            // Flowables are not completed; they just stop emitting.
            mLastMsgQueries.values.forEach { it.first.removeEventListener(it.second) }
            mLastMsgQueries.clear()
        }
    }

    /**
     * Emits how many messages exist after messageId. A blank id yields a single 0 and completes
     * without touching the database.
     */
    fun watchChannelMessagesCountSince(channelId: String, messageId: String): Flowable<Long> {
        return if (messageId.isBlank()) {
            Flowable.just(0L)
        } else {
            // startAt is inclusive, so the anchor message itself is among the children when it
            // exists. limitToLast(100) caps the count at 100 children.
            val query = FirebaseDatabase.getInstance()
                .getReference("/${DbRefs.CHANNELS.MESSAGES}/$channelId")
                .orderByKey()
                .startAt(messageId)
                .limitToLast(100)
            // defer gives each subscriber its own listener variable, so doFinally removes exactly
            // the listener that subscriber added, while the query object is shared.
            Flowable.defer<Long> {
                var listener: ValueEventListener? = null
                Flowable.create<Long>({ emitter ->
                    listener = object: ValueEventListener {
                        override fun onCancelled(databaseError: DatabaseError) { Logger.e(databaseError.toException(), "DatabaseError") }
                        override fun onDataChange(snapshot: DataSnapshot) {
                            val count = snapshot.childrenCount
                            // Subtracts the anchor. For example, 4 children at or after messageId
                            // (the anchor plus 3 newer) emit 3. With no children at all the
                            // emission is -1.
                            emitter.onNext(count - 1)
                            // The query limit means childrenCount reaches at most 100. At that
                            // point the stream completes after emitting 99, and doFinally detaches
                            // the listener so the count stops updating.
                            if (count >= 100) {
                                emitter.onComplete()
                            }
                        }
                    }
                    // A value listener fires with the current data and again on every change
                    // inside the query range. LATEST backpressure keeps only the newest count for
                    // a slow consumer.
                    query.addValueEventListener(listener)
                }, BackpressureStrategy.LATEST)
                    .doFinally { query.removeEventListener(listener) }
            }
        }
    }

    /**
     * Same pattern as watchChatroomMessages, but for channel paths: the first call per id attaches
     * the shared channel listener, and later calls only return the relay stream.
     */
    fun watchChannelMessages(channelId: String) =
        if (mChannelWatchers[channelId] == null) {
            val query = FirebaseDatabase.getInstance()
                .getReference("/${DbRefs.CHANNELS.MESSAGES}/$channelId")
                .orderByKey()
                .limitToLast(Constants.Firebase.MESSAGES_PAGE_SIZE)
            query.addChildEventListener(mChannelListener)
            val queryList = arrayListOf<Query>().apply { add(query) }
            mChannelWatchers[channelId] = queryList
            mChannelMessagesRelay.observeOn(Schedulers.io()).toFlowable(BackpressureStrategy.BUFFER)
        } else {
            mChannelMessagesRelay.observeOn(Schedulers.io()).toFlowable(BackpressureStrategy.BUFFER)
        }

    /**
     * Does nothing for an unknown id. Detaching leaves the relay and its subscribers alive for
     * other channels.
     */
    fun stopWatchingChannel(channelId: String) {
        mChannelWatchers[channelId]?.let { queries ->
            queries.forEach { it.removeEventListener(mChannelListener) }
            mChannelWatchers.remove(channelId)
        }
    }

    /**
     * Reads a stored counter at the channel's stats node rather than counting children. A missing
     * node or a non-Long value yields 0, and so does a cancelled read.
     */
    fun getChannelMessagesCount(channelId: String) =
        Single.create<Long> { emitter ->
            FirebaseDatabase.getInstance()
                .getReference("/${DbRefs.CHANNELS.STATS}/$channelId/messages")
                .addListenerForSingleValueEvent(object: ValueEventListener {
                    override fun onCancelled(databaseError: DatabaseError) { Logger.e(databaseError.toException(), "DatabaseError"); emitter.onSuccess(0L) }
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        // Firebase returns whole numbers as Long. So a stored 42 yields 42, while
                        // a stored 3.5 (a Double) or a string falls back to 0.
                        val count = dataSnapshot.value as? Long ?: 0L
                        emitter.onSuccess(count)
                    }
                })
        }

    //
    // Chats messages
    //
    internal val mLastChatMsgQueries = hashMapOf<String, Pair<Query, ChildEventListener>>()
    /**
     * Last-message watch for chats, built like watchLastChannelMessage. It emits an empty
     * placeholder first, then each newest message, and replaces any earlier pair for the same chat
     * id.
     */
    fun watchLastChatMessage(chatId: String) =
        Flowable.create<Pair<String, MessageDTO>>({ emitter ->
            emitter.onNext(Pair(chatId, MessageDTO()))
            val listener = object: ChildEventListener {
                override fun onCancelled(databaseError: DatabaseError) { Logger.e(databaseError.toException(), "DatabaseError") }
                override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
                override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
                override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
                override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    val msg = parseDataSnapshotMessage(dataSnapshot)
                    emitter.onNext(Pair(chatId, msg))
                }
            }
            if (!mLastChatMsgQueries.containsKey(chatId)) {
                val query = FirebaseDatabase.getInstance()
                    .getReference("/${DbRefs.CHATS.MESSAGES}/$chatId")
                    .orderByKey()
                    .limitToLast(1)
                query.addChildEventListener(listener)
                mLastChatMsgQueries[chatId] = Pair(query, listener)
            } else {
                // Detaching the previous pair for this chat means only the most recent
                // subscription for the id keeps receiving messages.
                mLastChatMsgQueries[chatId]?.let { it.first?.removeEventListener(it.second) }
                val query = FirebaseDatabase.getInstance()
                    .getReference("/${DbRefs.CHATS.MESSAGES}/$chatId")
                    .orderByKey()
                    .limitToLast(1)
                query.addChildEventListener(listener)
                mLastChatMsgQueries[chatId] = Pair(query, listener)
            }
        }, BackpressureStrategy.BUFFER)
            .subscribeOn(Schedulers.io())

    /**
     * Detaches every chat last-message listener and clears the map. Open Flowables are not
     * completed.
     */
    fun stopWatchingLastChatsMessages() {
        mLastChatMsgQueries.values.forEach { it.first.removeEventListener(it.second) }
        mLastChatMsgQueries.clear()
    }

    /**
     * Maps a chat id to the queries carrying the shared chat listener. A present key prevents a
     * second attach.
     */
    private val mChatWatchers = hashMapOf<String, ArrayList<Query>>()
    /**
     * Shared by all watched chats. The pair holds the message key and the parsed message, and
     * nothing is replayed to late subscribers.
     */
    internal val mChatMessagesRelay = PublishRelay.create<IncomingData<Pair<String, MessageDTO>>>()
    private val mChatListener = object: ChildEventListener {
        override fun onCancelled(databaseError: DatabaseError) { Logger.e(databaseError.toException(), "DatabaseError") }
        override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            val msg = parseDataSnapshotMessage(dataSnapshot)
            mChatMessagesRelay.accept(IncomingData(Pair(dataSnapshot.key, msg), IncomingType.MOVED))
        }

        override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            val msg = parseDataSnapshotMessage(dataSnapshot)
            mChatMessagesRelay.accept(IncomingData(Pair(dataSnapshot.key, msg), IncomingType.CHANGED))
        }

        override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
            val msg = parseDataSnapshotMessage(dataSnapshot)
            mChatMessagesRelay.accept(IncomingData(Pair(dataSnapshot.key, msg), IncomingType.ADDED))
        }

        override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            val msg = parseDataSnapshotMessage(dataSnapshot)
            mChatMessagesRelay.accept(IncomingData(Pair(dataSnapshot.key, msg), IncomingType.REMOVED))
        }
    }

    /**
     * Attaches the chat listener to the newest page only on the first call for an id. Every call
     * returns an equivalent relay-backed Flowable, which must be paired with stopWatchingChat to
     * detach.
     */
    fun watchChatMessages(chatId: String) =
        if (mChatWatchers[chatId] == null) {
            val query = FirebaseDatabase.getInstance()
                .getReference("/${DbRefs.CHATS.MESSAGES}/$chatId")
                .orderByKey()
                .limitToLast(Constants.Firebase.MESSAGES_PAGE_SIZE)
            query.addChildEventListener(mChatListener)
            val queryList = arrayListOf<Query>().apply { add(query) }
            mChatWatchers[chatId] = queryList
            mChatMessagesRelay.observeOn(Schedulers.io()).toFlowable(BackpressureStrategy.BUFFER)
        } else {
            mChatMessagesRelay.observeOn(Schedulers.io()).toFlowable(BackpressureStrategy.BUFFER)
        }

    /**
     * The channelId argument is used as the key into mChatWatchers, so it must be the same chat id
     * passed to watchChatMessages.
     */
    fun stopWatchingChat(channelId: String) {
        mChatWatchers[channelId]?.let { queries ->
            queries.forEach { it.removeEventListener(mChatListener) }
            mChatWatchers.remove(channelId)
        }
    }

    //
    // All messages
    //
    fun loadPreviousPage(ref: String, contextId: String, oldestMsgId: String) =
        Flowable.create<Pair<String, MessageDTO>>({ emitter ->
            val query = FirebaseDatabase.getInstance()
                .getReference("/$ref/$contextId")
                .orderByKey()
                .endAt(oldestMsgId)
                .limitToLast(Constants.Firebase.MESSAGES_PAGE_SIZE + 1)
            // One-shot read of the range ending at oldestMsgId inclusive, with one extra slot so
            // that a full page remains after the anchor is dropped. For example, with a page size
            // of 20, up to 21 children come back and up to 20 older messages are emitted in
            // ascending key order. Zero emissions before completion means nothing older exists.
            query.addListenerForSingleValueEvent(object: ValueEventListener {
                // A cancelled read completes normally, so callers cannot tell it apart from
                // reaching the start of history.
                override fun onCancelled(databaseError: DatabaseError) { Logger.e(databaseError.toException(), "DatabaseError"); emitter.onComplete() }
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // Drops the anchor, which the caller already holds. If the anchor no longer
                    // exists, endAt still bounds the range, nothing is filtered, and up to page
                    // size plus one messages are emitted.
                    dataSnapshot.children.filter { it.key != oldestMsgId }.forEach { child ->
                        val dto = child.getValue(MessageDTO::class.java) ?: MessageDTO()
                        // A child that cannot be mapped still produces a pair, with an empty
                        // MessageDTO.
                        emitter.onNext(Pair(child.key, dto))
                    }
                    emitter.onComplete()
                }
            })
        }, BackpressureStrategy.BUFFER)

    /**
     * Covers the same range as loadPreviousPage, but stays live and re-emits the whole page as a
     * list each time any message in the range changes. The query is built once per call, and each
     * subscription adds its own listener.
     */
    fun loadPreviousPageList(ref: String, contextId: String, oldestMsgId: String): Flowable<List<Pair<String, MessageDTO>>> {
        val query = FirebaseDatabase.getInstance()
            .getReference("/$ref/$contextId")
            .orderByKey()
            .endAt(oldestMsgId)
            .limitToLast(Constants.Firebase.MESSAGES_PAGE_SIZE + 1)
        return Flowable.defer<List<Pair<String, MessageDTO>>> {
            var listener: ValueEventListener? = null
            Flowable.create<List<Pair<String, MessageDTO>>>({ emitter ->
                listener = object: ValueEventListener {
                    // Only logs, with no terminal event, so a cancelled query leaves the
                    // subscriber waiting.
                    override fun onCancelled(databaseError: DatabaseError) { Logger.e(databaseError.toException(), "DatabaseError") }
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        val list = arrayListOf<Pair<String, MessageDTO>>()
                        dataSnapshot.children.filter { it.key != oldestMsgId }.forEach { child ->
                            val dto = child.getValue(MessageDTO::class.java) ?: MessageDTO()
                            list.add(Pair(child.key, dto))
                        }
                        // Emits the full list each time, including an empty list when nothing
                        // older than the anchor exists.
                        emitter.onNext(list)
                    }
                }
                query.addValueEventListener(listener)
            }, BackpressureStrategy.LATEST)

                .doOnCancel {
                    // The stream never completes on its own, so downstream cancellation is the
                    // only path here that removes the listener.
                    Logger.i("removing listener for query $ref/$contextId - $oldestMsgId")
                    query.removeEventListener(listener)
                }
        }
    }

    /**
     * Same as getChatroomFirstPageCount but for chat paths: it returns the size of the newest
     * page, capped at MESSAGES_PAGE_SIZE, and 0 on a cancelled read.
     */
    fun getChatFirstPageCount(chatId: String) =
        Single.create<Long> { emitter ->
            FirebaseDatabase.getInstance()
                .getReference("/${DbRefs.CHATS.MESSAGES}/$chatId")
                .orderByKey()
                .limitToLast(Constants.Firebase.MESSAGES_PAGE_SIZE)
                .addListenerForSingleValueEvent(object: ValueEventListener {
                    override fun onCancelled(databaseError: DatabaseError) { Logger.e(databaseError.toException(), "DatabaseError"); emitter.onSuccess(0L) }
                    override fun onDataChange(dataSnapshot: DataSnapshot) { emitter.onSuccess(dataSnapshot.childrenCount) }
                })
        }

    /**
     * push().key generates a chronologically sortable key on the client without writing anything,
     * so a message stored under it sorts after existing ones in the orderByKey queries above.
     * sendMessage records the id it is given in its task as msgId.
     */
    fun createMessageId(context: MessagingContext): String =
        when (context) {
            is MessagingContext.Channel -> {
                FirebaseDatabase.getInstance()
                    .getReference("/${DbRefs.CHANNELS.MESSAGES}/${context.channelId}")
                    .push().key
            }
            is MessagingContext.Chat -> {
                FirebaseDatabase.getInstance()
                    .getReference("/${DbRefs.CHATS.MESSAGES}/${context.chatId}")
                    .push().key
            }
            is MessagingContext.Chatroom -> {
                FirebaseDatabase.getInstance()
                    .getReference("/${DbRefs.CHATROOMS.MESSAGES}/${context.chatroomId}")
                    .push().key
            }
        }

    /**
     * Writes one task under a fresh push key, holding the context, msgId, the message map,
     * isTextOnly and, for channels only, quotedIds. The Single never errors: a failed write
     * succeeds with OngoingStatus.Error.
     */
    fun sendMessage(context: MessagingContext, msgId: String, msg: MessageDTO, isTextOnly: Boolean = false, quotedIds: List<String> = arrayListOf()) =
        Single.create<OngoingStatus> { emitter ->
            val taskId = FirebaseDatabase.getInstance().getReference("/${DbRefs.QUEUES.TASKS.SEND_MSG}").push().key
            // Keys are absolute paths from the database root, because the update is applied to the
            // root reference.
            val childUpdates = hashMapOf<String, Any?>()
            val contextMap = hashMapOf<String, Any?>()
            if (context is MessagingContext.Channel) {
                contextMap["type"] = "channel"
                contextMap["id"] = context.channelId
                if (quotedIds.isNotEmpty()) {
                    // Removes the message author's own id from the quoted ids. For example,
                    // quotedIds of a, b and the author id write a and b. The check for an empty
                    // list runs before filtering.
                    childUpdates["/${DbRefs.QUEUES.TASKS.SEND_MSG}/$taskId/quotedIds"] = quotedIds.filter { it != msg.authorId }
                }
            } else if (context is MessagingContext.Chat) {
                contextMap["type"] = "chat"
                contextMap["id"] = context.chatId
                // Only chat tasks carry the other participant, taken from context.with.
                contextMap["with"] = context.with
            } else if (context is MessagingContext.Chatroom) {
                contextMap["type"] = "chatroom"
                contextMap["id"] = context.chatroomId
            }
            childUpdates["/${DbRefs.QUEUES.TASKS.SEND_MSG}/$taskId/context"] = contextMap
            childUpdates["/${DbRefs.QUEUES.TASKS.SEND_MSG}/$taskId/msgId"] = msgId
            childUpdates["/${DbRefs.QUEUES.TASKS.SEND_MSG}/$taskId/msg"] = msg.toMap()
            childUpdates["/${DbRefs.QUEUES.TASKS.SEND_MSG}/$taskId/isTextOnly"] = isTextOnly
            // updateChildren applies every path in the map in one atomic write, so the task never
            // exists with only some of its fields.
            FirebaseDatabase.getInstance().reference
                .updateChildren(childUpdates)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        emitter.onSuccess(OngoingStatus.Sent)
                    } else {
                        emitter.onSuccess(OngoingStatus.Error(DrasalinError.FIREBASE_DATABASE_ERROR))
                    }
                }
        }

    /**
     * Channel and chatroom contexts write identical love tasks that differ only in the context
     * type. Chat and any other context complete at once without writing. The push key is generated
     * inside create, so each subscription writes a new task, and a failed write errors the
     * Completable.
     */
    fun sendLove(context: MessagingContext, loverId: String, authorId: String, msgId: String, love: Long) =
        if (context is MessagingContext.Channel) {
            val contextMap = hashMapOf<String, Any?>()
            contextMap["type"] = "channel"
            contextMap["id"] = context.channelId
            Completable.create { emitter ->
                val key = FirebaseDatabase.getInstance().getReference("/${DbRefs.QUEUES.TASKS.SEND_LOVE}").push().key
                val childUpdates = hashMapOf<String, Any?>()
                childUpdates["/${DbRefs.QUEUES.TASKS.SEND_LOVE}/$key/context"] = contextMap
                childUpdates["/${DbRefs.QUEUES.TASKS.SEND_LOVE}/$key/loverId"] = loverId
                childUpdates["/${DbRefs.QUEUES.TASKS.SEND_LOVE}/$key/love"] = love
                childUpdates["/${DbRefs.QUEUES.TASKS.SEND_LOVE}/$key/msgId"] = msgId
                childUpdates["/${DbRefs.QUEUES.TASKS.SEND_LOVE}/$key/authorId"] = authorId
                FirebaseDatabase.getInstance().reference
                    .updateChildren(childUpdates)
                    .addOnSuccessListener { emitter.onComplete() }
                    .addOnFailureListener { emitter.onError(it) }
            }
        } else if (context is MessagingContext.Chat) {
            Completable.complete()
        } else if (context is MessagingContext.Chatroom) {
            val contextMap = hashMapOf<String, Any?>()
            contextMap["type"] = "chatroom"
            contextMap["id"] = context.chatroomId
            Completable.create { emitter ->
                val key = FirebaseDatabase.getInstance().getReference("/${DbRefs.QUEUES.TASKS.SEND_LOVE}").push().key
                val childUpdates = hashMapOf<String, Any?>()
                childUpdates["/${DbRefs.QUEUES.TASKS.SEND_LOVE}/$key/context"] = contextMap
                childUpdates["/${DbRefs.QUEUES.TASKS.SEND_LOVE}/$key/loverId"] = loverId
                childUpdates["/${DbRefs.QUEUES.TASKS.SEND_LOVE}/$key/love"] = love
                childUpdates["/${DbRefs.QUEUES.TASKS.SEND_LOVE}/$key/msgId"] = msgId
                childUpdates["/${DbRefs.QUEUES.TASKS.SEND_LOVE}/$key/authorId"] = authorId
                FirebaseDatabase.getInstance().reference
                    .updateChildren(childUpdates)
                    .addOnSuccessListener { emitter.onComplete() }
                    .addOnFailureListener { emitter.onError(it) }
            }
        } else {
            Completable.complete()
        }

    /**
     * Only channel contexts write a remove-message task. Chat, chatroom and any other context
     * complete immediately without any database write.
     */
    fun removeMessage(context: MessagingContext, messageId: String, authorId: String, removedBy: String) =
        if (context is MessagingContext.Channel) {
            val contextMap = hashMapOf<String, Any?>()
            contextMap["type"] = "channel"
            contextMap["id"] = context.channelId
            Completable.create { emitter ->
                val key = FirebaseDatabase.getInstance().getReference("/${DbRefs.QUEUES.TASKS.REMOVE_MESSAGE}").push().key
                val childUpdates = hashMapOf<String, Any?>()
                childUpdates["/${DbRefs.QUEUES.TASKS.REMOVE_MESSAGE}/$key/context"] = contextMap
                childUpdates["/${DbRefs.QUEUES.TASKS.REMOVE_MESSAGE}/$key/authorId"] = authorId
                childUpdates["/${DbRefs.QUEUES.TASKS.REMOVE_MESSAGE}/$key/msgId"] = messageId
                childUpdates["/${DbRefs.QUEUES.TASKS.REMOVE_MESSAGE}/$key/removedBy"] = removedBy
                FirebaseDatabase.getInstance().reference
                    .updateChildren(childUpdates)
                    .addOnSuccessListener { emitter.onComplete() }
                    .addOnFailureListener { emitter.onError(it) }
            }
        } else if (context is MessagingContext.Chat) {
            Completable.complete()
        } else if (context is MessagingContext.Chatroom) {
            Completable.complete()
        } else {
            Completable.complete()
        }

    /**
     * Detaches the shared listeners from every recorded query and empties all watcher maps,
     * including both last-message maps. The relays are not completed, so existing subscribers stay
     * subscribed and resume receiving events if a watch method is called again.
     */
    fun clear() {
        mChatroomWatchers.values.forEach { it.forEach { query -> query.removeEventListener(mChatroomListener) } }
        mChatroomWatchers.clear()
        mChannelWatchers.values.forEach { it.forEach { query -> query.removeEventListener(mChannelListener) } }
        mChannelWatchers.clear()
        mChatWatchers.values.forEach { it.forEach { query -> query.removeEventListener(mChatListener) } }
        mChatWatchers.clear()
        stopWatchingLastChannelsMessages()
        stopWatchingLastChatsMessages()
    }

    /**
     * Maps the snapshot to MessageDTO only when it is an object node with an authorId child. For
     * example, a leaf value or a node lacking authorId yields an empty MessageDTO, so callers
     * always get a non-null message even when getValue returns null.
     */
    internal fun parseDataSnapshotMessage(dataSnapshot: DataSnapshot) =
        if (dataSnapshot.hasChildren() && dataSnapshot.hasChild("authorId")) {
            dataSnapshot.getValue(MessageDTO::class.java) ?: MessageDTO()
        } else {
            MessageDTO()
        }

}
