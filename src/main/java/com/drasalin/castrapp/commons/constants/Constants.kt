/*
 * Fixed values shared across the app, grouped in nested objects: length limits for channels,
 * messages and users, page sizes for paged lists, notification key and type strings, and the
 * preference file and key names.
 */
package com.drasalin.castrapp.commons.constants

object Constants {
    val CASTRBOT_ID = "castrbot"

    object Channel {
        val NAME_MAX_LENGTH = 40
        val DESC_MAX_LENGTH = 250

        object Members {
            val PAGE_SIZE = 10
        }
    }

    object Discovery {
        val PAGE_SIZE = 20
    }

    object Feed {
        val PAGE_SIZE = 10
    }

    object Firebase {
        val MESSAGES_PAGE_SIZE = 20
    }

    object Message {
        val MAX_LENGTH = 1009
    }

    object Notification {
        val KEY_TYPE = "Notification.key.type"
        val KEY_MESSAGE_BODY = "Notification.key.message_body"
        val KEY_MESSAGE_EMITTER = "Notification.key.message_emitter"
        val KEY_CHANNEL_ID = "Notification.key.channel_id"
        val KEY_MESSAGE_ID = "Notification.key.message_id"

        val TYPE_PRIVATE_MESSAGE = "Notification.type.private_message"
        val TYPE_CHANNEL_ACTIVITY = "Notification.type.channel_activity"
        val TYPE_CHANNEL_INVITE = "Notification.type.channel_invite"
        val TYPE_CHANNEL_QUOTED = "Notification.type.channel_quoted"
        val TYPE_CHANNEL_WARN = "Notification.type.channel_warn"
        val TYPE_CHANNEL_BAN = "Notification.type.channel_ban"
        val TYPE_MESSAGE_LOVED = "Notification.type.message_love"
    }

    /**
     * FILE names the preferences file and the other values are keys inside it, so renaming a key
     * leaves any value already stored under the old name unread.
     */
    object Prefs {
        val FILE = "com.drasalin.castrapp.drasalin_prefs"
        val APP_LAUNCH_COUNT = "drasalin_app_launch_count"
        val FIRST_LAUNCH_TIME = "drasalin_first_launch_date"
        val SHOULD_ASK_FOR_RATING = "drasalin_should_ask_for_rating"
        val SHOULD_ASK_FOR_REGISTER = "drasalin_should_ask_for_register"
        val TUTORIAL_SEEN = "drasalin_tutorial_seen"
        val AROUND_ME_DESCRIPTION_ACK = "drasalin_around_me_description_ack"
    }

    object User {
        val NAME_MAX_LENGTH = 50
        val PASSWORD_MAX_LENGTH = 100
        val PASSWORD_MIN_LENGTH = 6
        /**
         * In source, "\\w+" becomes the regex \w+, one or more letters, digits or underscores;
         * used as a full match, "john_doe1" passes and "john.doe" fails.
         */
        val USERNAME_REGEX_PATTERN = "\\w+"
    }
}
