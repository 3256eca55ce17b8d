/*
 * Fetches jokes and quotes from Firebase Realtime Database as RxJava Singles, each reading one
 * value once through a single-value listener. Callers pick a random entry in two steps:
 * getRandomJokeId or getRandomQuoteId reads the stored count and emits a random index, which is
 * then passed to getJoke or getQuote to read the entry at that index under the list path. A failed
 * count read surfaces as an error, while a failed entry read emits an empty DTO instead.
 */
package com.drasalin.castrapp.data.magicwords

import com.drasalin.castrapp.data.DbRefs
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.orhanobut.logger.Logger
import io.reactivex.Single
import java.util.Random

object FirebaseMagicWordsApi {
    fun getRandomJokeId() = Single.create<Int> { emitter ->
        val database = FirebaseDatabase.getInstance()

        val jokesCountDatabaseReference = database.getReference("/${DbRefs.MAGICWORDS.JOKES.COUNT}")
        jokesCountDatabaseReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(dbError: DatabaseError) {
                Logger.e(dbError.toException(),"DatabaseError")
                emitter.onError(dbError.toException())
            }

            override fun onDataChange(dbSnapshot: DataSnapshot) {
                // The count node must hold a number, read as Long, and be positive, because
                // Random.nextInt rejects zero; the emitted index lies in 0 until count, so a count
                // of 5 gives one of 0 to 4.
                val count = dbSnapshot.value as Long
                emitter.onSuccess(Random().nextInt(count.toInt()))
            }

        })
    }

    fun getJoke(jokeId : Int) = Single.create<JokeDTO> { emitter ->
        val database = FirebaseDatabase.getInstance()

        val jokeDatabaseReference = database.getReference("/${DbRefs.MAGICWORDS.JOKES.LIST}/${jokeId}")
        jokeDatabaseReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(dbError: DatabaseError) {
                Logger.e(dbError.toException(),"DatabaseError")
                // Cancellation is not passed on as an error: callers receive an empty JokeDTO
                // instead.
                emitter.onSuccess(JokeDTO())
            }

            override fun onDataChange(dbSnapshot: DataSnapshot) {
                // getValue maps the node's child fields onto JokeDTO, whose default parameter
                // values let Firebase construct it.
                val joke = dbSnapshot.getValue(JokeDTO::class.java)
                emitter.onSuccess(joke)
            }
        })
    }

    fun getRandomQuoteId() = Single.create<Int> { emitter ->
        val database = FirebaseDatabase.getInstance()

        val quotesCountDatabaseReference = database.getReference("/${DbRefs.MAGICWORDS.QUOTES.COUNT}")
        quotesCountDatabaseReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(dbError: DatabaseError) {
                Logger.e(dbError.toException(),"DatabaseError")
                emitter.onError(dbError.toException())
            }

            override fun onDataChange(dbSnapshot: DataSnapshot) {
                // Same count-to-index rule as for jokes: with a count of 3 the emitted id is 0, 1
                // or 2.
                val count = dbSnapshot.value as Long
                emitter.onSuccess(Random().nextInt(count.toInt()))
            }

        })
    }

    fun getQuote(quoteId : Int) = Single.create<QuoteDTO> { emitter ->
        val database = FirebaseDatabase.getInstance()

        // Reads the quote at the given index below the quotes list path.
        val jokeDatabaseReference = database.getReference("/${DbRefs.MAGICWORDS.QUOTES.LIST}/${quoteId}")
        jokeDatabaseReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(dbError: DatabaseError) {
                Logger.e(dbError.toException(),"DatabaseError")
                // As with jokes, cancellation yields an empty QuoteDTO rather than an error.
                emitter.onSuccess(QuoteDTO())
            }

            override fun onDataChange(dbSnapshot: DataSnapshot) {
                val quote = dbSnapshot.getValue(QuoteDTO::class.java)
                emitter.onSuccess(quote)
            }
        })
    }
}
