package com.drasalin.castrapp.commons.extensions

import android.app.Activity
import android.support.annotation.LayoutRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Inflate ViewGroup Extension
 */
fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View {
    // Passes this as parent so the layout's root layout params are applied; with attachToRoot
    // false the caller still adds the view.
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}

/**
 * Find View via Activity Extension
 */
private inline fun <reified T : View> Activity.find(id: Int): T {
    return findViewById<View>(id) as T
}

/**
 * Find View via View Extension
 */
private inline fun <reified T : View> View.find(id: Int): T {
    return findViewById<View>(id) as T
}
