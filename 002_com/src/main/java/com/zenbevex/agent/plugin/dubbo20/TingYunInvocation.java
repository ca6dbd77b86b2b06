/*
 * Wraps an RpcInvocation and forwards each overridden getter, setter and toString to it, so Dubbo
 * sees the same method, arguments and attachments. Each instance gets a random UUID.
 * TingYunInvocationExt uses that UUID to keep the traced method between ConsumerUtil and
 * NettyChannelUtil. When the wrapper is finalized, its entry is removed, so entries for
 * invocations that were never sent do not stay in the map.
 */
package com.zenbevex.agent.plugin.dubbo20;

import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.tingyun.agent.proxy.AgentProxy;

import java.util.Map;
import java.util.UUID;

public class TingYunInvocation extends RpcInvocation {
    private static final long serialVersionUID = 7004636529323170211L;

    /**
     * The wrapped invocation holds the real state; the overridden methods never touch the fields
     * inherited from RpcInvocation.
     */
    private RpcInvocation inv;

    private String uuid;

    public TingYunInvocation(RpcInvocation inv){
        this.inv=inv;
        // The UUID is random per instance, so two wrappers with equal contents still get separate
        // map entries.
        this.uuid = UUID.randomUUID().toString();
    }

    @Override
    protected void finalize()throws Throwable{
        AgentProxy.getAgent().getLogger().debug("com.alibaba.dubbo.rpc.Invocation(uuid={}) released by finalize()",getUUID());
        TingYunInvocationExt.remove(this);
        super.finalize();
    }

    @Override
    public Invoker<?> getInvoker() {
        return inv.getInvoker();
    }

    @Override
    public void setInvoker(Invoker<?> invoker) {
        inv.setInvoker(invoker);
    }

    @Override
    public String getMethodName() {
        return inv.getMethodName();
    }

    @Override
    public Class<?>[] getParameterTypes() {
        return inv.getParameterTypes();
    }

    @Override
    public Object[] getArguments() {
        return inv.getArguments();
    }

    @Override
    public Map<String, String> getAttachments() {
        return inv.getAttachments();
    }

    @Override
    public void setMethodName(String methodName) {
        inv.setMethodName(methodName);
    }

    @Override
    public void setParameterTypes(Class<?>[] parameterTypes) {
        inv.setParameterTypes(parameterTypes);
    }

    @Override
    public void setArguments(Object[] arguments) {
        inv.setArguments(arguments);
    }

    @Override
    public void setAttachments(Map<String, String> attachments) {
        inv.setAttachments(attachments);
    }

    @Override
    public void setAttachment(String key, String value) {
        inv.setAttachment(key,value);
    }

    @Override
    public void setAttachmentIfAbsent(String key, String value) {
        inv.setAttachmentIfAbsent(key,value);
    }

    @Override
    public void addAttachments(Map<String, String> attachments) {
        inv.addAttachments(attachments);
    }

    @Override
    public void addAttachmentsIfAbsent(Map<String, String> attachments) {
        inv.addAttachmentsIfAbsent(attachments);
    }

    @Override
    public String getAttachment(String key) {
        return inv.getAttachment(key);
    }

    @Override
    public String getAttachment(String key, String defaultValue) {
        return inv.getAttachment(key,defaultValue);
    }

    @Override
    public String toString(){
        return inv.toString();
    }

    public String getUUID(){
        return this.uuid;
    }
}
