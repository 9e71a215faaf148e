package app.location;

/**
 * 提供IP地址解析服务的API封装类
 *
 */
public class LocationApi {

  /**
   * 统一资源定位符. 向该地址发送请求, 获取IP地址信息
   */
  private String url;
  /**
   * API名称, 例如baidu
   */
  private String apiName;
  /**
   * 回调URL
   */
  private String callbackUrl;


  /** 方法详细描述: 获取统一资源定位符 */
  public String getUrl() {
    return this.url;
  }

  /**
   * 方法详细描述: 设置统一资源定位符
   */
  public void setUrl(String url) {
    this.url = url;
  }

  /**
   * 方法详细描述: 设置IP地址字段名称 (未保存)
   */
  public void setIpName(String ipName) {
  }

  /**
   * 方法详细描述: 获取API名称
   */
  public String getApiName() {
    return apiName;
  }

  /**
   * 方法详细描述: 设置API名称
   */
  public void setApiName(String apiName) {
    this.apiName = apiName;
  }

  public String getCallbackUrl() {
    return callbackUrl;
  }

  public void setCallbackUrl(String callbackUrl) {
    this.callbackUrl = callbackUrl;
  }
}
