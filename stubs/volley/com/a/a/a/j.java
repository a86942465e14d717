// Stand-in for the obfuscated Volley helper (com.a.a.a.j): Volley.newRequestQueue.
package com.a.a.a;

import android.content.Context;

import com.a.a.l;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.Volley;

public class j {
    public static l a(Context context, HttpStack stack) {
        return new l(Volley.newRequestQueue(context, stack));
    }
}
