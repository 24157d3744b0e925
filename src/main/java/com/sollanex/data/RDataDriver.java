/*
 * Client-side driver for a realtime data feed: it holds connection settings, opens an NIOClient
 * that calls back into onMessage, and passes decoded server messages on to registered
 * IDataListener objects. A session runs as connect, an authenticate request built by sendAuth, an
 * authenticate_response that sets connected and triggers a realtime request, then data messages
 * whose info list goes to each listener. The envelope and connected fields are shared by
 * setEnvelope and onMessage, so a new envelope is pushed to the server at once only after
 * authentication has succeeded. connect blocks until the channel closes, and close, called from
 * another thread, ends that wait.
 */
package com.sollanex.data;

import com.sollanex.bean.Message;
import com.sollanex.bean.MessageCode;
import com.sollanex.exception.DataException;
import com.sollanex.net.NIOClient;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RDataDriver {
    protected final static Logger log = Logger
            .getLogger(RDataDriver.class);

    private static RDataDriver INSTANCE;
    /**
     * netty客户端
     */
    private NIOClient client;
    /**
     * 端口号
     */
    private int port;
    /**
     * 主机地址
     */
    private String host;
    /**
     * 用户名
     */
    private String user;
    /**
     * 密码
     */
    private String pwd;
    /**
     * 实时数据包络线
     */
    private double[][] envelope;
    /**
     * 数据监听者(包括实时数据/接口错误监听)
     */
    private List<IDataListener> listeners;
    /**
     * 是否已经成功连接
     */
    private boolean connected;

    public RDataDriver() {
        listeners = new ArrayList<IDataListener>();
    }


    /**
     * 返回主机地址
     *
     * @return
     */
    public String getHost() {
        return host;
    }

    /**
     * 设置主机地址
     *
     * @param host
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * 返回主机端口号
     *
     * @return
     */
    public int getPort() {
        return port;
    }

    /**
     * 设置主机端口号
     *
     * @param port
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * 返回鉴权用户
     *
     * @return
     */
    public String getUser() {
        return user;
    }

    /**
     * 设置鉴权用户
     *
     * @param user
     */
    public void setUser(String user) {
        this.user = user;
    }

    /**
     * 返回鉴权密码
     *
     * @return
     */
    public String getPwd() {
        return pwd;
    }

    /**
     * 设置密码
     *
     * @param pwd
     */
    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    /**
     * 返回实时数据包络线
     *
     * @return
     */
    public double[][] getEnvelope() {
        return envelope;
    }

    /**
     * 设置实时数据包络线
     *
     * @param envelope
     */
    public void setEnvelope(double[][] envelope) throws UnsupportedEncodingException {
        // The envelope is stored first so that a later authenticate_response also uses it; if
        // authentication has already succeeded, the new area is sent right away.
        this.envelope = envelope;
        if (connected) {
            Message realdatareq = new Message();
            realdatareq.setType("realtime");
            // Only more than three rows, so at least four points, are sent as an envelope; each
            // row gives lon at index 0 and lat at index 1, so a row {10.5, 20.25} becomes a map
            // with lon 10.5 and lat 20.25. With null or three or fewer rows the realtime message
            // goes out with no request map. onMessage repeats this construction, so the two must
            // be changed together.
            if (envelope != null && envelope.length > 3) {
                List envelopes = new ArrayList();
                for (int idx = 0; idx < envelope.length; idx++) {
                    Map lonlat = new HashMap();
                    lonlat.put("lon", envelope[idx][0]);
                    lonlat.put("lat", envelope[idx][1]);
                    envelopes.add(lonlat);
                }
                Map req = new HashMap();
                req.put("envelope", envelopes);
                realdatareq.setRequest(req);
            }
            sendMessage(realdatareq);
        }

    }

    /**
     * 使用已设置好的host,user,pwd等进行链接
     *
     * @throws DataException
     */
    public void connect() throws DataException {
        // Checks run in the order host, port, user, pwd, and the first missing value decides the
        // error code; a port of 0 counts as unset.
        if (this.getHost() == null) {
            throw new DataException(MessageCode.HOSTERROR_CODE, MessageCode.HOSTERROR_MSG, null, null);
        }
        if (this.getPort() == 0) {
            throw new DataException(MessageCode.PORTERROR_CODE, MessageCode.PORTERROR_MSG, null, null);
        }
        if (this.getUser() == null) {
            throw new DataException(MessageCode.USERERROR_CODE, MessageCode.USERERROR_MSG, null, null);
        }
        if (this.getPwd() == null) {
            throw new DataException(MessageCode.PWDERROR_CODE, MessageCode.PWDERROR_MSG, null, null);
        }
        try {
            // A new NIOClient is created on every call and given this driver so that its incoming
            // text reaches onMessage here; the call below does not return while the link is open.
            client = new NIOClient();
            client.setHost(this.getHost());
            client.setPort(this.getPort());
            client.setRdriver(this);
            // The ERROR level is stored but only takes effect when logging is enabled, and logging
            // is switched off here.
            client.setLogEnable(false);
            client.setIoLogLevel("ERROR");
            client.connect();
        } catch (InterruptedException e) {
            // An interrupt while connecting or while waiting for the channel to close is rethrown
            // as a DataException with the connection error code.
            throw new DataException(MessageCode.CONNERROR_CODE, MessageCode.CONNERROR_MSG, e);
        }
    }

    /**
     * 数据链接已建立,向服务器发起验证请求
     */
    public void sendAuth() throws UnsupportedEncodingException {
        // Sends user and pwd as the request of an authenticate message; the server's answer
        // arrives in onMessage, where an authenticate_response marks the driver connected.
        Message msg = new Message();
        msg.setType("authenticate");
        Map req = new HashMap();
        req.put("user", this.getUser());
        req.put("pwd", this.getPwd());
        msg.setRequest(req);
        sendMessage(msg);
    }

    /**
     * 发送消息
     *
     * @param msg
     */
    private void sendMessage(Message msg) throws UnsupportedEncodingException {
        // Serializes through JSONParser and hands the text to the client, which adds a length
        // prefix and drops the text if it has no channel context yet; client is only assigned in
        // connect, so this must not run before connect.
        String req = JSONParser.msg2json(msg);
        client.writeAndFlush(req);
    }

    /**
     * 指定参数进行连接
     *
     * @param host
     * @param port
     * @param user
     * @param pwd
     */
    public void connect(String host, int port, String user, String pwd) throws DataException {
        // Stores the four values through the setters, then runs the same checks and blocking
        // connect as connect().
        this.setHost(host);
        this.setPort(port);
        this.setUser(user);
        this.setPwd(pwd);
        this.connect();
    }

    /**
     * 添加监听者
     *
     * @param listener
     */
    public void addEventListener(IDataListener listener) {
        // The contains check stops a listener from being registered twice, so it receives each
        // message only once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * 移除监听者
     *
     * @param listener
     */
    public void removeEventListener(IDataListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * 处理服务器返回的数据
     *
     * @param message
     */
    public void onMessage(String message) {
        try {
            // Null or empty text is ignored and no listener is notified.
            if (message != null && message.length() > 0) {
                Message msg = JSONParser.json2msg(message);
                String code = msg.getCode();
                // Any code other than the success code, including a failed authentication, goes to
                // the else branch below.
                if (MessageCode.SUCESS_CODE.equals(code)) {//没有错误
                    String type = msg.getType();
                    if ("authenticate_response".equalsIgnoreCase(type)) {//认证通过后返回authenticate_response,随后请求实时数据

                        // Set before the realtime request is sent, so that later setEnvelope calls
                        // resend the area immediately.
                        connected = true;
                        Message realdatareq = new Message();
                        realdatareq.setType("realtime");
                        if (envelope != null && envelope.length > 3) {
                            List envelopes = new ArrayList();
                            for (int idx = 0; idx < envelope.length; idx++) {
                                Map lonlat = new HashMap();
                                lonlat.put("lon", envelope[idx][0]);
                                lonlat.put("lat", envelope[idx][1]);
                                envelopes.add(lonlat);
                            }
                            Map req = new HashMap();
                            req.put("envelope", envelopes);
                            realdatareq.setRequest(req);
                        }
                        sendMessage(realdatareq);
                    } else {
                        // Every other successful message type is treated as data, and the list
                        // under info in the response is passed to each listener unchanged.
                        List realMessage = (List) msg.getResponse().get("info");
                        if (listeners.size() > 0) {
                            for (Iterator<IDataListener> iter = listeners.iterator(); iter.hasNext(); ) {
                                IDataListener listener = iter.next();
                                listener.onMessage(realMessage);
                            }
                        }
                    }
                } else {
                    // Every listener gets the same fixed error text, whatever error the server
                    // reported; the server's detail only reaches the log.
                    log.error(msg.getError());
                    String realMessage = "认证出错";
                    if (listeners.size() > 0) {
                        for (Iterator<IDataListener> iter = listeners.iterator(); iter.hasNext(); ) {
                            IDataListener listener = iter.next();
                            listener.onError(realMessage);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions from parsing, from sending the realtime request or from a listener end up
            // here; the message is logged and also passed to every listener's onError.
            log.error(e.getMessage());
            if (listeners.size() > 0) {
                for (Iterator<IDataListener> iter = listeners.iterator(); iter.hasNext(); ) {
                    IDataListener listener = iter.next();
                    listener.onError(e.getMessage());
                }
            }
        }

    }

    public void close() {
        // Closing the context closes the channel, which ends the wait inside connect; clearing
        // connected stops setEnvelope from sending.
        if (client.getCtx() != null) {
            client.getCtx().close();
        }
        connected = false;
    }

}
