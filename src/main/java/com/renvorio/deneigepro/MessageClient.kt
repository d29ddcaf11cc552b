package com.renvorio.deneigepro

// Message envoyé au client, avec son canal et son état d'échec.
data class MessageClient(
    val date: String?, val canal: String, val par: String?, val texte: String, val echec: Boolean,
)
