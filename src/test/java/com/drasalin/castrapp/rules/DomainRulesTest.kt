/*
 * Tests the interactors' and the message parser's rules against live database and auth data:
 * channel name and description validation, role parsing and role streams, which message content
 * wins, author details and chat ids, and the bot's scripted messages. Most tests first call
 * launchSignedIn, so interactors that read the auth stream see the current user. Data is then
 * written at database paths, and streams are watched through await or waitUntil until a condition
 * on the items seen so far holds. The bot test swaps in a manual clock so it can step through the
 * tutorial's delays.
 */
package com.drasalin.castrapp.rules

import android.content.Context
import com.drasalin.castrapp.AppTestCase
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.constants.Constants
import com.drasalin.castrapp.data.auth.FirebaseAuthApi
import com.drasalin.castrapp.data.chats.FirebaseChatApi
import com.drasalin.castrapp.data.message.MessageDTO
import com.drasalin.castrapp.domain.castrbot.DrasalinBotInteractor
import com.drasalin.castrapp.domain.channel.ChannelInteractor
import com.drasalin.castrapp.domain.chat.ChatInteractor
import com.drasalin.castrapp.domain.messaging.MessageParser
import com.drasalin.castrapp.domain.model.GameScore
import com.drasalin.castrapp.domain.model.LatLng
import com.drasalin.castrapp.domain.model.channel.Role
import com.drasalin.castrapp.domain.model.embed.Embed
import com.drasalin.castrapp.domain.model.error.DrasalinError
import com.drasalin.castrapp.domain.model.media.Media
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.domain.model.message.MessageContent
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.domain.model.result.Result
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.TimeUnit

/** launch(), then waits until the app's auth stream has the new user (it may hold an earlier test's). */
internal fun AppTestCase.launchSignedIn(): String {
    launch()
    // After launch a signed-in user is expected, so a null uid fails the test here.
    val me = uid()!!
    // The auth stream can still replay an earlier user, so this waits for an emission whose uid
    // matches, then stops watching.
    await("auth user", FirebaseAuthApi.currentAuthUser) { it.lastOrNull()?.uid == me }.dispose()
    return me
}

/** The interactors' rules on the stand-ins. */
class DomainRulesTest : AppTestCase() {

    @Test
    fun channelNameAndDescriptionValidation() {
        // Each validator emits InProgress and then one outcome, and toList collects the whole
        // sequence so the order is checked too.
        fun name(n: String) = ChannelInteractor.validateName(n).toList().blockingGet()
        fun desc(d: String) = ChannelInteractor.validateDescription(d).toList().blockingGet()
        fun failure(e: DrasalinError) = listOf(Result.InProgress, Result.Failure(e))
        // A name of exactly NAME_MAX_LENGTH characters passes, and one more character fails.
        val max = "a".repeat(Constants.Channel.NAME_MAX_LENGTH)
        assertEquals(failure(DrasalinError.CHANNEL_NAME_EMPTY), name(""))
        // A name of only spaces counts as empty, not as a valid name.
        assertEquals(failure(DrasalinError.CHANNEL_NAME_EMPTY), name("   "))
        assertEquals(failure(DrasalinError.CHANNEL_NAME_TOO_LONG), name(max + "a"))
        assertEquals(listOf(Result.InProgress, Result.Success(max)), name(max))
        val longest = "d".repeat(Constants.Channel.DESC_MAX_LENGTH)
        assertEquals(failure(DrasalinError.CHANNEL_DESC_TOO_LONG), desc(longest + "d"))
        assertEquals(listOf(Result.InProgress, Result.Success(longest)), desc(longest))
        // Unlike a name, an empty description is accepted.
        assertEquals(listOf(Result.InProgress, Result.Success("")), desc(""))
    }

    @Test
    fun rolesParseAndFollowTheDatabase() {
        // Parsing is case-sensitive: the unknown "none" and the capitalised "Admin" both fall back
        // to Member.
        assertEquals(listOf(Role.Admin, Role.Banned, Role.Moderator, Role.Member, Role.Spectator, Role.Member, Role.Member),
                listOf("admin", "banned", "moderator", "member", "spectator", "none", "Admin").map(Role.Companion::parseRole))
        val me = launchSignedIn()
        val cid = createChannel("Rôles", me)
        // The channel's creator is made admin, and each item of this stream carries both the role
        // and the uid it belongs to.
        val mine = await("my role", ChannelInteractor.watchAuthRole(cid)) { it.lastOrNull()?.role == Role.Admin }
        assertEquals(me, mine.last()!!.uid)
        // No role entry reads as a plain member.
        val bob = await("bob's role", ChannelInteractor.getMemberRole(cid, "bob")) { it.isNotEmpty() }
        assertEquals(Role.Member, bob.last())
        // setRole reports Success(Unit) once the change is made.
        assertEquals(Result.Success(Unit), await("set role", ChannelInteractor.setRole(cid, "bob", Role.Moderator).toFlowable()).last())
        // The earlier bob stream keeps emitting, so its last item follows the change.
        waitUntil("bob moderator") { bob.last() == Role.Moderator }
        assertEquals("moderator", read("channels/roles/$cid/bob"))
        // A direct database write reaches the watched role stream as well.
        write("channels/roles/$cid/$me", "spectator")
        waitUntil("me spectator") { mine.last()?.role == Role.Spectator }
    }

    @Test
    fun messageContentPrecedenceIsDeletedEmbedGameJokePositionQuoteMediaText() {
        // The remover's profile name is what the removed content shows.
        write("users/profiles/u2", mapOf("name" to "Hibou Sage", "color" to 1))
        val joke = (read("magicwords/jokes/list/1") as Map<*, *>)["content"] as String
        val quote = read("magicwords/quotes/list/2") as Map<*, *>
        val media = Media("file:///photo.jpg")
        // A message that sets every content field at once.
        val full = MessageDTO(authorId = "u1", text = "texte", deleted = 5L, deletedBy = "u2", embed = Embed(title = "Vidéo"),
                game = GameScore("g1", "12"), jokeId = 1, mapPos = LatLng(1.5, 2.5), quoteId = 2, media = media)
        // Each strip clears the field that currently wins, in precedence order.
        val strips = listOf<(MessageDTO) -> MessageDTO>({ it.copy(deleted = null) }, { it.copy(embed = null) },
                { it.copy(game = null) }, { it.copy(jokeId = null) }, { it.copy(mapPos = null) }, { it.copy(quoteId = null) },
                { it.copy(media = null) }, { it.copy(text = null) })
        fun parse(dto: MessageDTO) = await("content", MessageParser.parseContent(dto)).last()
        // runningFold yields the full message and then one message per strip, nine in all. For
        // example, with deleted cleared the embed wins and keeps the text "texte", and with
        // everything cleared the result is Empty.
        assertEquals(listOf(MessageContent.RemovedContent(5L, "Hibou Sage"), MessageContent.EmbedContent(Embed(title = "Vidéo"), "texte"),
                MessageContent.GameScoreContent("g1", "12"), MessageContent.JokeContent(joke),
                MessageContent.PositionContent(LatLng(1.5, 2.5)), MessageContent.QuoteContent(quote["author"] as String, quote["content"] as String),
                MessageContent.MediaContent(media, "texte"), MessageContent.TextContent("texte"), MessageContent.Empty),
                strips.runningFold(full) { dto, strip -> strip(dto) }.map(::parse))
        // A removal without a remover is credited to the app.
        assertEquals(MessageContent.RemovedContent(5L, "Drasalin"), parse(MessageDTO(authorId = "u1", deleted = 5L)))
    }

    @Test
    fun authorOwnershipBlockingAndChatIdFollowTheSignedInUser() {
        val me = launchSignedIn()
        write("users/profiles/bob", mapOf("name" to "Bob", "color" to 2, "picture" to mapOf("uri" to "file:///bob.jpg")))
        write("channels/roles/c1/bob", "moderator")
        write("users/blacklists/$me/bob", true)
        // parseMessage is run as the signed-in user, so ownership and blocking are judged from
        // that user.
        fun parse(author: String, context: MessagingContext) = await("parse", MessageParser.parseMessage(me, context, "m1",
                MessageDTO(authorId = author, name = "N", text = "t"), null)).last()!!
        fun summary(m: Message.UserMessage) = listOf(m.author.role, m.author.picture?.uri, m.md.isBlocked, m.md.isOwnMessage)
        // In a channel, bob's role comes from that channel's roles, and my blacklist entry marks
        // his message as blocked.
        assertEquals(listOf(Role.Moderator, "file:///bob.jpg", true, false), summary(parse("bob", MessagingContext.Channel("c1"))))
        // In a chat context no role is given, but the picture and blocking still come from bob's
        // profile and my blacklist.
        assertEquals(listOf(null, "file:///bob.jpg", true, false), summary(parse("bob", MessagingContext.Chat("x", "bob"))))
        // My own message is owned and not blocked, and here it carries no role and no picture.
        assertEquals(listOf(null, null, false, true), summary(parse(me, MessagingContext.Channel("c1"))))
        // Both users get the same chat id: the two ids in order.
        assertEquals("a-b", FirebaseChatApi.get1to1ChatId("b", "a"))
        // "0" sorts below and "~" sorts above the uid's characters, so the other id comes first in
        // one pair and last in the other.
        assertEquals(listOf("0-$me", "$me-~"), listOf("0", "~").map { await("chat id", ChatInteractor.getChatIdWith(it).toFlowable()).last() })
    }

    @Test
    fun botSequences() {
        val me = launchSignedIn()
        val bot = Probe(DrasalinBotInteractor.getCastrbotMessages().map { it.data as Message.DrasalinBotMessage })
        fun said(from: Int = 0) = bot.items.drop(from).map { (it.content as? MessageContent.TextContent)?.text ?: it.content }
        val prefs = activity.getSharedPreferences(Constants.Prefs.FILE, Context.MODE_PRIVATE)
        val clock = TestScheduler()
        // Delays taken from the computation scheduler while the tutorial chain is built run on
        // this clock, which only moves when advanced.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val tutorial = try {
            DrasalinBotInteractor.launchTutorial(activity, MessagingContext.Channel("c1")).test()
        } finally {
            // The handler is reset even if building fails, so later code gets the real scheduler
            // back.
            RxJavaPlugins.setComputationSchedulerHandler(null)
        }
        // Nothing has been emitted by 591 ms.
        clock.advanceTimeBy(591, TimeUnit.MILLISECONDS)
        assertEquals(0, bot.items.size)
        // One more millisecond plus four 7110 ms steps, 29032 ms in all, must be enough for all
        // five messages to appear and the tutorial to complete.
        clock.advanceTimeBy(1 + 4 * 7110L, TimeUnit.MILLISECONDS)
        tutorial.assertComplete()
        assertEquals(listOf(R.string.drasalin_bot_message_first_launch_1, R.string.drasalin_bot_message_first_launch_2,
                R.string.drasalin_bot_message_first_launch_3, R.string.drasalin_bot_message_first_launch_4,
                R.string.drasalin_bot_message_first_launch_5).map(activity::getString), said())
        assertEquals((0..4).map { "castrbot_tutorial_msg_id_$it" }, bot.items.map { it.msgId })
        // Finishing the tutorial records that it has been seen.
        assertTrue(prefs.getBoolean(Constants.Prefs.TUTORIAL_SEEN, false))
        // Once seen, the tutorial says nothing.
        DrasalinBotInteractor.launchTutorial(activity, MessagingContext.Channel("c1")).test().assertValues(0L)
        assertEquals(5, bot.items.size)

        // Adds two texts and one button, so the count goes from 5 to 8.
        DrasalinBotInteractor.aroundMeDescription(activity, MessagingContext.Chatroom("r1"))
        assertEquals(listOf(activity.getString(R.string.drasalin_bot_message_around_me_desc_1),
                activity.getString(R.string.drasalin_bot_message_around_me_desc_2),
                MessageContent.ButtonContent(R.string.drasalin_bot_button_understood, R.drawable.svg_settings_small)), said(5))
        // commit writes synchronously, so the next call already sees the acknowledgement.
        prefs.edit().putBoolean(Constants.Prefs.AROUND_ME_DESCRIPTION_ACK, true).commit()
        // Acknowledged, the description adds nothing and the count stays at 8.
        DrasalinBotInteractor.aroundMeDescription(activity, MessagingContext.Chatroom("r1"))
        assertEquals(8, bot.items.size)

        // The creator entering their empty channel is welcomed once, with the configure and invite buttons.
        val cid = createChannel("Bienvenue", me)
        // The welcome arrives asynchronously, so the test waits for all four new items: 8 plus 4
        // makes 12.
        DrasalinBotInteractor.checkForCreatorFirstEntry(activity, MessagingContext.Channel(cid))
        waitUntil("welcome") { bot.items.size == 12 }
        assertEquals(listOf(activity.getString(R.string.drasalin_bot_message_chatroom_created_1),
                activity.getString(R.string.drasalin_bot_message_chatroom_created_2),
                MessageContent.ButtonContent(R.string.button_channel_configure, R.drawable.svg_settings_small),
                MessageContent.ButtonContent(R.string.button_channel_invite, R.drawable.svg_profile_small)), said(8))
        // Every welcome item is addressed to the new channel and sent under the bot's id.
        assertTrue(bot.items.drop(8).all { it.context == MessagingContext.Channel(cid) && it.botId == Constants.CASTRBOT_ID })
        bot.dispose()
    }
}
