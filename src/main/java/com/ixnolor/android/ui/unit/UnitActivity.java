package com.ixnolor.android.ui.unit;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The unit screen. For now only its start intent; the unit screen's issue completes it.
 */
public class UnitActivity extends AppCompatActivity {

    public static Intent newIntent(Context context, int courseId, int unitId, String unitName) {
        Intent intent = new Intent(context, UnitActivity.class);
        intent.putExtra("course_id", courseId);
        intent.putExtra("unit_id", unitId);
        intent.putExtra("unit_name", unitName);
        return intent;
    }
}
