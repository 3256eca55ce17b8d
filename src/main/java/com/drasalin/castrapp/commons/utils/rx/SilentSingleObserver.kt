/*
 * Subscribes to a Single while ignoring its result and any error, and disposes the stored
 * subscription once either terminal event arrives.
 */
package com.drasalin.castrapp.commons.utils.rx

import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

class SilentSingleObserver<T> : SingleObserver<T> {
  private var disposable: Disposable? = null

  override fun onSubscribe(d: Disposable?) { disposable = d }

  override fun onSuccess(t: T) {
    disposable?.dispose()
    disposable = null
  }

  override fun onError(e: Throwable?) {
    disposable?.dispose()
    disposable = null
  }

}
