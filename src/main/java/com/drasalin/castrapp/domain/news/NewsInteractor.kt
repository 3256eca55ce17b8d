package com.drasalin.castrapp.domain.news

import com.drasalin.castrapp.data.news.FirebaseNewsApi
import com.drasalin.castrapp.domain.model.result.Maybe
import io.reactivex.Flowable
import kotlin.Unit

object NewsInteractor {

    /**
     * A missing last-seen time goes through map as "" (RxJava 2 rejects null items) and reaches
     * watchNews as null; a Just holding a non-String value fails the cast and errors the stream.
     */
    fun updateLatestNews(userId: String): Flowable<Unit> =
            FirebaseNewsApi.getUserLastSeenNews(userId)
                    .map { maybe ->
                        when (maybe) {
                            is Maybe.Just<*> -> maybe.value as String
                            else -> ""
                        }
                    }
                    .toFlowable()
                    .flatMap { timeOnWhichWeRefresh ->
                        FirebaseNewsApi.watchNews(
                                userId,
                                timeOnWhichWeRefresh.ifEmpty { null })
                    }

}
