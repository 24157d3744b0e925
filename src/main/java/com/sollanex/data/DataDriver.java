/*
 * Client that sends typed ship-data queries to a server over one socket and turns the replies into
 * Java values. One shared instance holds host, port, user and password, which connect checks
 * before it opens the socket and authenticates. Each query method connects first when the
 * connected flag is false, then builds a Message with a MessageType name and a request map and
 * passes it to sendMessage. sendMessage serializes it with JSONParser, writes it, reads one reply
 * and parses it back. A "000" reply yields a value from the response map, most other codes become
 * a DataException, and an I/O failure closes the client so the next query reconnects.
 */
package com.sollanex.data;

import com.sollanex.bean.Message;
import com.sollanex.bean.MessageCode;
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

public class DataDriver {
	protected static final Logger LOGGER = Logger.getLogger(DataDriver.class);
	/**
	 * SimpleDateFormat keeps mutable state, so both track queries lock on this shared instance
	 * while formatting.
	 */
	private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static DataDriver INSTANCE;
	
	/**
	 * The outer check avoids taking the lock once the instance exists; the inner check stops two
	 * threads that both saw null from each creating a separate instance.
	 */
	public static DataDriver getInstance(){
		if(INSTANCE == null){
			synchronized (DataDriver.class) {
				if(INSTANCE == null){
					INSTANCE = new DataDriver();
				}
			}
		}
		return INSTANCE;
	}
	
	
	/**
	 * Private, so getInstance is the only way to obtain a driver and every caller shares one
	 * socket and one set of settings.
	 */
	private DataDriver(){
		
	}
	
	/**
	 * One socket client shared by every query; the synchronized connect and sendMessage keep each
	 * write paired with its own reply.
	 */
	private SocketClient client = new SocketClient();
	
	private String host;
	private int port;
	
	/**
	 * Set true only after authentication succeeds and cleared by close; each query calls connect
	 * while it is false.
	 */
	private boolean connected;
	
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

	private String user;
	private String pwd;
	
	/**
	 * Settings are checked in a fixed order (host, port, user, password), and the first missing
	 * one decides the error code. A port of 0, the int default, counts as unset.
	 */
	public synchronized void connect() throws DataException{
		if(getHost() == null){
			throw new DataException(MessageCode.HOSTERROR_CODE, MessageCode.HOSTERROR_MSG, null, null);
		}
		
		if(getPort() == 0){
			throw new DataException(MessageCode.PORTERROR_CODE, MessageCode.PORTERROR_MSG, null, null);
		}
		
		if(getUser() == null){
			throw new DataException(MessageCode.USERERROR_CODE, MessageCode.USERERROR_MSG, null, null);
		}
		
		if(getPwd() == null){
			throw new DataException(MessageCode.PWDERROR_CODE, MessageCode.PWDERROR_MSG, null, null);
		}
		
		try {
			// The socket opens first, and the authenticate message then goes over it with user and
			// pwd as the request map.
			client.connect(host, port);
			
			Message msg = new Message();
			msg.setType(MessageType.AUTH_MSG);
			Map req = new HashMap();
			req.put("user", getUser());
			req.put("pwd", getPwd());
			msg.setRequest(req);
			Message resp = sendMessage(msg);
			// If authentication is refused, the server's own code and error text are thrown and
			// connected stays false, so the next query tries the whole connect again.
			if (!MessageCode.SUCESS_CODE.equalsIgnoreCase(resp.getCode())) {
				throw new DataException(resp.getCode(), resp.getError(), null);
			}
			this.connected = true;
		} catch (UnknownHostException e) {
			throw new DataException(MessageCode.CONNERROR_CODE, MessageCode.CONNERROR_MSG, e);
		} catch (IOException e) {
			throw new DataException(MessageCode.IOERROR_CODE, MessageCode.IOERROR_MSG, e);
		}
	}
	
	/**
	 * Holds the same monitor as connect, so one thread's write and read cannot interleave with
	 * another thread's. Exactly one reply is read per request.
	 */
	private synchronized Message sendMessage(Message msg) throws IOException, DataException{
		String req = JSONParser.msg2json(msg);
		String resp;
		try {
			client.write(req);
			resp = client.readMsg();
		} catch (IOException e) {
			// 连接已断开，下次查询重新连接
			close();
			// Rethrown so the calling query maps it to IOERROR_CODE/IOERROR_MSG.
			throw e;
		}
		Message respMsg = JSONParser.json2msg(resp);
		return respMsg;
	}
	
	/**
	 * All four settings are stored before validation, so they stay set even when connect then
	 * throws.
	 */
	public void connect(String host,int port,String user,String pwd) throws DataException{
		setHost(host);setPort(port);setUser(user);setPwd(pwd);
		connect();
	}
	
	/**
	 * 获取最后位置信息
	 * @param cond 查询条件
	 * @return
	 * @throws DataException
	 */
	public Map<String,Object> getLastPosition(String cond) throws DataException{
		// connect sits outside the try, so its DataException reaches the caller without being
		// wrapped again.
		if(!connected)
			connect();
		
		try {
			Message msg = new Message();
			msg.setType(MessageType.LASTPOSITION_MSG);
			
			Map req = new HashMap();
			req.put("condition",cond);
			msg.setRequest(req);
			
			Message response = this.sendMessage(msg);
			if(!MessageCode.SUCESS_CODE.equalsIgnoreCase(response.getCode())){
				throw new DataException(response.getCode(),response.getError(),null);
			}else{
				// Returns the whole response map, whereas most other queries pick out only its
				// "info" entry.
				Map<String,Object> resp =  response.getResponse();
				return resp;
			}
		}  catch (DataException e) {
			// Keeps the code and message of the exception it wraps and adds that exception as the
			// cause.
			throw new DataException(e.getMsgCode(),e.getMessage(),e);
		} catch (IOException e) {
			throw new DataException(MessageCode.IOERROR_CODE, MessageCode.IOERROR_MSG, e);
		}
	}
	
	/**
	 * 获取AIS船舶的实时位置，无数据时返回null
	 * @param cond 查询条件
	 * @throws DataException
	 */
	public List<Map<String, Object>> getAisLastPosition(String cond) throws DataException{
		if(!connected){
			connect();
		}

		try {
			Message msg = new Message();
			msg.setType(MessageType.AISLASTPOSITION_MSG);
			Map req = new HashMap();
			req.put("condition", cond);
			msg.setRequest(req);
			Message resp = sendMessage(msg);
			if (MessageCode.SUCESS_CODE.equalsIgnoreCase(resp.getCode())) {
				// The cast is unchecked; a reply without "info" returns null, just as the no-data
				// branch does.
				List<Map<String, Object>> r = (List<Map<String, Object>>) resp.getResponse().get("info");
				return r;
			}
			else if(MessageCode.NODATAERROR_CODE.equalsIgnoreCase(resp.getCode())){
				// Code 009 means no data and gives null instead of an exception.
				return null;
			}
			else {
				throw new DataException(resp.getCode(), resp.getError(), null);
			}
		} catch (DataException e) {
			throw new DataException(e.getMsgCode(), e.getMessage(), e);
		} catch (IOException e) {
			throw new DataException(MessageCode.IOERROR_CODE, MessageCode.IOERROR_MSG, e);
		}
	}
	
	/**
	 * 获取GPS船舶的当前实时位置，无数据时返回null
	 * @param cond 查询条件
	 * @throws DataException
	 */
	public List<Map<String, Object>> getGpsLastPosition(String cond) throws DataException{
		if(!connected){
			connect();
		}

		try {
			Message msg = new Message();
			msg.setType(MessageType.GPSLASTPOSITION_MSG);
			Map req = new HashMap();
			req.put("condition", cond);
			msg.setRequest(req);
			Message resp = sendMessage(msg);
			if (MessageCode.SUCESS_CODE.equalsIgnoreCase(resp.getCode())) {
				// Works the same way as the AIS query, with only the request type changed.
				List<Map<String, Object>> r = (List<Map<String, Object>>) resp.getResponse().get("info");
				return r;
			}
			else if(MessageCode.NODATAERROR_CODE.equalsIgnoreCase(resp.getCode())){
				return null;
			}
			else {
				throw new DataException(resp.getCode(), resp.getError(), null);
			}
		} catch (DataException e) {
			throw new DataException(e.getMsgCode(), e.getMessage(), e);
		} catch (IOException e) {
			throw new DataException(MessageCode.IOERROR_CODE, MessageCode.IOERROR_MSG, e);
		}
	}
	
	/**
	 * 获取AIS单个船舶的历史轨迹，无数据时返回null
	 * @throws DataException
	 */
	public List<Map<String, Object>> getShipAisTrack(String ais,Date start,Date end) throws DataException{
		if(!connected){
			connect();
		}
		
		try {
			Message msg = new Message();
			msg.setType(MessageType.AISTRACK_MSG);
			Map req = new HashMap();
			req.put("ais", ais);
			// Both dates are formatted as "yyyy-MM-dd HH:mm:ss", always 19 characters, with a
			// 24-hour clock.
			synchronized (SDF) {
				req.put("begin",SDF.format(start));
				req.put("end",SDF.format(end));
			}
			msg.setRequest(req);
			
			Message resp = sendMessage(msg);
			
			if (MessageCode.SUCESS_CODE.equalsIgnoreCase(resp.getCode())) {
				Map<String, Object> r = resp.getResponse();
				List<Map<String, Object>> track = (List<Map<String, Object>>) r.get("info");
				return track;
			}
			else if(MessageCode.NODATAERROR_CODE.equalsIgnoreCase(resp.getCode())){
				return null;
			}
			else {
				throw new DataException(resp.getCode(), resp.getError(), null);
			}
			
		} catch (DataException e) {
			throw new DataException(e.getMsgCode(), e.getMessage(), e);
		} catch (IOException e) {
			throw new DataException(MessageCode.IOERROR_CODE, MessageCode.IOERROR_MSG, e);
		}
	}

	/**
	 * 获取GPS单个船舶的历史轨迹，无数据时返回null
	 * @throws DataException
	 */
	public List<Map<String, Object>> getShipGpsTrack(String gps,Date start,Date end) throws DataException{
		if(!connected){
			connect();
		}
		
		try {
			Message msg = new Message();
			msg.setType(MessageType.GPSTRACK_MSG);
			Map req = new HashMap();
			req.put("gps", gps);
			// Locks the same SDF object as the AIS track query, so the two cannot format at the
			// same time.
			synchronized (SDF) {
				req.put("begin",SDF.format(start));
				req.put("end",SDF.format(end));
			}
			msg.setRequest(req);
			
			Message resp = sendMessage(msg);
			
			if (MessageCode.SUCESS_CODE.equalsIgnoreCase(resp.getCode())) {
				Map<String, Object> r = resp.getResponse();
				List<Map<String, Object>> track = (List<Map<String, Object>>) r.get("info");
				return track;
			}
			else if(MessageCode.NODATAERROR_CODE.equalsIgnoreCase(resp.getCode())){
				return null;
			}
			else {
				throw new DataException(resp.getCode(), resp.getError(), null);
			}
			
		} catch (DataException e) {
			throw new DataException(e.getMsgCode(), e.getMessage(), e);
		} catch (IOException e) {
			throw new DataException(MessageCode.IOERROR_CODE, MessageCode.IOERROR_MSG, e);
		}
	}
	
	/**
	 * 查询AIS编号
	 * @param cbmc 查询条件
	 * @throws DataException
	 */
	public List<Map> getAissbh(String cbmc) throws DataException{
		if(!connected){
			connect();
		}
		
		try {
			Message msg = new Message();
			msg.setType(MessageType.AISBH_MSG);
			Map req = new HashMap();
			req.put("condition", cbmc);
			msg.setRequest(req);
			
			Message resp = sendMessage(msg);
			
			// This query has no no-data branch, so code 009 is thrown as a DataException.
			if (MessageCode.SUCESS_CODE.equalsIgnoreCase(resp.getCode())){
				Map<String, Object> r = resp.getResponse();
				List<Map> aissbh = (List<Map>) r.get("info");
				return aissbh;
			}else {
				throw new DataException(resp.getCode(), resp.getError(), null);
			}
			
		} catch (DataException e) {
			throw new DataException(e.getMsgCode(), e.getMessage(), e);
		} catch (IOException e) {
			throw new DataException(MessageCode.IOERROR_CODE, MessageCode.IOERROR_MSG, e);
		}
	}
	
	/**
	 * 查询GPS编号，无结果时返回空串
	 * @param cbmc 查询条件
	 * @throws DataException
	 */
	public String getGpsbh(String cbmc) throws DataException{
		if(!connected){
			connect();
		}
		
		try {
			Message msg = new Message();
			msg.setType(MessageType.GPSBH_MSG);
			Map req = new HashMap();
			req.put("condition", cbmc);
			msg.setRequest(req);
			
			Message resp = sendMessage(msg);
			
			if (MessageCode.SUCESS_CODE.equalsIgnoreCase(resp.getCode())) {
				Map<String, Object> r = resp.getResponse();
				String gps = (String) r.get("info");
				// A missing "info" value becomes the empty string rather than null.
				return gps == null ? "" : gps;
			}
			else{
				throw new DataException(resp.getCode(), resp.getError(), null);
			}
			
		} catch (DataException e) {
			throw new DataException(e.getMsgCode(), e.getMessage(), e);
		} catch (IOException e) {
			throw new DataException(MessageCode.IOERROR_CODE, MessageCode.IOERROR_MSG, e);
		}
	}
	
	/**
	 * 输入AIS编号，查询船名和船籍港
	 * @param ais
	 * @throws DataException
	 */
	public List<Map> getAis2cbmc(String ais) throws DataException{
		if(!connected){
			connect();
		}
		
		try {
			Message msg = new Message();
			msg.setType(MessageType.AISTOCB_MSG);
			Map req = new HashMap();
			req.put("condition", ais);
			msg.setRequest(req);
			
			Message resp = sendMessage(msg);
			
			if (MessageCode.SUCESS_CODE.equalsIgnoreCase(resp.getCode())){
				Map<String, Object> r = resp.getResponse();
				List<Map> cbmc = (List<Map>) r.get("info");
				return cbmc;
			}else {
				throw new DataException(resp.getCode(), resp.getError(), null);
			}
			
		} catch (DataException e) {
			throw new DataException(e.getMsgCode(), e.getMessage(), e);
		} catch (IOException e) {
			throw new DataException(MessageCode.IOERROR_CODE, MessageCode.IOERROR_MSG, e);
		}
	}
	
	/**
	 * 输入GPS编号，查询船名和船籍港
	 * @param gps
	 * @throws DataException
	 */
	public String getGpsbh2cmc(String gps) throws DataException{
		if(!connected){
			connect();
		}
		
		try {
			Message msg = new Message();
			msg.setType(MessageType.GPSTOCB_MSG);
			Map req = new HashMap();
			req.put("condition", gps);
			msg.setRequest(req);
			
			Message resp = sendMessage(msg);
			
			if (MessageCode.SUCESS_CODE.equalsIgnoreCase(resp.getCode())) {
				Map<String, Object> r = resp.getResponse();
				String cbmc = (String) r.get("info");
				// A missing "info" value becomes the empty string rather than null.
				return cbmc == null ? "" : cbmc;
			}
			else{
				throw new DataException(resp.getCode(), resp.getError(), null);
			}
			
		} catch (DataException e) {
			throw new DataException(e.getMsgCode(), e.getMessage(), e);
		} catch (IOException e) {
			throw new DataException(MessageCode.IOERROR_CODE, MessageCode.IOERROR_MSG, e);
		}
	}
	
	/**
	 * 在AIS编号中添加船名信息
	 * @param ais
	 * @param cbmc
	 * @throws DataException
	 */
	public boolean setAissbh(String ais,String cbmc) throws DataException{
		if(!connected){
			connect();
		}
		
		try {
			Message msg = new Message();
			msg.setType(MessageType.PUTAIS_MSG);
			Map req = new HashMap();
			req.put("aissbh", ais);
			req.put("cbmc", cbmc);
			msg.setRequest(req);
			
			Message resp = sendMessage(msg);
			
			if (MessageCode.SUCESS_CODE.equalsIgnoreCase(resp.getCode())){
				Map<String, Object> r = resp.getResponse();
				// The Boolean is unboxed, so a reply whose "info" is absent throws
				// NullPointerException, which is not turned into a DataException.
				boolean result = (Boolean)r.get("info");
				return result;
			}else {
				throw new DataException(resp.getCode(), resp.getError(), null);
			}
			
		} catch (DataException e) {
			throw new DataException(e.getMsgCode(), e.getMessage(), e);
		} catch (IOException e) {
			throw new DataException(MessageCode.IOERROR_CODE, MessageCode.IOERROR_MSG, e);
		}
	}
	
	/**
	 * 获取某个区域当前隶属的船舶
	 * @throws DataException
	 */
	public List<String> getShips(double minLon,double maxLon,double minLat,double maxLat) throws DataException{
		if(!connected){
			connect();
		}
		
		try {
			Message msg = new Message();
			msg.setType(MessageType.SHIPDETAIL_MSG);
			Map req = new HashMap();
			// 矩形范围的四个顶点（经度，纬度）
			double[][] envelope = new double[4][2];
			// Corners go around the rectangle: (minLon,minLat), (minLon,maxLat), (maxLon,maxLat),
			// (maxLon,minLat). For lon 120–121 and lat 30–31 this gives
			// [[120,30],[120,31],[121,31],[121,30]].
			envelope[0][0] = minLon;envelope[0][1] = minLat;
			envelope[1][0] = minLon;envelope[1][1] = maxLat;
			envelope[2][0] = maxLon;envelope[2][1] = maxLat;
			envelope[3][0] = maxLon;envelope[3][1] = minLat;
			req.put("condition", envelope);
			msg.setRequest(req);
			
			Message resp = sendMessage(msg);
			
			if (MessageCode.SUCESS_CODE.equalsIgnoreCase(resp.getCode())){
				Map<String, Object> r = resp.getResponse();
				// The result is read from "ships", not "info", and comes back as null if that key
				// is absent.
				return (List<String>) r.get("ships");
			}
			else {
				throw new DataException(resp.getCode(), resp.getError(), null);
			}
			
		} catch (DataException e) {
			throw new DataException(e.getMsgCode(), e.getMessage(), e);
		} catch (IOException e) {
			throw new DataException(MessageCode.IOERROR_CODE, MessageCode.IOERROR_MSG, e);
		}
	}
	
	/**
	 * 根据将要输入的范围查找所在范围内的船舶
	 * @param envelope 范围（如：{env[0][0],env[0][1]},{env[1][0],env[1][1]},...）
	 * @return 范围内的船舶
	 * @throws DataException
	 */
	public List<String> getShips(double[][] envelope) throws DataException{
		// The caller's array is sent unchanged, so it can have any number of [lon, lat] vertices;
		// the method does no check on its shape.
		if(!connected){
			connect();
		}
		
		try {
			Message msg = new Message();
			msg.setType(MessageType.SHIPDETAIL_MSG);
			Map req = new HashMap();
			req.put("condition", envelope);
			msg.setRequest(req);
			
			Message resp = sendMessage(msg);
			
			if (MessageCode.SUCESS_CODE.equalsIgnoreCase(resp.getCode())) {
				Map<String, Object> r = resp.getResponse();
				return (List<String>) r.get("ships");
			}
			else {
				throw new DataException(resp.getCode(), resp.getError(), null);
			}
			
		} catch (DataException e) {
			throw new DataException(e.getMsgCode(), e.getMessage(), e);
		} catch (IOException e) {
			throw new DataException(MessageCode.IOERROR_CODE, MessageCode.IOERROR_MSG, e);
		}
	}
	
	public int getShipCountOnRiver(int num) throws DataException{
		if(!connected){
			connect();
		}
		
		try {
			Message msg = new Message();
			msg.setType(MessageType.SHIPCOUNTONRIVER_MSG);
			Map req = new HashMap();
			req.put("condition", num);
			msg.setRequest(req);
			
			Message resp = sendMessage(msg);
			
			if (MessageCode.SUCESS_CODE.equalsIgnoreCase(resp.getCode())) {
				Map<String, Object> r = resp.getResponse();
				// toString accepts a number or a string, e.g. 42 or "42" both become "42".
				String info = r.get("info").toString();
				// parseInt throws an unchecked NumberFormatException for non-integer text such as
				// "42.0", and that exception is not wrapped in DataException.
				return info == null ? 0:Integer.parseInt(info);
			}
			else {
				throw new DataException(resp.getCode(), resp.getError(), null);
			}
			
		} catch (DataException e) {
			throw new DataException(e.getMsgCode(), e.getMessage(), e);
		} catch (IOException e) {
			throw new DataException(MessageCode.IOERROR_CODE, MessageCode.IOERROR_MSG, e);
		}
	}
	
	public double getShipDensityOnRiver(int num) throws DataException{
		if(!connected){
			connect();
		}

		try {
			Message msg = new Message();
			msg.setType(MessageType.SHIPDENSITY_MSG);
			Map req = new HashMap();
			req.put("condition", num);
			msg.setRequest(req);
			
			Message resp = sendMessage(msg);
			
			if (MessageCode.SUCESS_CODE.equalsIgnoreCase(resp.getCode())) {
				Map<String, Object> r = resp.getResponse();
				String info = r.get("info").toString();
				// For example "0.35" parses to 0.35; text that is not a number throws an unchecked
				// NumberFormatException.
				return info == null ?0.0:Double.parseDouble(info);
			}
			else {
				throw new DataException(resp.getCode(), resp.getError(), null);
			}
			
		} catch (DataException e) {
			throw new DataException(e.getMsgCode(), e.getMessage(), e);
		} catch (IOException e) {
			throw new DataException(MessageCode.IOERROR_CODE, MessageCode.IOERROR_MSG, e);
		}
	}

	public List<Map<String, Object>> getAisCountOnCity() throws DataException{
		if(!connected){
			connect();
		}
		
		try {
			Message msg = new Message();
			msg.setType(MessageType.AISCOUNTONCITY_MSG);
			// No request map is set, so the message carries only its type.
			Message resp = sendMessage(msg);
			
			if (MessageCode.SUCESS_CODE.equalsIgnoreCase(resp.getCode())) {
				Map<String, Object> r = resp.getResponse();
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> info = (List<Map<String, Object>>) r.get("info");
				return info;
			}
			else {
				throw new DataException(resp.getCode(), resp.getError(), null);
			}
			
		} catch (DataException e) {
			throw new DataException(e.getMsgCode(), e.getMessage(), e);
		} catch (IOException e) {
			throw new DataException(MessageCode.IOERROR_CODE, MessageCode.IOERROR_MSG, e);
		}
		
	}
	
	public List<Map<String, Object>> getGpsCountOnCity() throws DataException{
		if(!connected){
			connect();
		}
		
		try {
			Message msg = new Message();
			msg.setType(MessageType.GPSCOUNTONCITY_MSG);
			// Prints the request type to standard output on every call.
			System.out.println("msg.setType="+msg.getType());
			Message resp = sendMessage(msg);
			
			if (MessageCode.SUCESS_CODE.equalsIgnoreCase(resp.getCode())) {
				Map<String, Object> r = resp.getResponse();
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> info = (List<Map<String, Object>>) r.get("info");
				return info;
			}
			else {
				throw new DataException(resp.getCode(), resp.getError(), null);
			}
			
		} catch (DataException e) {
			throw new DataException(e.getMsgCode(), e.getMessage(), e);
		} catch (IOException e) {
			throw new DataException(MessageCode.IOERROR_CODE, MessageCode.IOERROR_MSG, e);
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
			if(!MessageCode.SUCESS_CODE.equalsIgnoreCase(response.getCode())){
				throw new DataException(response.getCode(),response.getError(),null);
			}else{
				Map<String,Object> resp =  response.getResponse();
				String info = resp.get("info").toString();
				// Parsed the same way as getShipCountOnRiver: the "info" value is turned to text,
				// then to an int.
				return info == null ? 0 : Integer.parseInt(info);
			}
		}  catch (DataException e) {
			throw new DataException(e.getMsgCode(),e.getMessage(),e);
		} catch (IOException e) {
			throw new DataException(MessageCode.IOERROR_CODE, MessageCode.IOERROR_MSG, e);
		}
	}
	
	/**
	 * 根据城市名称获取城市码
	 * @param cityName
	 * @throws DataException
	 */
	public String getCityCode(String cityName) throws DataException{
		if(!connected){
			connect();
		}

		try {
			Message msg = new Message();
			msg.setType(MessageType.CITYCODE_MSG);
			Map req = new HashMap();
			req.put("condition", cityName);
			msg.setRequest(req);
			
			Message resp = sendMessage(msg);
			
			if (MessageCode.SUCESS_CODE.equalsIgnoreCase(resp.getCode())) {
				Map<String, Object> r = resp.getResponse();
				// Whatever type "info" has, its toString form is returned as the city code.
				return r.get("info").toString();
			}
			else {
				throw new DataException(resp.getCode(), resp.getError(), null);
			}
			
		} catch (DataException e) {
			throw new DataException(e.getMsgCode(), e.getMessage(), e);
		} catch (IOException e) {
			throw new DataException(MessageCode.IOERROR_CODE, MessageCode.IOERROR_MSG, e);
		}
	}
	

	/**
	 * A failure while closing is printed and swallowed; connected is cleared either way, so the
	 * next query reconnects.
	 */
	public void close(){
		try {
			this.client.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.connected = false;
	}
}
