package de.mitevo.patientapp.monitoring

import android.content.Context
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import timber.log.Timber

/**
 * Keeps what reaches the :8080 server: each record goes to a log file in the app's files dir,
 * with the current JPEG snapshot beside it, and is relayed to the cloud ingest when [cloudUrl]
 * is set.
 */
class DataLogger(private val context: Context) {
    var cloudUrl = ""
    var cloudToken = ""

    private val client = OkHttpClient()

    fun logData(uri: String, body: String, jpeg: ByteArray?) {
        val now = System.currentTimeMillis()
        val dir = context.filesDir
        synchronized(this) {
            File(dir, LOG_FILE).appendText("$now\t$uri\t$body\n")
            if (jpeg != null) File(dir, "snapshot_$now.jpg").writeBytes(jpeg)
        }
        if (cloudUrl.isNotEmpty()) relay(body)
    }

    private fun relay(body: String) {
        val request = Request.Builder()
            .url("$cloudUrl/ingest.php?token=$cloudToken")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        // enqueue keeps the server's thread free.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Timber.w("Cloud relay failed: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { if (!it.isSuccessful) Timber.w("Cloud relay answered ${it.code}") }
            }
        })
    }

    companion object {
        const val LOG_FILE = "data_log.txt"
    }
}
