/*
 * Marker interface with no members, so implementers provide nothing.
 */
package com.drasalin.castrapp.ui.containers.messaging

interface MessagingPartial
