/*
 * Hands RemoteMessages straight to DrasalinFirebaseMessagingService, then checks the notifications
 * that NotificationManager shows, grouped by the id band each one falls in. One test covers what
 * each push type shows. Another covers what is held back for the conversation on screen, for
 * another receiver, or for the user's own topic message. A third taps notifications and checks
 * which conversation MainActivity opens. receive and channelPush build the data map, and shown and
 * tap read the result back through the bands.
 */
package com.drasalin.castrapp.notifications

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.bluelinelabs.conductor.RouterTransaction
import com.drasalin.castrapp.AppTestCase
import com.drasalin.castrapp.actions.openChannel
import com.drasalin.castrapp.data.notification.DrasalinFirebaseMessagingService
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.ui.containers.messaging.MessagingController
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

class PushNotificationsTest : AppTestCase() {

    /**
     * The manager is fetched again on every access, so it always follows the current activity.
     */
    private val manager get() = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** The shown notifications as (id band: 0 generic, 1 private, 2 activity ... 7 loved) to "title | text". */
    private fun shown() = manager.activeNotifications
        .map { (it.id / DrasalinFirebaseMessagingService.MAX_ID_OFFSET) to
            "${it.notification.extras.getCharSequence("android.title")} | ${it.notification.extras.getCharSequence("android.text")}" }
        .toSet()

    /**
     * A new service instance handles each message. Null values are dropped before the
     * RemoteMessage is built, so a null receiver means the receiverId key is absent, not present
     * with no value. idle then lets the posting finish before the caller checks anything.
     */
    private fun receive(data: Map<String, String?>, from: String = "sender", notification: RemoteMessage.Notification? = null) {
        Robolectric.setupService(DrasalinFirebaseMessagingService::class.java)
            .onMessageReceived(RemoteMessage(from, data.filterValues { it != null }.mapValues { it.value!! }, notification))
        idle()
    }

    /**
     * Defaults to a push for the current user about channel c1, named "Salon". Because extra is
     * added with +, its keys override the defaults.
     */
    private fun channelPush(type: String, extra: Map<String, String> = emptyMap(), receiver: String? = uid()) =
        receive(mapOf("receiverId" to receiver, "type" to type, "channelId" to "c1", "channelName" to "Salon") + extra)

    @Test
    fun eachPushTypeShowsItsNotification() {
        launch()
        // private_message lands in band 1, with the sender's title and text as given.
        receive(mapOf("receiverId" to uid(), "type" to "private_message", "title" to "Bob", "text" to "Coucou", "userId" to "bob"))
        channelPush("channel_activity")
        channelPush("channel_invite")
        channelPush("channel_quoted", mapOf("messageId" to "m1", "messageText" to "@Moi regarde"))
        channelPush("channel_warn", mapOf("reason" to "spam"))
        channelPush("channel_ban", mapOf("reason" to "insultes"))
        // message_loved builds its own title, and the text includes the loveCount of 3.
        receive(mapOf("receiverId" to uid(), "type" to "message_loved", "channelId" to "c1", "messageId" to "m1", "loveCount" to "3"))
        // A topic message with no type lands in band 2, shown as "author: text" under the channel
        // name.
        receive(mapOf("channelId" to "c2", "channelName" to "Jeux", "authorId" to "bob", "author" to "Bob", "text" to "On joue ?"),
            from = "/topics/channelMessages_c2")
        // A message carrying only a notification payload lands in band 0 with the title
        // "Drasalin".
        receive(emptyMap(), notification = RemoteMessage.Notification(null, "Nouvelle version"))

        // The result is compared as a set, so order does not matter. The two band-2 entries stay
        // distinct only because their texts differ.
        assertEquals(setOf(
            1 to "Bob | Coucou",
            2 to "Salon | Nouveaux messages",
            3 to "Salon | Tu as été invité à rejoindre cette chatroom",
            4 to "Salon | @Moi regarde",
            5 to "Salon | Tu as reçu un avertissement : spam",
            6 to "Salon | Tu as été banni : insultes",
            7 to "Ton message plaît ! | Ton message a reçu 3 j'aime",
            2 to "Jeux | Bob: On joue ?",
            0 to "Drasalin | Nouvelle version"), shown())
    }

    @Test
    fun nothingShowsForTheConversationOnScreenOrAnotherReceiverButAnInviteDoes() {
        launch()
        // With c1 open, its activity and quote pushes are expected to be held back, as are a push
        // for someone else and a c2 topic message written by this user. Only the invite should
        // show.
        openChannel()
        channelPush("channel_activity")
        channelPush("channel_quoted", mapOf("messageId" to "m1", "messageText" to "@Moi regarde"))
        channelPush("channel_activity", receiver = "someone-else")
        receive(mapOf("channelId" to "c2", "channelName" to "Jeux", "authorId" to uid(), "author" to "Moi", "text" to "Salut"),
            from = "/topics/channelMessages_c2")
        channelPush("channel_invite")
        assertEquals(setOf(3 to "Salon | Tu as été invité à rejoindre cette chatroom"), shown())

        val args = Bundle()
        args.putSerializable(MessagingController.KEY_CONTEXT, MessagingContext.Chat("bob-me", "bob"))
        // Once a private chat with bob is on top, bob's private message is held back. c1 is no
        // longer the conversation on screen, so its activity push now shows.
        router.pushController(RouterTransaction.with(MessagingController(args)))
        idle()
        receive(mapOf("receiverId" to uid(), "type" to "private_message", "title" to "Bob", "text" to "Coucou", "userId" to "bob"))
        channelPush("channel_activity")
        assertEquals(setOf(3 to "Salon | Tu as été invité à rejoindre cette chatroom", 2 to "Salon | Nouveaux messages"), shown())
    }

    /** A tap sends the notification's PendingIntent; the running MainActivity gets it as a new intent. */
    private fun tap(band: Int) {
        // Uses the first active notification whose id falls in the requested band.
        val notification = manager.activeNotifications.first { it.id / DrasalinFirebaseMessagingService.MAX_ID_OFFSET == band }
        // Robolectric records the activity start caused by the PendingIntent, and that intent must
        // target the running MainActivity.
        notification.notification.contentIntent.send()
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(activity.componentName, intent.component)
        // onNewIntent is protected, so the test calls it through reflection with the recorded
        // intent.
        ReflectionHelpers.callInstanceMethod<Any>(activity, "onNewIntent", ClassParameter.from(Intent::class.java, intent))
    }

    @Test
    fun tappingANotificationOpensItsConversation() {
        launch()
        // The profile and the channel are seeded so the opened screens have names to show.
        write("users/profiles/bob", mapOf("name" to "Bob", "color" to 2))
        write("channels/all/c1", mapOf("name" to "Salon", "color" to 1, "public" to true, "creator" to "bob", "created" to 1L))
        channelPush("channel_warn", mapOf("reason" to "spam"))
        receive(mapOf("receiverId" to uid(), "type" to "private_message", "title" to "Bob", "text" to "Coucou", "userId" to "bob"))

        // Band 5, the warning, opens channel c1.
        tap(5)
        waitUntil("channel opened") { top is MessagingController && texts().contains("Salon") }
        assertEquals(MessagingContext.Channel("c1"), top.args.getSerializable(MessagingController.KEY_CONTEXT))

        tap(1)
        val me = uid()!!
        waitUntil("chat opened") { top.args.getSerializable(MessagingController.KEY_CONTEXT) is MessagingContext.Chat }
        // The chat id joins both uids in lexicographic order with "-". For example, a uid of "abc"
        // sorts before "bob" and gives "abc-bob".
        assertEquals(MessagingContext.Chat(if (me < "bob") "$me-bob" else "bob-$me", "bob"), top.args.getSerializable(MessagingController.KEY_CONTEXT))
        waitUntil("chat with Bob") { texts().contains("C'est le début de ta conversation privée.") }
    }
}
