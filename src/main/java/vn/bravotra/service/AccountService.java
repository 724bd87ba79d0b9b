/*
 * Login checks on an HTTP request and response, one plain and one OTP-based, each returning a
 * boolean.
 */
package vn.bravotra.service;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface AccountService {
	boolean checkLogin(HttpServletRequest request, HttpServletResponse response);
	boolean checkLoginOTP(HttpServletRequest request, HttpServletResponse response);
}
