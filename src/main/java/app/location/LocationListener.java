package app.location;

/**
 * IP查询结果监听器
 */
public interface LocationListener {

    /**
     * 当收到结果时, 调用该方法
     *
     * @param info IP地址信息. 如果找不到IP地址, 该参数为null
     */
    void onReceiveLocation(LocationInfo info);
}
