/*
 * Serves WADL documents for REST services through a RESTEasy servlet, and passes every other
 * request to RESTEasy unchanged. The service method reads the request's matching path and picks
 * one of three branches. A path ending in application.wadl gets the service description. A path
 * with more text after application.wadl gets an external grammar named by that remainder. Any
 * other path goes to the inherited container dispatcher. Both WADL branches look up a resource
 * factory by path, load the WADL resource for its class and write the text as UTF-8 XML; any
 * exception there is logged and answered with a plain-text not-found message.
 */
package com.alibaba.dubbo.rpc.protocol.rest;

import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;
import org.jboss.resteasy.plugins.server.servlet.ServletUtil;
import org.jboss.resteasy.spi.ResteasyDeployment;
import org.jboss.resteasy.spi.ResteasyUriInfo;

public class ZHttpServletDispatcher extends HttpServletDispatcher {

	private static final Logger logger = LoggerFactory
			.getLogger(ExtensionLoader.class);

	private static final long serialVersionUID = 4548853286432276946L;

	private static final String APPLICATION_WADL = "application.wadl";
	private static final String RESPONSE_XML_CONTENT_TYPE = "application/xml; charset=UTF-8";
	private static final String RESPONSE_TEXT_CONTENT_TYPE = "text/plain; charset=UTF-8";
	private static final String UTF_8_ENCODING = "UTF-8";
	private static final String SERVICE_UNAVAILABLE = "Oops! the requested resource is not found!";

	private final ResteasyDeployment deployment;

	public ZHttpServletDispatcher(ResteasyDeployment deployment) {
		this.deployment = deployment;
	}

	@Override
	public void service(String httpMethod, HttpServletRequest request,
			HttpServletResponse response) throws IOException {

		ResteasyUriInfo uriInfo = ServletUtil.extractUriInfo(request, "");
		String path = uriInfo.getMatchingPath();

		// The ends-with test must come first, because a path ending in application.wadl also
		// contains it and would otherwise reach the external branch.
		if (path.endsWith(APPLICATION_WADL)) {
			handleWadlRequest(request, response, uriInfo, path);
		} else if (path.contains(APPLICATION_WADL)) {
			handleWadlExternal(request, response, uriInfo, path);
		} else {
			// original service
			servletContainerDispatcher.service(httpMethod, request, response,
					true);
		}

	}

	private void handleWadlRequest(HttpServletRequest request,
			HttpServletResponse response, ResteasyUriInfo uriInfo, String path)
			throws IOException {
		String wadlContent = null;
		Exception genWadlError = null;
		// Every exception from factory lookup or WADL generation is held instead of thrown, so the
		// client gets a plain-text reply rather than a servlet error.
		try {
			DubboResourceFactory factory = DubboResourceFactory
					.matchWadl(path);
			Class<?> restfulClass = factory.getRestfulClass();
			WadlResource resource = WadlResource.get(restfulClass);

			wadlContent = resource.getWadl(uriInfo, factory.getContextPath());
		} catch (Exception e) {
			genWadlError = e;
		}

		if (genWadlError == null) {
			writeResponseXml(request, response, wadlContent);
		} else {
			writeResourceNotAvailable(request, response, genWadlError);
		}
	}

	private void writeResponseXml(final HttpServletRequest request,
			final HttpServletResponse response, String wadlContent)
			throws IOException {

		// The stream is closed in the finally block, so the response is ended even when the write
		// or flush fails.
		final ServletOutputStream out = response.getOutputStream();
		try {
			response.setContentType(RESPONSE_XML_CONTENT_TYPE);
			out.write(wadlContent.getBytes(UTF_8_ENCODING));
			out.flush();
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	private void writeResourceNotAvailable(final HttpServletRequest request,
			final HttpServletResponse response, Exception e) throws IOException {

		// The full exception goes only to the log; the client sees just the fixed message.
		logger.error("Generate wadl error", e);

		final ServletOutputStream out = response.getOutputStream();
		try {
			response.setContentType(RESPONSE_TEXT_CONTENT_TYPE);
			out.write(SERVICE_UNAVAILABLE.getBytes(UTF_8_ENCODING));
			out.flush();
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	private void handleWadlExternal(HttpServletRequest request,
			HttpServletResponse response, ResteasyUriInfo uriInfo, String path)
			throws IOException {
		// For /svc/application.wadl/xsd0.xsd the match path is /svc/application.wadl. The +1 on
		// the next line skips the slash, leaving xsd0.xsd. indexOf finds the first occurrence of
		// application.wadl.
		String wadlMatchPath = path.substring(0, path.indexOf(APPLICATION_WADL)
				+ APPLICATION_WADL.length());
		String externalPath = path.substring(path.indexOf(APPLICATION_WADL)
				+ APPLICATION_WADL.length() + 1);

		String externalContent = null;
		Exception genWadlError = null;
		try {
			// The factory is matched on the trimmed WADL path, not the full path, so the grammar
			// name plays no part in choosing the service.
			DubboResourceFactory factory = DubboResourceFactory
					.matchWadl(wadlMatchPath);
			Class<?> restfulClass = factory.getRestfulClass();
			WadlResource resource = WadlResource.get(restfulClass);

			externalContent = resource.getExternalGrammar(uriInfo,
					factory.getContextPath(), externalPath);
		} catch (Exception e) {
			genWadlError = e;
		}

		if (genWadlError == null) {
			writeResponseXml(request, response, externalContent);
		} else {
			writeResourceNotAvailable(request, response, genWadlError);
		}
	}
}
