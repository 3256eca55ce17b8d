/*
 * Enumerates notification setting values; DISABLED is declared first, so its ordinal is zero.
 */
package com.drasalin.castrapp.domain.model.notification

enum class DrasalinNotificationSettings {
    DISABLED,
    ALLOW_ONLINE,
    PRIVATE_MESSAGE,
    CHANNEL_INVITE,
    CHANNEL_QUOTED,
    CHANNEL_WARN,
    CHANNEL_BAN,
    MESSAGE_LOVED,
    CHANNEL_ACTIVITY
}
