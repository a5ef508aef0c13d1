/*
 * Plugs one Jackson ObjectMapper into Retrofit for both directions: responses are read by a reader
 * bound to the declared return type, and request bodies are written as JSON bytes. The reader or
 * writer is built when Retrofit asks for a converter for a type, not for each body.
 */
package co.calrotor.app.webservice.converter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Reads responses with JacksonResponseBodyConverter and writes request bodies as JSON, both with
 * the given mapper.
 */
public final class JacksonConverterFactory extends Converter.Factory {

    /**
     * Sent as the Content-Type of every request body this factory writes.
     */
    private static final MediaType MEDIA_TYPE = MediaType.get("application/json; charset=UTF-8");

    private final ObjectMapper mapper;

    private JacksonConverterFactory(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    public static JacksonConverterFactory create(ObjectMapper mapper) {
        return new JacksonConverterFactory(mapper);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // constructType keeps generic arguments, so a List<DataItem> return reads into DataItem
        // objects; the raw type also goes along, and WebServiceTest shows a String return passes
        // the body through unparsed.
        return new JacksonResponseBodyConverter<>(mapper.readerFor(mapper.getTypeFactory().constructType(type)), type);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        final ObjectWriter writer = mapper.writerFor(mapper.getTypeFactory().constructType(type));
        return new Converter<Object, RequestBody>() {
            @Override
            public RequestBody convert(Object value) throws IOException {
                // writeValueAsBytes encodes as UTF-8, matching the charset named in MEDIA_TYPE.
                return RequestBody.create(MEDIA_TYPE, writer.writeValueAsBytes(value));
            }
        };
    }
}
