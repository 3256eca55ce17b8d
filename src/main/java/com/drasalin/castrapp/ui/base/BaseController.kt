/*
 * Base screen controller that reports the soft keyboard as hidden each time a view is bound and,
 * until that view is destroyed, routes connection-state emissions to the onConnect and
 * onDisconnect hooks. It also exposes the host activity's toolbar to subclasses.
 */
package com.drasalin.castrapp.ui.base

import android.os.Bundle
import android.view.View

import com.drasalin.castrapp.ToolbarProvider
import com.drasalin.castrapp.commons.relays.SoftKeyboardVisibilityRelay
import com.drasalin.castrapp.data.connection.FirebaseConnectionStateApi
import com.drasalin.castrapp.ui.components.toolbar.DrasalinToolbar

import io.reactivex.disposables.Disposable

abstract class BaseController : RefWatchingController {

  private var mConnectivityDisposable: Disposable? = null

  constructor() : super()

  constructor(args: Bundle?) : super(args)

  override fun onBindView(view: View) {
    super.onBindView(view)
    SoftKeyboardVisibilityRelay.get().send(false)
    // Subclasses that override onBindView must call super, or no connection hooks will run.
    mConnectivityDisposable = FirebaseConnectionStateApi.getConnectionState().subscribe {
      if(it) onConnect() else onDisconnect()
    }
  }

  override fun onAttach(view: View) {
    super.onAttach(view)
  }

  override fun onDestroyView(view: View) {
    // Disposed before super, so no hook runs once the view is gone.
    mConnectivityDisposable?.dispose()
    mConnectivityDisposable = null
    super.onDestroyView(view)
  }

  open fun onConnect() {}
  open fun onDisconnect() {}

  /**
   * Throws if the activity is null or does not implement ToolbarProvider.
   */
  protected val drasalinToolbar : DrasalinToolbar
    get() = (activity as ToolbarProvider).toolbar
}
