package com.drasalin.castrapp.domain.messaging

import com.drasalin.castrapp.data.auth.FirebaseAuthApi
import com.drasalin.castrapp.data.channel.FirebaseChannelApi
import com.drasalin.castrapp.data.magicwords.FirebaseMagicWordsApi
import com.drasalin.castrapp.data.message.MessageDTO
import com.drasalin.castrapp.data.user.FirebaseUserApi
import com.drasalin.castrapp.domain.model.OngoingStatus
import com.drasalin.castrapp.domain.model.channel.Role
import com.drasalin.castrapp.domain.model.media.Media
import com.drasalin.castrapp.domain.model.message.Author
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.domain.model.message.MessageContent
import com.drasalin.castrapp.domain.model.message.MessageMetadata
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.domain.model.result.Result
import com.drasalin.castrapp.domain.model.user.AuthProvider
import com.drasalin.castrapp.domain.model.user.AuthUser
import com.drasalin.castrapp.domain.user.UserInteractor
import io.reactivex.Flowable
import io.reactivex.Single

/**
 * Parser module to translate DTO object from Firebase to the managed Message model of Drasalin.
 */
object MessageParser {

    /**
     * Main parser of raw [MessageDTO]s for the various types: user,... .
     * Parsing of user messages requires more parsing
     */
    fun parseMessage(authId: String, context: MessagingContext, msgId: String, msg: MessageDTO, ongoingStatus: OngoingStatus?): Flowable<Message.UserMessage> {
        // This emits at most one message, because parseContent emits one content item and each
        // later step maps it to one Single.
        return Flowable.just(msg)
                // Parse the MessageContent
            .flatMap { parseContent(it) }
                // Parse the Author(s)
            .flatMapSingle { msgContent ->
                FirebaseAuthApi
                    .currentAuthUser
                    .firstOrError()
                    .onErrorReturn { AuthUser("", AuthProvider.Anonymous) }
                    .flatMap { (user) ->
                        when {

                            // Own message
                            user == msg.authorId -> {
                                // Own messages skip the role and picture lookups. The second value
                                // of the pair marks the message as own and becomes md.isOwnMessage.
                                Single.just(Pair(Author(id = msg.authorId, name = msg.name, color = msg.color, picture = null), true))
                            }

                            // Other user in channel
                            context is MessagingContext.Channel -> {
                                // Other authors need a role lookup and then a picture lookup. An
                                // error from either call ends the returned Flowable with that
                                // error instead of emitting a message.
                                FirebaseChannelApi.getUserRoleInChannel(context.channelId, msg.authorId)
                                    .flatMap { roleName ->
                                        val role = Role.parseRole(roleName)
                                        FirebaseUserApi.getUserProfilePicture(msg.authorId)
                                            .map { result ->
                                                val media = (result as? Result.Success<*>)?.data as? Media
                                                // A non-success result, or data that is not a Media,
                                                // leaves media null, so the author is shown without
                                                // a picture rather than failing the message.
                                                Pair(Author(id = msg.authorId, name = msg.name, color = msg.color, picture = media, role = role), false)
                                            }
                                    }
                            }

                            // Other user not in channel
                            else -> {
                                FirebaseUserApi.getUserProfilePicture(msg.authorId)
                                    .map { result ->
                                        val media = (result as? Result.Success<*>)?.data as? Media
                                        Pair(Author(id = msg.authorId, name = msg.name, color = msg.color, picture = media), false)
                                    }
                            }
                        }
                    }
                    .flatMap { (author, isOwn) ->
                        UserInteractor.isUserBlocked(author.id)
                            .map { blocked ->
                                Message.UserMessage(msgId = msgId,
                                    createdAt = msg.createdAt,
                                    author = author,
                                    content = msgContent,
                                    context = context,
                                    md = MessageMetadata(
                                        isBlocked = blocked,
                                        isOwnMessage = isOwn,
                                        status = ongoingStatus,
                                        love = msg.love))
                            }
                    }
            }
    }

    /**
     * Handles the parsing of the different possible contents of a [MessageDTO].
     * Some types require more processing (e.g. fetching jokes, quotes or user names)
     *
     * @param msg The message DTO to parse.
     *
     * @return The parsed message content to display
     */
    fun parseContent(msg: MessageDTO): Flowable<MessageContent> {
        // Starting from just(Unit) keeps the branch selection and the joke, quote or name lookups
        // inside the lambda. They therefore run on each subscription, not when parseContent is
        // called.
        return Flowable.just(Unit)
            .flatMapSingle {
                // Branch order sets precedence when several fields are set. A deletion hides
                // everything else, embed and media keep the text as a caption, and plain text is
                // used only when no other field is present. A DTO with none of these fields
                // becomes Empty.
                when {
                    msg.deleted != null -> {
                        getDeletedContent(deleted = msg.deleted, deletedBy = msg.deletedBy)
                    }
                    msg.embed != null -> {
                        Single.just(MessageContent.EmbedContent(embed = msg.embed, text = msg.text))
                    }
                    msg.game != null -> {
                        // gameId receives the game id, not the full game object.
                        Single.just(MessageContent.GameScoreContent(gameId = msg.game.gameId, score = msg.game.score))
                    }
                    msg.jokeId != null -> {
                        getJokeContent(jokeId = msg.jokeId)
                    }
                    msg.mapPos != null -> {
                        Single.just(MessageContent.PositionContent(coords = msg.mapPos))
                    }
                    msg.quoteId != null -> {
                        getQuoteContent(quoteId = msg.quoteId)
                    }
                    msg.media != null -> {
                        Single.just(MessageContent.MediaContent(media = msg.media, text = msg.text))
                    }
                    msg.text != null -> {
                        Single.just(MessageContent.TextContent(text = msg.text))
                    }
                    else -> {
                        Single.just(MessageContent.Empty)
                    }
                }
            }
    }

    private fun getJokeContent(jokeId: Int): Single<MessageContent> {
        return FirebaseMagicWordsApi.getJoke(jokeId)
            .map { MessageContent.JokeContent(content = it.content) }
    }

    private fun getQuoteContent(quoteId: Int): Single<MessageContent> {
        return FirebaseMagicWordsApi.getQuote(quoteId)
            .map { MessageContent.QuoteContent(author = it.author, content = it.content) }
    }

    private fun getDeletedContent(deleted: Long, deletedBy: String?): Single<MessageContent> {

        // No remover known: attributed to the app itself
        if (deletedBy == null) {
            // Without a remover id there is nothing to look up, so the removal is credited to
            // "Drasalin" without a network call.
            return Single.just(MessageContent.RemovedContent(deleted, "Drasalin"))
        }

        // The remover's profile name becomes the displayed name. A failed lookup gives an empty
        // name.
        return FirebaseUserApi.getUserProfileName(deletedBy)
            .map { name -> MessageContent.RemovedContent(deleted, name) }
    }
}
