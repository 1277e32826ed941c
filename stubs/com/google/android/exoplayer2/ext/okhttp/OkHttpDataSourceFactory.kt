// Stand-in for ExoPlayer's OkHttp extension (com.google.android.exoplayer:extension-okhttp), which the
// Maven repository reached here does not serve: OkHttpDataSourceFactory(callFactory, userAgent, listener)
// as VideoFragment builds it. Its data sources fetch the media through the app's own OkHttp client, so the
// client's TLS settings (the desktop server's pinned certificate) apply; only GET with a byte range.
package com.google.android.exoplayer2.ext.okhttp

import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.upstream.BaseDataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.TransferListener
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.io.InputStream

class OkHttpDataSourceFactory(
    private val callFactory: Call.Factory,
    private val userAgent: String?,
    private val listener: TransferListener?
) : HttpDataSource.Factory {

    private val requestProperties = HashMap<String, String>()

    override fun setDefaultRequestProperties(defaultRequestProperties: Map<String, String>): HttpDataSource.Factory {
        requestProperties.clear()
        requestProperties.putAll(defaultRequestProperties)
        return this
    }

    override fun createDataSource(): HttpDataSource =
        OkHttpDataSource(callFactory, userAgent, requestProperties).also { source ->
            listener?.let { source.addTransferListener(it) }
        }
}

class OkHttpDataSource(
    private val callFactory: Call.Factory,
    private val userAgent: String?,
    private val defaultProperties: Map<String, String>
) : BaseDataSource(true), HttpDataSource {

    private val properties = HashMap<String, String>()
    private var response: Response? = null
    private var stream: InputStream? = null
    private var dataSpec: DataSpec? = null
    private var remaining = C.LENGTH_UNSET.toLong()

    override fun open(dataSpec: DataSpec): Long {
        this.dataSpec = dataSpec
        transferInitializing(dataSpec)
        val builder = Request.Builder().url(dataSpec.uri.toString())
        (defaultProperties + properties + dataSpec.httpRequestHeaders).forEach { (k, v) -> builder.header(k, v) }
        userAgent?.let { builder.header("User-Agent", it) }
        if (dataSpec.position != 0L || dataSpec.length != C.LENGTH_UNSET.toLong()) {
            val end = if (dataSpec.length == C.LENGTH_UNSET.toLong()) "" else (dataSpec.position + dataSpec.length - 1).toString()
            builder.header("Range", "bytes=${dataSpec.position}-$end")
        }
        val resp = try {
            callFactory.newCall(builder.build()).execute()
        } catch (e: IOException) {
            throw HttpDataSource.HttpDataSourceException(e, dataSpec,
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, HttpDataSource.HttpDataSourceException.TYPE_OPEN)
        }
        response = resp
        if (!resp.isSuccessful) {
            val code = resp.code
            closeQuietly()
            throw HttpDataSource.InvalidResponseCodeException(code, resp.message, null, resp.headers.toMultimap(),
                dataSpec, ByteArray(0))
        }
        val body = resp.body!!
        stream = body.byteStream()
        // A server that ignored the range sends the whole file: skip to the asked position.
        if (resp.code == 200 && dataSpec.position > 0) stream!!.skip(dataSpec.position)
        val contentLength = body.contentLength()
        remaining = when {
            dataSpec.length != C.LENGTH_UNSET.toLong() -> dataSpec.length
            contentLength == -1L -> C.LENGTH_UNSET.toLong()
            resp.code == 200 -> contentLength - dataSpec.position
            else -> contentLength
        }
        transferStarted(dataSpec)
        return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        val toRead = if (remaining == C.LENGTH_UNSET.toLong()) length else minOf(length.toLong(), remaining).toInt()
        val read = try {
            stream!!.read(buffer, offset, toRead)
        } catch (e: IOException) {
            throw HttpDataSource.HttpDataSourceException(e, dataSpec!!,
                PlaybackException.ERROR_CODE_IO_UNSPECIFIED, HttpDataSource.HttpDataSourceException.TYPE_READ)
        }
        if (read == -1) return C.RESULT_END_OF_INPUT
        if (remaining != C.LENGTH_UNSET.toLong()) remaining -= read
        bytesTransferred(read)
        return read
    }

    override fun getUri(): Uri? = response?.request?.url?.toString()?.let { Uri.parse(it) }

    override fun getResponseHeaders(): Map<String, List<String>> = response?.headers?.toMultimap() ?: emptyMap()

    override fun getResponseCode(): Int = response?.code ?: -1

    override fun setRequestProperty(name: String, value: String) { properties[name] = value }

    override fun clearRequestProperty(name: String) { properties.remove(name) }

    override fun clearAllRequestProperties() = properties.clear()

    override fun close() {
        if (response != null) {
            closeQuietly()
            transferEnded()
        }
    }

    private fun closeQuietly() {
        response?.close()
        response = null
        stream = null
    }
}
