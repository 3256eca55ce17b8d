/*
 * Names the callback type that reports bytes committed so far against the total.
 */
package com.drasalin.castrapp.commons.extensions

typealias ProgressListener = (bytesCommitted: Long, bytesTotal: Long) -> Unit
