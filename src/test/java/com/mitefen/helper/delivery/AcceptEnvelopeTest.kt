package com.mitefen.helper.delivery

import com.mitefen.helper.model.WeworkMessageBean
import com.mitefen.helper.model.WeworkMessageListBean
import com.mitefen.helper.onWorker
import com.mitefen.helper.resetDelivery
import json.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AcceptEnvelopeTest {
    private val app = RuntimeEnvironment.getApplication()

    @After fun tearDown() = resetDelivery()

    private fun command(type: Int, vararg titles: String?) = WeworkMessageBean().apply {
        this.type = type
        titleList = titles.toMutableList()
    }

    @Test
    fun newEnvelopeStoresOneTaskPerTitleAndItsAck() {
        val commands = listOf(command(203, " a", "a", "", "b"), command(11, "c"))
        val raw = JsonParser.toJson(mapOf("taskId" to "m1", "list" to commands))
        val result = onWorker { DeliveryRepository.acceptEnvelope(app, raw, "w1", "m1", "r1", null, null, commands) }
        assertEquals(AcceptResult(false, false, 2, "m1"), result)
        val tasks = onWorker { DeliveryRepository.tasksForMessage(app, "m1") }
        assertEquals(listOf("a", "b"), tasks.map { it.targetKey })
        assertTrue(tasks.all { it.state == "PENDING" && it.requestId == "r1" })
        val ack = onWorker { DeliveryRepository.dueOutbox(app) }.single { it.id == "ack:m1" }
        val bean = JsonParser.fromJson(ack.payloadJson, WeworkMessageListBean::class.java)
        assertEquals("w1", bean.messageId)
        assertEquals(false, bean.isDuplicate)
    }
}
