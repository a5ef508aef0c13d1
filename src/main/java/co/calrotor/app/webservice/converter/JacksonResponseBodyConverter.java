/*
 * Converts an HTTP response body into the declared result type. A String target receives the raw
 * body text, and any other type is read by the Jackson ObjectReader.
 */
package co.calrotor.app.webservice.converter;

import com.fasterxml.jackson.databind.ObjectReader;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;

final class JacksonResponseBodyConverter<T> implements Converter<ResponseBody, T> {

    private final ObjectReader adapter;
    private final Type mType;

    JacksonResponseBodyConverter(ObjectReader adapter, Type type) {
        this.adapter = adapter;
        this.mType = type;
    }

    public T convert(ResponseBody value) throws IOException {
        Object v;
        // ResponseBody.string() reads the whole body and closes it itself, so only the Jackson
        // branch needs the close in finally.
        if (String.class.equals(mType)){
             v= value.string();
        }else {
            try {
                v = adapter.readValue(value.charStream());
            } finally {
                value.close();
            }
        }
        return (T)v;
    }
}
