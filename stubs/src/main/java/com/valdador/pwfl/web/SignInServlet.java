/*
 * Stand-in for the host's sign-in: GET or POST /login?username=NAME puts NAME into the session
 * attribute "username". It checks no password; the host's own sign-in is not rebuilt.
 */
package com.valdador.pwfl.web;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class SignInServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String username = request.getParameter("username");
		if (StringUtils.isBlank(username)) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "username");
			return;
		}
		request.getSession(true).setAttribute("username", username);
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().print("OK " + username);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doGet(request, response);
	}
}
