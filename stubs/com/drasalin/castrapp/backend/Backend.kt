// Stand-in for the app's backend (server-side queue workers and REST API), which can't be had here:
// its entry point. Backend.start() starts the REST server once per JVM (class loader), points the
// app at it (System property "drasalin.api", read by DrasalinEnv.api), attaches the task workers to
// the database stand-in and seeds the data no client writes (magic-word jokes and quotes).
package com.drasalin.castrapp.backend

import com.google.firebase.database.FirebaseDatabase
import java.util.UUID

object Backend {
    private var api: String? = null
    private var workers: List<Watcher> = emptyList()
    /** Written to backend/attached when the workers attach; gone after FirebaseDatabase.resetForTests(). */
    private var mark: String? = null

    /**
     * Idempotent. Call it after the Application exists (the database stand-in refuses
     * setPersistenceEnabled once used), before the app's first REST call, and again after each
     * FirebaseDatabase.resetForTests(): the reset drops the workers' listeners and the seed, and
     * this call puts them back. Returns the API's base URL.
     */
    @JvmStatic
    @Synchronized
    fun start(): String {
        val url = api ?: RestApi.start().also {
            System.setProperty("drasalin.api", it)
            api = it
        }
        if (mark == null || FirebaseDatabase.readNow("backend/attached") != mark) {
            workers.forEach { it.detach() }
            seed()
            mark = UUID.randomUUID().toString()
            FirebaseDatabase.getInstance().getReference("backend/attached").setValue(mark)
            workers = Tasks.workers()
            workers.forEach { it.attach() }
        }
        return url
    }

    /** magicwords/jokes|quotes {count, list/{n}}, unless present. */
    private fun seed() {
        val u = HashMap<String, Any?>()
        if (!Db.exists("magicwords/jokes/count")) {
            u["magicwords/jokes"] = mapOf("count" to JOKES.size, "list" to JOKES.map { mapOf("content" to it) })
        }
        if (!Db.exists("magicwords/quotes/count")) {
            u["magicwords/quotes"] = mapOf("count" to QUOTES.size,
                "list" to QUOTES.map { (author, content) -> mapOf("author" to author, "content" to content) })
        }
        Db.write(u)
    }

    private val JOKES = listOf(
        "Pourquoi les plongeurs plongent-ils toujours en arrière ? Parce que sinon ils tombent dans le bateau.",
        "Que dit une imprimante dans l'eau ? J'ai papier !",
        "Quel est le comble pour un électricien ? De ne pas être au courant.",
        "Pourquoi les poissons vivent-ils dans l'eau salée ? Parce que le poivre les fait éternuer.",
        "Que fait une fraise sur un cheval ? Tagada tagada !"
    )

    private val QUOTES = listOf(
        "Voltaire" to "Il faut cultiver notre jardin.",
        "Blaise Pascal" to "Le cœur a ses raisons que la raison ne connaît point.",
        "Antoine de Saint-Exupéry" to "On ne voit bien qu'avec le cœur. L'essentiel est invisible pour les yeux.",
        "René Descartes" to "Je pense, donc je suis.",
        "Victor Hugo" to "La musique exprime ce qui ne peut être dit et sur quoi il est impossible de rester silencieux."
    )
}
