/*
 * Parses a connection link and keeps it only when it targets an allowed server. analyser takes the
 * server and code from either URL form, then lire checks the normalised server against the default
 * server and the current one.
 */
package com.renvorio.deneigepro

import android.net.Uri

// Lien de connexion : deneigepro://…?serveur=…&code=… ou http(s)://…/app/connexion?code=…
data class LienConnexion(val serveur: String, val code: String) {
    companion object {
        fun lire(texte: String, serveurActuel: String): LienConnexion? {
            val lien = analyser(texte) ?: return null
            // Seuls le serveur par défaut et le serveur actuel sont acceptés.
            val sur = setOf(Session.SERVEUR_DEFAUT, Session.normaliserServeur(serveurActuel))
            return lien.takeIf { it.serveur in sur }
        }

        private fun analyser(texte: String): LienConnexion? {
            val uri = try { Uri.parse(texte.trim()) } catch (e: Exception) { return null }
            val code = uri.getQueryParameter("code")?.trim().orEmpty()
            // Codes shorter than 16 characters after trimming are refused before the scheme is
            // even checked.
            if (code.length < 16) return null
            return when (uri.scheme) {
                "https", "http" -> if (uri.path == "/app/connexion" && !uri.host.isNullOrEmpty())
                    LienConnexion(Session.normaliserServeur("${uri.scheme}://${uri.authority}"), code) else null
                "deneigepro" -> uri.getQueryParameter("serveur")
                    ?.takeIf { it.startsWith("http") }
                    ?.let { LienConnexion(Session.normaliserServeur(it), code) }
                else -> null
            }
        }
    }
}
