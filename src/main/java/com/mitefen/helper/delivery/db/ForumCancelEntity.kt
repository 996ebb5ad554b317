package com.mitefen.helper.delivery.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 论坛撤回登记（delivery_forum_cancel），按批一行。
 */
@Entity(tableName = "delivery_forum_cancel")
data class ForumCancelEntity(
    @PrimaryKey val envelopeId: String,
    val controlId: String,
    val aid: Int,
    val robot: String,
    val generation: Long,
)
