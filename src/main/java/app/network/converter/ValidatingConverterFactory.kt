package app.network.converter

import com.ralrorel.mobile.domain.exception.MissingEntityFieldException
import com.google.gson.Gson

import java.lang.reflect.Type

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * A Retrofit converter factory that delegates to Gson and checks fields annotated with
 * [RequiredField] or [SentinelField].
 * Request bodies get their sentinel values replaced with null; responses throw
 * [MissingEntityFieldException] when such a field is null or holds its sentinel value,
 * unless the method is annotated with [RawResponse].
 */
class ValidatingConverterFactory(gson: Gson) : Converter.Factory() {

    /**
     * Both directions wrap Gson's converters; this class only adds the field checks around them.
     */
    private val delegate = GsonConverterFactory.create(gson)

    @Suppress("UNCHECKED_CAST")
    override fun requestBodyConverter(
        type: Type,
        parameterAnnotations: Array<out Annotation>,
        methodAnnotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<*, RequestBody>? {
        // A cast is required to resolve the return type, but it will
        // always return this generic type.
        return when (val converter = delegate.requestBodyConverter(
            type, parameterAnnotations, methodAnnotations, retrofit
        ) as? Converter<Any, RequestBody>) {
            // A null converter lets Retrofit fall through to the next factory.
            null -> null
            else -> Converter<Any, RequestBody> { converter.convert(it.validateField()) }
        }
    }

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *>? {
        return when (val converter = delegate.responseBodyConverter(type, annotations, retrofit)) {
            null -> null
            else -> if (annotations.any { it is RawResponse }) {
                converter
            } else {
                // A null converted body passes through unchanged.
                Converter<ResponseBody, Any?> { converter.convert(it).requireFields() }
            }
        }
    }

    /**
     * Works in place: the caller's object has its sentinel fields nulled before serialization.
     */
    private fun Any.validateField(): Any {
        validateFields(this) { item, field, annotation ->
            val fieldValue = field.get(item)
            if (annotation is SentinelField && fieldValue?.toString() == annotation.sentinelValue) {
                // Setting null into a primitive field throws IllegalArgumentException.
                field.set(item, null)
            }
        }
        return this
    }

    private fun Any?.requireFields(): Any? {
        if (this != null) {
            validateFields(this) { item, field, annotation ->
                val fieldValue = field.get(item)
                // Any annotated field fails when null, including SentinelField ones; a sentinel
                // match fails too.
                if (fieldValue == null || (annotation is SentinelField && fieldValue.toString() == annotation.sentinelValue)) {
                    // The first failing field aborts; the message uses the declared field name,
                    // not the JSON name.
                    throw MissingEntityFieldException(field.name, item::class)
                }
            }
        }
        return this
    }
}
