/*
 * Shows a channel search screen with a search bar, a result count and a paged result list.
 * onBindView wires the list and binds SearchPresenter with the query from args. onDestroyView
 * unbinds the presenter and drops every view reference. searchIntent and loadMoreIntent expose
 * user input as streams. render draws a SearchViewState and keeps it as mCurrentState, which the
 * scroll listener and the load-more filter read to build and gate page requests.
 */
package com.drasalin.castrapp.ui.containers.search

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.relays.SoftKeyboardVisibilityRelay
import com.drasalin.castrapp.ui.base.BaseController
import com.drasalin.castrapp.ui.components.search.DrasalinSearchBar
import com.jakewharton.rxrelay2.PublishRelay

import kotlin.Pair

class SearchController(bundle: Bundle) : BaseController(bundle) {

  private var mSearchBar: DrasalinSearchBar? = null
  private var mSearchCount: TextView? = null
  private var mSearchResults: RecyclerView? = null
  private var mSearchResultsAdapter: SearchResultAdapter? = null
  private var mSearchResultsLayoutManager: LinearLayoutManager? = null

  /**
   * Carries (query, page) requests from the scroll listener; a PublishRelay keeps nothing, so
   * pairs sent while nothing subscribes are lost.
   */
  private var mLoadMoreRelay: PublishRelay<Pair<String, Int>> = PublishRelay.create()

  private var mCurrentState = SearchViewState()

  companion object {
    // Args key for the starting query; when it is absent, onBindView uses an empty string.
    val KEY_SEARCH_QUERY = "SearchController.KeySearchQuery"
  }

  override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
    val view = inflater.inflate(R.layout.controller_search, container, false)

    mSearchBar = view.findViewById(R.id.controller_search_bar) as DrasalinSearchBar
    mSearchCount = view.findViewById(R.id.controller_search_count) as TextView
    mSearchResults = view.findViewById(R.id.controller_search_results) as RecyclerView

    return view
  }

  override fun onBindView(view: View) {
    val initialQuery = args.getString(KEY_SEARCH_QUERY, "")

    mSearchResultsLayoutManager = LinearLayoutManager(applicationContext)
    mSearchResultsAdapter = SearchResultAdapter(router)
    mSearchResults?.addOnScrollListener(mScrollListener)
    mSearchResults?.layoutManager = mSearchResultsLayoutManager
    mSearchResults?.adapter = mSearchResultsAdapter

    SearchPresenter.bind(this, initialQuery)
    // After bind, so this reset is the change the search intent skips, not the user's first edit.
    mSearchBar?.resetState(initialQuery)
    super.onBindView(view)
  }

  override fun onAttach(view: View) {
    val title = resources?.getString(R.string.search_results_title) ?: ""

    drasalinToolbar.setTitleLayout(title, resources?.getColor(R.color.light_blue), router)
    super.onAttach(view)
  }

  override fun onDestroyView(view: View) {
    SearchPresenter.unbind()
    mSearchResults?.removeOnScrollListener(mScrollListener)
    mSearchBar = null
    mSearchCount = null

    mSearchResultsAdapter = null
    mSearchResultsLayoutManager = null
    mSearchResults = null
    super.onDestroyView(view)
  }

  /**
   * The `!!` throws outside the span from inflateView to onDestroyView, so subscribe only while
   * the view exists.
   */
  fun searchIntent() = mSearchBar!!.observeSearch()

  fun loadMoreIntent() =
    mLoadMoreRelay.filter {
      !mCurrentState.isSearching && mCurrentState.results.size < mCurrentState.total
    }

  fun render(state: SearchViewState) {
    mSearchBar?.setState(state.isSearching, state.query)
    mSearchCount?.text = state.total.toString()
    mSearchResultsAdapter?.mValues = state.results
    mSearchResultsAdapter?.mTotal = state.total
    mSearchResultsAdapter?.notifyDataSetChanged()
    // Stored after the views update, so later page requests use this state's query and lastPage.
    mCurrentState = state
  }

  private val mScrollListener = object : RecyclerView.OnScrollListener() {
    // Requests the next page once the last item is fully visible
    override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
      // With 20 items, this fires when position 19 is fully visible. It can fire on every scroll
      // step at the end and emit the same pair again, so the loadMoreIntent filter screens these.
      // A null layout manager never matches, because null differs from -1.
      if (mSearchResultsLayoutManager?.findLastCompletelyVisibleItemPosition() ==
        (mSearchResultsLayoutManager?.itemCount ?: 0) - 1
      ) {
        // With lastPage 2, this asks for page 3.
        mLoadMoreRelay.accept(Pair(mCurrentState.query, mCurrentState.lastPage + 1))
      }
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
      // Hides the soft keyboard as soon as the user starts dragging the list.
      if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
        SoftKeyboardVisibilityRelay.get().send(false)
      }
    }
  }
}
