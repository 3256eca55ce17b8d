package com.drasalin.castrapp

import com.drasalin.castrapp.ui.components.toolbar.DrasalinToolbar

/**
 * Interface to provide a Toolbar
 */
interface ToolbarProvider {
    /**
     * Non-null, so every implementer must supply a toolbar.
     */
    val toolbar: DrasalinToolbar
}
