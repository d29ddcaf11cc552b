package com.renvorio.deneigepro

import android.content.Context
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * File d'attente des passages enregistrés sans connexion.
 *
 * Chaque envoi porte une clé UUID transmise au serveur avec la requête.
 *
 * Stockage : métadonnées en SharedPreferences, photos en fichiers .jpg
 * dans filesDir/attente. Ajouts et envois passent sous Mutex.
 */
object FileAttente {

    data class Envoi(
        val cle: String,
        val type: String,
        val pointId: Int,
        val nom: String,
        val quand: String,
        val note: String,
        val raison: String?,
        val photo: String?,
    ) {
        fun json() = JSONObject()
            .put("cle", cle)
            .put("type", type)
            .put("point_id", pointId)
            .put("nom", nom)
            .put("quand", quand)
            .put("note", note)
            .put("raison", raison ?: JSONObject.NULL)
            .put("photo", photo ?: JSONObject.NULL)

        companion object {
            // Missing fields become "" or 0 instead of throwing.
            fun depuis(o: JSONObject) = Envoi(
                o.optString("cle"),
                o.optString("type"),
                o.optInt("point_id"),
                o.optString("nom"),
                o.optString("quand"),
                o.optString("note"),
                o.chaine("raison"),
                o.chaine("photo"),
            )
        }
    }

    /** Nombre de passages en attente. */
    val enAttente = MutableStateFlow(0)

    /** Sérialise les ajouts et les envois. */
    private val verrou = Mutex()

    fun nouvelleCle(): String = UUID.randomUUID().toString()
    /**
     * ISO-8601 timestamp in UTC.
     */
    fun maintenant(): String = Instant.now().toString()

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences("attente", Context.MODE_PRIVATE)

    private fun dossier(ctx: Context): File =
        File(ctx.applicationContext.filesDir, "attente").also { it.mkdirs() }

    /** Lecture brute (sans verrou). */
    fun liste(ctx: Context): List<Envoi> {
        // An unreadable list is treated as empty, and the next write overwrites it.
        val arr = try {
            JSONArray(prefs(ctx).getString("envois", "[]"))
        } catch (e: Exception) {
            JSONArray() // contenu illisible : on repart à vide
        }
        // Items that are not JSON objects are skipped.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(Envoi::depuis) }
    }

    private fun ecrire(ctx: Context, envois: List<Envoi>) {
        prefs(ctx).edit()
            .putString("envois", JSONArray(envois.map(Envoi::json)).toString())
            .commit() // commit : écriture synchrone
        enAttente.value = envois.size
    }

    /** Rafraîchit le compteur affiché. */
    fun rafraichir(ctx: Context) {
        enAttente.value = liste(ctx).size
    }

    /** Mise en file d'un envoi. La photo (si présente) est écrite sur
     *  disque avant la métadonnée. Une entrée portant déjà la même clé
     *  est remplacée. */
    suspend fun ajouter(ctx: Context, e: Envoi, photoJpeg: ByteArray?) = verrou.withLock {
        var chemin: String? = null
        if (photoJpeg != null) {
            // The file is named by key, so re-adding the same key overwrites the same photo.
            val fichier = File(dossier(ctx), "${e.cle}.jpg")
            fichier.writeBytes(photoJpeg)
            chemin = fichier.path
        }
        // Retire l'éventuelle entrée de même clé avant d'ajouter la nouvelle.
        val actuelle = liste(ctx).filterNot { it.cle == e.cle }
        // The replacement is appended, so a re-added entry moves to the end of the sending order.
        ecrire(ctx, actuelle + e.copy(photo = chemin))
    }

    /** Efface la file et ses photos. */
    fun effacer(ctx: Context) {
        dossier(ctx).listFiles()?.forEach { it.delete() }
        ecrire(ctx, emptyList())
    }

    /** Envoie les passages un à un, dans l'ordre.
     *  - succès : retiré de la file ;
     *  - refus (code < 500, hors réseau et session) : retiré aussi,
     *    rapporté dans les échecs ;
     *  - hors-ligne / session expirée / 5xx : on s'arrête, le reste
     *    attendra.
     *  Renvoie (nombre enregistrés, échecs définitifs). */
    suspend fun envoyer(ctx: Context): Pair<Int, List<String>> = verrou.withLock {
        val api = Api(ctx)
        var file = liste(ctx)
        var ok = 0
        val echecs = mutableListOf<String>()
        while (file.isNotEmpty()) {
            val courant = file.first()
            // A missing photo file sends no photo rather than failing the entry.
            val photo = courant.photo?.let(::File)?.takeIf(File::exists)?.readBytes()
            try {
                if (courant.type == "signaler")
                    // A report without a reason is sent as "autre".
                    api.signaler(courant.pointId, courant.raison ?: "autre",
                        courant.note, photo, courant.quand, courant.cle)
                else
                    api.marquerFait(courant.pointId, courant.note, photo, courant.quand, courant.cle)
                ok++
            } catch (e: ApiException) {
                when {
                    // The current entry stays at the head of the queue, unsaved and with its photo
                    // kept, so the next call retries it first.
                    e.reseau || e.sessionExpiree || e.code >= 500 -> break // on réessaiera plus tard
                    else -> echecs += "${courant.nom} : ${e.message}"
                }
            }
            // Reached after a success or a definitive refusal. Either way the entry leaves the
            // queue and its photo file goes with it.
            courant.photo?.let { File(it).delete() }
            // Relue : la file a pu être effacée pendant l'envoi, elle ne revient pas.
            file = liste(ctx).filterNot { it.cle == courant.cle }
            // Saving after every entry means an interruption resumes from the next unsent entry
            // instead of resending earlier ones.
            ecrire(ctx, file) // progression sauvée à chaque passage
        }
        ok to echecs
    }
}
