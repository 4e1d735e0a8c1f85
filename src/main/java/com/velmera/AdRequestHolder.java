/*
 * Anything that can hand out the ad info of a request.
 */
package com.velmera;

import com.velmera.media.VelmeraAdInfo;

public interface AdRequestHolder {
    VelmeraAdInfo getAdInfo();
}
