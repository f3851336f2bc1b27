// Stand-in for the publisher SDK's choice of payment channels.
package com.tanwan.mobile.utils;

public class RechargeType {

    public static final int ALL_TYPE = 0;

    private static int type = ALL_TYPE;

    public static void setType(int type) {
        RechargeType.type = type;
    }
}
