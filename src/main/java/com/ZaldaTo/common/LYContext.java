package com.ZaldaTo.common;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * The Context the UI plug-in classes are built with; its class loader loads them.
 */
public class LYContext extends ContextWrapper {

    public LYContext(Context base) {
        super(base);
    }
}
