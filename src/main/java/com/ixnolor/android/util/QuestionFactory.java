/*
 * Maps a question's numeric type to a new, empty question screen. For example, type 4 gives a
 * TextQuestionFragment, while type 7 gives null, which the caller has to handle.
 */
package com.ixnolor.android.util;

import com.ixnolor.android.data.model.db.Question;
import com.ixnolor.android.ui.question.base.QuestionFragment;
import com.ixnolor.android.ui.question.choice.ChoiceQuestionFragment;
import com.ixnolor.android.ui.question.matching.MatchingQuestionFragment;
import com.ixnolor.android.ui.question.ordering.OrderingQuestionFragment;
import com.ixnolor.android.ui.question.ranking.RankingQuestionFragment;
import com.ixnolor.android.ui.question.text.TextQuestionFragment;

/**
 * Picks the screen for a question by its type, the types QuizAnswerChecker knows.
 */
public class QuestionFactory {

    // Null for a type that no screen shows.
    public static QuestionFragment create(Question question) {
        // Types 3 and 4 fall through to the same text screen; each other case returns straight
        // away, so no break is needed.
        switch (question.getType()) {
            case 1:
                return new ChoiceQuestionFragment();
            case 2:
                return new OrderingQuestionFragment();
            case 3:
            case 4:
                return new TextQuestionFragment();
            case 5:
                return new MatchingQuestionFragment();
            case 6:
                return new RankingQuestionFragment();
        }
        // Any type not matched above, including 0 and negative values, gives null.
        return null;
    }
}
