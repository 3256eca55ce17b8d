/*
 * Toolbar state that is also a MessagingPartial; all three fields have defaults.
 */
package com.drasalin.castrapp.ui.containers.messaging

data class MessagingToolbarViewState(
    val name: String? = null,
    val color: Int? = null,
    val isChatroom: Boolean = false
): MessagingPartial
