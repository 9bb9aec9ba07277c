/*
 * Holds strings in first-in first-out order behind one lock, so one thread can fill it while
 * another reads it; dequeue gives null when nothing is waiting.
 */
package ValroVel;

import java.util.LinkedList;

/*
 * 受信・送信データのキュー (文字列、先入れ先出し)
 * The session timer thread fills it while the game reads it, so every method is synchronized.
 */
public class BsOnlineQueue {
	private final LinkedList<String> m_list = new LinkedList<String>();

	public synchronized void enqueue(String data) {
		m_list.addLast(data);
	}

	// 空ならnull
	public synchronized String dequeue() {
		return m_list.pollFirst();
	}

	public synchronized int count() {
		return m_list.size();
	}

	public synchronized void clear() {
		m_list.clear();
	}
}
