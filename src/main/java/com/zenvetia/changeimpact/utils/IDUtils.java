/*
 * Creates time-sorted TSID strings from one shared factory built with node 1.
 */
package com.zenvetia.changeimpact.utils;

import com.github.f4b6a3.tsid.TsidFactory;

public class IDUtils
{
    private static TsidFactory factory = new TsidFactory(1);

    public static String tsid()
    {
        return factory.create().toString();
    }
}
