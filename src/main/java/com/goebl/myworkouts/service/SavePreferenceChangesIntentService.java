package com.goebl.myworkouts.service;

import android.content.Intent;

import i.h.d.e;

/**
 * Receiving an intent has no effect, and flushPreferenceChanges returns without doing anything.
 */
public class SavePreferenceChangesIntentService extends e {

    public static void flushPreferenceChanges() {
    }

    @Override
    public void d(Intent intent) {
    }
}
