/*
 * Registers four adapters on one Gson and checks how fields react to odd JSON. In CompletionRule,
 * a bad item in prerequisites throws, a non-array prerequisiteCourses becomes an empty list, and
 * one bad item in completeUnits leaves no list at all. Question lists survive being written and
 * read back, but an object in place of the array is rejected. SCORM data keeps the fields it
 * knows, turns an unreadable total_time into "0", and comes out null for a bad field or an empty
 * object.
 */
package com.ixnolor.android.util.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.ixnolor.android.data.model.db.Account;
import com.ixnolor.android.data.model.db.CompletionRule;
import com.ixnolor.android.data.model.db.ItemEntity;
import com.ixnolor.android.data.model.db.PrerequisiteGroup;
import com.ixnolor.android.data.model.db.Question;

import io.realm.RealmList;

import java.lang.reflect.Type;

import org.junit.Test;

public class JsonAdaptersTest {

    /**
     * Kept as a field so registration and every call use the same Type.
     */
    private static final Type QUESTIONS = new TypeToken<RealmList<Question>>() {}.getType();

    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(new TypeToken<RealmList<ItemEntity>>() {}.getType(), new RealmListDeserializer())
            .registerTypeAdapter(new TypeToken<RealmList<PrerequisiteGroup>>() {}.getType(), new NullableRealmListDeserializer())
            .registerTypeAdapter(QUESTIONS, new RealmListTypeAdapter())
            .registerTypeAdapter(Account.class, new ScormDataDeserializer())
            .create();

    @Test
    public void readsRuleLists() {
        CompletionRule rule = gson.fromJson("{prerequisites:[{id:3},{id:4}],prerequisiteCourses:{id:9},"
                + "completeUnits:[{unitId:5},bad]}", CompletionRule.class);
        assertEquals(Integer.valueOf(4), rule.getPrerequisites().get(1).getId());
        // not an array: an empty list
        assertEquals(0, rule.getPrerequisiteCourses().size());
        // one bad item: no list at all
        assertNull(rule.getCompletionUnits());
        // A nested array in place of an object is an error here, not a dropped item.
        assertThrows(JsonParseException.class, () -> gson.fromJson("{prerequisites:[{id:3},[1]]}", CompletionRule.class));
    }

    @Test
    public void writesAndReadsQuestionLists() {
        RealmList<Question> questions = gson.fromJson("[{id:1,type:2},{id:7,type:6}]", QUESTIONS);
        // The round trip through toJson shows that writing keeps each question's id and type.
        RealmList<Question> again = gson.fromJson(gson.toJson(questions, QUESTIONS), QUESTIONS);
        assertEquals(Integer.valueOf(7), again.get(1).getId());
        assertEquals(6, again.get(1).getType());
        assertThrows(JsonParseException.class, () -> gson.fromJson("{id:1}", QUESTIONS));
    }

    @Test
    public void readsScormData() {
        // The unknown field x is ignored, and objectives keeps both entries even though they are
        // empty.
        Account data = gson.fromJson("{suspend_data:'p=3',lesson_status:passed,total_time:'0:05',objectives:[{},{}],x:1}", Account.class);
        assertEquals("p=3", data.getSuspendData());
        // unreadable total time falls back to 0
        assertEquals("0", data.getTotalTime());
        assertEquals(2, data.getObjectives().size());
        // one bad field, or no field at all, gives no data
        assertNull(gson.fromJson("{suspend_data:null,lesson_status:passed}", Account.class));
        assertNull(gson.fromJson("{}", Account.class));
    }
}
