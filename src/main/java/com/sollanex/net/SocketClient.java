/*
 * Blocking TCP client that frames each message as its UTF-8 byte length in six zero-padded digits,
 * then the bytes. connect must run first to set the socket and both streams; write and readMsg
 * then use them without synchronization.
 */
package com.sollanex.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * 阻塞式socket客户端，消息前缀6位补零的UTF-8字节长度
 */
public class SocketClient {
	private Socket socket;
	private DataInputStream in;
	private OutputStream out;

	public void connect(String host, int port) throws UnknownHostException, IOException {
		socket = new Socket(host, port);
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
	}

	/**
	 * 发送消息，前缀6位补零的UTF-8字节长度
	 */
	public void write(String str) throws IOException {
		byte[] bytes = str.getBytes("UTF-8");
		// The header counts bytes, not chars: "武汉" encodes to 6 UTF-8 bytes, giving "000006".
		out.write(String.format("%06d", bytes.length).getBytes("UTF-8"));
		out.write(bytes);
		out.flush();
	}

	/**
	 * 读取一条完整消息：6位长度头，再读该长度的内容
	 */
	public String readMsg() throws IOException {
		byte[] lengthbytes = new byte[6];
		in.readFully(lengthbytes);
		// readFully blocks until every byte arrives and throws EOFException if the stream ends
		// first; a header that is not digits makes parseInt throw NumberFormatException.
		byte[] contentbytes = new byte[Integer.parseInt(new String(lengthbytes, "UTF-8"))];
		in.readFully(contentbytes);
		return new String(contentbytes, "UTF-8");
	}

	public void close() throws IOException {
		if (socket != null) {
			socket.close();
		}
	}
}
