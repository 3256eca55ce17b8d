/*
 * Defines the closed set of search actions, so a `when` over them can be exhaustive; result
 * actions carry a total or page number with their channels.
 */
package com.drasalin.castrapp.ui.containers.search

import com.drasalin.castrapp.domain.model.channel.Channel

sealed class SearchAction {
  object Reset : SearchAction()

  data class Search(val query: String) : SearchAction()

  data class SetResults(val total: Int, val channels: List<Channel>) : SearchAction()

  object FetchPage : SearchAction()

  data class UpdateResults(val page: Int, val channels: List<Channel>) : SearchAction()
}
