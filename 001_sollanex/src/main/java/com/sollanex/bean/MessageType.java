package com.sollanex.bean;

/**
 * 消息类型常量
 */
public class MessageType {

    //认证消息
    public static final String AUTH_MSG = "authenticate";
    //最后位置
    public static final String LASTPOSITION_MSG="lastposition";
    //AIS航迹
    public static final String AISTRACK_MSG="hispathais";
    //GPS航迹
    public static final String GPSTRACK_MSG="hispathgps";
    //返回船只数量，以城市代码为条件
    public static final String SHIPCOUNTONCITY_MSG="shipcountoncity";
    //返回船只数量，以河流编号为条件
    public static final String SHIPCOUNTONRIVER_MSG="shipcountonriver";
    //返回船只密度，以河流编号为条件
    public static final String SHIPDENSITY_MSG="shipdensity";
    //返回监控区域内航行船只的列表
    public static final String SHIPDETAIL_MSG="shipdetail";
    //查询ais编号
    public static final String AISBH_MSG="aisbh";
    //查询gps编号
    public static final String GPSBH_MSG="gpsbh";
    //AIS编号与船舶名称的转换
    public static final String AISTOCB_MSG="aisbh2cbmc";
    //GPS编号与船舶名称之间的转换
    public static final String GPSTOCB_MSG="gpsbh2cbmc";

    public static final String CITYCODE_MSG="citycode";
    //传送实时数据
    public static final String REALDATA_MSG="realtime";
    //存放船名和序列号
    public static final String PUTAIS_MSG="putaissbh";
}
