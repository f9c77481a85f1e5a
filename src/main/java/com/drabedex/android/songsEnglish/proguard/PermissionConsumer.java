package com.drabedex.android.songsEnglish.proguard;

import io.reactivex.functions.Consumer;

/**
 * Receives the result of a permission request (a Boolean: all granted or not).
 */
public interface PermissionConsumer extends Consumer<Object> {
}
