/*
 * Converts in both directions between JSON arrays and RealmLists of Question. Gson calls
 * deserialize and serialize for this list type, and both delegate each element to the context, so
 * Question's own mapping applies per item.
 */
package com.ixnolor.android.util.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ixnolor.android.data.model.db.Question;

import io.realm.RealmList;

import java.lang.reflect.Type;

/**
 * GSON Type Adapter converting between json arrays and Realm lists of questions.
 */
public class RealmListTypeAdapter implements JsonDeserializer<RealmList<Question>>, JsonSerializer<RealmList<Question>> {

	@Override
	public RealmList<Question> deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
		return deserializeList(json, typeOfT, context);
	}

	/**
	 * Nothing is caught here, so a non-array element makes getAsJsonArray throw
	 * IllegalStateException to the caller. An empty array gives an empty list.
	 */
	public RealmList<Question> deserializeList(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
		RealmList<Question> questions = new RealmList<>();
		for (JsonElement jsonElement : json.getAsJsonArray()) {
			questions.add(context.deserialize(jsonElement, Question.class));
		}
		return questions;
	}

	/**
	 * Keeps the list's order, so element i of the array is question i.
	 */
	@Override
	public JsonElement serialize(final RealmList<Question> src, final Type typeOfT, final JsonSerializationContext context) {
		JsonArray jsonArray = new JsonArray();
		for (Question q : src) {
			jsonArray.add(context.serialize(q));
		}

		return jsonArray;
	}
}
