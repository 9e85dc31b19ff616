/*
 * Runs one suspending Credential Manager ceremony and reduces it to a single result value: Done
 * with the response JSON, or Failed with a readable message and a name from PasskeyErrors.
 */
package work.mysteady.app.passkey

import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import java.util.concurrent.CancellationException

/** Результат церемонии Credential Manager: JSON-ответ либо сообщение с именем ошибки из [PasskeyErrors]. */
sealed interface PasskeyOutcome {
    data class Done(val json: String) : PasskeyOutcome

    /**
     * code is always one of the PasskeyErrors names, so it can be handed on as a DOMException
     * name.
     */
    data class Failed(val message: String, val code: String) : PasskeyOutcome

    companion object {
        const val WRONG_RESULT = "Credential Manager вернул не ключ входа"

        /** Выполняет церемонию и сводит её ответ или ошибку к [PasskeyOutcome]; отмена пробрасывается дальше. */
        suspend fun of(ceremony: suspend () -> String?): PasskeyOutcome =
            try {
                val json = ceremony()
                if (json != null) {
                    Done(json)
                } else {
                    // A null from the ceremony means it produced something other than a passkey
                    // response, and it is reported as UnknownError.
                    Failed(WRONG_RESULT, PasskeyErrors.UNKNOWN)
                }
            } catch (cancellation: CancellationException) {
                // This must be caught before Exception. Rethrowing keeps coroutine cancellation
                // propagating instead of being reported as a Failed result.
                throw cancellation
            } catch (e: Exception) {
                Failed(message(e), PasskeyErrors.webAuthnName(e))
            }

        /**
         * Credential exceptions use errorMessage if present, otherwise their type string. Any
         * other exception yields only its class name.
         */
        private fun message(e: Exception): String =
            when (e) {
                is CreateCredentialException -> e.errorMessage?.toString() ?: e.type
                is GetCredentialException -> e.errorMessage?.toString() ?: e.type
                else -> e.javaClass.name
            }
    }
}
