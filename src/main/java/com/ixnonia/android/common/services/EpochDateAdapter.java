/*
 * Registered with Gson, it turns a Date into a JSON number of epoch milliseconds and turns such a
 * number back into a Date, so a date written by serialize reads back equal through deserialize.
 */
package com.ixnonia.android.common.services;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Reads and writes dates as milliseconds since the epoch, the form the product service uses.
 */
public class EpochDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    @Override
    public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
        return new JsonPrimitive(date.getTime());
    }

    @Override
    public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context)
            throws JsonParseException {
        // A value of 86400000 gives one day after the epoch. An element that is not a number makes
        // getAsLong throw.
        return new Date(json.getAsLong());
    }
}
