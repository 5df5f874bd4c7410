package com.ixteria.kessimotion.kessi_controllers;

import android.content.Context;

/**
 * App-wide helper, made once the first screen has a context.
 */
public class Kessi_Util {

    private static Kessi_Util util;

    public static void initUtil(Context context) {
        util = new Kessi_Util();
    }

    public static Kessi_Util getUtil() {
        return util;
    }
}
