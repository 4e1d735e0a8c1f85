package com.velmera.impl.params;

import android.os.Bundle;

/**
 * A platform's init params; the applied config supplies them from its ad_init entry.
 */
public abstract class VelmeraInitAdapterParamsImpl {
    public abstract Bundle getCustomExtraParameters();
}
