/*
 * Builds deep-link strings that wrap a site path in the link domain, with the app id, a fixed amv
 * value and UTM analytics parameters. The domain depends on the build flavor. All three public
 * builders share one template and differ only in the path and the medium.
 */
package com.drasalin.castrapp.commons.utils

import com.drasalin.castrapp.BuildConfig

object DeepLinkUtil {

    fun createInviteToDrasalinLink(): String {
        val analytics = analyticsParams(
                "android_app",
                "invite",
                "drasalin_share_invite")

        return "$DEEP_LINK_DOMAIN?link=$BASE_URI&apn=$ANDROID_APP_ID&amv=14&$analytics"
    }

    fun createInviteToChannelLink(channelId: String): String {
        val analytics = analyticsParams(
                "android_app",
                "invite",
                "drasalin_share_invite")

        // For channel "abc", the inner link is BASE_URI + "/chatroom/abc", and the query ends with
        // "utm_source=android_app&utm_medium=invite&utm_campaign=drasalin_share_invite".
        return "$DEEP_LINK_DOMAIN?link=$BASE_URI/chatroom/$channelId&apn=$ANDROID_APP_ID&amv=14&$analytics"
    }

    fun createShareChannelLink(channelId: String): String {
        val analytics = analyticsParams(
                "android_app",
                "share",
                "drasalin_share_invite")

        // Same URL as the channel invite except that utm_medium is "share".
        return "$DEEP_LINK_DOMAIN?link=$BASE_URI/chatroom/$channelId&apn=$ANDROID_APP_ID&amv=14&$analytics"
    }

    private fun analyticsParams(source: String, medium: String, campaign: String): String {
        return "utm_source=$source&utm_medium=$medium&utm_campaign=$campaign"
    }

    object WEBSITE_PATHS {
        val CHATROOM = "chatroom"
    }

    /**
     * The "dev" flavor gets its own link domain, and every other flavor gets the production one.
     * Both domains end in "/", so the query follows a slash.
     */
    val DEEP_LINK_DOMAIN = if (BuildConfig.FLAVOR == "dev") {
        "https://dev-links.example/"
    } else {
        "https://links.example/"
    }

    private val BASE_URI = "https://app-site.example"

    private val ANDROID_APP_ID = BuildConfig.APPLICATION_ID
}
