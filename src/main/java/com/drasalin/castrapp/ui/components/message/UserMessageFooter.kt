/*
 * Declares an empty footer class with no members or behavior.
 */
package com.drasalin.castrapp.ui.components.message

class UserMessageFooter
