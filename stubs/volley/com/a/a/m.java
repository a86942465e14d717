// Stand-in for the obfuscated Volley Response (com.a.a.m): wraps the real Response;
// m.b is Response.Listener, m.a is Response.ErrorListener.
package com.a.a;

import com.android.volley.Response;

public class m<T> {
    public final Response<T> response;

    public m(Response<T> response) {
        this.response = response;
    }

    public interface b<T> {
        void a(T response);
    }

    public interface a {
        void a(r error);
    }
}
