/*
 * Holds the runtime permission groups that screens request together; each group is a String array
 * passed whole to one request, and neither class can be instantiated.
 */
package com.drabedex.android.songsEnglish.proguard;

import android.Manifest;

/**
 * The runtime permissions that the screens ask for together.
 */
public final class Permissions {

    private Permissions() {
    }

    public static final class Group {
        public static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
        public static final String[] CAMERA = {Manifest.permission.CAMERA};

        private Group() {
        }
    }
}
