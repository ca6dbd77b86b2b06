/*
 * Sends URL configuration to the URLConfigurer extension named after the URL's protocol. That
 * extension may rewrite the URL. If no extension has that name, the URL is returned unchanged.
 */
package com.alibaba.dubbo.rpc;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Adaptive;
import com.alibaba.dubbo.common.extension.ExtensionLoader;

/**
 * @Adaptive
 * 在每个url协议中配置提供程序特定的url参数。
 * 将协议设置为url.getParameter（“protocol”，“dubbo”）将使用扩展点URLConfigurer来配置url。
 *
 *
 **/
@Adaptive
public class AdaptiveURLConfigurer implements URLConfigurer {

    @Override
    public URL configureProviderUrl(URL url) {
        if (url == null) {
            throw new IllegalArgumentException("url == null");
        }
        String protocol = url.getProtocol();
        URLConfigurer configurer = null;

        // Any lookup failure is swallowed, so configurer stays null and the input URL is passed
        // through.
        try {
            configurer = ExtensionLoader.getExtensionLoader(URLConfigurer.class)
                    .getExtension(protocol);
        } catch (Exception e) {
            // configurer is not found
        }

        if (configurer != null) {
            url = configurer.configureProviderUrl(url);
        }

        return url;
    }
}
