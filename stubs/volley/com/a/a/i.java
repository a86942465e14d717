// Stand-in for the obfuscated Volley NetworkResponse (com.a.a.i): the real one, with its headers as field c.
package com.a.a;

import com.android.volley.NetworkResponse;

import java.util.Map;

public class i extends NetworkResponse {
    public final Map<String, String> c;

    public i(NetworkResponse response) {
        super(response.statusCode, response.data, response.headers, response.notModified, response.networkTimeMs);
        c = response.headers;
    }
}
