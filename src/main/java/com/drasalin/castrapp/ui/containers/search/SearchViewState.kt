/*
 * Holds channel search state; the defaults describe an empty, idle search starting at page 1.
 */
package com.drasalin.castrapp.ui.containers.search

import com.drasalin.castrapp.domain.model.channel.Channel

data class SearchViewState(
    val query: String = "",
    val isSearching: Boolean = false,
    val results: List<Channel> = ArrayList(),
    val total: Int = 0,
    val lastPage: Int = 1
)
