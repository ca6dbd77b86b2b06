/*
 * Holds one call's context and turns it into a single string and back. encode Java-serializes the
 * whole object graph and Base64-encodes it, decode reverses both steps, and the accessors fill or
 * read the fields on either side of the call. Every object reachable from the fields has to be
 * Serializable, or encode fails with an IllegalStateException.
 */
package kd.bos.mservice.rpc.dubbo.context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.Map;

import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.mservice.monitor.MserviceStatus;
import kd.bos.response.ResponseHeader;

/**
 * What a call carries from consumer to provider (request and kdtx contexts, routes, the caller's
 * transaction flag, codec type) and back (status, response header, kdtx context). Dubbo 2.6 carries
 * only string attachments, so the context travels Java-serialized and Base64-encoded under KEY.
 */
public class KDInvokeContext implements Serializable {
	/**
	 * Attachment name under which both the request and the response carry the encoded context.
	 */
	public static final String KEY = "kdInvokeContext";

	private String dataCodecType;

	private RequestContext requestContext;

	private KdtxRequestContext kdtxRequestContext;

	private boolean callerHasTransaction;

	/**
	 * Null when the caller has no entity routes, as the filter tests show.
	 */
	private Map<String, String> entityDBRouteMap;

	private MserviceStatus status;

	private ResponseHeader resHeader;

	/**
	 * A null context encodes as null.
	 */
	public static String encode(KDInvokeContext ctx) {
		if (ctx == null) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream in the try flushes its buffered block data, so toByteArray after the
		// try sees the complete stream.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(ctx);
		} catch (IOException e) {
			// A checked IOException, such as NotSerializableException from a field's object, is
			// rethrown unchecked.
			throw new IllegalStateException(e);
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	/**
	 * A null value decodes as null.
	 */
	public static KDInvokeContext decode(String value) {
		if (value == null) {
			return null;
		}
		// A value that isn't valid Base64 makes the decoder throw IllegalArgumentException, which
		// is not caught here.
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(value)))) {
			return (KDInvokeContext) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			// ClassNotFoundException arises when the receiving side lacks a class in the
			// serialized graph.
			throw new IllegalStateException(e);
		}
	}

	public void setDataCodecType(String dataCodecType) {
		this.dataCodecType = dataCodecType;
	}

	public RequestContext getRequestContext() {
		return requestContext;
	}

	public void setRequestContext(RequestContext requestContext) {
		this.requestContext = requestContext;
	}

	public KdtxRequestContext getKdtxRequestContext() {
		return kdtxRequestContext;
	}

	public void setKdtxRequestContext(KdtxRequestContext kdtxRequestContext) {
		this.kdtxRequestContext = kdtxRequestContext;
	}

	public boolean isCallerHasTransaction() {
		return callerHasTransaction;
	}

	public void setCallerHasTransaction(boolean callerHasTransaction) {
		this.callerHasTransaction = callerHasTransaction;
	}

	public Map<String, String> getEntityDBRouteMap() {
		return entityDBRouteMap;
	}

	public void setEntityDBRouteMap(Map<String, String> entityDBRouteMap) {
		this.entityDBRouteMap = entityDBRouteMap;
	}

	public void setStatus(MserviceStatus status) {
		this.status = status;
	}

	public ResponseHeader getResHeader() {
		return resHeader;
	}

	public void setResHeader(ResponseHeader resHeader) {
		this.resHeader = resHeader;
	}
}
