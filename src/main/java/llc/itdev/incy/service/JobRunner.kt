package llc.itdev.incy.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Обёртка над Kotlin-корутиной-воркером с mutex’ом, гарантирующая,
 * что в любой момент времени выполняется только одна операция.
 *
 * Поддерживает запуск, проверку состояния, отмену и ожидание завершения.
 *
 * @param scope coroutine scope, в котором запускаются действия
 */
class JobRunner(private val scope: CoroutineScope) {

    private val mutex = Mutex()

    private var job: Job? = null

    /**
     * Флаг, выполняется ли сейчас какая-либо операция.
     * Синхронизированный доступ, чтобы избежать гонки.
     */
    @get:Synchronized
    val isRunning: Boolean
        get() = job?.isActive == true

    /**
     * Запускает новое действие.
     *
     * @param force Если true – любая текущая операция будет отменена,
     *              и новое действие стартует немедленно.
     *              Если false и операция уже выполняется – новое действие не запускается.
     * @param block Suspend-функция с самой операцией.
     * @return Job, представляющий новую операцию, или null, если действие не было запущено.
     */
    @Synchronized
    fun startJob(force: Boolean, block: suspend () -> Unit): Job? {
        if (!force && isRunning) return null

        if (force) {
            job?.cancel()
        }

        // The job starts lazily so it is stored in the field before it can run; a forced start
        // cancels the old job, but the new block still waits on the mutex until the old block
        // leaves it.
        val newJob = scope.launch(start = CoroutineStart.LAZY) {
            mutex.withLock {
                // A job cancelled while queued on the mutex does not run its block.
                ensureActive()
                block()
            }
        }
        job = newJob
        newJob.start()
        return newJob
    }

    /**
     * Отправляет запрос на отмену текущей операции и ожидает её фактического завершения.
     */
    suspend fun cancelAndJoin() {
        val toJoin = synchronized(this) {
            val j = job
            j?.cancel()
            j
        }
        toJoin?.join()

        // Дожидаемся, когда mutex будет полностью освобождён
        mutex.withLock { }
    }

    /**
     * Ожидает завершения всех операций (если таковые есть), не отправляя сигнал отмены.
     */
    suspend fun awaitIdle() {
        while (true) {
            val current = synchronized(this) { job }
            current?.join()

            mutex.withLock {
            }

            // If another job was started while waiting, the loop waits for that one too; it ends
            // only when the stored job did not change during a pass.
            if (synchronized(this) { job } == current) break
        }
    }
}
