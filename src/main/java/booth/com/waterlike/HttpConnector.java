package booth.com.waterlike;

import com.android.volley.toolbox.HurlStack;

// http 服务器使用的普通连接器
public class HttpConnector extends HurlStack {
}
