package com.ixnolor.android.util.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.ixnolor.android.data.model.db.ItemEntity;

import io.realm.RealmList;

import java.lang.reflect.Type;

/**
 * GSON deserializer to convert json arrays to Realm lists (RealmLists).
 */
public class RealmListDeserializer implements JsonDeserializer<RealmList<ItemEntity>> {

	@Override
	public RealmList<ItemEntity> deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
		return deserializeList(json, typeOfT, context);
	}

	/**
	 * Function which deserializes a json list to an appropriate Java Realm list.
	 * A json element which is not an array results in an empty list.
	 * @param json the json element to deserialize to a Realm List
	 * @param type the actual type of the Realm List the json is expected to be deserialized to
	 * @param context deserialization context useful for deserializing collections of entities
	 * @return the corresponding native Java list as a Realm List object
	 * @throws JsonParseException if an item can not be deserialized
	 */
	public RealmList<ItemEntity> deserializeList(final JsonElement json, final Type type, final JsonDeserializationContext context) throws JsonParseException {
		RealmList<ItemEntity> result = new RealmList<>();

		JsonArray jsonArray;
		try {
			// Gson throws when the element is not an array, JSON null included. That is caught
			// here and yields an empty list instead of failing the parse.
			jsonArray = json.getAsJsonArray();
		} catch (Exception e) {
			// not a json array, fall back to an empty one
			jsonArray = new JsonArray();
		}

		for (JsonElement item : jsonArray) {
			// Every element is read as ItemEntity, whatever `type` says. A failing element is not
			// caught, so its exception ends the whole list.
			ItemEntity entity = context.deserialize(item, ItemEntity.class);
			result.add(entity);
		}
		return result;
	}
}
