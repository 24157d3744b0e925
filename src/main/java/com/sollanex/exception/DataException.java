/*
 * Checked exception that carries a message code, a message text and extra objects alongside a
 * wrapped cause, all three replaceable through setters.
 */
package com.sollanex.exception;

public class DataException extends Exception {
	
	private String msgCode;
	private String msg;
	private Object[] arrObjs;
	
	public DataException(String msgCode, String msg, Throwable e, Object... obj){
		// Only the cause reaches Throwable, so getMessage comes from the cause's text, not from
		// msg.
		super(e);
		this.msgCode = msgCode;
		this.msg = msg;
		this.arrObjs = obj;
	}

	public String getMsgCode() {
		return msgCode;
	}

	public void setMsgCode(String msgCode) {
		this.msgCode = msgCode;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}

	public Object[] getArrObjs() {
		return arrObjs;
	}

	public void setArrObjs(Object[] arrObjs) {
		this.arrObjs = arrObjs;
	}

}
