/*
 * Downloads a URL's whole response body into memory. It opens an HttpURLConnection, copies the
 * stream in 1024-byte chunks, and closes the stream and disconnects even when reading fails.
 */
package com.zentevan.networkcare;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetData {
	// 根据URL，返回字节数组
	public static byte[] getStream(String path) throws Exception {
		URL url = new URL(path);
		// 打开一个URL连接，并运行客户端访问网络
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		InputStream inputstream = conn.getInputStream();
		// 从URL读取资源时使用的位于内存中的协议缓冲区
		ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		// 用于保存读取的字节的数组
		byte[] buffer = new byte[1024];
		// 从输入流中读取的字节数
		int len = 0;
		try {
			// 使用指定的字节缓冲区buffer从此输入流最多读取buffer.length个字节。
			while ((len = inputstream.read(buffer)) != -1) {
				// 将读取到的len个字节写入输出流
				outstream.write(buffer, 0, len);
			}
		} finally {
			inputstream.close();
			conn.disconnect();
		}
		// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns every byte
		// that was read.
		outstream.close();
		return outstream.toByteArray();
	}
}
