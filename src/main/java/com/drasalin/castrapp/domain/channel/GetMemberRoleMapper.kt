/*
 * Turns a stored role string into a Role by delegating entirely to Role.parseRole.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.domain.model.channel.Role
import io.reactivex.functions.Function

internal object GetMemberRoleMapper : Function<String, Role> {
    override fun apply(role: String): Role = Role.parseRole(
        role
    )
}
