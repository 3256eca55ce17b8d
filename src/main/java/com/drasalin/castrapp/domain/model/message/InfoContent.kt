/*
 * Closed, serializable set of info payloads: five data-free singletons plus two variants carrying
 * a string or a WarnDTO.
 */
package com.drasalin.castrapp.domain.model.message

import com.drasalin.castrapp.data.user.feed.WarnDTO
import java.io.Serializable

sealed class InfoContent : Serializable {
    object InfoOwnAdmin: InfoContent()
    object InfoOwnModerator: InfoContent()
    object InfoOwnRegular : InfoContent()
    object InfoOwnSpectator : InfoContent()
    object InfoOwnBan : InfoContent()
    data class InfoTime(val message: String) : InfoContent()
    /**
     * The WarnDTO() default lets InfoWarn() be built without arguments.
     */
    data class InfoWarn(val warn: WarnDTO = WarnDTO()) : InfoContent()
}
