// Stand-in for the CSJ platform's adapter (see StubAdapterBase).
package com.velmera.adapter;

import com.velmera.media.VelmeraAdFormat;

/**
 * Native ads get flat fields; others nest theirs under description.
 */
public class CSJAdapter extends StubAdapterBase {
    @Override
    protected String layout(VelmeraAdFormat format, String[] m) {
        if (format == VelmeraAdFormat.NATIVE) {
            return String.format("{'title':'%3$s','descriptionText':'%4$s','imageUrlList':['%5$s'],'iconImgUrl':'%7$s'}", (Object[]) m);
        }
        return String.format("{'description':{'app_name':'%s','package_name':'%s','title':'%s','description':'%s','imageUrl':'%s','icon':'%7$s'}}", (Object[]) m);
    }
}
