package ru.vellevan.bfm.serializers;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads a document's PublicationTime, sent as Moscow wall time "yyyy-MM-dd'T'HH:mm:ss".
 */
public class DocumentDateDeserializer extends JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
        try {
            return format.parse(jp.getText());
        } catch (ParseException e) {
            throw new JsonParseException(jp, "Bad PublicationTime: " + jp.getText(), e);
        }
    }
}
