package hydraulic.utils.error

/** An error the user must fix: the start prints only its message and exits with code 1. */
class UserError : RuntimeException {
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable?) : super(message, cause)
    constructor(cause: Throwable) : super(cause.message, cause)

    companion object {
        fun verify(condition: Boolean, message: String) {
            if (!condition) throw UserError(message)
        }

        fun <T> verifyNotNull(value: T?, message: String): T = value ?: throw UserError(message)
    }
}
