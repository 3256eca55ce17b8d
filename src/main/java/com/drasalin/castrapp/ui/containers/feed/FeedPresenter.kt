/*
 * Singleton holding one disposable; unbind disposes and clears it, while bind only resets it to
 * null.
 */
package com.drasalin.castrapp.ui.containers.feed

import io.reactivex.disposables.Disposable

object FeedPresenter {

    private var mDisposable: Disposable? = null

    fun bind(view: FeedController) {
        mDisposable = null
    }

    fun unbind() {
        mDisposable?.dispose()
        mDisposable = null
    }
}
