/*
 * Dubbo filter that runs on both consumer and provider sides of each call and carries the caller's
 * request context between them. On the consumer it packs the current request, transaction and
 * route state into a KDInvokeContext attachment, and it merges the response header and kdtx
 * context that come back. On the provider it decodes that attachment and installs the context on
 * the worker thread before the service method runs. It then returns instance status, response
 * header and kdtx context to the caller. Afterwards it logs slow calls and releases the
 * thread-bound state it set up.
 */
package kd.bos.mservice.rpc.dubbo.filter;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.protocol.dubbo.DecodeableRpcResult;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.cache.redis.CacheLimiter;
import kd.bos.context.CustomRouteMap;
import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.db.DBLimiter;
import kd.bos.db.tx.Propagation;
import kd.bos.db.tx.TX;
import kd.bos.debug.DebugInfo;
import kd.bos.instance.Instance;
import kd.bos.mservice.debug.DebugUtil;
import kd.bos.mservice.monitor.MserviceStatus;
import kd.bos.mservice.monitor.MserviceStatusManger;
import kd.bos.mservice.rpc.dubbo.context.KDInvokeContext;
import kd.bos.mservice.rpc.dubbo.debug.DubboDebugUtil;
import kd.bos.mservice.rpc.dubbo.rpc.RequestStatus;
import kd.bos.mservice.rpc.dubbo.rpc.ResultWrapper;
import kd.bos.response.ResponseHeader;
import kd.bos.response.ResponseHeaderManage;
import kd.bos.slowlog.SlowLogger;
import kd.bos.thread.SetThreadName;
import kd.bos.thread.ThreadTruck;
import kd.bos.trace.tracer.SlowConfig;
import kd.bos.trace.tracer.TraceStatistics;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.MaskUtil;
import kd.bos.util.StringUtils;
import kd.bos.util.ThreadLocals;
import kd.bos.util.resource.Resources;

/**
 * Activated for both provider and consumer groups with order 1000, and placed before the
 * "exception" filter.
 */
@Activate(group = {"provider", "consumer"},order=1000,before="exception")
public class RequestContextFilter implements Filter{
	// Audit key shared by both sides; the side ("consumer" or "provider"), interface and method
	// name are passed as its arguments.
	private static final String AUDIT_NAME="dubbo_cost";
	// Attachment key under which the consumer sends its own instance id next to the encoded
	// context.
	public static final String CLIENT_INSTANCE_ID="clientInstanceId";
	

	/**consumer端调用上下文在ThreadTruck中的键**/
	public static final String CONSUMER_KDINVOKECONTEXT_KEY="CONSUMER_KDINVOKECONTEXT_KEY";
	/**provider端调用上下文在ThreadTruck中的键**/
	public static final String PROVIDER_KDINVOKECONTEXT_KEY="PROVIDER_KDINVOKECONTEXT_KEY";
	// ThreadTruck key whose value, if any, becomes the data codec type of each outgoing context.
	public static final String DATACODEC_TYPE_KEY="DATACODEC_TYPE_KEY";
		
	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
		if(RpcContext.getContext().isConsumerSide()){
			return invokeConsumerSide(invoker,invocation);
		}else{
			return invokeProviderSide(invoker,invocation);
		}
	
	}

	  // Stores the built context in ThreadTruck for the length of the remote call, and removes it
	  // again in the finally block even if the context setup or the call throws.
	  private Result invokeConsumerSide(Invoker<?> invoker, Invocation invocation){
		  KDInvokeContext ctx=null;
		    try{
		      ctx = setupConsumerSideContext(invocation);
		      ThreadTruck.put(CONSUMER_KDINVOKECONTEXT_KEY, ctx);
		      try (Auditable audit = Audit.audit(AUDIT_NAME,
		          new Object[] { "consumer", invocation.getAttachment("interface"), invocation.getMethodName() })) {
		          Result result = invoker.invoke(invocation);
		          
		          // Only a result of this type is decoded for the provider's returned context; any
		          // other result type is wrapped without merging a header or kdtx context.
		          if (result instanceof DecodeableRpcResult) {
		    			KDInvokeContext invokeContext = KDInvokeContext.decode(result.getAttachment(KDInvokeContext.KEY));
		    			//传递回应头
		    			ResponseHeader resHeader = invokeContext.getResHeader();
		    			//传递txcontext
		    			KdtxRequestContext krc = invokeContext.getKdtxRequestContext();
		    			// Adopts the provider's kdtx context on the caller thread, so transaction
		    			// state changed remotely follows the call back.
		    			KdtxRequestContext.set(krc);
		    			ResponseHeaderManage.merge(resHeader);
		    		}
		          
		          return new ResultWrapper(result, ctx);
		      }
		    } finally {
		      // Re-reads the attachment set during setup, copies its caller-has-transaction flag
		      // into TX and strips it from the invocation.
		      takeContext(invocation);
		      ThreadTruck.remove(CONSUMER_KDINVOKECONTEXT_KEY);
		    }
	    }
	  
	 // Builds the outgoing context and attaches it, in encoded form, to the invocation. There must
	 // be a current RequestContext, so a call with no logged-in context fails here before any
	 // remote work happens.
	 private KDInvokeContext setupConsumerSideContext(Invocation invocation)
		      throws RpcException{
		 KDInvokeContext ctx=new KDInvokeContext();
		 ctx.setDataCodecType((String)ThreadTruck.get(DATACODEC_TYPE_KEY));
	    ctx.setRequestContext(RequestContext.get());
	    ctx.setKdtxRequestContext(KdtxRequestContext.get());
	    if (ctx.getRequestContext() == null){
	      // The message text comes from Resources under key RequestContextFilter_0, with the
	      // literal as its default.
	      throw new RpcException(Resources.getString("\u65e0\u8bf7\u6c42\u4e0a\u4e0b\u6587(\u672a\u767b\u5f55)\uff0c\u4e0d\u5141\u8bb8\u8c03\u7528\u5fae\u670d\u52a1\u3002", "RequestContextFilter_0", "bos-mservice-dubbox", new Object[0]));

	    }
		
	    // Gives the request a fresh trace id when it has none, so the provider side always
	    // receives one.
	    if (StringUtils.isEmpty(RequestContext.get().getTraceId())) {
	      ctx.getRequestContext().setTraceId(TraceIdUtil.createTraceIdString());
	    }
	    // True unless propagation is NOT_SUPPORTED, or when this thread is itself serving a caller
	    // that already had a transaction, so the flag is passed along down a chain of calls.
	    ctx.setCallerHasTransaction((TX.getPropagation() != Propagation.NOT_SUPPORTED)|| TX.__isCrossCallerHasTransaction());
	    
	    // Route overrides are sent only when some are set; the provider skips the loop when the
	    // map arrives null.
	    Map<String,String> routeMap = CustomRouteMap.getRouteMap();
		if(!routeMap.isEmpty()) {
			ctx.setEntityDBRouteMap(routeMap);
		}
	    ((RpcInvocation)invocation).setAttachment(KDInvokeContext.KEY, KDInvokeContext.encode(ctx));
	    ((RpcInvocation)invocation).setAttachment(CLIENT_INSTANCE_ID, Instance.getInstanceId());
	    return ctx;
	  }
	 
	 // Returns null when the invocation has no context attachment, leaving TX untouched.
	 private KDInvokeContext takeContext(Invocation invocation){
		 KDInvokeContext ctx = KDInvokeContext.decode(invocation.getAttachment(KDInvokeContext.KEY));
	    if (ctx != null){
	      TX.__setCrossCallerHasTransaction(ctx.isCallerHasTransaction());
	      invocation.getAttachments().remove(KDInvokeContext.KEY);
	      return ctx;
	    }
		return null;
	 }
	 // Installs the RequestContext first and then derives the debug, trace and binding state from
	 // it. It calls ctx.getRequestContext() without a null check, so it relies on the consumer
	 // having refused to send a context without one.
	 private void setupProviderSideContext(KDInvokeContext ctx){
		  final RequestContext rc = ctx.getRequestContext();
		  RequestContext.set(rc);
		  //设置kdtx请求上下文
		  KdtxRequestContext kdtxRequestContext = ctx.getKdtxRequestContext();
		  KdtxRequestContext.set(kdtxRequestContext);
		  
		  DebugInfo.setupThreadDebug(rc.getDebugInfo());
		  Map<String,String> routeMap = ctx.getEntityDBRouteMap();
		  if(routeMap != null) {
			  for(Map.Entry<String, String> entry : routeMap.entrySet()) {
				  CustomRouteMap.setDBRouteKey(entry.getKey(),entry.getValue());
			  }
		  }
		  TraceIdUtil.setCurrentTraceId(rc.getTraceId());
		  RequestContextThreadBinder.bind(rc);
	      SetThreadName.convertDubboToRpcServer();
	      
	 }
	 
	  private Result invokeProviderSide(Invoker<?> invoker, Invocation invocation) {
	    /**调用上下文为空时，从ThreadTruck中获取**/
	    RpcInvocation rpcInvocation = (RpcInvocation)invocation;
	    
	    // Without an attachment, the context a caller may have stored under the provider key is
	    // encoded onto the invocation, so takeContext below can treat both sources alike.
	    if(rpcInvocation.getAttachment(KDInvokeContext.KEY)==null) {
	    	KDInvokeContext ctx=(KDInvokeContext)ThreadTruck.get(PROVIDER_KDINVOKECONTEXT_KEY);
	    	rpcInvocation.setAttachment(KDInvokeContext.KEY, KDInvokeContext.encode(ctx));
	    }
	    
	    KDInvokeContext ctx = takeContext(invocation);
	    RequestStatus.requestApp(invoker.getUrl().getParameter("group"));
	    
	    try{    	
	      // The second lambda only builds a label of the form "interface.method(args)" for the
	      // debug utility.
	      return DubboDebugUtil.invoke(ctx, () -> {
	    	  String traceId="";
	    	  if (ctx != null){
		    	 traceId = ctx.getRequestContext().getTraceId();
		        setupProviderSideContext(ctx);
		        
		      }
	    	  // Stays 0 when the service method throws, so a failed call is passed to logIfSlow
	    	  // with a cost of 0.
	    	  int invokerCostTime=0;
	          try(Auditable audit = Audit.audit(AUDIT_NAME,new Object[] { "provider", invocation.getAttachment("interface"), invocation.getMethodName() })) {
	        	long startInvokeTime = System.currentTimeMillis();  
	    	    Result result = invoker.invoke(invocation);
		    	invokerCostTime = (int)(System.currentTimeMillis() - startInvokeTime);
		    	// A call that came without an invoke context gets none back.
		    	if (ctx == null) {
		    		return new ResultWrapper(result, ctx);
		    	}
	            //获取实例状态
	    		MserviceStatus servicestatus = MserviceStatusManger.getMserviceStatus();
	    		ctx.setStatus(servicestatus);
	    		/*获取ResponseHeader中的参数传递给consumer*/
	    		ResponseHeader resHeader = ResponseHeader.get();
	    		// The header is sent back only when the service wrote something into it.
	    		if(!resHeader.isEmpty()) {
	    			ctx.setResHeader(resHeader);
	    		}
	    		// Reads the kdtx context again after the method ran, so changes made during the
	    		// call reach the consumer.
	    		ctx.setKdtxRequestContext(KdtxRequestContext.get());
	    		return new ResultWrapper(result, ctx);
	          }finally {
	        	  logIfSlow(invokerCostTime, invocation, ctx == null ? null : ctx.getRequestContext().getClientUrl(), traceId);
	          }
	      }, () -> invoker.getInterface().getName() + "." + invocation.getMethodName() + "(" + DebugUtil.argumentsInfo(invocation.getArguments()) + ")");
	    }catch(Exception | Error t){	    	
	    		// Records the failure for TX before wrapping it, so the exception travels back to
	    		// the consumer as the result.
	    		TX.setResponseException(t);//异常，作为返回值回传至consumer端
	    		throw new RpcException(t);
	    }finally {
	        // Each cleanup step sits in its own finally, so limiters, audit, thread locals and the
	        // request context are still reset when an earlier step throws.
	        try{//在finally块中检测,异常时也会检测TX泄露
	        	// 每次请求结束后，自动检测事务资源是否被释放的数据正确性
	        	TX.checkLeak();
	        }finally{
	        	CacheLimiter.end();
	        	DBLimiter.end();
		        try{
		        	Audit.finallyAudit();
		        }finally{
		            try{
		            	ThreadLocals.release();
		            }finally{
		            	RequestContext.set(null);
		            }
		        }  
	        }
	    }
	  }

	    /**慢日志**/
		private void logIfSlow(int cost, Invocation invocation,String clientUrl,String traceId){
			// Logs only when the cost strictly exceeds the configured "rpcRequest" slow time; for
			// example, 600ms against a limit of 500ms is logged.
			boolean force = cost > SlowConfig.getSlowTime("rpcRequest");
			if(force){
				String identity = invocation.getInvoker().getUrl().toIdentityString();
				Class[] argTypes = invocation.getParameterTypes();
				Object[] arguments = invocation.getArguments();
				String params= "";
				// Masking is on unless configured off. If masking throws, the unmasked parameter
				// string is used instead.
				if (ConfigurationUtil.getBoolean("SlowLogger.params.mask.enable", true)) {
					try {
						params = getMaskParamStr(argTypes, arguments);
					} catch (Exception e) {
						params = getParamStr(argTypes, arguments);
					}
				}else {
					params = getParamStr(argTypes, arguments);
				}
		
				String msg = "SlowLogger-RPC: cost " + cost + "ms,time is:" + dateTimeFormatter.format(LocalDateTime.now()) + ",traceId is:" + traceId;
				msg += "\r\n the invoker is:\r\n    "+clientUrl;
				msg += "\r\n the invokeMehod is:\r\n    "+identity;
				// The parameters are computed above whatever this returns, but they appear in the
				// message only when it returns true.
				if(isSlowLoggerParamsEnable())
					msg += "\r\n the invokeParam is:\r\n    "+params;
				
				String statistics = TraceStatistics.getThreadTraceStatistic(Thread.currentThread());
				if(StringUtils.isNotEmpty(statistics))
					msg += "\r\n the statics is:\r\n"+ statistics.replaceAll("&nbsp;", " ").replaceAll("<br>", "\n");
				
				SlowLogger.log(msg,new Object[]{"SlowLogger",cost});
				SlowLogger.count("RPC");
			}
		}
		  
		// Leaves a trailing comma after each argument and puts array arguments in an extra pair of
		// brackets. For example, types {String, Object[]} with arguments {"a", {1,2}} give
		// "(a,[[1, 2]],)".
		private static String getParamStr(Class[] argTypes, Object[] arguments) {
			StringBuilder paramStr = new StringBuilder("(");
			for (int i = 0; i < argTypes.length; i++) {
				if(argTypes[i]==Object[].class)
					paramStr.append("[").append(Arrays.toString((Object[])arguments[i])).append("]");
				else 
					paramStr.append(arguments[i]);
				paramStr.append(",");
			}
			paramStr.append(")");
	    	return paramStr.toString();
	    }
		
		// Same layout as getParamStr, but each value, and each element of an Object[] argument, is
		// converted with String.valueOf and passed through maskJsonString. The reserve length
		// defaults to 2.
		private static String getMaskParamStr(Class[] argTypes, Object[] arguments) {
			int reserveLength = ConfigurationUtil.getInteger("SlowLogger.params.mask.reserve", 2);
			StringBuilder paramStr = new StringBuilder("(");
			for (int i = 0; i < argTypes.length; i++) {
				if(argTypes[i]==Object[].class) {
					paramStr.append("[");
					Object[] argumentsArr = (Object[])arguments[i];
					Object[] maskedArr = new Object[argumentsArr.length];
					for(int j = 0;j<argumentsArr.length;j++) {
						maskedArr[j] = MaskUtil.maskJsonString(String.valueOf(argumentsArr[j]), reserveLength);
					}
					paramStr.append(Arrays.toString(maskedArr)).append("]");
				}
				else {
					paramStr.append(MaskUtil.maskJsonString(String.valueOf(arguments[i]),reserveLength));
				}
				paramStr.append(",");
			}
			paramStr.append(")");
	    	return paramStr.toString();
	    }
		// Gives the slow-log timestamp down to milliseconds.
		private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
		private static final String KEY_LOGPARAMS_ENABLE = "SlowLogger.rpc.params.enable";
		private boolean isSlowLoggerParamsEnable() {
			// When the system property is absent, parameters are logged; any value other than
			// "true", in any case, turns them off.
			String str = System.getProperty(KEY_LOGPARAMS_ENABLE);
			if (str != null) {
				return "true".equalsIgnoreCase(str);
			}
			return true;
		}

}
