/*
 * Declares an empty singleton object with no members.
 */
package com.drasalin.castrapp.domain.messaging

object MagicWordsInteractor {

}
