package com.ixlevan.banjarmasinradios;

import android.content.Context;

public final class ConnectivityChecker { private static volatile Context context; public static void init(Context c) { context = c.getApplicationContext(); } }
