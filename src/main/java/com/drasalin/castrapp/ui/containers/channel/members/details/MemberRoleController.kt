/*
 * Declares an empty class with no members, state or behavior.
 */
package com.drasalin.castrapp.ui.containers.channel.members.details

class MemberRoleController
