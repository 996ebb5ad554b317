/*
 * Runs submitted tasks one at a time on the wrapped executor, because each queued wrapper calls
 * scheduleNext in its finally block, so the next task starts only after the current one ends.
 */
package androidx.room

import java.util.ArrayDeque
import java.util.concurrent.Executor

/**
 * 串行任务管理器
 * 负责管理任务队列，确保任务顺序执行
 *
 * @property executor 基础执行器
 */
class SerialExecutor(
    val executor: Executor
) : Executor {
    /**
     * 待执行任务队列
     */
    val tasks = ArrayDeque<Runnable>()

    /**
     * 当前正在执行的任务。
     */
    var active: Runnable? = null
    val lock = Any()

    /**
     * 调度下一个任务
     * 从队列中取出下一个任务并执行
     */
    fun scheduleNext() {
        synchronized(lock) {
            // poll returns null on an empty queue, which leaves active null so that the next
            // execute restarts the chain.
            active = tasks.poll()
            active?.let(executor::execute)
        }
    }

    /**
     * 提交新的任务到队列
     *
     * @param command 要执行的任务
     */
    override fun execute(command: Runnable) {
        synchronized(lock) {
            tasks.offer(TaskRunnable(command, this, 0))
            // When idle, start the chain now; otherwise the running wrapper will poll this task
            // when it finishes.
            if (active == null) {
                scheduleNext()
            }
        }
    }
}
