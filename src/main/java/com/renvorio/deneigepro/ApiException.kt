package com.renvorio.deneigepro

import org.json.JSONObject

/**
 * Erreur à l'appel de l'API.
 * @property code 0 = pas de réseau ; sinon code HTTP (401 = session expirée).
 * @property corps JSON d'erreur renvoyé par le serveur, s'il y en avait un.
 */
class ApiException(val code: Int, message: String, val corps: JSONObject? = null) : Exception(message) {
    val sessionExpiree get() = code == 401
    /**
     * Code 0 is never an HTTP status, so it marks a request that got no server response.
     */
    val reseau get() = code == 0
}
