package com.renvorio.deneigepro

/** Raisons d'un « pas fait » : code (le même côté serveur), libellé et message proposé au client. */
object Raisons {

    val liste = listOf(
        "vehicule" to "Véhicule dans l'entrée",
        "acces_bloque" to "Accès bloqué",
        "bris" to "Bris d'équipement",
        "danger" to "Conditions dangereuses",
        "autre" to "Autre",
    )

    /** Libellé d'une raison ; un code inconnu est rendu tel quel. */
    fun libelle(raison: String): String = liste.firstOrNull { it.first == raison }?.second ?: raison

    /** Message proposé au client pour cette raison, ou null s'il n'y en a pas. */
    fun messageClient(raison: String): String? = when (raison) {
        "vehicule" -> "Bonjour, nous sommes passés déneiger, mais un véhicule bloquait l'entrée. Nous repasserons dès que possible."
        "acces_bloque" -> "Bonjour, nous sommes passés déneiger, mais l'accès était bloqué. Nous repasserons dès que possible."
        "bris" -> "Bonjour, un bris d'équipement nous retarde : votre déneigement sera fait un peu plus tard."
        else -> null
    }
}
