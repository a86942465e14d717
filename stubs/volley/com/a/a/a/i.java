// Stand-in for the obfuscated Volley StringRequest (com.a.a.a.i): the real StringRequest, whose
// parseNetworkResponse, getParams and getHeaders hand on to a(response), a() and b().
package com.a.a.a;

import com.a.a.m;
import com.a.a.r;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

public class i extends StringRequest {
    public i(int method, String url, final m.b<String> listener, final m.a errorListener) {
        super(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                listener.a(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorListener.a(new r(error));
            }
        });
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        return a(new com.a.a.i(response)).response;
    }

    protected m<String> a(com.a.a.i response) {
        return new m<String>(super.parseNetworkResponse(response));
    }

    @Override
    protected Map<String, String> getParams() {
        return a();
    }

    protected Map<String, String> a() {
        return null;
    }

    @Override
    public Map<String, String> getHeaders() {
        return b();
    }

    public Map<String, String> b() {
        try {
            return super.getHeaders();
        } catch (AuthFailureError e) {
            throw new RuntimeException(e);
        }
    }
}
