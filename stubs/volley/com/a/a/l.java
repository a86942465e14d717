// Stand-in for the obfuscated Volley request queue (com.a.a.l): hands on to the real Volley RequestQueue.
package com.a.a;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class l {
    private final RequestQueue queue;

    public l(RequestQueue queue) {
        this.queue = queue;
    }

    // RequestQueue.add
    public <T> Request<T> a(Request<T> request) {
        return queue.add(request);
    }
}
