/*
 * Sends RecyclerView adapter calls on to the registered DelegateAdapter objects. View types and
 * new holders come from the first delegate that matches. Bind, recycle and detach calls go to
 * every delegate, so each one also receives holders of other types.
 */
package com.drasalin.castrapp.commons.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

class AdapterDelegatesManager<T> {
    val delegates = arrayListOf<DelegateAdapter<T>>()

    fun addDelegate(delegate: DelegateAdapter<T>): AdapterDelegatesManager<T> {
        delegates.add(delegate)
        return this
    }

    fun getItemViewType(item: T): Int {
        // When several delegates accept an item, the one added first wins; if none does, first()
        // throws NoSuchElementException.
        return delegates.filter { it.isForViewType(item) }.first().viewType
    }

    fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return delegates.filter { it.viewType == viewType }.first().onCreateViewHolder(parent)
    }

    fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: T, prevItem: T?) {
        delegates.forEach {
            it.onBindViewHolder(holder, item, prevItem)
        }
    }

    fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        delegates.forEach {
            it.onViewRecycled(holder)
        }
    }

    fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        delegates.forEach {
            it.onViewDetachedFromWindow(holder)
        }
    }
}
