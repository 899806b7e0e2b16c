// Stand-in for the Firebase Realtime Database (com.google.firebase.database.FirebaseDatabase): the
// database at the address of the string resource firebase_database_url, read over its REST form.
package com.google.firebase.database;

import android.app.Application;

import com.blankj.utilcode.util.Utils;

import okhttp3.OkHttpClient;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    final OkHttpClient client = new OkHttpClient();
    private final String url;

    private FirebaseDatabase(String url) {
        this.url = url;
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            Application app = Utils.getApp();
            int id = app.getResources().getIdentifier("firebase_database_url", "string", app.getPackageName());
            instance = new FirebaseDatabase(id == 0 ? "" : app.getString(id));
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, url + "/" + path);
    }
}
