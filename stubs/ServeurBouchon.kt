// Bouchon (stand-in) du serveur Déneige Pro : le vrai serveur derrière Api.kt n'est pas disponible
// ici. Petit serveur HTTP du JDK qui sert exactement les routes /deneige/api/... qu'appelle Api.kt,
// sur des données en mémoire semées à chaque démarrage, et qui fait le vrai travail (mots de
// passe vérifiés, jetons, comptes de la tournée, recherche de clients, passages, photos...).
// Seuls l'envoi des SMS et courriels (messages notés, jamais envoyés) et l'IA de la dictée (règles
// par mots-clés) sont de simples remplaçants.
//
// Seul : mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=bouchon.ServeurBouchonKt -Dexec.args=8080
package bouchon

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlin.math.cos
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class ServeurBouchon(port: Int = 0) {

    class Utilisateur(val nom: String, val courriel: String, val motDePasse: String, val role: String,
                      val code: String?, var enTournee: Boolean = false, var depuis: String? = null,
                      var lat: Double? = null, var lon: Double? = null)

    class Client(val id: Int, var nom: String, var adresse: String, var telephone: String?, var mobile: String?,
                 var courriel: String?, var note: String = "", var facturationAutre: Boolean = false,
                 var facturationNom: String = "", var facturationAdresse: String = "") {
        val smsOk get() = !mobile.isNullOrBlank()
        val courrielOk get() = !courriel.isNullOrBlank()
    }

    class Point(val id: Int, val client: Client, val nom: String, val adresse: String, var lat: Double?,
                var lon: Double?, val consignes: String? = null, var approximatif: Boolean = false,
                var fait: Boolean = false, var dernierPassage: String? = null, var signale: JSONObject? = null)

    class Passage(val id: Int, val point: Point, val date: String, val par: String, val note: String,
                  val photo: ByteArray?, val pasFait: Boolean = false, val raison: String? = null)

    class Message(val client: Client, val date: String, val canal: String, val par: String,
                  val texte: String, val etat: String)

    class Demande(val id: Int, val nom: String, val adresse: String, val par: String, val date: String)

    val proprietaire = Utilisateur("Marie Gagnon", "marie@deneige.example", "hiver2026", "proprietaire", null)
    val chauffeur = Utilisateur("Luc Tremblay", "luc@deneige.example", "neige123", "employe", "LUC7-K2QX-9F3M-ZT84")
    val utilisateurs = listOf(proprietaire, chauffeur)
    val jetons = HashMap<String, Utilisateur>()
    val clients = mutableListOf<Client>()
    val points = mutableListOf<Point>()
    val passages = mutableListOf<Passage>()
    val messages = mutableListOf<Message>()
    val demandes = mutableListOf<Demande>()
    /** Début de la tournée de l'entreprise, null avant la première. */
    var debut: String? = null
    var dictee = true
    private val cles = HashMap<String, JSONObject>()
    private var suivant = 100

    private val serveur = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val adresse: String get() = "http://127.0.0.1:${serveur.address.port}"

    init {
        semer()
        serveur.createContext("/deneige/api/") { ech ->
            val (statut, corps) = try {
                synchronized(this) { router(ech) }
            } catch (e: Refus) {
                e.statut to JSONObject().put("erreur", e.message)
            } catch (e: Exception) {
                400 to JSONObject().put("erreur", "Requête illisible : ${e.message}")
            }
            if (corps is ByteArray) repondre(ech, statut, "image/jpeg", corps)
            else repondre(ech, statut, "application/json; charset=utf-8", corps.toString().toByteArray())
        }
        serveur.start()
    }

    fun arreter() = serveur.stop(0)

    private fun semer() {
        fun client(nom: String, adresse: String, lat: Double?, lon: Double?, tel: String?, mobile: String?,
                   courriel: String?, consignes: String? = null, approximatif: Boolean = false): Client {
            val c = Client(clients.size + 1, nom, adresse, tel, mobile, courriel)
            clients += c
            points += Point(points.size + 1, c, nom, adresse, lat, lon, consignes, approximatif)
            return c
        }
        client("Famille Bouchard", "1250 rue des Érables, Québec", 46.8105, -71.2095, null, "418 555-0101",
            "bouchard@exemple.ca", "Attention au muret à gauche de l'entrée.")
        client("Sophie Côté", "88 avenue du Parc, Québec", 46.8122, -71.2150, null, "418 555-0102", null)
        client("Garage Pelletier", "400 boulevard Hamel, Québec", 46.8050, -71.2210, "418 555-0303", null,
            "garage.pelletier@exemple.ca", "Dégager aussi les portes de garage.")
        client("Jean Roy", "17 rue Saint-Louis, Québec", 46.8150, -71.2050, "418 555-0404", null, null,
            approximatif = true)
        client("Résidence Lemieux", "230 chemin Sainte-Foy, Québec", null, null, null, "418 555-0505",
            "lemieux@exemple.ca")
        val laurier = client("Condo Laurier", "2600 boulevard Laurier, Québec", 46.7780, -71.2700, "418 555-0606",
            null, "gestion@condolaurier.example")
        points += Point(points.size + 1, laurier, "Condo Laurier (arrière)", "2610 boulevard Laurier, Québec",
            46.7776, -71.2707, "Stationnement arrière, entrée par la ruelle.")
        demandes += Demande(1, "Marc Fortin", "55 avenue Cartier, Québec", chauffeur.nom, maintenant())
    }

    private class Refus(val statut: Int, message: String) : Exception(message)

    private fun repondre(ech: HttpExchange, statut: Int, type: String, octets: ByteArray) {
        ech.responseHeaders.add("Content-Type", type)
        ech.sendResponseHeaders(statut, octets.size.toLong())
        ech.responseBody.use { it.write(octets) }
    }

    private fun maintenant() = Instant.now().toString()

    private fun router(ech: HttpExchange): Pair<Int, Any> {
        val chemin = ech.requestURI.path.removePrefix("/deneige/api/").trimEnd('/').split("/")
        val q = (ech.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val texte = ech.requestBody.readBytes().toString(Charsets.UTF_8)
        val corps = if (texte.isBlank()) JSONObject() else JSONObject(texte)
        val post = ech.requestMethod == "POST"
        val route = chemin.joinToString("/") { if (it.toIntOrNull() != null) "#" else it }
        val id = chemin.firstNotNullOfOrNull { it.toIntOrNull() } ?: 0

        // Routes sans jeton.
        if (post && route == "connexion") {
            val u = utilisateurs.firstOrNull {
                it.courriel.equals(corps.optString("login").trim(), true) && it.motDePasse == corps.optString("password")
            } ?: throw Refus(401, "Courriel ou mot de passe incorrect.")
            return 200 to ouvrir(u)
        }
        if (post && route == "connexion/code") {
            val u = utilisateurs.firstOrNull { it.code != null && it.code == corps.optString("code").trim() }
                ?: throw Refus(401, "Ce code de connexion n'est plus valide.")
            return 200 to ouvrir(u)
        }

        val jeton = ech.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val u = jetons[jeton] ?: throw Refus(401, "Session expirée. Veuillez vous reconnecter.")
        val lat = q["lat"]?.toDoubleOrNull()
        val lon = q["lon"]?.toDoubleOrNull()
        fun proprietaireSeulement() { if (u.role != "proprietaire") throw Refus(403, "Réservé au propriétaire.") }
        fun point() = points.firstOrNull { it.id == id } ?: throw Refus(404, "Point introuvable.")
        fun client() = clients.firstOrNull { it.id == id } ?: throw Refus(404, "Client introuvable.")

        return 200 to when {
            post && route == "deconnexion" -> { jetons.remove(jeton); JSONObject().put("ok", true) }
            !post && route == "moi" -> JSONObject()
                .put("utilisateur", JSONObject().put("nom", u.nom).put("role", u.role))
                .put("entreprise", JSONObject().put("nom", ENTREPRISE))
                .put("tournee", tournee(u))
                .put("fonctions", JSONObject().put("dictee", dictee)
                    .put("demandes", if (u.role == "proprietaire") demandes.size else 0))
            !post && route == "tournee" -> tournee(u)
            post && route == "tournee/commencer" -> {
                if (corps.optBoolean("nouvelle")) {
                    points.forEach { it.fait = false; it.signale = null }
                    debut = maintenant()
                } else if (debut == null) debut = maintenant()
                u.enTournee = true; u.depuis = maintenant()
                tournee(u)
            }
            post && route == "tournee/terminer" -> { u.enTournee = false; u.depuis = null; tournee(u) }
            post && route == "position" -> {
                u.lat = corps.optDouble("lat"); u.lon = corps.optDouble("lon")
                JSONObject().put("proches", JSONArray(points
                    .filter { distance(u.lat, u.lon, it)?.let { d -> d <= RAYON_PROCHES } == true }
                    .map { pointJson(it, u.lat, u.lon) }))
            }
            !post && route == "points" -> {
                val rayon = q["rayon_m"]?.toDoubleOrNull()
                val liste = if (q["tous"] == "1" || rayon == null) points
                            else points.filter { distance(lat, lon, it)?.let { d -> d <= rayon } == true }
                JSONObject().put("points", JSONArray(liste.map { pointJson(it, lat, lon) }))
            }
            post && route == "points/#/fait" -> rejouable(corps) {
                val p = point()
                val quand = corps.optString("quand").ifBlank { maintenant() }
                passages += Passage(++suivant, p, quand, u.nom, corps.optString("note"), photo(corps))
                p.fait = true; p.signale = null; p.dernierPassage = quand
                // L'avis au client passe par le canal qu'il accepte (envoi simulé, noté).
                val canal = if (p.client.smsOk) "sms" else if (p.client.courrielOk) "courriel" else null
                val notifie = if (canal == null) emptyList() else {
                    messages += Message(p.client, quand, canal, u.nom, "Votre entrée a été déneigée.", "envoye")
                    listOf("${p.client.nom} (${if (canal == "sms") "SMS" else "courriel"})")
                }
                JSONObject().put("ok", true).put("notifie", JSONArray(notifie)).put("point", pointJson(p, null, null))
            }
            post && route == "points/#/signaler" -> rejouable(corps) {
                val p = point()
                val raison = corps.optString("raison").ifBlank { "autre" }
                val quand = corps.optString("quand").ifBlank { maintenant() }
                val note = corps.optString("note")
                passages += Passage(++suivant, p, quand, u.nom, note, photo(corps), pasFait = true, raison = raison)
                p.fait = false
                p.signale = JSONObject().put("raison", raison).put("libelle", RAISONS[raison] ?: "Autre")
                    .put("date", quand).put("par", u.nom).put("note", note)
                JSONObject().put("ok", true).put("point", pointJson(p, null, null))
            }
            post && route == "points/#/modifier" -> {
                proprietaireSeulement()
                val p = point()
                p.lat = corps.getDouble("lat"); p.lon = corps.getDouble("lon"); p.approximatif = false
                JSONObject().put("point", pointJson(p, null, null))
            }
            post && route == "points/#/dictee" -> { point(); interpreter(corps.optString("texte")) }
            !post && route == "clients" -> {
                val recherche = q["q"].orEmpty().lowercase()
                val liste = clients.filter {
                    (recherche.isEmpty() || recherche in it.nom.lowercase() || recherche in it.adresse.lowercase()) &&
                        (q["filtre"] != "a_placer" || pointsDe(it).any { p -> !p.positionConnue() || p.approximatif })
                }
                JSONObject().put("clients", JSONArray(liste.map { resume(it, lat, lon) }))
                    .put("total", clients.size).put("peut_modifier", u.role == "proprietaire")
            }
            !post && route == "clients/#" -> JSONObject().put("client", fiche(client(), lat, lon))
                .put("peut_modifier", u.role == "proprietaire")
            post && route == "clients/nouveau" -> {
                proprietaireSeulement()
                val nom = corps.optString("nom").trim()
                val adr = corps.optString("adresse").trim()
                if (nom.isEmpty() || adr.isEmpty()) throw Refus(400, "Le nom et l'adresse sont requis.")
                val c = creer(nom, adr, corps.optString("mobile").ifBlank { null }, corps.optString("courriel").ifBlank { null },
                    corps.optString("consignes").ifBlank { null },
                    if (corps.has("lat")) corps.getDouble("lat") else null, if (corps.has("lon")) corps.getDouble("lon") else null)
                c.note = corps.optString("note")
                JSONObject().put("client", fiche(c, null, null))
            }
            post && route == "clients/#/modifier" -> {
                proprietaireSeulement()
                val c = client()
                corps.optString("nom").trim().takeIf { it.isNotEmpty() }?.let { c.nom = it }
                corps.optString("adresse").trim().takeIf { it.isNotEmpty() }?.let { c.adresse = it }
                if (corps.has("mobile")) c.mobile = corps.optString("mobile").ifBlank { null }
                if (corps.has("courriel")) c.courriel = corps.optString("courriel").ifBlank { null }
                if (corps.has("note")) c.note = corps.optString("note")
                if (corps.has("facturation_autre")) c.facturationAutre = corps.optBoolean("facturation_autre")
                if (corps.has("facturation_nom")) c.facturationNom = corps.optString("facturation_nom")
                if (corps.has("facturation_adresse")) c.facturationAdresse = corps.optString("facturation_adresse")
                JSONObject().put("client", fiche(c, null, null))
            }
            !post && route == "adresse" -> JSONObject().put("adresse", points
                .mapNotNull { p -> distance(lat, lon, p)?.takeIf { it <= 150 }?.let { it to p } }
                .minByOrNull { it.first }?.second?.adresse ?: JSONObject.NULL)
            !post && route == "passages/#/photo" ->
                return 200 to (passages.firstOrNull { it.id == id }?.photo ?: throw Refus(404, "Photo introuvable."))
            !post && route == "demandes" -> {
                proprietaireSeulement()
                JSONObject().put("demandes", JSONArray(demandes.map {
                    JSONObject().put("id", it.id).put("description", "Ajouter ${it.nom}, ${it.adresse}")
                        .put("par", it.par).put("date", it.date)
                }))
            }
            post && (route == "demandes/#/accepter" || route == "demandes/#/refuser") -> {
                proprietaireSeulement()
                val d = demandes.firstOrNull { it.id == id } ?: throw Refus(404, "Demande introuvable.")
                demandes.remove(d)
                if (route.endsWith("accepter")) creer(d.nom, d.adresse, null, null, null, null, null)
                JSONObject().put("reste", demandes.size)
            }
            !post && route == "messages/modeles" -> JSONObject().put("modeles", JSONArray(MODELES))
            post && route == "messages" -> {
                val p = points.firstOrNull { it.id == corps.optInt("point_id") } ?: throw Refus(404, "Point introuvable.")
                val c = p.client
                val texteMsg = corps.optString("texte").trim()
                if (texteMsg.isEmpty()) throw Refus(400, "Le message est vide.")
                val canaux = when (val canal = corps.optString("canal")) {
                    "auto" -> listOf(if (c.smsOk) "sms" else "courriel")
                    else -> listOf(canal)
                }
                val envois = canaux.map { canal ->
                    val ok = if (canal == "sms") c.smsOk else c.courrielOk
                    // Nothing is delivered here: a send is only recorded, and its state depends
                    // only on whether the client has a mobile number (sms) or an email address
                    // (courriel). A send therefore fails only when the client lacks that channel,
                    // whereas the header says the real server actually sends the SMS and emails.
                    messages += Message(c, maintenant(), canal, u.nom, texteMsg, if (ok) "envoye" else "echec")
                    JSONObject().put("canal", canal).put("etat", if (ok) "envoye" else "echec")
                        .put("erreur", if (ok) JSONObject.NULL else if (canal == "sms") "Ce client n'accepte pas les SMS." else "Ce client n'accepte pas les courriels.")
                }
                JSONObject().put("ok", envois.any { it.optString("etat") == "envoye" }).put("envois", JSONArray(envois))
            }
            else -> throw Refus(404, "Route inconnue : ${ech.requestMethod} ${ech.requestURI.path}")
        }
    }

    private fun ouvrir(u: Utilisateur): JSONObject {
        val jeton = UUID.randomUUID().toString()
        jetons[jeton] = u
        return JSONObject().put("jeton", jeton)
            .put("utilisateur", JSONObject().put("nom", u.nom).put("role", u.role))
            .put("entreprise", JSONObject().put("nom", ENTREPRISE))
    }

    /** Une même clé d'envoi (rejeu hors ligne) ne compte qu'une fois : la première réponse est rendue. */
    private fun rejouable(corps: JSONObject, faire: () -> JSONObject): JSONObject {
        val cle = corps.optString("cle").ifBlank { null } ?: return faire()
        return cles.getOrPut(cle, faire)
    }

    private fun photo(corps: JSONObject): ByteArray? =
        corps.optString("photo").ifBlank { null }?.let { Base64.getDecoder().decode(it) }

    private fun creer(nom: String, adresse: String, mobile: String?, courriel: String?, consignes: String?,
                      lat: Double?, lon: Double?): Client {
        val c = Client((clients.maxOfOrNull { it.id } ?: 0) + 1, nom, adresse, null, mobile, courriel)
        clients += c
        points += Point((points.maxOfOrNull { it.id } ?: 0) + 1, c, nom, adresse, lat, lon, consignes)
        return c
    }

    private fun tournee(u: Utilisateur): JSONObject {
        val chauffeurs = utilisateurs.count { it.enTournee }
        val faits = points.count { it.fait }
        return JSONObject().put("en_tournee", u.enTournee).put("depuis", u.depuis ?: JSONObject.NULL)
            .put("proposer_nouvelle", chauffeurs == 0 && (debut == null || faits == points.size))
            .put("entreprise", JSONObject().put("debut", debut ?: JSONObject.NULL).put("faits", faits)
                .put("total", points.size).put("pas_faits", points.count { !it.fait && it.signale != null })
                .put("chauffeurs", chauffeurs))
    }

    private fun Point.positionConnue() = lat != null && lon != null

    private fun pointsDe(c: Client) = points.filter { it.client === c }

    /** Distance en mètres (approximation plane, bonne à l'échelle d'une ville). */
    private fun distance(lat: Double?, lon: Double?, p: Point): Double? {
        if (lat == null || lon == null || p.lat == null || p.lon == null) return null
        val dy = (p.lat!! - lat) * 111_320.0
        val dx = (p.lon!! - lon) * 111_320.0 * cos(Math.toRadians(lat))
        return sqrt(dx * dx + dy * dy)
    }

    private fun pointJson(p: Point, lat: Double?, lon: Double?) = JSONObject()
        .put("id", p.id).put("nom", p.nom).put("adresse", p.adresse)
        .put("lat", p.lat ?: JSONObject.NULL).put("lon", p.lon ?: JSONObject.NULL)
        .put("distance_m", distance(lat, lon, p) ?: JSONObject.NULL)
        .put("consignes", p.consignes ?: JSONObject.NULL).put("fait", p.fait)
        .put("dernier_passage", p.dernierPassage ?: JSONObject.NULL).put("approximatif", p.approximatif)
        .put("signale", p.signale ?: JSONObject.NULL)
        .put("client", JSONObject().put("id", p.client.id).put("nom", p.client.nom)
            .put("courriel_ok", p.client.courrielOk).put("sms_ok", p.client.smsOk)
            .put("telephone", p.client.telephone ?: p.client.mobile ?: JSONObject.NULL))

    private fun resume(c: Client, lat: Double?, lon: Double?): JSONObject {
        val ps = pointsDe(c)
        return JSONObject().put("id", c.id).put("nom", c.nom).put("adresse", c.adresse).put("nb_points", ps.size)
            .put("telephone", c.telephone ?: c.mobile ?: JSONObject.NULL)
            .put("distance_m", ps.mapNotNull { distance(lat, lon, it) }.minOrNull() ?: JSONObject.NULL)
            .put("sans_position", ps.none { it.positionConnue() })
            .put("approximatif", ps.any { it.approximatif })
            .put("dernier_passage", passages.filter { it.point.client === c }.maxOfOrNull { it.date } ?: JSONObject.NULL)
    }

    private fun fiche(c: Client, lat: Double?, lon: Double?) = resume(c, lat, lon)
        .put("courriel", c.courriel ?: JSONObject.NULL).put("mobile", c.mobile ?: JSONObject.NULL)
        .put("note", c.note).put("facturation_autre", c.facturationAutre)
        .put("facturation_nom", c.facturationNom).put("facturation_adresse", c.facturationAdresse)
        .put("courriel_ok", c.courrielOk).put("sms_ok", c.smsOk)
        .put("points", JSONArray(pointsDe(c).map { pointJson(it, lat, lon) }))
        .put("passages", JSONArray(passages.filter { it.point.client === c }.sortedByDescending { it.date }.map {
            JSONObject().put("id", it.id).put("date", it.date).put("par", it.par).put("note", it.note)
                .put("point_id", it.point.id).put("adresse", it.point.adresse).put("photo", it.photo != null)
                .put("pas_fait", it.pasFait).put("raison", it.raison ?: JSONObject.NULL)
        }))
        .put("messages", JSONArray(messages.filter { it.client === c }.map {
            JSONObject().put("date", it.date).put("canal", it.canal).put("par", it.par)
                .put("texte", it.texte).put("etat", it.etat)
        }))

    /** Remplaçant de l'IA : quelques mots-clés décident de l'action. */
    private fun interpreter(texte: String): JSONObject {
        val t = texte.lowercase()
        val r = JSONObject().put("note", texte)
        return when {
            listOf("pas fait", "pas pu", "impossible", "bloqu").any { it in t } -> {
                val raison = when {
                    listOf("voiture", "véhicule", "auto").any { it in t } -> "vehicule"
                    "bloqu" in t -> "acces_bloque"
                    listOf("bris", "panne").any { it in t } -> "bris"
                    else -> "autre"
                }
                r.put("action", "pas_fait").put("raison", raison)
                    .put("resume", "Pas fait : ${RAISONS[raison]}.")
            }
            listOf("message", "écris", "dis au client", "prévenir", "avertir").any { it in t } -> {
                val msg = texte.substringAfter(":", texte).trim()
                r.put("action", "message").put("message_client", msg).put("resume", "Message au client : « $msg »")
            }
            listOf("fait", "fini", "terminé", "déneigé").any { it in t } ->
                r.put("action", "fait").put("resume", "Marquer fait, avec la note : « $texte »")
            else -> r.put("action", "rien").put("resume", "Je n'ai pas compris quoi faire avec « $texte ».")
        }
    }

    companion object {
        const val ENTREPRISE = "Déneigement Rive-Nord"
        const val RAYON_PROCHES = 300.0
        val RAISONS = mapOf("vehicule" to "Véhicule dans l'entrée", "acces_bloque" to "Accès bloqué",
            "bris" to "Bris d'équipement", "danger" to "Conditions dangereuses", "autre" to "Autre")
        val MODELES = listOf(
            "Votre entrée est déneigée. Bonne journée !",
            "Nous passerons dans la prochaine heure.",
            "Merci de déplacer votre véhicule pour le prochain passage.",
        )
    }
}

/** Démarre le bouchon seul ; le port est le premier argument (8080 par défaut). */
fun main(args: Array<String>) {
    val s = ServeurBouchon(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println("Serveur bouchon Déneige Pro sur ${s.adresse}")
    s.utilisateurs.forEach { println("  ${it.role} : ${it.courriel} / ${it.motDePasse}") }
    println("  code de connexion (${s.chauffeur.nom}) : ${s.chauffeur.code}")
    println("  lien : deneigepro://connexion?serveur=${s.adresse}&code=${s.chauffeur.code}")
}
