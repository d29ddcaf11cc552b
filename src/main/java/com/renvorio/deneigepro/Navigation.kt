package com.renvorio.deneigepro

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri

// Navigation cote chauffeur : lancement de l'appli de navigation preferee
// (Google Maps / Waze / choix d'Android) vers un arret ou pour une tournee,
// et calcul des arrets restants par proximite.

object Navigation {

    const val GOOGLE = "google"
    const val WAZE = "waze"
    const val AUTRE = "autre"   // choix d'Android

    /** True si l'appli de navigation indiquee est installee. */
    fun installe(context: Context, paquet: String): Boolean = try {
        context.packageManager.getPackageInfo(paquet, 0); true
    } catch (e: PackageManager.NameNotFoundException) { false }

    fun googleInstalle(context: Context): Boolean = installe(context, PAQUET_GOOGLE)
    fun wazeInstalle(context: Context): Boolean = installe(context, PAQUET_WAZE)

    /** Appli de navigation EFFECTIVE : la preferee si installee, sinon une installee, sinon -> « autre » (choix d'Android). */
    fun appli(context: Context, choix: String?): String = when {
        choix == GOOGLE && googleInstalle(context) -> GOOGLE
        choix == WAZE && wazeInstalle(context) -> WAZE
        choix == AUTRE -> AUTRE
        // An unknown choice, or a preferred app that is not installed, falls back to Google Maps,
        // then Waze, then Android's chooser.
        !googleInstalle(context) -> if (wazeInstalle(context)) WAZE else AUTRE
        else -> GOOGLE
    }

    /** Nom affichable de l'appli effective. */
    fun nomAppli(appli: String): String = when (appli) {
        GOOGLE -> "Google Maps"
        WAZE -> "Waze"
        else -> "Choix d'Android"
    }

    // Cible d'une adresse : coordonnees GPS si connues, sinon le texte.
    private fun cible(p: Point): String? = when {
        p.lat != null && p.lon != null -> "${p.lat},${p.lon}"
        !p.adresse.isNullOrBlank() -> p.adresse
        else -> null
    }

    /** Vrai si l'arret a une cible (coordonnees ou adresse). */
    fun navigable(p: Point): Boolean = cible(p) != null

    // Lance la navigation sur UNE adresse dans l'appli de nav preferee, avec
    // repli sur google.navigation: puis geo: si l'appli ne peut pas l'ouvrir.
    fun allerA(activite: Activity, p: Point, choix: String?): Boolean {
        val dest = cible(p) ?: return false
        val coords = p.lat != null && p.lon != null
        val essais = mutableListOf<Intent>()
        val app = appli(activite, choix)
        // The comma is left unescaped so that "lat,lon" stays one coordinate pair.
        val guidage = "google.navigation:q=${Uri.encode(dest, ",")}"
        if (app == GOOGLE) {
            essais.add(vue(guidage, PAQUET_GOOGLE))
        } else if (app == WAZE) {
            essais.add(vue(if (coords) "https://waze.com/ul?ll=$dest&navigate=yes"
                           else "https://waze.com/ul?q=${Uri.encode(dest)}&navigate=yes",
                           PAQUET_WAZE))
        }
        // If the targeted app cannot open, the same guidance URI is tried without a package, and
        // then geo: is tried.
        essais.add(vue(guidage, null))
        // With coordinates, the q=lat,lon(name) form shows the stop's name as the label. A text
        // address searches from geo:0,0.
        essais.add(vue(
            if (coords) "geo:$dest?q=${dest}(${Uri.encode(p.nom)})"
            else "geo:0,0?q=${Uri.encode(dest)}", null))
        if (!lancer(activite, essais)) return false
        // Return tracking starts only once an intent has actually been launched.
        RetourAppli.partir(activite, listOf(p), app)
        return true
    }

    // URL d'itineraire Google Maps : la derniere cible est la destination,
    // les precedentes deviennent des waypoints (ordre conserve).
    private fun itineraire(cibles: List<String>): String {
        val b = StringBuilder("https://www.google.com/maps/dir/?api=1&travelmode=driving&dir_action=navigate")
        b.append("&destination=").append(Uri.encode(cibles.last(), ","))
        if (cibles.size > 1) b.append("&waypoints=")
            .append(cibles.dropLast(1).joinToString("|") { Uri.encode(it, ",") }.replace("|", "%7C"))
        return b.toString()
    }

    /** Lance un itineraire Google Maps avec les arrets navigables (au plus 10).
     *  @return le nombre d'arrets envoyes, 0 si rien n'a ete lance. */
    fun tournee(activite: Activity, arrets: List<Point>): Int {
        // Only the first 10 navigable stops are sent, and any others are dropped without notice.
        val envoyes = arrets.filter { navigable(it) }.take(10)
        if (envoyes.isEmpty()) return 0
        val url = itineraire(envoyes.mapNotNull { cible(it) })
        val essais = listOf(vue(url, PAQUET_GOOGLE), vue(url, null))
        if (!lancer(activite, essais)) return 0
        RetourAppli.partir(activite, envoyes, GOOGLE)
        return envoyes.size
    }

    /** Distance (m) entre une position GPS et un arret ; infinie si non geocode. */
    internal fun ecart(lat: Double, lon: Double, p: Point): Float {
        // MAX_VALUE sorts stops with no coordinates last, so they are picked only when no geocoded
        // stop remains.
        if (p.lat == null || p.lon == null) return Float.MAX_VALUE
        val res = FloatArray(1)
        Location.distanceBetween(lat, lon, p.lat, p.lon, res)
        return res[0]
    }

    /** Arrets restants a deneiger (ni faits, ni signales, navigables). */
    fun arretsRestants(points: List<Point>, depuis: Location?): List<Point> {
        val restants = points.filter { !it.fait && it.signale == null && navigable(it) }
        // Without GPS, stops with positionConnue come first (false sorts before true), then the
        // rest in name order.
        return if (depuis == null) restants.sortedWith(compareBy({ !it.positionConnue }, { it.nom }))
        else restants.sortedBy { ecart(depuis.latitude, depuis.longitude, it) }
    }

    /** Enchaine les arrets restants par plus proche voisin a partir de la
     *  position (dans l'ordre de la liste si pas de GPS), au plus [max] arrets. */
    fun enchainer(restants: List<Point>, depuis: Location?, max: Int = ARRETS_MAX): List<Point> {
        val a = restants.toMutableList()
        val ordre = mutableListOf<Point>()
        var lat = depuis?.latitude
        var lon = depuis?.longitude
        while (a.isNotEmpty() && ordre.size < max) {
            val p = if (lat != null && lon != null) a.minBy { ecart(lat, lon, it) } else a.first()
            a.remove(p)
            ordre.add(p)
            // A stop with no coordinates leaves the reference point unchanged. The next pick is
            // measured from the previous position, or taken in list order if there is no position
            // yet.
            if (p.lat != null && p.lon != null) { lat = p.lat; lon = p.lon } // on avance a partir de ce stop
        }
        return ordre
    }

    private const val PAQUET_GOOGLE = "com.google.android.apps.maps"
    private const val PAQUET_WAZE = "com.waze"
    /** Nombre maximal d'arrets enchaines par defaut. */
    const val ARRETS_MAX = 10

    /** Intent ouvert sur une URI, force vers un paquet precis (null = inchange). */
    private fun vue(uri: String, paquet: String?): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply { if (paquet != null) setPackage(paquet) }

    /**
     * Lance le premier intent de la liste qu'Android parvient a ouvrir.
     * @return true si l'un a ete lance.
     */
    private fun lancer(activite: Activity, intents: List<Intent>): Boolean {
        for (i in intents) {
            // Any exception, not only a missing activity, moves on to the next intent.
            try { activite.startActivity(i); return true } catch (e: Exception) { /* essai suivant */ }
        }
        return false
    }
}
