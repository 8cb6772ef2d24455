/*
 * Wraps an operation's outcome as a status plus optional data or message. The private constructor
 * leaves the three factories as the only way to build one, so errors carry only a message and
 * success only data.
 */
package blk.valet.viewmodel

class ValetResponse<out T> private constructor(
    val status: Status,
    val data: T?,
    val message: String?
) {

    enum class Status {
        SUCCESS,
        LOADING,
        ERROR
    }

    companion object {

        /**
         * Data may still be null on success.
         */
        fun <T> success(data: T?): ValetResponse<T> {
            return ValetResponse(
                Status.SUCCESS,
                data,
                null
            )
        }

        fun <T> loading(): ValetResponse<T> {
            return ValetResponse(
                Status.LOADING,
                null,
                null
            )
        }

        fun <T> error(message: String?): ValetResponse<T> {
            return ValetResponse(
                Status.ERROR,
                null,
                message
            )
        }
    }
}
