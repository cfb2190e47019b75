package com.ixnolor.android.data.model.entity;

import java.util.ArrayList;

/**
 * Checks progress before it is submitted: results are keyed by unit id, so every item needs one.
 */
public class UnitProgressValidator {

    public UnitProgressValidator() {
    }

    public void validate(ArrayList<UnitProgress> progress) {
        if (progress == null) {
            throw new IllegalArgumentException("No unit progress to submit");
        }

        for (UnitProgress item : progress) {
            if (item == null || item.getUnitId() == null) {
                throw new IllegalArgumentException("Unit progress without a unit id");
            }
        }
    }
}
