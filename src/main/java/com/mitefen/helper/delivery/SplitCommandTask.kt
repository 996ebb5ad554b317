package com.mitefen.helper.delivery

/** One task of a split envelope: a command, or one title of a type-203 command. */
data class SplitCommandTask(
    val taskId: String,
    val envelopeId: String,
    val legacyMid: String?,
    val commandIndex: Int,
    val titleIndex: Int,
    val userTitle: String,
    val type: Int,
    val commandJson: String
)
