/*
 * Shows magic words in a vertical list built from the bottom up and exposes the adapter's two
 * click relays as observables. Callers push items with setMagicWords and subscribe to the click
 * streams.
 */
package com.drasalin.castrapp.ui.components.input

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet

import com.drasalin.castrapp.domain.model.message.MagicWord

import io.reactivex.BackpressureStrategy
import io.reactivex.Observable

class MagicWordListView(context: Context?, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    private val mLayoutManager = LinearLayoutManager(context)
    private val mAdapter = MagicWordListAdapter()

    init {
        // With a reversed layout, the first item in the list sits at the bottom.
        mLayoutManager.reverseLayout = true
        layoutManager = mLayoutManager
        adapter = mAdapter
    }

    fun setMagicWords(mws: List<MagicWord>) {
        mAdapter.mValues = mws
        // The whole list is swapped, so every row is rebound.
        mAdapter.notifyDataSetChanged()
    }

    /**
     * PublishRelay replays nothing, so subscribers receive only taps made after they subscribe.
     */
    fun getMagicWordsClicks(): Observable<MagicWord> = mAdapter.mMagicWordsClicksRelay
            .toFlowable(BackpressureStrategy.LATEST)
            .toObservable()

    fun getMagicWordsAtClicks(): Observable<MagicWord.At> = mAdapter.mMagicWordsAtClicksRelay
            .toFlowable(BackpressureStrategy.LATEST)
            .toObservable()
}
