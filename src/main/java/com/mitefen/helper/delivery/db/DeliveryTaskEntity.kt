package com.mitefen.helper.delivery.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 对应 delivery_tasks 表：一条子命令的可恢复任务 */
@Entity(tableName = "delivery_tasks")
data class DeliveryTaskEntity(
    @PrimaryKey val taskId: String,
    val messageId: String,
    val requestId: String?,
    val commandIndex: Int,
    val targetIndex: Int,
    val targetKey: String,
    val commandType: Int,
    val payloadJson: String,
    val state: String,
    val step: String,
    val attempt: Int,
    val maxAttempts: Int,
    val createdAt: Long,
    val updatedAt: Long,
    // 整条命令的截止时间
    val totalDeadlineAt: Long,
    // 下次尝试时间
    val nextAttemptAt: Long,
    val lastError: String?,
    // 子命令结果 JSON
    val resultJson: String?,
    // 可能重复
    val possiblyDuplicated: Int,

    // robot 是本指令的执行端；forum 标本批是论坛贴
    val robot: String = "",
    val forum: Boolean = false,

    // 该行落盘时的节拍间隔（秒），默认 0
    val intervalSeconds: Long = 0L,
)
