package com.ixnolor.android.util.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.ixnolor.android.data.model.db.Account;
import com.ixnolor.android.data.model.db.ScormInteraction;
import com.ixnolor.android.data.model.db.ScormObjective;

import io.realm.RealmList;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;

/**
 * GSON deserializer to convert json objects to SCORM data objects.
 * Attributes which aren't supported are ignored.
 */
public class ScormDataDeserializer implements JsonDeserializer<Account> {

	@Override
	public Account deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
		return parseScormData(json, typeOfT, context);
	}

	/**
	 * Deserializes a json object into a SCORM data object.
	 * Ignores keys which don't have supported data structures.
	 * @param json a json containing the supported SCORM data keys: <code>suspend_data, lesson_location,
	 *             lesson_status, session_time, total_time, objectives, interactions</code>
	 * @param type the actual type of the Java object that will result from this deserialization
	 * @param context Java context providing all required methods to deserialize children properly
	 * @return a SCORM data object filled with all corresponding attributes or null if an error occurred
	 * @see Account
	 */
	public Account parseScormData(final JsonElement json, final Type type, final JsonDeserializationContext context) throws JsonParseException {
		// A non-object element, or any exception while applying a field, returns null. One
		// malformed field therefore discards the whole object.
		try {
			Set<Map.Entry<String,JsonElement>> jsonSet = json.getAsJsonObject().entrySet();
			return readScormFields(jsonSet, context);
		} catch (Exception e) {
			return null;
		}
	}

	private Account readScormFields(final Set<Map.Entry<String, JsonElement>> fields, final JsonDeserializationContext context) {
		// An empty object {} gives null, not an empty Account.
		if (fields == null || fields.isEmpty()) return null;
		Account scorm_data = new Account();
		// Keys the switch does not name are skipped. JsonObject keys are unique, so each setter
		// runs at most once.
		for (Map.Entry<String, JsonElement> field : fields) {
			applyScormField(scorm_data, field, context);
		}
		return scorm_data;
	}

	private void applyScormField(final Account scorm_data, final Map.Entry<String, JsonElement> field, final JsonDeserializationContext context) {
		JsonElement value = field.getValue();
		switch (field.getKey()) {
			case "suspend_data":
				// getAsString on a JSON null or on an object throws. The exception reaches
				// parseScormData and the whole result becomes null.
				scorm_data.setSuspendData(value.getAsString());
				break;
			case "lesson_location":
				scorm_data.setLessonLocation(value.getAsString());
				break;
			case "lesson_status":
				scorm_data.setLessonStatus(value.getAsString());
				break;
			case "session_time":
				scorm_data.setSessionTime(value.getAsString());
				break;
			case "score":
				scorm_data.setScore(value.getAsInt());
				break;
			case "total_time":
				// total_time is the only field with its own fallback. A value that cannot be read
				// sets 0 instead of dropping the whole object.
				try {
					scorm_data.setTotalTime(value.getAsInt());
				} catch (Exception e) {
					scorm_data.setTotalTime(0);
				}
				break;
			case "objectives":
				RealmList<ScormObjective> objectives = new RealmList<>();
				// objectives and interactions must be arrays; anything else throws and nulls the
				// whole result.
				for (JsonElement jsonElement : value.getAsJsonArray()) {
					objectives.add(context.deserialize(jsonElement, ScormObjective.class));
				}
				scorm_data.setObjectives(objectives);
				break;
			case "interactions":
				RealmList<ScormInteraction> interactions = new RealmList<>();
				for (JsonElement jsonElement : value.getAsJsonArray()) {
					interactions.add(context.deserialize(jsonElement, ScormInteraction.class));
				}
				scorm_data.setInteractions(interactions);
				break;
		}
	}
}
