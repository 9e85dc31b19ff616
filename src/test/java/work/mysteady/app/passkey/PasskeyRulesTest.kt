/*
 * Checks how Credential Manager exceptions become WebAuthn DOM error names, and how
 * PasskeyOutcome.of turns a ceremony block into a Done or a Failed value.
 */
package work.mysteady.app.passkey

import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.exceptions.NoCredentialException
import androidx.credentials.exceptions.domerrors.AbortError
import androidx.credentials.exceptions.domerrors.InvalidStateError
import androidx.credentials.exceptions.domerrors.SecurityError
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PasskeyRulesTest {
    @Test
    fun credentialManagerErrorsBecomeWebAuthnNames() {
        // A DOM exception passes its inner error's name through, except AbortError, which becomes
        // UnknownError.
        assertEquals("InvalidStateError", PasskeyErrors.webAuthnName(CreatePublicKeyCredentialDomException(InvalidStateError())))
        assertEquals("SecurityError", PasskeyErrors.webAuthnName(GetPublicKeyCredentialDomException(SecurityError())))
        assertEquals("UnknownError", PasskeyErrors.webAuthnName(GetPublicKeyCredentialDomException(AbortError())))
        // Cancellation and a missing credential both become NotAllowedError. No create option
        // becomes NotSupportedError, and any other exception becomes UnknownError.
        assertEquals("NotAllowedError", PasskeyErrors.webAuthnName(CreateCredentialCancellationException()))
        assertEquals("NotAllowedError", PasskeyErrors.webAuthnName(NoCredentialException()))
        assertEquals("NotSupportedError", PasskeyErrors.webAuthnName(CreateCredentialNoCreateOptionException()))
        assertEquals("UnknownError", PasskeyErrors.webAuthnName(IllegalStateException()))
    }

    @Test
    fun aCeremonySettlesAsItsJsonOrAFailureAndACancellationPropagates() = runBlocking {
        assertEquals(PasskeyOutcome.Done("{}"), PasskeyOutcome.of { "{}" })
        // A block that returns null fails with WRONG_RESULT rather than resolving.
        assertEquals(PasskeyOutcome.Failed(PasskeyOutcome.WRONG_RESULT, "UnknownError"), PasskeyOutcome.of { null })
        // A thrown exception's message becomes the failure text. Without a message, its type
        // string is used, as the next assertion shows.
        assertEquals(PasskeyOutcome.Failed("gone", "NotAllowedError"), PasskeyOutcome.of { throw NoCredentialException("gone") })
        assertEquals(
            PasskeyOutcome.Failed(GetCredentialUnknownException.TYPE_GET_CREDENTIAL_UNKNOWN_EXCEPTION, "UnknownError"),
            PasskeyOutcome.of { throw GetCredentialUnknownException() },
        )
        // CancellationException is rethrown unchanged instead of being wrapped, so coroutine
        // cancellation still propagates.
        val cancelled = runCatching { PasskeyOutcome.of { throw CancellationException() } }
        assertEquals(CancellationException::class.java, cancelled.exceptionOrNull()!!.javaClass)
    }
}
