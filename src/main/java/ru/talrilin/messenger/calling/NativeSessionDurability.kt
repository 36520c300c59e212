package ru.talrilin.messenger.calling

/**
 * Держит признак незавершённой записи session, пока синхронное сохранение
 * действительно не подтвердило успех.
 */
internal class NativeSessionDurability {
    private var pending: Boolean = false

    /**
     * pending is set before the write, so a write that throws leaves it true. It clears only when
     * write returns true.
     */
    fun commit(write: () -> Boolean): Boolean {
        pending = true
        val persisted = write()
        pending = !persisted
        return persisted
    }

    /**
     * Retries with the current data only while an earlier commit is unconfirmed.
     */
    fun ready(writeCurrent: () -> Boolean): Boolean = !pending || commit(writeCurrent)
}
