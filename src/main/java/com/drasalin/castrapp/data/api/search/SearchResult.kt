package com.drasalin.castrapp.data.api.search

/**
 * Generic class to hold response of a paginated search request
 */
data class SearchResult<out T>(
    val page: Int = 1,
    val size: Int = 10,
    val total: Int = 0,
    val results: List<T> = arrayListOf()
)
