/*
 * Sends one text request over a fresh TCP connection per call and reads a length-prefixed reply.
 * The request is the message plus CRLF in UTF-8 with no prefix; the reply is a 4-byte big-endian
 * length followed by that many bytes. sendJson runs open, send, receive and close in that order.
 * It turns failures during those steps into a JSON error reply, so callers get a string instead of
 * an exception. main is a console driver that asks for host, port and message.
 */
package com.valvalio.uip.socket;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Scanner;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class SocketClient {

	private String url;

	/**
	 * Used as the socket read timeout in milliseconds.
	 */
	private int timeOut = 30000;

	/**
	 * Set by open and released by close within one sendJson call, because each static send builds
	 * its own instance.
	 */
	private Socket socket = null;
	private InputStream in = null;
	private DataOutputStream dos = null;

	private SocketClient(String url, int timeOut) {
		this.url = url;
		this.timeOut = timeOut;
	}

	public static String send(String message, String url, int timeOut)
			throws Exception {
		SocketClient client = new SocketClient(url, timeOut);
		return client.sendJson(message + "\r\n");
	}
	
	public static String send(String message, String url)
			throws Exception {
		return send(message, url, 30000);
	}

	private String sendJson(String json) throws Exception {
		byte[] responseMessage = null;
		String err = null;
		try {
			open();
			byte[] reqData = json.getBytes("UTF-8");
			send(reqData);
			responseMessage = receive();
		} catch (Exception e) {
			// Exceptions without a message, such as some timeouts, fall back to toString so the
			// error text is never null.
			err = null != e.getMessage() ? e.getMessage() : e.toString();
		} finally {
			close();
		}
		if (null != err) {
			return new String(buildErrMes(err), "UTF-8");
		}
		return new String(responseMessage, "UTF-8");
	}

	/**
	 * @description:返回错误信息的JSON报文
	 * @param mes
	 * @return
	 * @return: byte[]
	 */
	private byte[] buildErrMes(String mes) throws IOException {
		// Builds
		// {"Header":{"RESULT_CODE":"-1","RESULT_INFO":mes},"Body":[{"X_RESULTCODE":"-1","X_RESULTINFO":mes}]},
		// the same shape as a normal reply.
		JSONObject obj = new JSONObject();
		JSONObject head = new JSONObject();
		head.put("RESULT_CODE", "-1");
		head.put("RESULT_INFO", mes);

		JSONArray body = new JSONArray();

		JSONObject row = new JSONObject();
		row.put("X_RESULTCODE", "-1");
		row.put("X_RESULTINFO", mes);

		body.add(row);

		obj.put("Header", head);
		obj.put("Body", body);

		return obj.toString().getBytes("UTF-8");
	}

	private void close() throws IOException {
		// Skipped when open failed before a socket was created.
		if (socket != null) {
			in.close();
			dos.close();
			socket.close();
		}
	}

	private byte[] receive() throws Exception {
		byte[] headBuffer = new byte[4];
		int offset = 0;
		// A single read may return fewer than 4 bytes, so the loop repeats until the whole length
		// prefix has arrived.
		while (offset < 4) {
			int size = in.read(headBuffer, offset, 4 - offset);
			if (size == -1) {
				throw new IOException("[socket_client]读数据失败，read返回-1");
			}
			offset += size;
		}
		// Alignment 0 reads big-endian: bytes 00 00 01 2C give 300.
		int length = byteArrayToInt(headBuffer, offset, 0);
		// A prefix with the top bit set decodes as negative and is rejected.
		if (length < 0) {
			throw new IOException("[socket_client]读数据失败，报文长度非法:" + length);
		}
		offset = 0;
		// The buffer is capped at 8192 bytes and the output stream grows as data arrives, so a
		// large declared length does not allocate everything up front. A length of 0 returns an
		// empty array.
		byte[] chunk = new byte[Math.min(length, 8192)];
		ByteArrayOutputStream data = new ByteArrayOutputStream(chunk.length);
		while (offset < length) {
			int size = in.read(chunk, 0, Math.min(chunk.length, length - offset));
			if (size == -1) {
				throw new IOException("[socket_client]读数据失败，read返回-1");
			}
			if (size > 0) {
				data.write(chunk, 0, size);
				offset += size;
			}
		}
		return data.toByteArray();
	}

	/*
	 * 前面第0字节转化成无符号的int ,并左移24位;
	 * 第一字节转化成无符号的int,并左移16位;
	 * 第二字节转化成无符号的int,并左移8位;
	 * 第三字节同样转化成无符号的int,将和以上计算的值相加; 得到一个int的数
	 */
	private static int byteArrayToInt(byte[] data, int length, int alignment)
			throws Exception {
		int value = 0;
		// Case 1 walks the bytes in reverse, which reads little-endian: 2C 01 00 00 also gives
		// 300.
		switch (alignment) {
		case 0:
			for (int i = 0; i < length; i++) {
				value <<= 8;
				value += toInt(data[i]);
			}
			break;
		case 1:
			for (int i = 0; i < length; i++) {
				value <<= 8;
				value += toInt(data[length - i - 1]);
			}
			break;
		default:
			throw new Exception("[socket_client]数据对齐方式非法!");
		}
		return value;
	}

	/**
	 * Maps a signed byte to 0-255; for example -1 (0xFF) becomes 255.
	 */
	private static int toInt(byte b) {
		if (b >= 0) {
			return b;
		}
		return b + 256;
	}

	private void send(byte[] reqData) throws IOException {
		// sendJson always appends CRLF, so its requests never hit this check.
		if (reqData == null || reqData.length == 0) {
			throw new IOException("[socket_client]指定的数据为空!");
		}
		dos.write(reqData);
		dos.flush();
	}

	private void open() throws IOException {
		// url must have the form "host:port"; a missing port throws here and becomes an error
		// reply in sendJson.
		String ip = url.split(":")[0];
		int port = Integer.valueOf(url.split(":")[1]);
		socket = new Socket(ip, port);
		if (socket != null) {
			socket.setTcpNoDelay(true);
			// A read that blocks longer than timeOut throws SocketTimeoutException, which sendJson
			// turns into an error reply.
			socket.setSoTimeout(timeOut);
			socket.setTrafficClass(20);
			in = socket.getInputStream();
			dos = new DataOutputStream(socket.getOutputStream());
		}
	}

	private static byte[] intToBytes(int n) {
		byte[] b = new byte[4];
		b[3] = (byte) (n & 0xff);
		b[2] = (byte) (n >> 8 & 0xff);
		b[1] = (byte) (n >> 16 & 0xff);
		b[0] = (byte) (n >> 24 & 0xff);
		return b;
	}

	private static byte[] intToBytes(int number, int size) {
		int tmpsize = size;
		if (size != 4 && size != 2) {
			tmpsize = 4;
		}
		int temp = number;
		int bint = 0;
		byte[] b = new byte[tmpsize];
		for (int i = tmpsize - 1; i > -1; i--) {
			bint = temp & 0xff;
			b[i] = (byte) bint;
			temp >>= 8;
		}
		return b;
	}

	/**
	 * Scanner.next reads one whitespace-free token, so the message entered cannot contain spaces.
	 */
	public static void main(String[] args) {
		try {
			String message = "";
			String host = "";
			String port = "";
			Scanner console = new Scanner(System.in);
			System.out.println("输入host:");
			host = console.next().trim();
			System.out.println("输入port:");
			port = console.next().trim();
			System.out.println("输入报文:");
			message = console.next().trim();
			String responseMessage = SocketClient.send(message, host + ":"
					+ port);
			System.out.println("返回报文:" + responseMessage);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
