/*
 * Converts Credential Manager exceptions into the WebAuthn DOMException name a web caller expects.
 * webAuthnName first matches the exception type, and the two public-key DOM exceptions delegate to
 * dom, which inspects the DomError they carry. Anything unmatched at either level becomes
 * UnknownError.
 */
package work.mysteady.app.passkey

import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import androidx.credentials.exceptions.domerrors.DomError
import androidx.credentials.exceptions.domerrors.InvalidStateError
import androidx.credentials.exceptions.domerrors.NotAllowedError
import androidx.credentials.exceptions.domerrors.SecurityError
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException

/**
 * Переводит исключения Credential Manager в имя `WebAuthn` `DOMException`.
 */
object PasskeyErrors {
    const val UNKNOWN = "UnknownError"
    const val INVALID_STATE = "InvalidStateError"
    const val NOT_ALLOWED = "NotAllowedError"
    const val NOT_SUPPORTED = "NotSupportedError"
    const val SECURITY = "SecurityError"

    /**
     * Branch order matters only in that the DOM exceptions are unwrapped first. User cancellation
     * and NoCredentialException both give NotAllowedError, so a caller cannot tell a dismissed
     * sheet from having no passkey.
     */
    fun webAuthnName(e: Throwable): String =
        when (e) {
            is CreatePublicKeyCredentialDomException -> dom(e.domError)
            is GetPublicKeyCredentialDomException -> dom(e.domError)
            is CreateCredentialCancellationException,
            is GetCredentialCancellationException,
            is NoCredentialException,
            -> NOT_ALLOWED

            is CreateCredentialNoCreateOptionException -> NOT_SUPPORTED
            else -> UNKNOWN
        }

    /**
     * Only three DomError kinds are recognised. Any other DOM error falls back to UnknownError
     * even though the exception did carry a DOM error.
     */
    private fun dom(error: DomError): String =
        when (error) {
            is InvalidStateError -> INVALID_STATE
            is NotAllowedError -> NOT_ALLOWED
            is SecurityError -> SECURITY
            else -> UNKNOWN
        }
}
