/*
 * Mutable bean for one protocol message: a type, request and response maps, and a result code with
 * its error text. JSONParser fills it from JSON and writes it back, and JSONParserTest round-trips
 * each field through both.
 */
package com.sollanex.bean;

import java.util.Map;

public class Message {
	private String type;
	private Map<String, Object> request;
	private Map<String, Object> response;
	private String code;
	private String error;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Map<String, Object> getRequest() {
		return request;
	}

	public void setRequest(Map<String, Object> request) {
		this.request = request;
	}

	public Map<String, Object> getResponse() {
		return response;
	}

	public void setResponse(Map<String, Object> response) {
		this.response = response;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
