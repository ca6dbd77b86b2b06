/*
 * Reports an outgoing Dubbo send as an external call, but only when the channel URL has
 * side=consumer. Host, port and path come from the URL. The method comes from the invocation
 * inside a Request and falls back to the URL's methods parameter. The traced method stored by
 * ConsumerUtil is taken from TingYunInvocationExt, so the report attaches to that call's trace.
 */
package com.zenbevex.agent.plugin.dubbo20;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.exchange.Request;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.support.RpcUtils;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.agent.proxy.external.ExternalParametersFactory;

public class NettyChannelUtil {
    public static void send(Object message, boolean sent,URL url) throws RemotingException{
        if(url!=null){
            String side= url.getParameter("side");
            if(side!=null && "consumer".equals(side)){
                String host=url.getHost();
                int port=url.getPort();
                String path = url.getPath();
                String method=url.getParameter("methods");

                TingYunInvocationExt ext= null;
                if(message!=null && message instanceof Request){
                    Request request = (Request)message;
                    Object data = request.getData();
                    if(data!=null && data instanceof Invocation){
                        if(data instanceof TingYunInvocation){
                            // This uses remove rather than a lookup, so each entry is taken only
                            // once; a second send of the same invocation finds null and reports on
                            // the current traced method.
                            ext= TingYunInvocationExt.remove((TingYunInvocation)data);
                        }

                        method= RpcUtils.getMethodName((Invocation) data);
                    }
                }
                if(ext==null)
                    AgentProxy.getAgent().getTracedMethod().reportAsExternal(ExternalParametersFactory.createForDubbo("Dubbo",host,port,path,method,null));
                else{
                    ext.tracedMethod.reportAsExternal(ExternalParametersFactory.createForDubbo("Dubbo",host,port,path,method,null));
                }
            }
        }
    }
}
