package app.net;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.common.HttpUtil;
import app.common.UrlBuilder;

/**
 * 上传支付日志记录: 表单 POST 到服务器的 iploc/payLog (字段 pkg, record)
 */
public class RecordUploader {

    /**
     * @return 服务器的应答 (成功时不为 null)
     * @throws IOException 网络失败或服务器返回错误状态, 记录应保留重发
     */
    public String upload(Context context, String record) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        // Each post carries this app's package name as pkg beside the record.
        params.put("pkg", context.getPackageName());
        params.put("record", record);
        return HttpUtil.postForm(UrlBuilder.getBaseUrl() + "iploc/payLog", params);
    }
}
