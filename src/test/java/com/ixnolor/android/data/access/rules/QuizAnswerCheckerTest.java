/*
 * Tests the verdict that QuizAnswerChecker gives for each question type number it handles. The
 * questions and answers are parsed from lenient JSON. The plain checks pass a null context. The
 * last test passes the application context, where the checker also shows a toast stating the
 * points scored and required.
 */
package com.ixnolor.android.data.access.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.ixnolor.android.data.model.db.Question;
import com.ixnolor.android.data.model.db.QuizAnswers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuizAnswerCheckerTest {

    /**
     * Parses the question and the answer and returns the result of checkAnswer.
     */
    private static boolean check(String question, String answer) {
        return new QuizAnswerChecker(new Gson().fromJson(question, Question.class), null)
                .checkAnswer(new Gson().fromJson(answer, QuizAnswers.class));
    }

    @Test
    public void multipleChoiceNeedsExactlyTheOptionsMarkedOn() {
        // For type 1 the options marked 'on' are 1 and 3. The answer must hold exactly those keys,
        // in any order, so leaving out 3 or adding 2 fails.
        String question = "{type:1,options:{values:{'1':'on','2':'','3':'on'}}}";
        assertTrue(check(question, "{values:{'3':'on','1':'on'}}"));
        assertFalse(check(question, "{values:{'1':'on'}}"));
        assertFalse(check(question, "{values:{'1':'on','2':'on','3':'on'}}"));
    }

    @Test
    public void orderingComparesPositionsIgnoringCase() {
        // For type 2 the answer values are compared by position with the option values, ignoring
        // case. The keys x and y are not matched, so they pass, while a swapped order or a missing
        // position fails.
        String question = "{type:2,options:{values:{a:'Alarm',b:'Leave'}}}";
        assertTrue(check(question, "{values:{x:'alarm',y:'LEAVE'}}"));
        assertFalse(check(question, "{values:{b:'Leave',a:'Alarm'}}"));
        assertFalse(check(question, "{values:{a:'Alarm'}}"));
    }

    @Test
    public void matchingPairsMustShareARow() {
        // For type 5 the nth left key and the nth right key of the answer must form a row of the
        // question, so r1 must come first on the right. The third case fails because the question
        // lists l2 without a right partner.
        String question = "{type:5,answers:{values:{l1:'',r1:'',l2:'',r2:''}}}";
        assertTrue(check(question, "{answerValues:{left:{l1:'',l2:''},right:{r1:'',r2:''}}}"));
        assertFalse(check(question, "{answerValues:{left:{l1:'',l2:''},right:{r2:'',r1:''}}}"));
        assertFalse(check("{type:5,answers:{values:{l1:'',r1:'',l2:''}}}",
                "{answerValues:{left:{l1:'',l2:''},right:{r1:'',r2:''}}}"));
    }

    @Test
    public void nestedRowsMustComeInKeyOrder() {
        // Question keys 10, 2, 1 are put in numeric order, 1, 2, 10, and the answer rows taken in
        // order must hold those keys. Rows in a different order fail, and so does an empty row.
        String question = "{type:6,answers:{values:{'10':'','2':'','1':''}}}";
        assertTrue(check(question, "{answerValues:{a:{'1':'x'},b:{'2':'y'},c:{'10':'z'}}}"));
        assertFalse(check(question, "{answerValues:{a:{'2':'y'},b:{'1':'x'},c:{'10':'z'}}}"));
        assertFalse(check(question, "{answerValues:{a:{'1':'x'},b:{'2':'y'},c:{}}}"));
        // A type 7 question fails even for an empty answer.
        assertFalse(check("{type:7}", "{values:{}}"));
    }

    @Test
    public void keywordsScoreWhenFoundAndNegatedOnesWhenAbsent() {
        // Each entry lists words separated by '|', and each word found as a whole word, with case
        // ignored, scores the entry's points. A 'not' entry scores when its word is absent. The
        // pass mark is 4.
        String question = "{type:4,settings:{passScore:4},answers:{answerEntries:{"
                + "'1':{words:'pull|pin',type:'',points:2},'2':{words:'water',type:'not',points:1}}}}";
        // pull 2 + pin 2 + no water 1
        assertTrue(check(question, "{values:{text:'Pull the PIN, then aim'}}"));
        // pull 2 + pin 2, water found
        assertTrue(check(question, "{values:{text:'pull the pin and add water'}}"));
        // pull 2, water found
        assertFalse(check(question, "{values:{text:'pull it and spray water'}}"));
        // no water 1; "pins" is not the word "pin"
        assertFalse(check(question, "{values:{text:'count the pins'}}"));
        // A type 3 question with no settings and no entries passes an empty text.
        assertTrue(check("{type:3}", "{values:{text:''}}"));
    }

    @Test
    public void keywordVerdictIsToastedOnce() {
        Question question = new Gson().fromJson(
                "{type:3,settings:{passScore:5},answers:{answerEntries:{'1':{words:'meeting point',points:5}}}}",
                Question.class);
        // With a real context the checker also toasts the score.
        QuizAnswerChecker checker = new QuizAnswerChecker(question, RuntimeEnvironment.getApplication());

        // The two-word phrase is found inside the text, with case ignored, and scores 5 against a
        // pass score of 5.
        assertTrue(checker.checkAnswer(new Gson().fromJson("{values:{text:'The meeting point'}}", QuizAnswers.class)));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("You got a total of 5 points. 5 points were required to pass.", ShadowToast.getTextOfLatestToast());
    }
}
