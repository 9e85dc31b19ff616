/*
 * Keeps one session token in encrypted shared preferences, opened fresh by each constructor call.
 * The companion helpers wrap construction and access so that any exception deletes the preferences
 * file and calls WidgetData.clearSnapshots; reads then report no token, and writes retry once.
 */
package work.mysteady.app.widget

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SessionStore(context: Context) {

  private val prefs: SharedPreferences =
    EncryptedSharedPreferences.create(
      context.applicationContext,
      FILE,
      MasterKey.Builder(context.applicationContext)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build(),
      EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
      EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

  fun token(): String? = prefs.getString(KEY_TOKEN, null)

  fun setToken(token: String?) {
    prefs.edit().apply {
      // A null or empty token removes the key rather than storing it.
      if (token.isNullOrEmpty()) remove(KEY_TOKEN) else putString(KEY_TOKEN, token)
    }.apply()
  }

  companion object {
    private const val FILE = "steady_session"
    private const val KEY_TOKEN = "token"

    fun readToken(context: Context): String? =
      try {
        SessionStore(context).token()
      } catch (_: Exception) {
        // Any failure to open or read the store resets it and reports no token.
        reset(context)
        null
      }

    fun writeToken(context: Context, token: String?) {
      try {
        SessionStore(context).setToken(token)
      } catch (_: Exception) {
        reset(context)
        try {
          // Second attempt runs against a freshly deleted file; if it also throws, the token is
          // dropped silently.
          SessionStore(context).setToken(token)
        } catch (_: Exception) {
          // Still failing after a reset; the token is not stored.
        }
      }
    }

    fun reset(context: Context) {
      val app = context.applicationContext
      app.deleteSharedPreferences(FILE)
      // Reset also clears widget snapshots, so a failing readToken or writeToken loses cached
      // widget data too.
      WidgetData.clearSnapshots(app)
    }
  }
}
