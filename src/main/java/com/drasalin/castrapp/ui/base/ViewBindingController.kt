/*
 * Splits view creation into inflateView, which every subclass must supply, followed by onBindView
 * for wiring the fresh view. onCreateView is final, so that order always holds.
 */
package com.drasalin.castrapp.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bluelinelabs.conductor.Controller

abstract class ViewBindingController : Controller {

  constructor() : super()

  constructor(args: Bundle?) : super(args)

  final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
    val view = inflateView(inflater, container)
    onBindView(view)
    return view
  }

  override fun onDestroyView(view: View) {

  }

  abstract fun inflateView(inflater: LayoutInflater, container: ViewGroup): View

  open fun onBindView(view: View) {

  }
}
