// Stand-in for the Firebase Realtime Database snapshot (com.google.firebase.database.DataSnapshot):
// the JSON value read at a path, converted on request.
package com.google.firebase.database;

import com.alibaba.fastjson.JSON;

public class DataSnapshot {
    private final String json;

    DataSnapshot(String json) {
        this.json = json;
    }

    public <T> T getValue(Class<T> valueType) {
        return JSON.parseObject(json, valueType);
    }
}
