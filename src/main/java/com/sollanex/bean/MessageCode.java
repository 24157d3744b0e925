/*
 * Status codes paired with human-readable messages: "000" marks success and "001" to "010" name
 * failures, from missing connection settings and bad credentials to empty or oversized results.
 * DataDriver throws some of these pairs itself and compares each reply's code against them.
 */
package com.sollanex.bean;

public class MessageCode {
	/**
	 * DataDriver treats only this code as success and compares it case-insensitively, which
	 * changes nothing for digits.
	 */
	public static final String SUCESS_CODE = "000";
	public static final String SUCESS_MSG = "";
	public static final String HOSTERROR_CODE = "001";
	public static final String HOSTERROR_MSG = "未指定链接的服务器地址";
	public static final String PORTERROR_CODE = "002";
	public static final String PORTERROR_MSG = "指定链接的端口号不正确";
	public static final String USERERROR_CODE = "003";
	public static final String USERERROR_MSG = "用户名未指定";
	public static final String PWDERROR_CODE = "004";
	public static final String PWDERROR_MSG = "密码未指定";
	public static final String AUTHERROR_CODE = "005";
	public static final String AUTHERROR_MSG = "用户名/密码认证信息出错";
	public static final String CONNERROR_CODE = "006";
	public static final String CONNERROR_MSG = "连接服务器出现异常，查看设置的参数(host/port)是否正确";
	public static final String IOERROR_CODE = "007";
	public static final String IOERROR_MSG = "数据传输出错，查看传输参数是否正确";
	public static final String PARAMERROR_CODE = "008";
	public static final String PARAMERROR_MSG = "参数出错，参数不合规定";
	/**
	 * The AIS/GPS position and track queries in DataDriver return null for this code instead of
	 * throwing.
	 */
	public static final String NODATAERROR_CODE = "009";
	public static final String NODATAERROR_MSG = "返回无数据";
	public static final String TOOMANYDATAERROR_CODE = "010";
	public static final String TOOMANYDATAERROR_MSG = "数据量太大，无法传输";
}
