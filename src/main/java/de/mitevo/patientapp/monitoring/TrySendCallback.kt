/*
 * Bridges an OkHttp call to a suspended Boolean: a failure resumes with false, and a response
 * resumes with its success status.
 */
package de.mitevo.patientapp.monitoring

import java.io.IOException
import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class TrySendCallback(
    private val continuation: CancellableContinuation<Boolean>
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        continuation.resume(false)
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response once its status has been read.
        response.use {
            continuation.resume(it.isSuccessful)
        }
    }
}
