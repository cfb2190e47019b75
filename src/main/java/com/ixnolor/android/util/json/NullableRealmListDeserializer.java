/*
 * Deserializes a JSON array into a RealmList of PrerequisiteGroup, handing each element to the
 * Gson context. Where RealmListDeserializer falls back to an empty list, this one returns null
 * when conversion fails.
 */
package com.ixnolor.android.util.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.ixnolor.android.data.model.db.PrerequisiteGroup;

import io.realm.RealmList;

import java.lang.reflect.Type;

/**
 * Similar to the {@link RealmListDeserializer}.
 * Will return null if the json element can not be represented by a RealmList.
 */
public class NullableRealmListDeserializer implements JsonDeserializer<RealmList<PrerequisiteGroup>> {

	@Override
	public RealmList<PrerequisiteGroup> deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
		return deserializeListOrNull(json, typeOfT, context);
	}

	/**
	 * Any exception, whether from a non-array element or from an item that cannot be deserialized,
	 * ends in null, so a partly filled list is never returned. An empty array yields an empty
	 * list, not null.
	 */
	public RealmList<PrerequisiteGroup> deserializeListOrNull(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
		try {
			RealmList<PrerequisiteGroup> result = new RealmList<>();
			for (JsonElement item : json.getAsJsonArray()) {
				PrerequisiteGroup entity = context.deserialize(item, PrerequisiteGroup.class);
				result.add(entity);
			}
			return result;
		}
		catch (Exception ignored){}
		return null;
	}
}
