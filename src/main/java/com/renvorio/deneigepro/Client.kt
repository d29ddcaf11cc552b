package com.renvorio.deneigepro

import org.json.JSONObject

/**
 * Un client/contact.
 * @property id id du client
 * @property telephone numéro de téléphone (null si absent)
 */
data class Client(
    val id: Int,
    val nom: String,
    val courrielOk: Boolean,   // envoi par courriel possible
    val smsOk: Boolean,        // envoi par SMS possible
    val telephone: String? = null,
) {
    /**
     * depuis never fails on a null object: it gives id 0, an empty name, both sending options off
     * and no phone.
     */
    companion object {
        /** Client depuis un objet JSON ; valeurs par défaut si l'objet est null. */
        fun depuis(o: JSONObject?) = Client(
            id = o?.optInt("id") ?: 0,
            nom = o?.chaine("nom").orEmpty(),
            courrielOk = o?.optBoolean("courriel_ok") ?: false,
            smsOk = o?.optBoolean("sms_ok") ?: false,
            telephone = o?.chaine("telephone"))
    }
}
