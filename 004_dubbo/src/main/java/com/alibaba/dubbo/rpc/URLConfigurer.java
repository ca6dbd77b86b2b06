/*
 * Extension point for rewriting a provider URL per protocol. The adaptive method picks the
 * implementation by the URL's "protocol" parameter.
 */
package com.alibaba.dubbo.rpc;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Adaptive;
import com.alibaba.dubbo.common.extension.SPI;

/**
 * <p/>
 * 这个接口被设计为自适应扩展接口，用于根据每个协议调整dubbo的行为
 * 在每个url协议中配置提供程序特定的url参数。
 * 将协议设置为url.getParameter（“protocol”，“dubbo”）将使用扩展点URLConfigurer来配置url。
 * <p/>
 *
 */

@SPI
public interface URLConfigurer {

    @Adaptive("protocol")
    URL configureProviderUrl(URL url);
}
