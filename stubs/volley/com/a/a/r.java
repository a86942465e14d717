// Stand-in for the obfuscated VolleyError (com.a.a.r): the real error, with its message.
package com.a.a;

import com.android.volley.VolleyError;

public class r extends VolleyError {
    public r(VolleyError error) {
        super(error.getMessage(), error);
    }
}
