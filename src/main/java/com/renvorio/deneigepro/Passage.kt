package com.renvorio.deneigepro

// Passage enregistre sur un point.
data class Passage(
    val id: Int,
    val date: String?,
    val par: String?,
    val note: String,
    val pointId: Int,
    val adresse: String?,
    val photo: Boolean,
    val pasFait: Boolean = false,
    val raison: String? = null
)
