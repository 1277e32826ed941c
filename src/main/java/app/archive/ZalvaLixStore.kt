package app.archive

import io.reactivex.Completable

/**
 * Passwords live in two places: one-time entries kept in memory and saved entries kept in the
 * database.
 */
interface ZalvaLixStore {

    /**
     * Возвращает одноразовый пароль для архива
     * Возаращает одноразовый пароль или null если его нет
     */
    fun takeOneTimePassword(archiveId: String): Pair<String, Boolean>?

    /**
     * Возвращает пароль для архива
     * Возаращает сохраненный пароль или null если его нет
     */
    fun getZalvaLix(archiveId: String): String?

    fun putZalvaLixSync(archiveId: String, password: String?)

    fun removeZalvaLix(archiveId: String)

    /**
     * Returns a pending one-time password first and consumes it, before falling back to the saved
     * one.
     */
    fun getZalvaLixSync(archiveId: String): String?

    fun forgetAllArchivesPasswords(): Completable

    /**
     * Разово явно указывает пароль для архива. Не сохраняет пароль в хранилище.
     */
    fun putOneTimeUsageZalvaLix(archiveId: String, password: String?, saveInFuture: Boolean = false)

    /**
     * Counts only saved entries with a non-empty value.
     */
    fun countArchivePasswords(): Int
}
