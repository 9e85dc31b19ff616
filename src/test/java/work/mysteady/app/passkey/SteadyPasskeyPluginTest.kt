/*
 * Runs SteadyPasskey's create and get through the bridge with WebAuthn option JSON, against the
 * provider's stored passkeys, and checks the client data and user handle that come back.
 */
package work.mysteady.app.passkey

import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.mysteady.app.Host

/** Through the bridge, against the credential provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class SteadyPasskeyPluginTest {
    private val host = Host().apply { launch() }

    /**
     * The WebAuthn options travel as a JSON string under "options", not as a nested object.
     */
    private fun call(method: String, options: String) =
        host.call("SteadyPasskey", method, JSONObject().put("options", options).toString()).last()

    /**
     * The result's "response" is itself a JSON string. Its inner response holds clientDataJSON,
     * which is URL-safe Base64.
     */
    private fun clientData(response: JSONObject) = JSONObject(
        String(Base64.decode(JSONObject(response.getString("response")).getJSONObject("response").getString("clientDataJSON"), Base64.URL_SAFE)),
    )

    @Test
    fun createAnswersWithARegistrationResponse() {
        val created = call("create", """{"challenge":"Y3JlYXRl","rp":{"id":"mysteady.work","name":"Steady"},"user":{"id":"dXNlcjE","name":"me"}}""")
        assertEquals("webauthn.create", clientData(created.data).getString("type"))
        // The challenge comes back unchanged in the client data.
        assertEquals("Y3JlYXRl", clientData(created.data).getString("challenge"))
    }

    @Test
    fun getAnswersForAKnownPasskeyAndOtherwiseRejectsNotAllowed() {
        val get = """{"challenge":"Z2V0","rpId":"mysteady.work"}"""
        // Before any create there is no passkey for this relying party, so get is rejected with
        // NotAllowedError.
        assertEquals("NotAllowedError", call("get", get).data.getString("code"))
        call("create", """{"challenge":"Y3JlYXRl","rp":{"id":"mysteady.work"},"user":{"id":"dXNlcjE","name":"me"}}""")
        val got = call("get", get)
        assertEquals("Z2V0", clientData(got.data).getString("challenge"))
        // userHandle is the user id given when the passkey was created.
        assertEquals("dXNlcjE", JSONObject(got.data.getString("response")).getJSONObject("response").getString("userHandle"))
    }
}
