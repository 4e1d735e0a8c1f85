// Stand-in for the KS platform's adapter (see StubAdapterBase).
package com.velmera.adapter;

import com.velmera.media.VelmeraAdFormat;

/**
 * Native ads nest under mAdInfo; others under mAdTemplate's single adInfoList entry.
 */
public class KSAdapter extends StubAdapterBase {
    @Override
    protected String layout(VelmeraAdFormat format, String[] m) {
        if (format == VelmeraAdFormat.NATIVE) {
            return String.format("{'mAdInfo':{'adBaseInfo':{'appName':'%s','appPackageName':'%s','productName':'%s','adDescription':'%s','appImageUrl':['%s']},"
                    + "'adConversionInfo':{'deeplinkUrl':'%s','appDownloadUrl':'%s'}}}", (Object[]) m);
        }
        return String.format("{'mAdTemplate':{'adInfoList':[{'adBaseInfo':{'realAppName':'%s','appPackageName':'%s','productName':'%s',"
                + "'adDescription':'%s','appImageUrl':['%s'],'appIconUrl':'%7$s'}}]}}", (Object[]) m);
    }
}
