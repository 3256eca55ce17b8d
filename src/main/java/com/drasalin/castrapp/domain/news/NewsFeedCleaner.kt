/*
 * Takes the first auth user that is emitted and passes its uid, with the given news id, to the
 * news API removal call.
 */
package com.drasalin.castrapp.domain.news

import com.drasalin.castrapp.data.auth.FirebaseAuthApi
import com.drasalin.castrapp.data.news.FirebaseNewsApi
import io.reactivex.Single
import kotlin.Unit

/*
* Removes news from the current user's feed
* */
object NewsFeedCleaner {

    fun removeNewsFromFeed(newsId: String): Single<Unit> {
        // If the auth stream completes without a user, firstOrError fails the Single and no
        // removal call is made.
        return FirebaseAuthApi.currentAuthUser
                .firstOrError()
                .flatMap { currentUser ->
                    FirebaseNewsApi.removeNewsFromFeed(
                            currentUser.uid,
                            newsId
                    )
                }
    }

}
