package com.renvorio.deneigepro

import org.json.JSONArray
import org.json.JSONObject

// Lecture defensive des champs JSON : valeurs absentes, nulles ou de type
// inattendu donnent null.

fun JSONObject.chaine(cle: String): String? =
    if (has(cle) && !isNull(cle)) { val v = opt(cle); if (v is Boolean) null else v?.toString()?.takeIf { it.isNotBlank() } } else null

/**
 * Numbers stored as text, such as "12.5", are accepted; a non-numeric string or a boolean gives
 * null.
 */
fun JSONObject.nombre(cle: String): Double? =
    if (has(cle) && !isNull(cle)) when (val v = opt(cle)) { is Number -> v.toDouble(); is String -> v.toDoubleOrNull(); else -> null } else null

/**
 * A null array gives an empty list, and entries that are not objects are skipped.
 */
internal fun JSONArray?.objets(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
