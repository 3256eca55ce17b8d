/*
 * An enum with no constants, so no value of it can exist.
 */
package com.drasalin.castrapp.domain.model.notification

enum class DrasalinNotifications {
}
