/*
 * Wraps the JSON calls to the snow-removal server and turns the results into model objects. Every
 * JSON request goes through the private appel on Dispatchers.IO. It reads the base URL and bearer
 * token from Session, sends an optional JSON body and returns the parsed object. HTTP errors,
 * network failures and unparsable replies all become ApiException with a French message. The
 * public methods build paths and query strings, then pass the reply to the depuis or liste
 * factories. Some of them also write to the session: the full point list with its timestamp, the
 * role taken from peut_modifier, and the count of remaining requests.
 */
package com.renvorio.deneigepro

import android.content.Context
import android.os.Build
import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Client HTTP de l'API Deneige Pro : HttpURLConnection + JSON dans un thread d'E/S via les coroutines.
 */
class Api(context: Context) {

    /**
     * Holds the state shared by every call: server base URL, token and the cached values written
     * below.
     */
    private val session = Session(context)

    /** Appel générique. Lève ApiException avec le message fr lisible en cas d'échec. */
    private suspend fun appel(
        methode: String,
        chemin: String,
        corps: JSONObject? = null,
        authentifie: Boolean = true,
        delaiLecture: Int? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        // The token is read once, so the check below and the Authorization header use the same
        // value.
        val jeton = session.jeton
        // An authenticated call without a token fails before any network access, with code 401.
        if (authentifie && jeton.isNullOrEmpty()) {
            throw ApiException(401, "Session expirée. Veuillez vous reconnecter.")
        }
        // A malformed base URL, or a connection that is not an HttpURLConnection, is reported with
        // code 0, like a network failure.
        val cx = try {
            (URL(session.serveur + chemin).openConnection() as HttpURLConnection)
        } catch (e: Exception) {
            throw ApiException(0, "Adresse du serveur invalide : " + (e.message ?: e.javaClass.simpleName))
        }
        try {
            cx.requestMethod = methode
            cx.connectTimeout = 15000
            // The default is 20 s; marquerFait and signaler pass 60000 when a photo is attached,
            // and dictee passes 45000.
            cx.readTimeout = delaiLecture ?: 20000      // délai plus long pour les envois de photo et la dictée
            cx.useCaches = false
            cx.setRequestProperty("Accept", "application/json")
            if (authentifie) cx.setRequestProperty("Authorization", "Bearer " + jeton)
            // A body is sent only when corps is non-null; deconnexion and terminerTournee pass an
            // empty object, so "{}" is still posted.
            if (corps != null) {
                cx.doOutput = true
                cx.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                cx.outputStream.use { it.write(corps.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode performs the request; statuses of 400 and up must be read from
            // errorStream, which can be null, so the text falls back to "".
            val statut = cx.responseCode
            val flux = if (statut >= 400) cx.errorStream else cx.inputStream
            val texte = flux?.bufferedReader()?.use { it.readText() } ?: ""
            // A blank body gives an empty object, so a success with no content still returns.
            // Non-JSON text gives null: a success then fails with "Réponse inattendue", and an
            // error falls back to the generic messages.
            val json = if (texte.isBlank()) JSONObject()
                       else try { JSONObject(texte) } catch (_: JSONException) { null }
            // Message priority is the server's erreur value from chaine, then the session message
            // for 401, then the status text; for example, a 500 with an HTML page gives "Erreur du
            // serveur (HTTP 500).".
            if (statut >= 400) {
                val msg = json?.chaine("erreur")
                    ?: if (statut == 401) "Session expirée. Veuillez vous reconnecter."
                       else "Erreur du serveur (HTTP $statut)."
                throw ApiException(statut, msg, json)
            }
            json ?: throw ApiException(statut, "Réponse inattendue du serveur (HTTP $statut).")
        } catch (e: ApiException) {
            // Rethrown unchanged so the clause below never rewraps errors raised above.
            throw e
        } catch (e: IOException) {
            // Timeouts and refused or dropped connections become code 0, which callers can tell
            // apart from HTTP statuses.
            throw ApiException(0, "Réseau indisponible : " + (e.message ?: e.javaClass.simpleName))
        } finally {
            // Runs on every path, including after a thrown ApiException.
            cx.disconnect()
        }
    }

    // --------------------------------------------------------------- authentification

    /** Connexion avec identifiant + mot de passe. Retourne le JSON de réponse. */
    suspend fun connexion(login: String, motDePasse: String): JSONObject =
        appel("POST", "/deneige/api/connexion",
              JSONObject().put("login", login).put("password", motDePasse)
                  .put("appareil", Build.MANUFACTURER + " " + Build.MODEL),
              authentifie = false)

    /** Connexion par code. Retourne le JSON de réponse. */
    suspend fun connexionCode(code: String): JSONObject =
        appel("POST", "/deneige/api/connexion/code",
              JSONObject().put("code", code)
                  .put("appareil", Build.MANUFACTURER + " " + Build.MODEL),
              authentifie = false)

    /**
     * Authenticated POST with an empty body; this method does not change the session itself.
     */
    suspend fun deconnexion(): JSONObject =
        appel("POST", "/deneige/api/deconnexion", JSONObject())

    /**
     * Returns the raw JSON of the current user without mapping it.
     */
    suspend fun moi(): JSONObject = appel("GET", "/deneige/api/moi")

    // ------------------------------------------------------------------------ tournée

    /** Tournée en cours. */
    suspend fun tournee(): Tournee =
        Tournee.depuis(appel("GET", "/deneige/api/tournee"))

    /** Démarre la tournée (`nouvelle` transmis tel quel au serveur). */
    suspend fun commencerTournee(nouvelle: Boolean): Tournee =
        Tournee.depuis(appel("POST", "/deneige/api/tournee/commencer",
                             JSONObject().put("nouvelle", nouvelle)))

    /** Termine la tournée. */
    suspend fun terminerTournee(): Tournee =
        Tournee.depuis(appel("POST", "/deneige/api/tournee/terminer",
                             JSONObject()))

    /** Envoie la position GPS. Retourne la liste des points proches. */
    suspend fun position(lat: Double, lon: Double, precision: Float?,
                         vitesse: Float?, cap: Float?): List<Point> {
        // Missing optional readings are sent as explicit JSON null, so the keys are always
        // present; Float values are widened to Double.
        val r = appel("POST", "/deneige/api/position",
            JSONObject().put("lat", lat).put("lon", lon)
                .put("precision", precision?.toDouble() ?: JSONObject.NULL)
                .put("vitesse", vitesse?.toDouble() ?: JSONObject.NULL)
                .put("cap", cap?.toDouble() ?: JSONObject.NULL))
        return Point.liste(r.optJSONArray("proches"))
    }

    /** Points à livrer. `tous=true` pour la liste complète.
     *  Quand `tous=true`, met en cache pour le hors-ligne. */
    suspend fun points(lat: Double?, lon: Double?, rayonM: Int?, tous: Boolean): List<Point> {
        // Latitude and longitude are added only as a pair. For example, lat 46.8, lon -71.2,
        // rayonM 500 and tous false give "?lat=46.8&lon=-71.2&rayon_m=500".
        val params = mutableListOf<String>()
        if (lat != null && lon != null) { params += "lat=$lat"; params += "lon=$lon" }
        rayonM?.let { params += "rayon_m=$it" }
        if (tous) params += "tous=1"
        val q = if (params.isEmpty()) "" else "?" + params.joinToString("&")
        val r = appel("GET", "/deneige/api/points$q")
        val arr = r.optJSONArray("points")
        // Only a full list that contains an array is cached, as raw JSON text plus the epoch time
        // in milliseconds; cachePoints reads both back.
        if (tous && arr != null) {
            session.cachePoints = arr.toString()
            session.cachePointsQuand = System.currentTimeMillis()
        }
        return Point.liste(arr)
    }

    /** Marque un passage livré (note, photo optionnelle, `quand` si rejouée hors-ligne,
     *  `cle` d'idempotence). Retourne les entrées non vides de la liste « notifie ». */
    suspend fun marquerFait(pointId: Int, note: String, photoJpeg: ByteArray? = null,
                            quand: String? = null, cle: String? = null): List<String> {
        val corps = JSONObject().put("note", note)
        // NO_WRAP keeps the Base64 string free of line breaks inside the JSON value.
        photoJpeg?.let { corps.put("photo", Base64.encodeToString(it, Base64.NO_WRAP)) }
        quand?.let { corps.put("quand", it) }
        cle?.let { corps.put("cle", it) }
        val r = appel("POST", "/deneige/api/points/$pointId/fait", corps,
                      delaiLecture = if (photoJpeg != null) 60000 else null)
        val arr = r.optJSONArray("notifie") ?: JSONArray()
        // Blank entries are dropped, and a missing notifie array gives an empty list.
        return (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
    }

    /** Signale un problème sur un point.
     *  `quand` si rejouée hors-ligne, `cle` d'idempotence pour le replay. */
    suspend fun signaler(pointId: Int, raison: String, note: String,
                         photoJpeg: ByteArray?, quand: String?, cle: String?): Point {
        val corps = JSONObject().put("raison", raison).put("note", note)
        photoJpeg?.let { corps.put("photo", Base64.encodeToString(it, Base64.NO_WRAP)) }
        quand?.let { corps.put("quand", it) }
        cle?.let { corps.put("cle", it) }
        val r = appel("POST", "/deneige/api/points/$pointId/signaler", corps,
                      delaiLecture = if (photoJpeg != null) 60000 else null)
        // A reply without a point object throws JSONException from getJSONObject, not
        // ApiException.
        return Point.depuis(r.getJSONObject("point"))
    }

    /** Dernière liste complète en cache (hors-ligne). null si absente ou illisible. */
    fun cachePoints(): Pair<List<Point>, Long>? {
        // Makes no network call, so it can run off the IO dispatcher; a cache that cannot be
        // parsed yields null rather than an exception.
        val brut = session.cachePoints ?: return null
        return try { Pair(Point.liste(JSONArray(brut)), session.cachePointsQuand) }
        catch (_: JSONException) { null }
    }

    // ---------------------------------------------------------------------- clients

    data class ListeClients(
        val clients: List<ClientResume>,
        val total: Int,
        val peutModifier: Boolean,       // true = propriétaire (modification autorisée)
    )

    /** Annuaire des clients (résumés).
     *  Mémorise le rôle (peut_modifier) de l'utilisateur courant. */
    suspend fun clients(q: String, filtre: String?, lat: Double?, lon: Double?): ListeClients {
        val params = mutableListOf<String>()
        /**
         * The search text is trimmed and URL-encoded, so " Côté " becomes "q=C%C3%B4t%C3%A9";
         * filtre is inserted unencoded.
         */
        if (q.isNotBlank()) params += "q=" + URLEncoder.encode(q.trim(), "UTF-8")
        if (!filtre.isNullOrBlank()) params += "filtre=$filtre"
        if (lat != null && lon != null) { params += "lat=$lat"; params += "lon=$lon" }
        val qs = if (params.isEmpty()) "" else "?" + params.joinToString("&")
        val r = appel("GET", "/deneige/api/clients$qs")
        /**
         * optBoolean yields false when the key is absent, so a missing flag stores the role
         * "employe".
         */
        val peut = r.optBoolean("peut_modifier")
        session.role = if (peut) "proprietaire" else "employe"
        return ListeClients(ClientResume.liste(r.optJSONArray("clients")), r.optInt("total"), peut)
    }

    /** Fiche complète d'un client + rôle peut_modifier. */
    suspend fun client(id: Int, lat: Double?, lon: Double?): FicheClient {
        // The coordinates are sent only when both are given; the role is refreshed from the same
        // reply below.
        val qs = if (lat != null && lon != null) "?lat=$lat&lon=$lon" else ""
        val r = appel("GET", "/deneige/api/clients/$id$qs")
        session.role = if (r.optBoolean("peut_modifier")) "proprietaire" else "employe"
        return FicheClient.depuis(r.getJSONObject("client"))
    }

    /** Crée un nouveau client. Renvoie sa fiche. */
    suspend fun nouveauClient(champs: JSONObject): FicheClient {
        // The fields are sent exactly as the caller built them; the reply must contain a client
        // object.
        val r = appel("POST", "/deneige/api/clients/nouveau", champs)
        return FicheClient.depuis(r.getJSONObject("client"))
    }

    /**
     * Same contract as nouveauClient, with the id placed in the path.
     */
    suspend fun modifierClient(id: Int, champs: JSONObject): FicheClient {
        val r = appel("POST", "/deneige/api/clients/$id/modifier", champs)
        return FicheClient.depuis(r.getJSONObject("client"))
    }

    /**
     * Like modifierClient, but returns the updated point from its point key.
     */
    suspend fun modifierPoint(pointId: Int, champs: JSONObject): Point {
        val r = appel("POST", "/deneige/api/points/$pointId/modifier", champs)
        return Point.depuis(r.getJSONObject("point"))
    }

    /** Adresse reconnue par le serveur depuis la position GPS. */
    suspend fun adresseIci(lat: Double, lon: Double): String? {
        // The result is whatever chaine yields for the adresse key.
        val r = appel("GET", "/deneige/api/adresse?lat=$lat&lon=$lon")
        return r.chaine("adresse")
    }

    /** Octets JPEG d'une photo de passage. `vignette=true` pour la vignette. */
    suspend fun photoPassage(passageId: Int, vignette: Boolean): ByteArray =
        withContext(Dispatchers.IO) {
            // Bypasses appel because the reply is binary JPEG, not JSON; vignette adds the taille
            // query parameter.
            val url = session.serveur + "/deneige/api/passages/$passageId/photo" +
                      (if (vignette) "?taille=vignette" else "")
            val cx = try { (URL(url).openConnection() as HttpURLConnection) } catch (e: Exception) {
                throw ApiException(0, "Adresse du serveur invalide : " + (e.message ?: e.javaClass.simpleName))
            }
            try {
                // Sets no Accept header and checks no token here, unlike appel; the read timeout
                // is 30 s.
                cx.connectTimeout = 15000; cx.readTimeout = 30000
                cx.setRequestProperty("Authorization", "Bearer " + session.jeton)
                val statut = cx.responseCode
                // Any status from 400 up is reported as "Photo introuvable." unless it is 401.
                if (statut >= 400) throw ApiException(statut,
                    if (statut == 401) "Session expirée." else "Photo introuvable.")
                // Reads the whole image into memory.
                cx.inputStream.use { it.readBytes() }
            } catch (e: IOException) {
                throw ApiException(0, "Réseau indisponible : " + (e.message ?: e.javaClass.simpleName))
            } finally { cx.disconnect() }
        }

    // ------------------------------------------------------------- demandes d'ajout

    suspend fun demandes(): List<Demande> {
        // Array entries that are not objects are skipped.
        val r = appel("GET", "/deneige/api/demandes")
        val arr = r.optJSONArray("demandes") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(Demande::depuis) }
    }

    /** Applique une décision à une demande. Retourne le nombre de demandes restantes
     *  (et le mémorise dans la session). */
    suspend fun deciderDemande(id: Int, decision: String): Int {
        // decision is inserted into the path as given; a missing reste reads as 0 and overwrites
        // the stored count.
        val r = appel("POST", "/deneige/api/demandes/$id/$decision", JSONObject())
        val reste = r.optInt("reste")
        session.nbDemandes = reste
        return reste
    }

    // ---------------------------------------------------------------------- dictée

    suspend fun dictee(pointId: Int, texte: String): Dictee =
        Dictee.depuis(appel("POST", "/deneige/api/points/$pointId/dictee",
            JSONObject().put("texte", texte), delaiLecture = 45000))

    // --------------------------------------------------------------------- messages

    suspend fun modeles(): List<String> {
        // Blank template strings are dropped; a missing array gives an empty list.
        val r = appel("GET", "/deneige/api/messages/modeles")
        val arr = r.optJSONArray("modeles") ?: JSONArray()
        return (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
    }

    /**
     * The channel and text are sent as given, along with the point id.
     */
    suspend fun envoyerMessage(pointId: Int, canal: String, texte: String): ResultatMessage =
        ResultatMessage.depuis(appel("POST", "/deneige/api/messages",
            JSONObject().put("point_id", pointId).put("canal", canal).put("texte", texte)))
}
