/*
 * Parses JSON ad field descriptions into id, type and value triples and keeps only the usable
 * ones. parseAll builds one AdField per array slot and drops any whose type matched no enum name
 * or whose id is empty.
 */
package com.ads.core;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class AdField {

    enum FieldType {
        INVALID,
        TEXT,
        IMAGE
    }

    private String id = "";

    private FieldType type = FieldType.INVALID;

    private String value = "";

    AdField(JSONObject jsonField) {
        if (jsonField != null) {
            this.id = jsonField.optString("id");
            try {
                // Matching uses the upper-cased enum name, so "image" becomes IMAGE. An absent
                // type (optString gives "") or an unknown one such as "video" throws and leaves
                // INVALID.
                this.type = FieldType.valueOf(jsonField.optString("type").toUpperCase());
            } catch (Exception ex) {
                // unknown types stay INVALID
            }

            this.value = jsonField.optString("value");
        }
    }

    public String getId() {
        return id;
    }

    public FieldType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public boolean isValid() {
        return this.type != FieldType.INVALID && !TextUtils.isEmpty(this.id);
    }

    public static List<AdField> parseAll(JSONArray jsonFields) {
        List<AdField> fields = new ArrayList<AdField>();
        if (jsonFields != null) {
            int count = jsonFields.length();
            for (int i = 0; i < count; i++) {
                // A null or non-object slot gives a null JSONObject, so the field keeps its
                // defaults and is dropped as invalid.
                AdField field = new AdField(jsonFields.optJSONObject(i));
                if (field.isValid()) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

}
