/*
 * Request type names that DataDriver puts in each outgoing Message, so the server can tell which
 * query or action a request map belongs to. The authenticate type is sent once per connection,
 * before any query. Each remaining constant goes with one query method that sends it.
 */
package com.sollanex.bean;

/**
 * DataDriver.getShips sends SHIPDETAIL_MSG with a polygon of coordinates and reads a list of ships
 * back.
 */
public class MessageType {
	// 认证
	public static final String AUTH_MSG = "authenticate";
	//最后位置
	public static final String LASTPOSITION_MSG="lastposition";
	// AIS实时位置
	public static final String AISLASTPOSITION_MSG = "aislastposition";
	// GPS实时位置
	public static final String GPSLASTPOSITION_MSG = "gpslastposition";
	// AIS历史轨迹
	public static final String AISTRACK_MSG = "hispathais";
	// GPS历史轨迹
	public static final String GPSTRACK_MSG = "hispathgps";
	// 城市-AIS船舶数量
	public static final String AISCOUNTONCITY_MSG = "aiscountoncity";
	// 城市-GPS船舶数量
	public static final String GPSCOUNTONCITY_MSG = "gpscountoncity";
	//返回船只数量，以城市代码为条件
	public static final String SHIPCOUNTONCITY_MSG="shipcountoncity";
	// 水道-船舶数量
	public static final String SHIPCOUNTONRIVER_MSG = "shipcountonriver";
	// 水道-船舶密度
	public static final String SHIPDENSITY_MSG = "shipdensity";
	// 船舶详情
	public static final String SHIPDETAIL_MSG = "shipdetail";
	// AIS编号查询
	public static final String AISBH_MSG = "aisbh";
	// GPS编号查询
	public static final String GPSBH_MSG = "gpsbh";
	// 输入AIS编号，查询船名和船籍港
	public static final String AISTOCB_MSG = "aisbh2cbmc";
	// 输入GPS编号，查询船名和船籍港
	public static final String GPSTOCB_MSG = "gpsbh2cbmc";
	// 输入城市名查询城市编码
	public static final String CITYCODE_MSG = "citycode";
	// 实时数据
	public static final String REALDATA_MSG = "realtime";
	// 实时RFID数据
	public static final String REALRFIDDATA_MSG = "realrfid";
	// 在AIS编号中添加船名信息
	public static final String PUTAIS_MSG = "putaissbh";
}
