/*
 * Kinds of change reported with incoming data, plus CANCELLED.
 */
package com.drasalin.castrapp.domain.model

enum class IncomingType {
    ADDED, CHANGED, REMOVED, MOVED, CANCELLED
}
