/*
 * Callback that accepts a view and does nothing with it; InfoFragment's no-argument constructor
 * stores the shared INSTANCE as its view-created callback.
 */
package com.goebl.myworkouts.activities;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class NoOpInfoViewAction extends Lambda<Unit> implements Function1<View, Unit> {

    public static final NoOpInfoViewAction INSTANCE = new NoOpInfoViewAction();

    public NoOpInfoViewAction() {
        super(1);
    }

    @Override
    public Unit invoke(View view) {
        // A non-null view returns Unit at once; a null view throws a NullPointerException naming
        // the parameter "it".
        if (view != null) {
            return Unit.INSTANCE;
        }
        Intrinsics.throwJavaNpe("it");
        throw null;
    }
}
