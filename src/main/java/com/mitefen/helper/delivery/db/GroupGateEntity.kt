package com.mitefen.helper.delivery.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 对应 group_gate 表：一个 bot 一行 */
@Entity(tableName = "group_gate")
data class GroupGateEntity(
    @PrimaryKey val robot: String,
    val title: String,
    val lastSuccess: Long = 0L,
    val intervalSeconds: Long = 0L,
    val uncertain: Boolean = false,
    val lastElapsed: Long = 0L,
    val boot: Int = -1,
    // 最后一次落了未投递回执的发信时刻
    val lastUnconfirmed: Long = 0L,
)
