package com.drasalin.castrapp.ui.components.cards

/**
 * Loader states for DrasalinTextInputCard. CheckError carries an Int error.
 */
sealed class DrasalinTextInputViewState {

    object Ok : DrasalinTextInputViewState()

    object Checking : DrasalinTextInputViewState()

    data class CheckError(val error: Int) : DrasalinTextInputViewState()

}
