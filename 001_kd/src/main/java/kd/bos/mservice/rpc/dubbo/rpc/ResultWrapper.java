package kd.bos.mservice.rpc.dubbo.rpc;

import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcResult;

import java.util.HashMap;

import kd.bos.mservice.rpc.dubbo.context.KDInvokeContext;

/**
 * The wrapped result (value or exception, attachments) with the invoke context added as an
 * attachment, so the context goes back with the response. It is an RpcResult because Dubbo's
 * context filters cast the result to one.
 */
public class ResultWrapper extends RpcResult {

	public ResultWrapper(Result result, KDInvokeContext ctx) {
		setValue(result.getValue());
		setException(result.getException());
		setAttachments(new HashMap<String, String>(result.getAttachments()));
		setAttachment(KDInvokeContext.KEY, KDInvokeContext.encode(ctx));
	}
}
