/*
 * Carries either a value or an AppError. map and flatMap apply their transform only to a Success
 * and pass a Failure through unchanged, so the first error ends a chain. onSuccess and onFailure
 * run a side effect and return the same instance so the chain can continue.
 */
package de.jalletix.core.error

/**
 * Ergebnis eines Vorgangs: gelungen oder ein [AppError].
 */
sealed class Outcome<out T> {
    data class Success<T>(val value: T) : Outcome<T>()
    data class Failure(val error: AppError) : Outcome<Nothing>()

    inline fun <R> map(transform: (T) -> R): Outcome<R> = when (this) {
        is Success -> Success(transform(value))
        is Failure -> this
    }

    inline fun <R> flatMap(transform: (T) -> Outcome<R>): Outcome<R> = when (this) {
        is Success -> transform(value)
        is Failure -> this
    }

    inline fun onSuccess(action: (T) -> Unit): Outcome<T> {
        if (this is Success) action(value)
        return this
    }

    inline fun onFailure(action: (AppError) -> Unit): Outcome<T> {
        if (this is Failure) action(error)
        return this
    }

    fun getOrNull(): T? = when (this) {
        is Success -> value
        is Failure -> null
    }

    val isSuccess: Boolean get() = this is Success

    companion object {
        fun <T> success(value: T): Outcome<T> = Success(value)
        /**
         * Because T is declared out, this Outcome<Nothing> result can be used wherever any
         * Outcome<T> is expected.
         */
        fun failure(error: AppError): Outcome<Nothing> = Failure(error)
    }
}
