/*
 * Keeps one TCP channel to the session server, with a line queue for each direction. open()
 * connects with a blocking timeout and only then switches the channel to non-blocking mode.
 * receive() drains whatever bytes have arrived and splits them into lines, and send() writes every
 * queued outgoing line. open(), receive(), send() and disconnect() share the channel under the
 * object lock, while adding and taking lines needs no lock. Any read or write failure closes the
 * channel and raises the flags that callers poll.
 */
package ValroVel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.concurrent.ConcurrentLinkedQueue;

/*
 * セッションサーバーとの通信ソケット
 * Lines end with "\r\n" (Shift_JIS). receive() reads what has arrived without waiting and
 * queues each whole line; send() writes the queued lines. A host name is resolved through the
 * system property mahjong.session.host when it is set.
 */
public class BsSocket {
	public static final String HOST_PROPERTY = "mahjong.session.host";

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int SHORT_TIMEOUT = 3000;
	private static final Charset SJIS = Charset.forName("Shift_JIS");

	private SocketChannel m_channel = null;
	private final ByteBuffer m_readBuf = ByteBuffer.allocate(8192);
	private final ByteArrayOutputStream m_line = new ByteArrayOutputStream();
	private final ConcurrentLinkedQueue<String> m_recvQueue = new ConcurrentLinkedQueue<String>();
	private final ConcurrentLinkedQueue<String> m_sendQueue = new ConcurrentLinkedQueue<String>();
	private volatile boolean m_bDisconnect = false;	// 相手が切断した
	private volatile boolean m_bSessionErr = false;	// 接続・通信エラー

	public boolean connect(String host, int port) {
		return open(host, port, CONNECT_TIMEOUT);
	}

	public boolean connectWithTimeout(String host, int port) {
		return open(host, port, SHORT_TIMEOUT);
	}

	private synchronized boolean open(String host, int port, int timeout) {
		// The system property overrides the host the caller passes; an unset or empty property
		// leaves the caller's host in use.
		String target = System.getProperty(HOST_PROPERTY);
		if(target == null || target.length() == 0) {
			target = host;
		}
		SocketChannel ch = null;
		try {
			ch = SocketChannel.open();
			ch.socket().connect(new InetSocketAddress(target, port), timeout);
			// The connect above blocks for up to the timeout. The channel becomes non-blocking
			// only after that, so read() and write() later return at once instead of waiting.
			ch.configureBlocking(false);
			m_channel = ch;
			return true;
		}
		catch(IOException e) {
			m_bSessionErr = true;
			if(ch != null) {
				try { ch.close(); } catch(IOException e2) { }
			}
			return false;
		}
	}

	// 届いている分だけ読み、行ごとに受信キューへ入れる
	public synchronized void receive() {
		if(m_channel == null) {
			return;
		}
		try {
			int n;
			// A read of 0 means nothing more is waiting and ends the loop, and -1 means the peer
			// closed. Bytes after the last newline stay in m_line across calls until their line is
			// complete.
			while((n = m_channel.read(m_readBuf)) > 0) {
				m_readBuf.flip();
				while(m_readBuf.hasRemaining()) {
					byte b = m_readBuf.get();
					if(b == '\n') {
						byte[] line = m_line.toByteArray();
						int len = line.length;
						// The trailing carriage return is dropped and an empty line is never
						// queued. The bytes are decoded only once the whole line is in, so a
						// Shift_JIS character split between two reads stays intact.
						if(len > 0 && line[len - 1] == '\r') {
							len--;
						}
						if(len > 0) {
							m_recvQueue.add(new String(line, 0, len, SJIS));
						}
						m_line.reset();
					}
					else {
						m_line.write(b);
					}
				}
				m_readBuf.clear();
			}
			if(n < 0) {
				m_bDisconnect = true;
				close();
			}
		}
		catch(IOException e) {
			m_bSessionErr = true;
			m_bDisconnect = true;
			close();
		}
	}

	public String dequeueRecvData() {
		return m_recvQueue.poll();
	}

	public void enqueueSendData(String line) {
		m_sendQueue.add(line);
	}

	// 送信キューの行をすべて書き出す
	public synchronized void send() {
		String line;
		while(m_channel != null && (line = m_sendQueue.poll()) != null) {
			ByteBuffer buf = ByteBuffer.wrap((line + "\r\n").getBytes(SJIS));
			try {
				while(buf.hasRemaining()) {
					// A non-blocking write can accept nothing while the socket buffer is full.
					// Sleeping 1 ms and retrying keeps the rest of the line in order.
					if(m_channel.write(buf) == 0) {
						Thread.sleep(1);
					}
				}
			}
			catch(IOException | InterruptedException e) {
				// After close() m_channel is null, so the while condition ends the loop; the lines
				// still queued stay there until disconnect() clears them.
				m_bSessionErr = true;
				m_bDisconnect = true;
				close();
			}
		}
	}

	public synchronized void disconnect() {
		close();
		m_sendQueue.clear();
		m_recvQueue.clear();
	}

	private void close() {
		if(m_channel != null) {
			try { m_channel.close(); } catch(IOException e) { }
			m_channel = null;
		}
	}

	public boolean getDisconnectFlag() {
		return m_bDisconnect;
	}

	public boolean getSessionErrFlag() {
		return m_bSessionErr;
	}
}
