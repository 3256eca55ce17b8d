/*
 * Builds slash-separated path strings for a hierarchical database, grouped in nested objects by
 * top-level node. Each group keeps a private prefix and derives its public paths by appending a
 * segment, so changing a prefix moves every path under it. Nested objects reach the outer group's
 * private intermediate path by qualifying it with the outer object's name, which Kotlin allows
 * because nested objects can see private members of the enclosing object. Each object computes its
 * values when it is first accessed.
 */
package com.drasalin.castrapp.data

object DbRefs {
    object APP {
        private val prefix = "app"
        private val info = "$prefix/info"

        object INFO {
            /**
             * Resolves to "app/info/minVersionCode"; reading it first initializes APP.
             */
            val minVersionCode = APP.info + "/minVersionCode"
        }
    }

    object CHANNELS {
        private val prefix = "channels"
        val ALL = "$prefix/all"
        val BANS = "$prefix/bans"
        val INVITES = "$prefix/invites"
        val MEMBERS = "$prefix/members"
        val MESSAGES = "$prefix/messages"
        val NAMES = "$prefix/names"
        val PUBLIC = "$prefix/public"
        val PUBLIC_POPULAR = "$prefix/publicPopular"
        val PUBLIC_RECENT = "$prefix/publicRecent"
        val ROLES = "$prefix/roles"
        val RULES = "$prefix/rules"
        val SETTINGS = "$prefix/settings"
        val STATS = "$prefix/stats"
        /**
         * The stored segment is the lowercase "statsmembers", so any key written elsewhere must
         * match this exact spelling.
         */
        val STATS_MEMBERS = "$prefix/statsmembers"
        val WARNS = "$prefix/warns"
    }

    object CHATROOMS {
        private val prefix = "chatrooms"
        private val geohash = "$prefix/geohash"

        object GEOHASH {
            /**
             * For example, this is "chatrooms/geohash/archive".
             */
            val ARCHIVE = CHATROOMS.geohash + "/archive"
            val AVAILABLE = CHATROOMS.geohash + "/available"
            val FULL = CHATROOMS.geohash + "/full"
        }

        val ALL = "$prefix/all"
        val MEMBERS = "$prefix/members"
        val MESSAGES = "$prefix/messages"
    }

    object CHATS {
        private val prefix = "chats"
        val ALL = "$prefix/all"
        val MEMBERS = "$prefix/members"
        val MESSAGES = "$prefix/messages"
    }

    object MAGICWORDS {
        private val prefix = "magicwords"
        private val jokes = "$prefix/jokes"

        object JOKES {
            val COUNT = MAGICWORDS.jokes + "/count"
            val LIST = MAGICWORDS.jokes + "/list"
        }

        /**
         * It does not matter that this is declared after JOKES, because reading QUOTES.COUNT
         * initializes all of MAGICWORDS first.
         */
        private val quotes = "$prefix/quotes"

        object QUOTES {
            val COUNT = MAGICWORDS.quotes + "/count"
            val LIST = MAGICWORDS.quotes + "/list"
        }
    }

    object NEWS {
        private val prefix = "news"
        val ALL = "$prefix/all"
    }

    object QUEUES {
        private val prefix = "queues"
        private val tasks = "$prefix/tasks"

        /**
         * Each constant names one queue node under "queues/tasks".
         */
        object TASKS {
            val CHANNEL_BAN = QUEUES.tasks + "/channelBan"
            val CHANNEL_CREATE = QUEUES.tasks + "/channelCreate"
            val CHANNEL_DELETE = QUEUES.tasks + "/channelDelete"
            val CHANNEL_INVITE = QUEUES.tasks + "/channelInvite"
            val CHANNEL_SET_ROLE = QUEUES.tasks + "/channelSetRole"
            val CHANNEL_WARN = QUEUES.tasks + "/channelWarn"
            val INVITATION_REGISTER = QUEUES.tasks + "/invitationRegister"
            val INVITATION_ACCEPT = QUEUES.tasks + "/invitationAccept"
            /**
             * The constant name and its segment are ordered differently; the value is
             * "queues/tasks/messageRemove".
             */
            val REMOVE_MESSAGE = QUEUES.tasks + "/messageRemove"
            val SEND_LOVE = QUEUES.tasks + "/sendLove"
            val SEND_MSG = QUEUES.tasks + "/sendMsg"
        }
    }

    object USERS {
        private val prefix = "users"
        val BLACKLISTS = "$prefix/blacklists"
        /**
         * This is "users/channels", a separate node from the top-level CHANNELS group at
         * "channels".
         */
        val CHANNELS = "$prefix/channels"
        val CHATS = "$prefix/chats"
        val DEVICES = "$prefix/devices"
        val FEED = "$prefix/feed"
        val FEED_CHATS = "$prefix/feedChats"
        val FEED_FAVORITES = "$prefix/feedFavorites"
        val NEWS = "$prefix/news"
        val NOTIFICATIONS = "$prefix/notifications"
        val PROFILES = "$prefix/profiles"
        val STATS = "$prefix/stats"
        val STATUS = "$prefix/status"
        val TOKENS = "$prefix/tokens"
        val USERNAMES = "$prefix/usernames"
        private val settings = "$prefix/settings"

        /**
         * For example, GENERALS is "users/settings/generals".
         */
        object SETTINGS {
            val GENERALS = USERS.settings + "/generals"
            val NOTIFICATIONS = USERS.settings + "/notifications"
            val REGISTERED_TOPICS = USERS.settings + "/registeredTopics"
        }
    }
}
