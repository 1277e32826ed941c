/*
 * A Retrofit converter factory that turns String values into text/plain request bodies and reads
 * response bodies back as Strings. For any other type each method returns null, so Retrofit passes
 * the type on to the next factory.
 */
package app.network.converter

import java.lang.reflect.Type

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Converter
import retrofit2.Retrofit

/**
 * A Retrofit converter factory that handles String request and response bodies.
 * Serializes strings into RequestBody and deserializes response bodies into Strings.
 */
class StringConverterFactory : Converter.Factory() {

    override fun requestBodyConverter(
        type: Type,
        parameterAnnotations: Array<out Annotation>,
        methodAnnotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<*, RequestBody>? {
        // This is an exact Type match, so only String itself is handled.
        return if (String::class.java == type)
            Converter<String, RequestBody> { it.toRequestBody() }
        else null
    }

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *>? {
        return if (String::class.java == type) Converter<ResponseBody, Any> { it.string() } else null
    }

    companion object Builder {
        fun create(): StringConverterFactory = StringConverterFactory()

        /**
         * Built once and shared by every request body this factory creates; OkHttp encodes the
         * text as UTF-8.
         */
        private val mediaType = "text/plain".toMediaType()

        private fun String.toRequestBody(): RequestBody {
            return RequestBody.create(mediaType, this)
        }
    }
}
