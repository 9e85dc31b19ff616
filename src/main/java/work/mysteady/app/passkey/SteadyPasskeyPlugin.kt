/*
 * Runs passkey registration and sign-in for a Capacitor web layer through the Android Credential
 * Manager system dialog. Both plugin methods read a JSON options string from the call and start a
 * coroutine on the shared main scope. They pass the suspend ceremony to settle, which turns its
 * outcome into a resolve or reject. Destroying the plugin cancels that scope.
 */
package work.mysteady.app.passkey

import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Ключ доступа Android — через системный диалог Credential Manager.
 */
@CapacitorPlugin(name = "SteadyPasskey")
class SteadyPasskeyPlugin : Plugin() {

  // Создаётся при первом обращении.
  private val manager by lazy { CredentialManager.create(context) }
  /**
   * Main-thread scope with a supervisor job, so one failed ceremony does not cancel the others.
   */
  private val scope = MainScope()

  @PluginMethod
  fun create(call: PluginCall) {
    // These early rejections happen before any coroutine starts. The options string goes into the
    // request unchanged.
    val options = call.getString("options") ?: return call.reject(NO_OPTIONS, PasskeyErrors.UNKNOWN)
    val activity = getActivity() ?: return call.reject(NO_ACTIVITY, PasskeyErrors.UNKNOWN)
    scope.launch {
      settle(call) {
        val request = CreatePublicKeyCredentialRequest(options)
        // Suspends while the system dialog is shown, anchored to the activity. A response of
        // another type yields null.
        val response = manager.createCredential(activity, request)
        (response as? CreatePublicKeyCredentialResponse)?.registrationResponseJson
      }
    }
  }

  @PluginMethod
  fun get(call: PluginCall) {
    val options = call.getString("options") ?: return call.reject(NO_OPTIONS, PasskeyErrors.UNKNOWN)
    val activity = getActivity() ?: return call.reject(NO_ACTIVITY, PasskeyErrors.UNKNOWN)
    scope.launch {
      settle(call) {
        val request = GetCredentialRequest(
          credentialOptions = listOf(GetPublicKeyCredentialOption(options)),
        )
        val result = manager.getCredential(activity, request)
        (result.credential as? PublicKeyCredential)?.authenticationResponseJson
      }
    }
  }

  /**
   * Resolves with the ceremony's JSON under the "response" key, or rejects with the outcome's
   * message and code.
   */
  private suspend fun settle(call: PluginCall, ceremony: suspend () -> String?) {
    when (val outcome = PasskeyOutcome.of(ceremony)) {
      is PasskeyOutcome.Done -> call.resolve(JSObject().put("response", outcome.json))
      is PasskeyOutcome.Failed -> call.reject(outcome.message, outcome.code)
    }
  }

  override fun handleOnDestroy() {
    // Cancels coroutines still waiting on a dialog before the plugin is torn down.
    scope.cancel()
    super.handleOnDestroy()
  }

  private companion object {
    const val NO_OPTIONS = "Параметры ключа не пришли"
    const val NO_ACTIVITY = "Нет активного экрана для системного диалога"
  }
}
