/*
 * Robolectric tests for PermissionUtils' download-task store: the cleanup of stored tasks when
 * taskManager is first built, finishing the queue when a task throws, and the lazily made
 * components. store writes tasks into a TaskManager queue and finishes it, and stored reads ids
 * and statuses back the same way. key gives the hashed id that a task ends up stored under.
 */
package app.permission

import app.model.DownloadTask
import app.render.MultiRoleHandler
import app.task.TaskManager
import com.mitefen.helper.DeliveryTest
import java.io.File
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadStoreTest : DeliveryTest() {
    /**
     * A getter, so the directory is made again on every use.
     */
    private val dir get() = File(app.filesDir, "downloads").apply { mkdirs() }

    private fun task(id: Int, name: String?, status: Int, bytes: Long, url: String? = "http://host/$name") = DownloadTask().apply {
        this.id = id
        this.url = url
        path = name?.let { File(dir, it).path }
        setStatus(status.toByte())
        downloadedBytes.set(bytes)
    }

    private fun store(vararg tasks: DownloadTask) = TaskManager().queue.apply { tasks.forEach(::update) }.finish()

    private fun stored(): Map<Int, Byte> = TaskManager().queue.let { queue -> queue.associate { it.id to it.status }.also { queue.finish() } }

    private fun key(name: String) = MultiRoleHandler.hashKey("http://host/$name", File(dir, name).path, false)

    @Test
    fun firstManagerCleansTheStoredTasks() {
        File(dir, "done.temp").writeText("0123456789")
        File(dir, "kept").writeText("old")
        File(dir, "kept.temp").writeText("new")
        // Only done (status 3) and paused (status 2 with 5 bytes) survive, both set to -2 and
        // stored under hashed keys; the empty fresh task, kept and the task without a path are
        // dropped.
        store(
            task(1, "done", 3, 10),
            task(key("fresh"), "fresh", 1, 0),
            task(key("kept"), "kept", -2, 3),
            task(4, null, 2, 5),
            task(key("paused"), "paused", 2, 5),
        )
        TaskManager().close()
        val utils = PermissionUtils()
        // Two threads ask at once and must get the same instance.
        val managers = Executors.newFixedThreadPool(2).invokeAll(List(2) { Callable { utils.taskManager } }).map { it.get() }
        assertSame(managers[0], managers[1])
        // done's .temp contents now sit under its final name, while kept's existing file is not
        // replaced.
        assertEquals("0123456789", File(dir, "done").readText())
        assertEquals("old", File(dir, "kept").readText())
        assertEquals(mapOf(key("done") to (-2).toByte(), key("paused") to (-2).toByte()), stored())
    }

    @Test
    fun queueIsFinishedWhenATaskThrows() {
        // Task 2 has no URL, so processing throws after task 1 has been handled.
        store(task(1, "a", 3, 0), task(2, "b", 3, 0, url = null).apply { isDirectory = true })
        assertThrows(NullPointerException::class.java) { PermissionUtils.processTasks(TaskManager().queue) }
        // Task 1 was already rewritten under its key, task 2 was left as it was, and the queue was
        // still finished.
        assertEquals(mapOf(key("a") to (-2).toByte(), 2 to 3.toByte()), stored())
    }

    @Test
    fun componentsAreMadeOncePerInstanceAndConnectionsAreNotOpened() {
        val utils = PermissionUtils()
        // Each getter builds its object once per instance.
        assertSame(utils.threadPool, utils.threadPool)
        assertSame(utils.fileCache, utils.fileCache)
        assertSame(utils.diskCache, utils.diskCache)
        assertNotSame(utils.fileCache, utils.diskCache)
        assertNotSame(utils.threadPool, PermissionUtils().threadPool)
        MockWebServer().use { server ->
            val address = server.url("/file.apk").toString()
            // Opening only builds the connection: its URL matches and the server gets no request.
            assertEquals(address, (utils.openUrlConnection(address).connection as HttpURLConnection).url.toString())
            assertEquals(0, server.requestCount)
        }
        assertThrows(MalformedURLException::class.java) { utils.openUrlConnection("not an address") }
    }
}
