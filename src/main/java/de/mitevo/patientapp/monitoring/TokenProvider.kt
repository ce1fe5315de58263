/*
 * Keeps the ingest token in VitalSignRepository.ingestToken. loadCached copies the stored value
 * from private SharedPreferences, or an empty string when none is stored. refresh fetches a new
 * one from the discovered server's /token and, once the response arrives, stores it in both
 * places.
 */
package de.mitevo.patientapp.monitoring

import android.content.Context
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import timber.log.Timber

/** The ingest token: cached in SharedPreferences, renewed from the server's /token. */
object TokenProvider {
    private const val PREFS = "token_provider"
    private const val KEY_TOKEN = "ingest_token"

    private val client = OkHttpClient()

    fun loadCached(context: Context) {
        VitalSignRepository.ingestToken = prefs(context).getString(KEY_TOKEN, "").orEmpty()
    }

    /** Asks the server for a new token off the main thread; on failure the cached one stays. */
    fun refresh(context: Context) {
        // Without a discovered server URL nothing is requested and the current token stays.
        val url = VitalSignRepository.discoveredServerUrl.value
        if (url.isEmpty()) return
        val prefs = prefs(context)
        client.newCall(Request.Builder().url("$url/token").build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Timber.w("Token refresh failed: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // The body is trimmed, so a trailing newline is not saved; an error status or
                    // an empty body leaves both copies unchanged.
                    val token = it.body?.string()?.trim().orEmpty()
                    if (!it.isSuccessful || token.isEmpty()) {
                        Timber.w("Token refresh answered ${it.code}")
                        return
                    }
                    // Runs on OkHttp's callback thread; prefs were taken from the application
                    // context before the call was enqueued.
                    prefs.edit().putString(KEY_TOKEN, token).apply()
                    VitalSignRepository.ingestToken = token
                }
            }
        })
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
