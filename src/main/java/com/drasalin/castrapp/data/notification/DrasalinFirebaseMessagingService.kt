/*
 * Turns incoming Firebase Cloud Messaging messages into Android system notifications that open
 * MainActivity. onMessageReceived reads the data payload, checks that it is addressed to the
 * signed-in user or comes from a channel-messages topic, and passes to one send* helper per
 * message type. Each helper builds a map of string extras and an action, and may skip the
 * notification when the matching chat or channel is already on screen. The helper then passes
 * everything to sendNotification. Notification IDs come from a fixed base per type plus an offset
 * taken from two shared id lists, so later notifications for the same chat or channel replace
 * earlier ones.
 */
package com.drasalin.castrapp.data.notification

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.support.v4.app.NotificationCompat
import com.bluelinelabs.conductor.Controller
import com.drasalin.castrapp.DrasalinApplication
import com.drasalin.castrapp.MainActivity
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.constants.Constants
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.ui.containers.messaging.MessagingController
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.orhanobut.logger.Logger

/**
 * A separate notification payload on the same message is handled after the data payload, so one
 * message can post two notifications.
 */
class DrasalinFirebaseMessagingService : FirebaseMessagingService() {

    companion object {

        /**
         * The generic ID is fixed, so each generic notification replaces the one before it.
         */
        val ID_GENERIC = 0
        /**
         * The ID bases below read this value once, when the companion object is initialised.
         * Changing it later alters the modulo used for offsets but does not move the bases.
         */
        var MAX_ID_OFFSET = 10000
        /**
         * Each type owns a band of MAX_ID_OFFSET IDs starting at its base. For example, a channel
         * at list index 3 gets 20003 for activity and 30003 for an invite. Offsets stay below
         * 10000, so two bands never overlap.
         */
        var ID_PRIVATE_MESSAGE = MAX_ID_OFFSET
        var ID_CHANNEL_ACTIVITY = 2 * MAX_ID_OFFSET
        var ID_CHANNEL_INVITE = 3 * MAX_ID_OFFSET
        var ID_CHANNEL_QUOTED = 4 * MAX_ID_OFFSET
        var ID_CHANNEL_WARN = 5 * MAX_ID_OFFSET
        var ID_CHANNEL_BAN = 6 * MAX_ID_OFFSET
        var ID_MESSAGE_LOVED = 7 * MAX_ID_OFFSET

        /**
         * These values are compared with the "type" entry of the data payload. A type not listed
         * here posts nothing.
         */
        var NOTIF_INC_TYP_PRIVATE_MESSAGE = "private_message"
        var NOTIF_INC_TYP_CHANNEL_ACTIVITY = "channel_activity"
        var NOTIF_INC_TYP_CHANNEL_INVITE = "channel_invite"
        var NOTIF_INC_TYP_CHANNEL_QUOTED = "channel_quoted"
        var NOTIF_INC_TYP_CHANNEL_WARN = "channel_warn"
        var NOTIF_INC_TYP_CHANNEL_BAN = "channel_ban"
        var NOTIF_INC_TYP_MESSAGE_LOVED = "message_loved"

        /**
         * A sender starting with this prefix marks a channel-message broadcast. It is handled only
         * when receiverId does not match the current user.
         */
        var TOPIC_CHANNEL_MESSAGES = "/topics/channelMessages_"

        /**
         * Lives in the companion, so it is shared by every service instance for the life of the
         * process. Entries are only ever added. An emitter's offset is the index where it was
         * first added, so it keeps the same notification ID until the process ends.
         */
        private val chatIdList = ArrayList<String>()
        /**
         * All channel types share this list, so one channel gets the same offset in every channel
         * band.
         */
        private val channelIdList = ArrayList<String>()
    }

    /**
     * The data payload is handled first and the notification payload second. Neither branch
     * excludes the other.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        Logger.d("From: " + remoteMessage?.from)

        // Check if message contains a data payload.
        if (remoteMessage!!.data.isNotEmpty()) {

            Logger.i("Message data payload: " + remoteMessage.data)

            // The Elvis fallback gives false when the message has no sender.
            val isTopic = remoteMessage.from?.startsWith("/topics/") ?: false
            // If no user is signed in and the payload has no receiverId, both values are null.
            // They compare equal, so the typed branch is taken instead of the topic branch.
            val receiverId = remoteMessage.data["receiverId"]
            val currentUser = FirebaseAuth.getInstance().currentUser
            val currentUserId = currentUser?.uid

            if (receiverId == currentUserId) {

                // A null or unknown type matches no branch below and posts nothing.
                val type = remoteMessage.data["type"]

                if (type == NOTIF_INC_TYP_PRIVATE_MESSAGE) {
                    val text = remoteMessage.data["text"]
                    val title = remoteMessage.data["title"]
                    val emitter = remoteMessage.data["userId"]
                    // If any of the three fields is missing, the message is dropped without
                    // logging.
                    if (text != null && title != null && emitter != null) {
                        sendPrivateMessageNotification(
                            title = title,
                            text = text,
                            emitterId = emitter
                        )
                    }
                } else if (type == NOTIF_INC_TYP_CHANNEL_ACTIVITY) {
                    val channelId = remoteMessage.data["channelId"]
                    val channelName = remoteMessage.data["channelName"]
                    if (channelId != null && channelName != null) {
                        sendChannelActivityNotification(channelId = channelId, channelName = channelName)
                    }
                } else if (type == NOTIF_INC_TYP_CHANNEL_INVITE) {
                    val channelId = remoteMessage.data["channelId"]
                    val channelName = remoteMessage.data["channelName"]
                    if (channelId != null && channelName != null) {
                        sendChannelInviteNotification(channelId = channelId, channelName = channelName)
                    }
                } else if (type == NOTIF_INC_TYP_CHANNEL_QUOTED) {
                    val channelId = remoteMessage.data["channelId"]
                    val channelName = remoteMessage.data["channelName"]
                    val messageId = remoteMessage.data["messageId"]
                    val messageText = remoteMessage.data["messageText"]
                    // The fields are logged before the null check, so a message dropped for a
                    // missing field still shows here.
                    Logger.i("Received quoted notification: $channelId, $channelName, $messageId, $messageText")
                    if (channelId != null && channelName != null && messageId != null && messageText != null) {
                        sendChannelQuotedNotification(
                            channelId = channelId,
                            channelName = channelName,
                            messageId = messageId,
                            messageText = messageText
                        )
                    }
                } else if (type == NOTIF_INC_TYP_CHANNEL_WARN) {
                    val channelId = remoteMessage.data["channelId"]
                    val channelName = remoteMessage.data["channelName"]
                    // A missing reason becomes an empty string, so a warning is still posted when
                    // only the channel fields are present.
                    val reason = remoteMessage.data["reason"] ?: ""
                    if (channelId != null && channelName != null) {
                        sendChannelWarnNotification(
                            channelId = channelId,
                            channelName = channelName,
                            reason = reason
                        )
                    }
                } else if (type == NOTIF_INC_TYP_CHANNEL_BAN) {
                    val channelId = remoteMessage.data["channelId"]
                    val channelName = remoteMessage.data["channelName"]
                    val reason = remoteMessage.data["reason"] ?: ""
                    if (channelId != null && channelName != null) {
                        sendChannelBanNotification(
                            channelId = channelId,
                            channelName = channelName,
                            reason = reason
                        )
                    }
                } else if (type == NOTIF_INC_TYP_MESSAGE_LOVED) {
                    val channelId = remoteMessage.data["channelId"]
                    val messageId = remoteMessage.data["messageId"]
                    // The count stays a string and is only placed into the formatted resource
                    // text. It is never parsed.
                    val loveCount = remoteMessage.data["loveCount"]
                    if (channelId != null && messageId != null && loveCount != null) {
                        sendMessageLovedNotification(
                            channelId = channelId,
                            messageId = messageId,
                            loveCount = loveCount
                        )
                    }
                }

            } else if (isTopic && remoteMessage.from?.startsWith(TOPIC_CHANNEL_MESSAGES)!!) {
                // Unlike the typed branch, author and text fall back to empty strings here. Only
                // the channel id and name are required.
                val channelId = remoteMessage.data["channelId"]
                val channelName = remoteMessage.data["channelName"]
                val authorId = remoteMessage.data["authorId"] ?: ""
                val author = remoteMessage.data["author"] ?: ""
                val messageText = remoteMessage.data["text"] ?: ""
                // Suppresses notifications for the user's own messages. When signed out,
                // currentUserId is null and never equals the non-null authorId, so the
                // notification is shown.
                if (channelId != null && channelName != null && currentUserId != authorId) {
                    sendChannelNewMessagesNotification(
                        channelId = channelId,
                        channelName = channelName,
                        author = author,
                        text = messageText
                    )
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage?.notification != null) {

            // This block reads only the notification title and body. The data payload is not used
            // here.
            Logger.d("Message Notification Title: " + remoteMessage?.notification?.title)
            Logger.d("Message Notification Body: " + remoteMessage?.notification?.body)

            // A missing title falls back to "Drasalin" and a missing body to an empty string.
            val title = remoteMessage?.notification?.title ?: "Drasalin"
            val body = remoteMessage?.notification?.body ?: ""

            // The action is ACTION_MAIN and there are no extras, so tapping it just brings up
            // MainActivity.
            sendNotification(
                notificationId = DrasalinFirebaseMessagingService.ID_GENERIC,
                contentTitle = title,
                contentText = body,
                action = Intent.ACTION_MAIN,
                extra = null
            )
        }
    }

    /**
     * Copies only the String values from extra into the Intent. Values of any other type are
     * skipped.
     */
    private fun sendNotification(
        notificationId: Int,
        action: String,
        contentTitle: String,
        contentText: String,
        extra: HashMap<String, Any>?
    ) {
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, clearing anything above it,
        // instead of stacking a new one.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // All PendingIntents use request code 0. The per-chat or per-channel action keeps the
        // Intents distinct, because extras do not count when Intents are matched. Without it,
        // FLAG_UPDATE_CURRENT would overwrite the extras of every pending notification with the
        // latest ones.
        intent.action = action
        if (extra != null) {
            for (key in extra.keys) {
                val value = extra[key]
                if (value is String) {
                    intent.putExtra(key, value)
                }
            }
        }

        val pendingIntent = PendingIntent.getActivity(
            this,
            0 /* Request code */,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // Auto-cancel removes the notification when it is tapped.
        val notificationBuilder = NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.svg_drasalin_color)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setAutoCancel(true)
            .setColor(resources.getColor(R.color.drasalin_background))
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Calling notify with an ID that is already showing replaces that notification instead of
        // adding a new one.
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    /**
     * Posts nothing when the chat with this emitter is the screen on top. The extras are still
     * built first.
     */
    private fun sendPrivateMessageNotification(
        title: String,
        text: String,
        emitterId: String
    ) {
        val extras = HashMap<String, Any>()
        extras.put(Constants.Notification.KEY_TYPE, Constants.Notification.TYPE_PRIVATE_MESSAGE)
        extras.put(Constants.Notification.KEY_MESSAGE_EMITTER, emitterId)
        if (!isCurrentChat(emitterId)) {
            // Appending the emitter id gives each chat its own action, and so its own
            // PendingIntent.
            val action = Constants.Notification.TYPE_PRIVATE_MESSAGE + emitterId
            if (!chatIdList.contains(emitterId)) {
                chatIdList.add(emitterId)
            }
            // For example, the third distinct emitter seen has index 2 and gets ID 10002. If that
            // emitter sends again, the notification is replaced rather than stacked.
            val notifIdOffset = chatIdList.indexOf(emitterId) % MAX_ID_OFFSET
            sendNotification(
                notificationId = ID_PRIVATE_MESSAGE + notifIdOffset,
                contentTitle = title,
                contentText = text,
                action = action,
                extra = extras
            )
        }
    }

    /**
     * The body is a fixed string resource. Only the title, the channel name, varies.
     */
    private fun sendChannelActivityNotification(channelId: String, channelName: String) {
        val extras = HashMap<String, Any>()
        extras.put(Constants.Notification.KEY_TYPE, Constants.Notification.TYPE_CHANNEL_ACTIVITY)
        extras.put(Constants.Notification.KEY_CHANNEL_ID, channelId)
        if (!isCurrentChannel(channelId)) {
            val content = resources.getString(R.string.notification_channel_activity_content)
            val action = Constants.Notification.TYPE_CHANNEL_ACTIVITY + channelId
            if (!channelIdList.contains(channelId)) {
                channelIdList.add(channelId)
            }
            val notifIdOffset = channelIdList.indexOf(channelId) % MAX_ID_OFFSET
            sendNotification(
                notificationId = ID_CHANNEL_ACTIVITY + notifIdOffset,
                contentTitle = channelName,
                contentText = content,
                action = action,
                extra = extras
            )
        }
    }

    /**
     * Unlike the other channel helpers, this one never checks the open channel, so an invite is
     * posted even while that channel is on screen.
     */
    private fun sendChannelInviteNotification(channelId: String, channelName: String) {
        val extras = HashMap<String, Any>()
        extras.put(Constants.Notification.KEY_TYPE, Constants.Notification.TYPE_CHANNEL_INVITE)
        extras.put(Constants.Notification.KEY_CHANNEL_ID, channelId)
        val content = resources.getString(R.string.notification_channel_invite_content)
        val action = Constants.Notification.TYPE_CHANNEL_INVITE + channelId
        if (!channelIdList.contains(channelId)) {
            channelIdList.add(channelId)
        }
        val notifIdOffset = channelIdList.indexOf(channelId) % MAX_ID_OFFSET
        sendNotification(
            notificationId = ID_CHANNEL_INVITE + notifIdOffset,
            contentTitle = channelName,
            contentText = content,
            action = action,
            extra = extras
        )
    }

    /**
     * The message id goes into the extras. The quoted text becomes the notification body as it is.
     */
    private fun sendChannelQuotedNotification(channelId: String, channelName: String, messageId: String, messageText: String) {
        val extras = HashMap<String, Any>()
        extras.put(Constants.Notification.KEY_TYPE, Constants.Notification.TYPE_CHANNEL_QUOTED)
        extras.put(Constants.Notification.KEY_CHANNEL_ID, channelId)
        extras.put(Constants.Notification.KEY_MESSAGE_ID, messageId)
        if (!isCurrentChannel(channelId)) {
            val content = messageText
            val action = Constants.Notification.TYPE_CHANNEL_QUOTED + channelId
            if (!channelIdList.contains(channelId)) {
                channelIdList.add(channelId)
            }
            val notifIdOffset = channelIdList.indexOf(channelId) % MAX_ID_OFFSET
            sendNotification(
                notificationId = ID_CHANNEL_QUOTED + notifIdOffset,
                contentTitle = channelName,
                contentText = content,
                action = action,
                extra = extras
            )
        }
    }

    private fun sendChannelWarnNotification(channelId: String, channelName: String, reason: String) {
        val extras = HashMap<String, Any>()
        extras.put(Constants.Notification.KEY_TYPE, Constants.Notification.TYPE_CHANNEL_WARN)
        extras.put(Constants.Notification.KEY_CHANNEL_ID, channelId)
        if (!isCurrentChannel(channelId)) {
            // The string resource is used as a format, with the reason as its single argument.
            val content = resources.getString(R.string.notification_channel_warn_content).format(reason)
            val action = Constants.Notification.TYPE_CHANNEL_WARN + channelId
            if (!channelIdList.contains(channelId)) {
                channelIdList.add(channelId)
            }
            val notifIdOffset = channelIdList.indexOf(channelId) % MAX_ID_OFFSET
            sendNotification(
                notificationId = ID_CHANNEL_WARN + notifIdOffset,
                contentTitle = channelName,
                contentText = content,
                action = action,
                extra = extras
            )
        }
    }

    private fun sendChannelBanNotification(channelId: String, channelName: String, reason: String) {
        val extras = HashMap<String, Any>()
        extras.put(Constants.Notification.KEY_TYPE, Constants.Notification.TYPE_CHANNEL_BAN)
        extras.put(Constants.Notification.KEY_CHANNEL_ID, channelId)
        if (!isCurrentChannel(channelId)) {
            // This works like the warn helper but uses its own resource and the ban ID band.
            val content = resources.getString(R.string.notification_channel_ban_content).format(reason)
            val action = Constants.Notification.TYPE_CHANNEL_BAN + channelId
            if (!channelIdList.contains(channelId)) {
                channelIdList.add(channelId)
            }
            val notifIdOffset = channelIdList.indexOf(channelId) % MAX_ID_OFFSET
            sendNotification(
                notificationId = ID_CHANNEL_BAN + notifIdOffset,
                contentTitle = channelName,
                contentText = content,
                action = action,
                extra = extras
            )
        }
    }

    /**
     * The title is a fixed resource instead of a channel name. The channel name is not available,
     * because this type never reads it from the payload.
     */
    private fun sendMessageLovedNotification(channelId: String, messageId: String, loveCount: String) {
        val extras = HashMap<String, Any>()
        extras.put(Constants.Notification.KEY_TYPE, Constants.Notification.TYPE_MESSAGE_LOVED)
        extras.put(Constants.Notification.KEY_CHANNEL_ID, channelId)
        extras.put(Constants.Notification.KEY_MESSAGE_ID, messageId)
        if (!isCurrentChannel(channelId)) {
            val title = resources.getString(R.string.notification_message_loved_title)
            val content = resources.getString(R.string.notification_message_loved_content).format(loveCount)
            val action = Constants.Notification.TYPE_MESSAGE_LOVED + channelId
            if (!channelIdList.contains(channelId)) {
                channelIdList.add(channelId)
            }
            val notifIdOffset = channelIdList.indexOf(channelId) % MAX_ID_OFFSET
            sendNotification(
                notificationId = ID_MESSAGE_LOVED + notifIdOffset,
                contentTitle = title,
                contentText = content,
                action = action,
                extra = extras
            )
        }
    }

    /**
     * Reuses the activity type, action and ID band. A new-message notification and an activity
     * notification for the same channel therefore get the same ID and replace each other: with the
     * channel at index 0, both use 20000.
     */
    private fun sendChannelNewMessagesNotification(channelId: String, channelName: String, author: String, text: String) {
        val extras = HashMap<String, Any>()
        extras.put(Constants.Notification.KEY_TYPE, Constants.Notification.TYPE_CHANNEL_ACTIVITY)
        extras.put(Constants.Notification.KEY_CHANNEL_ID, channelId)
        if (!isCurrentChannel(channelId)) {
            // The body reads "author: text". With both fallbacks empty it is just ": ".
            val content = "$author: $text"
            val action = Constants.Notification.TYPE_CHANNEL_ACTIVITY + channelId
            if (!channelIdList.contains(channelId)) {
                channelIdList.add(channelId)
            }
            val notifIdOffset = channelIdList.indexOf(channelId) % MAX_ID_OFFSET
            sendNotification(
                notificationId = ID_CHANNEL_ACTIVITY + notifIdOffset,
                contentTitle = channelName,
                contentText = content,
                action = action,
                extra = extras
            )
        }
    }

    /**
     * Gives the controller on top of the app router's backstack. It is null when the router is
     * unset or the backstack is empty.
     */
    private fun getCurrentController(): Controller? {
        return DrasalinApplication.appRouter?.backstack?.lastOrNull()?.controller()
    }

    /**
     * Returns true only when the top screen is a MessagingController whose arguments hold a Chat
     * context with this emitter. Any other case gives false, including a missing or
     * non-MessagingContext argument, which the as? cast turns into null.
     */
    private fun isCurrentChat(emitterId: String): Boolean {
        val currentController = getCurrentController()
        if (currentController is MessagingController) {
            val context = currentController.args.getSerializable(MessagingController.KEY_CONTEXT) as? MessagingContext
            if (context is MessagingContext.Chat) {
                return context.with == emitterId
            }
        }
        return false
    }

    /**
     * Works like isCurrentChat but matches a Channel context by channel id. A chat screen never
     * counts as the current channel.
     */
    private fun isCurrentChannel(channelId: String): Boolean {
        val currentController = getCurrentController()
        if (currentController is MessagingController) {
            val context = currentController.args.getSerializable(MessagingController.KEY_CONTEXT) as? MessagingContext
            if (context is MessagingContext.Channel) {
                return context.channelId == channelId
            }
        }
        return false
    }
}
