package com.sollanex.data;

import com.sollanex.bean.Message;
import com.sollanex.bean.MessageType;
import com.sollanex.exception.DataException;
import com.sollanex.net.SocketClient;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 数据访问主类
 *
 */
public class DataDriver{

    protected static final Logger LOGGER = Logger.getLogger(DataDriver.class);

    //日期格式化
    private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static DataDriver INSTANCE = null;  

    private SocketClient client = new SocketClient();
    
    private boolean connected;
    /**
     * 远程服务器地址,端口号
     */
    private String host;
    private int port;
    
    private String user;
    private String pwd;

    public static DataDriver getInstance() {
        if(INSTANCE == null){
            synchronized(DataDriver.class){
                if(INSTANCE == null){
                    INSTANCE = new DataDriver();
                }
            }
        }
        return INSTANCE;
    }

    private DataDriver(){}

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    /**
     * 建立连接并验证用户信息
     * @throws DataException
     */
    public void connect() throws DataException {
        if(getHost() == null)
            throw new DataException("001","未指定链接的服务器地址",null,null);
        
        if(getPort() == 0)
            throw new DataException("002","指定链接的端口号不正确",null,null);
        
        if(getUser() == null)
            throw new DataException("003","用户名未指定",null,null);
        
        if(getPwd() == null)
            throw new DataException("004","密码未指定",null,null);
        
        try {
            client.connect(host, port);
            Message msg = new Message();
            msg.setType(MessageType.AUTH_MSG);
          
            Map req = new HashMap();
            req.put("user", getUser());
            req.put("pwd", getPwd());
            msg.setRequest(req);
            
            Message response = this.sendMessage(msg);
            if(!"000".equalsIgnoreCase(response.getCode())){
                throw new DataException(response.getCode(),response.getError(),null);
            }else{
                this.connected = true;
            }
        } catch (UnknownHostException e) {
            throw new DataException("006","连接服务器出现异常，查看设置的参数(host/port)是否正确",e);
        } catch (IOException e) {
            throw new DataException("007","数据传输出错，查看传输参数是否正确",e);
        }
    }

    /**
     * 发送请求
     * @param msg
     * @throws IOException 
     * @throws DataException 
     */
    private Message sendMessage(Message msg) throws IOException, DataException {
        String req = JSONParser.msg2json(msg);
        client.write(req);

        String resp = client.readMsg();
        Message respMsg = JSONParser.json2msg(resp);
        return respMsg;
    }

    /**
     * 建立连接并指定验证信息
     * @param host 服务器地址
     * @param port 端口号
     * @param user 用户名
     * @param pwd   密码
     * @throws DataException
     */
    public void connect(String host,int port,String user,String pwd) throws DataException{
        this.setHost(host);
        this.setPort(port);
        this.setUser(user);
        this.setPwd(pwd);
        this.connect();
    }

    /**
     * 获取最后位置信息
     * @param cond 查询条件
     * @return
     * @throws DataException
     */
    public Map<String,Object> getLastPosition(String cond) throws DataException{
        if(!connected)
            connect();
        
        try {
            Message msg = new Message();
            msg.setType(MessageType.LASTPOSITION_MSG);
            
            Map req = new HashMap();
            req.put("condition",cond);
            msg.setRequest(req);
            
            Message response = this.sendMessage(msg);
            if(!"000".equalsIgnoreCase(response.getCode())){
                throw new DataException(response.getCode(),response.getError(),null);
            }else{
                Map<String,Object> resp =  response.getResponse();
                return resp;
            }
        }  catch (DataException e) {
            throw new DataException(e.getMsgCode(),e.getMessage(),e);
        } catch (IOException e) {
            throw new DataException("007","数据传输出错，查看传输参数是否正确",e);
        }
    }

    /**
     * 获取ais航迹数据
     * @param ais ais编号
     * @param start 起始时间
     * @param end 结束时间
     * @return
     * @throws DataException
     */
    public List<Map<String, Object>> getShipAisTrack(String ais,Date start,Date end) throws DataException {
        if(!connected)
            connect();

        try{
            Message msg = new Message();
            msg.setType(MessageType.AISTRACK_MSG);
            
            Map req = new HashMap();
            req.put("ais",ais);
            req.put("begin", SDF.format(start));
            req.put("end", SDF.format(end));
            msg.setRequest(req);
            
            Message response = this.sendMessage(msg);
            if("000".equalsIgnoreCase(response.getCode())){
                Map<String,Object> resp =  response.getResponse();
                List<Map<String, Object>> track = (List<Map<String, Object>>)resp.get("info");

                return  track;
            }else if("009".equalsIgnoreCase(response.getCode())){
                return null;
            }
            else{
                throw new DataException(response.getCode(),response.getError(),null);
            }
        }  catch (DataException e) {
            throw new DataException(e.getMsgCode(),e.getMessage(),e);
        } catch (IOException e) {
            throw new DataException("007","数据传输出错，查看传输参数是否正确",e);
        }
    }

    /**
     * 获取GPS航迹数据
     * @param gps 使用gps编号
     * @param start 起始时间
     * @param end   结束时间
     * @return
     * @throws DataException
     */
    public List<Map<String, Object>> getShipGpsTrack(String gps,Date start,Date end) throws DataException {
        if(!connected)
            connect();

        try {
            Message msg = new Message();
            msg.setType(MessageType.GPSTRACK_MSG);
            Map req = new HashMap();
            req.put("gps",gps);
            req.put("begin", SDF.format(start));
            req.put("end", SDF.format(end));
            msg.setRequest(req);
            Message response = this.sendMessage(msg);
            if(!"000".equalsIgnoreCase(response.getCode())){
                throw new DataException(response.getCode(),response.getError(),null);
            }
            else{
                Map<String,Object> resp =  response.getResponse();
                List<Map<String, Object>> track = (List<Map<String, Object>>) resp.get("info");

                return track;
            }
        } catch (DataException e) {
            throw new DataException(e.getMsgCode(),e.getMessage(),e);
        } catch (IOException e) {
            throw new DataException("007","数据传输出错，查看传输参数是否正确",e);
        }
    }

    /**
     * 通过船舶名称返回ais编号，可多个返回
     * @param cbmc 船舶名称
     * @return
     * @throws DataException
     */
    public List<Map> getAissbh(String cbmc) throws DataException{
        if(!connected)
            connect();

        try {
            Message msg = new Message();
            msg.setType(MessageType.AISBH_MSG);
            Map req = new HashMap();
            req.put("condition",cbmc);
            msg.setRequest(req);
            Message response = this.sendMessage(msg);
            if(!"000".equalsIgnoreCase(response.getCode())){
                throw new DataException(response.getCode(),response.getError(),null);
            }else{
                Map<String,Object> resp =  response.getResponse();
                List<Map> list = (List<Map>) resp.get("info");
                return list;
            }
        }  catch (DataException e) {
            throw new DataException(e.getMsgCode(),e.getMessage(),e);
        } catch (IOException e) {
            throw new DataException("007","数据传输出错，查看传输参数是否正确",e);
        }
    }

    /**
     * 获取GPS编号
     * @param cbmc 船舶名称
     * @return
     * @throws DataException
     */
    public String getGpsbh(String cbmc) throws DataException{
        if(!connected)
            connect();

        try {
            Message msg = new Message();
            msg.setType(MessageType.GPSBH_MSG);
            Map req = new HashMap();
            req.put("condition",cbmc);
            msg.setRequest(req);
            Message response = this.sendMessage(msg);
            if(!"000".equalsIgnoreCase(response.getCode())){
                throw new DataException(response.getCode(),response.getError(),null);
            }else{
                Map<String,Object> resp =  response.getResponse();
                String gps = (String) resp.get("info");
                return gps  == null ? "" : gps;
            }
        }  catch (DataException e) {
            throw new DataException(e.getMsgCode(),e.getMessage(),e);
        } catch (IOException e) {
            throw new DataException("007","数据传输出错，查看传输参数是否正确",e);
        }
    }

    /**
     * 通过ais编号获取船舶名称
     * @param ais ais编号
     * @return
     * @throws DataException
     */
    public List<Map> getAis2cbmc(String ais) throws DataException{
        if(!connected)
            connect();

        try {
            Message msg = new Message();
            msg.setType(MessageType.AISTOCB_MSG);
            Map req = new HashMap();
            req.put("condition", ais);
            msg.setRequest(req);
            Message response = this.sendMessage(msg);
            if(!"000".equalsIgnoreCase(response.getCode())){
                throw new DataException(response.getCode(),response.getError(),null);
            }else{
                Map<String,Object> resp =  response.getResponse();
                List<Map> list = (List<Map>) resp.get("info");
                return list;
            }
        }  catch (DataException e) {
            throw new DataException(e.getMsgCode(),e.getMessage(),e);
        } catch (IOException e) {
            throw new DataException("007","数据传输出错，查看传输参数是否正确",e);
        }
    }

    /**
     * 使用GPS编号获取船舶名称
     * @param gps GPS 编号
     * @return
     * @throws DataException
     */
    public String getGpsbh2cmc(String gps) throws DataException{
        if(!connected)
            connect();

        try {
            Message msg = new Message();
            msg.setType(MessageType.GPSTOCB_MSG);
            Map req = new HashMap();
            req.put("condition",gps);
            msg.setRequest(req);
            Message response = this.sendMessage(msg);
            if(!"000".equalsIgnoreCase(response.getCode())){
                throw new DataException(response.getCode(),response.getError(),null);
            }else{
                Map<String,Object> resp =  response.getResponse();
                String cbmc = (String) resp.get("info");
                return cbmc == null ? "" : cbmc;
            }
        }  catch (DataException e) {
            throw new DataException(e.getMsgCode(),e.getMessage(),e);
        } catch (IOException e) {
            throw new DataException("007","数据传输出错，查看传输参数是否正确",e);
        }
    }

    /**
     * 添加AIS编号和船舶名称
     * @param ais ais编号
     * @param cbmc 船舶名称
     * @return
     * @throws DataException
     */
    public boolean setAissbh(String ais,String cbmc) throws DataException{
        if(!connected)
            connect();

        try {
            Message msg = new Message();
            msg.setType(MessageType.PUTAIS_MSG);
            Map req = new HashMap();
            req.put("aissbh",ais);
            req.put("cbmc",cbmc);
            msg.setRequest(req);
            Message response = this.sendMessage(msg);
            if(!"000".equalsIgnoreCase(response.getCode())){
                throw new DataException(response.getCode(),response.getError(),null);
            }else{
                Map<String,Object> resp =  response.getResponse();
                boolean result = (Boolean) resp.get("info");
                return result;
            }
        }  catch (DataException e) {
            throw new DataException(e.getMsgCode(),e.getMessage(),e);
        } catch (IOException e) {
            throw new DataException("007","数据传输出错，查看传输参数是否正确",e);
        }
    }

    /**
     * 根据四边范围返回区域内所有船舶id信息
     * @param minLon 最小经度
     * @param maxLon 最大经度
     * @param minLat 最小纬度
     * @param maxLat 最大纬度
     * @return
     * @throws DataException
     */
    public List<String> getShips(double minLon,double maxLon,double minLat,double maxLat)throws DataException{
        if(!connected)
            connect();

         try {
            Message msg = new Message();
            msg.setType(MessageType.SHIPDETAIL_MSG);

            Map req = new HashMap();
            double[][] envelope = new double[4][2];
            envelope[0][0] = minLon;envelope[0][1] = minLat;
            envelope[1][0] = minLon;envelope[1][1] = maxLat;
            envelope[2][0] = maxLon;envelope[2][1] = maxLat;
            envelope[3][0] = maxLon;envelope[3][1] = minLat;
            
            req.put("condition",envelope);
            msg.setRequest(req);
            Message response = this.sendMessage(msg);
            if(!"000".equalsIgnoreCase(response.getCode())){
                throw new DataException(response.getCode(),response.getError(),null);
            }else{
                Map<String,Object> resp =  response.getResponse();
                List<String> ships = (List<String>)resp.get("ships");

                return ships;
            }
        }  catch (DataException e) {
            throw new DataException(e.getMsgCode(),e.getMessage(),e);
        } catch (IOException e) {
            throw new DataException("007","数据传输出错，查看传输参数是否正确",e);
        }
    }

    /**
     * 根据四边范围返回区域内所有船舶id信息
     * @param envelope 范围各顶点的经纬度
     * @return
     * @throws DataException
     */
    public List<String> getShips(double[][] envelope)throws DataException{
        if(!connected)
            connect();

         try {
            Message msg = new Message();
            msg.setType(MessageType.SHIPDETAIL_MSG);

            Map req = new HashMap();

            req.put("condition",envelope);
            msg.setRequest(req);
            Message response = this.sendMessage(msg);
            if(!"000".equalsIgnoreCase(response.getCode())){
                throw new DataException(response.getCode(),response.getError(),null);
            }else{
                Map<String,Object> resp =  response.getResponse();
                List<String> ships = (List<String>)resp.get("ships");

                return ships;
            }
        }  catch (DataException e) {
            throw new DataException(e.getMsgCode(),e.getMessage(),e);
        } catch (IOException e) {
            throw new DataException("007","数据传输出错，查看传输参数是否正确",e);
        }
    }


    /**
     * 河流监控区域内船只数量
     * @param num 河流编号
     * @return
     * @throws DataException
     */
    public int getShipCountOnRiver(int num) throws DataException {
        if(!connected)
            connect();

        try {
            Message msg = new Message();
            msg.setType(MessageType.SHIPCOUNTONRIVER_MSG);

            Map req = new HashMap();
            req.put("condition",num);
            msg.setRequest(req);
            Message response = this.sendMessage(msg);
            if(!"000".equalsIgnoreCase(response.getCode())){
                throw new DataException(response.getCode(),response.getError(),null);
            }else{
                Map<String,Object> resp =  response.getResponse();
                String info = resp.get("info").toString();
                return info == null ? 0 : Integer.parseInt(info);
            }
        }  catch (DataException e) {
            throw new DataException(e.getMsgCode(),e.getMessage(),e);
        } catch (IOException e) {
            throw new DataException("007","数据传输出错，查看传输参数是否正确",e);
        }
    }

    /**
     * 河流监控区域内船只密度
     * @param num 河流编号
     * @return
     * @throws DataException
     */
    public double getShipDensityOnRiver(int num) throws DataException {
        if(!connected)
            connect();

        try {
            Message msg = new Message();
            msg.setType(MessageType.SHIPDENSITY_MSG);

            Map req = new HashMap();
            req.put("condition",num);
            msg.setRequest(req);
            Message response = this.sendMessage(msg);
            if(!"000".equalsIgnoreCase(response.getCode())){
                throw new DataException(response.getCode(),response.getError(),null);
            }else{
                Map<String,Object> resp = response.getResponse();
                String info = resp.get("info").toString();

                return info == null ? 0 : Double.parseDouble(info);
            }
        } catch (DataException e) {
            throw new DataException(e.getMsgCode(),e.getMessage(),e);
        } catch (IOException e) {
            throw new DataException("007","数据传输出错，查看传输参数是否正确",e);
        }
    }

    /**
     * 统计城市在监控区域范围内的船只数量
     * @param code 城市代码
     * @return
     * @throws DataException
     */
    public int getShipCountOnCity(String code) throws DataException {
        if(!connected)
            connect();

        try {
            Message msg = new Message();
            msg.setType(MessageType.SHIPCOUNTONCITY_MSG);
            Map req = new HashMap();
            req.put("condition",code);
            msg.setRequest(req);
            Message response = this.sendMessage(msg);
            if(!"000".equalsIgnoreCase(response.getCode())){
                throw new DataException(response.getCode(),response.getError(),null);
            }else{
                Map<String,Object> resp =  response.getResponse();
                String info = resp.get("info").toString();
                return info == null ? 0 : Integer.parseInt(info);
            }
        }  catch (DataException e) {
            throw new DataException(e.getMsgCode(),e.getMessage(),e);
        } catch (IOException e) {
            throw new DataException("007","数据传输出错，查看传输参数是否正确",e);
        }
    }

    /**
     * 获取城市编号
     * @param cityName
     * @return
     * @throws DataException
     */
    public String getCityCode(String cityName) throws DataException {
        if(!connected)
            connect();

        try {
            Message msg = new Message();
            msg.setType(MessageType.CITYCODE_MSG);
            Map req = new HashMap();
            req.put("condition",cityName);
            msg.setRequest(req);
            Message response = this.sendMessage(msg);
            if(!"000".equalsIgnoreCase(response.getCode())){
                throw new DataException(response.getCode(),response.getError(),null);
            }else{
                Map<String,Object> resp =  response.getResponse();
                return resp.get("info").toString();
            }
        }  catch (DataException e) {
            throw new DataException(e.getMsgCode(),e.getMessage(),e);
        } catch (IOException e) {
            throw new DataException("007","数据传输出错，查看传输参数是否正确",e);
        }
    }

    public void close(){
        try {
            this.client.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
