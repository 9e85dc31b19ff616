package stubs

import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import org.json.JSONObject

/**
 * Stand-in for the phone's credential provider (a sign-in service). With the platform's Credential
 * Manager hidden, androidx.credentials asks the class named by a service's meta-data
 * androidx.credentials.CREDENTIAL_PROVIDER_KEY, as a provider library's manifest would declare it;
 * the start and the tests declare it. It keeps one passkey per relying party in memory, answers a
 * create with a registration response and a get with an authentication response built from the
 * request (its challenge, rp and user), and refuses a get for a relying party it holds no passkey
 * of with NoCredentialException. It signs nothing: no server could verify its answers. The README
 * names it.
 */
class CredentialProviderStandIn(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    override fun isAvailableOnDevice(): Boolean = true

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        // Registration here returns only clientDataJSON and no attestationObject, which a WebAuthn
        // registration response always carries; an rp without an id falls back to its name, where
        // WebAuthn takes the calling origin's domain.
        val options = JSONObject((request as CreatePublicKeyCredentialRequest).requestJson)
        val rp = options.getJSONObject("rp").let { it.optString("id").ifEmpty { it.getString("name") } }
        val id = encode(ByteArray(16).also { SecureRandom().nextBytes(it) })
        PASSKEYS[rp] = id to options.getJSONObject("user").getString("id")
        val response = JSONObject()
            .put("clientDataJSON", clientData("webauthn.create", options.getString("challenge"), rp))
        executor.execute { callback.onResult(CreatePublicKeyCredentialResponse(credential(id, response))) }
    }

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val options = JSONObject(request.credentialOptions.filterIsInstance<GetPublicKeyCredentialOption>().first().requestJson)
        val rp = options.optString("rpId")
        val (id, user) = PASSKEYS[rp] ?: return executor.execute {
            callback.onError(NoCredentialException("no passkey for $rp"))
        }
        // The assertion carries no authenticatorData or signature, unlike a WebAuthn assertion,
        // and clientDataJSON gets an https origin built from the rp id, whereas an Android app's
        // passkey calls carry an android:apk-key-hash origin.
        val response = JSONObject()
            .put("clientDataJSON", clientData("webauthn.get", options.getString("challenge"), rp))
            .put("userHandle", user)
        executor.execute { callback.onResult(GetCredentialResponse(PublicKeyCredential(credential(id, response)))) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    private fun credential(id: String, response: JSONObject): String =
        JSONObject().put("id", id).put("rawId", id).put("type", "public-key").put("response", response).toString()

    private fun clientData(type: String, challenge: String, rp: String): String =
        encode(JSONObject().put("type", type).put("challenge", challenge).put("origin", "https://$rp").toString().toByteArray())

    private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    companion object {
        /** Relying party id to (credential id, user handle). */
        private val PASSKEYS = ConcurrentHashMap<String, Pair<String, String>>()
    }
}
