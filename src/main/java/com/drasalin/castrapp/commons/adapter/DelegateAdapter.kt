/*
 * Base for one RecyclerView row type: a subclass claims items through isForViewType, creates
 * holders for its viewType and binds each item together with the previous one.
 */
package com.drasalin.castrapp.commons.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

abstract class DelegateAdapter<in T>(val viewType: Int) {
    abstract fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: T, prevItem: T?)
    abstract fun isForViewType(item: T): Boolean
    open fun onViewRecycled(holder: RecyclerView.ViewHolder) {}
    open fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {}
    abstract fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder
}
