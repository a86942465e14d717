package booth.com.waterlike.net;

import java.util.HashMap;
import java.util.Map;

// ── 参数构建器 ────────────────────────────────────────────────────
//
// 使用链式调用构建请求参数：
//
//   new ParamMap()
//       .put("account", "user@example.com")
//       .put("passwd", "secret")
//       .put("maxQue", 5)
//
// 上面可以跟 ApiHelper.request 任意重载组合使用。
public class ParamMap {
    private Map<String, Object> values = new HashMap<String, Object>();

    public ParamMap put(final String key, final String val) {
        values.put(key, val);
        return this;
    }

    public ParamMap put(final String key, final int val) {
        values.put(key, val);
        return this;
    }

    // 传递 Object（例如 JSONObject）作为值填入 JSON 请求体
    public ParamMap put(final String key, final Object val) {
        values.put(key, val);
        return this;
    }

    public Map<String, Object> getValues() { return values; }
}
