/*
 * Hands each controller to the application's refWatcher once it is both destroyed and has finished
 * an exit change, whichever of the two comes last. Nothing is watched while refWatcher is null.
 */
package com.drasalin.castrapp.ui.base

import android.os.Bundle

import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType
import com.drasalin.castrapp.DrasalinApplication

abstract class RefWatchingController : ViewBindingController {

  private var hasExited: Boolean = false

  constructor() : super()

  constructor(args: Bundle?) : super(args)

  override fun onDestroy() {
    super.onDestroy()

    // only watch when the screen is being destroyed after exiting
    if (hasExited) DrasalinApplication.refWatcher?.watch(this)
  }

  override fun onChangeEnded(changeHandler: ControllerChangeHandler, changeType: ControllerChangeType) {
    super.onChangeEnded(changeHandler, changeType)
    // Records the direction of the last completed change, so a destroy that arrives later knows
    // whether to watch.
    hasExited = !changeType.isEnter

    if (isDestroyed) DrasalinApplication.refWatcher?.watch(this)
  }

}
