/*
 * Declares DrasalinRoundButton as an empty class with no members.
 */
package com.drasalin.castrapp.ui.components.buttons

class DrasalinRoundButton {
}
