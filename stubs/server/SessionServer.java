/*
 * Stand-in of the online game's session server (matching and relay), for running the app and its tests on this machine
 * (loopback). It replaces the game maker's session server that ValroVel.BsOnline.Connect names (mmo1.session.example, port
 * 5340); BsSocket sends that host name here when the system property mahjong.session.host is set (127.0.0.1).
 * It matches the players who log in within a few seconds of each other (up to four; -Dmahjong.session.wait, milliseconds,
 * default 5000) into a game and relays their lines to each other; it plays no game.
 * Lines end in CR LF. "<" is what the server receives, ">" what it sends; seats are numbered from 1 on the wire.
 *   > 100 CONNECTED TO SESSION VER 0.2.0           on connecting (this version: no re-joining, IsSessionReconnectOKVersion false)
 *   < NEW_CONNECT UUID=<uid>                       > OK ID=<id>, then > 100 CONNECTED TO LIFEGAME
 *   < LOGIN=<id>                                   > NG exists ID (id still connected) or NG error ID (its seat is gone)
 *   < anything else before an ID                   > NG connection
 *   < LOGIN SESSION=<token>&NAME=<name>&PARAM=<v+v..>[&<more>]   > 200 LOGIN OK; joins the waiting players, who all get
 *                                                    > PLAYER_INFO 1=NAME=<name>&PARAM=<v+v..>[&<more>]&2=NAME=...
 *   < STATUS                                       > 200 STATUS READY | WAITING <players> | PLAYING <seat>
 *   < POLLING                                      (the client's keep-alive while matched; no answer)
 *   matched: each player               > ORDER 1=NAME=<name>&PARAM=<v+v..>[&<more>]&2=NAME=...&YOURORDER=<seat>
 *   < 200 ORDER OK                                 when every seat has said so: the first seat present > REQUEST_DATA
 *   < SEND_DATA <data>                             the others > SEND_DATA <data> (the same line), each < 200 SEND_DATA OK;
 *                                                    when all have, the sender > 200 SEND_MESSAGE OK
 *   < SEND_MESSAGE DATA=<data>                     the others > SEND_MESSAGE ORDER=<sender's seat>&DATA=<data>, each
 *                                                    < 200 SEND_MESSAGE OK; when all have, the sender > 200 SEND_MESSAGE OK
 *   < PLAYER_CHAT NAME=<n>&DATA=<d>&ENC=SJIS       the others > the same line; the sender > 200 PLAYER_CHAT OK
 *   a player who leaves the game (QUIT or a lost connection): the others > RETIRE <seat>, each < 200 RETIRE OK
 *   < QUIT                                         > 101 CLOSING CONNECTION, and the server closes the connection
 */
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SessionServer
{
	public static final int DEFAULT_PORT = 5340;
	public static final String GREETING = "100 CONNECTED TO SESSION VER 0.2.0";
	private static final Object LOCK = new Object();
	private static ServerSocket listener;
	private static Thread acceptor;
	private static ScheduledExecutorService timer;
	private static final Map<String, Player> players = new HashMap<>();	// connected, by session ID
	private static final List<Player> waiting = new ArrayList<>();
	private static int waitRound;	// a match timer counts only for the round it was set in
	private static int lastId;

	public static void main(String[] args) throws InterruptedException
	{
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		Thread t = acceptor;
		System.out.println("Session server stand-in " + (t != null ? "on" : "already running at") + " 127.0.0.1:" + port);
		if(t != null)
			t.join();
	}

	/** Starts the server in the background; returns the port, also when it already runs here or in another process. */
	public static synchronized int start(int port)
	{
		if(listener != null)
			return listener.getLocalPort();
		ServerSocket s = null;
		try
		{
			s = new ServerSocket();
			s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		}
		catch(IOException e)
		{
			close(s);
			if(isRunning(port))
				return port;
			throw new UncheckedIOException("session server stand-in: port " + port, e);
		}
		ServerSocket ss = s;
		listener = ss;
		timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "session-match"));
		acceptor = daemon(() -> {
			try
			{
				while(true)
				{
					Socket c = ss.accept();
					c.setTcpNoDelay(true);
					daemon(new Player(c), "session-" + c.getPort()).start();
				}
			}
			catch(IOException e)
			{
				// closed by stop()
			}
		}, "session-accept");
		acceptor.start();
		return ss.getLocalPort();
	}

	public static synchronized void stop()
	{
		if(listener == null)
			return;
		close(listener);
		timer.shutdownNow();
		synchronized(LOCK)
		{
			for(Player p : new ArrayList<>(players.values()))
				close(p.socket);
			waiting.clear();
			waitRound++;
		}
		listener = null;
		acceptor = null;
	}

	private static Thread daemon(Runnable r, String name)
	{
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	private static void close(java.io.Closeable c)
	{
		try
		{
			if(c != null)
				c.close();
		}
		catch(IOException e)
		{
		}
	}

	// Another process serves the port when it greets as a session server does
	private static boolean isRunning(int port)
	{
		try(Socket s = new Socket())
		{
			s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1000);
			s.setSoTimeout(2000);
			String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
			return line != null && line.startsWith("100 CONNECTED TO SESSION");
		}
		catch(IOException e)
		{
			return false;
		}
	}

	private static long matchWait()
	{
		try
		{
			return Long.parseLong(System.getProperty("mahjong.session.wait", "5000"));
		}
		catch(NumberFormatException e)
		{
			return 5000;
		}
	}

	// The waiting players all get the list of who waits
	private static void sendWaiting()
	{
		String info = "PLAYER_INFO " + entries(waiting);
		for(Player p : waiting)
			p.send(info);
	}

	private static String entries(List<Player> list)
	{
		StringBuilder b = new StringBuilder();
		for(int i = 0; i < list.size(); i++)
			b.append(i > 0 ? "&" : "").append(i + 1).append('=').append(list.get(i).entry);
		return b.toString();
	}

	// Those waiting become a game, seated in the order they logged in
	private static void match(int round)
	{
		synchronized(LOCK)
		{
			if(round != waitRound || waiting.isEmpty())
				return;
			waitRound++;
			Game g = new Game(waiting.toArray(new Player[0]));
			String order = "ORDER " + entries(waiting) + "&YOURORDER=";
			waiting.clear();
			for(int i = 0; i < g.seats.length; i++)
			{
				Player p = g.seats[i];
				p.game = g;
				p.seat = i + 1;
				p.ordered = false;
				p.send(order + p.seat);
			}
		}
	}

	static class Game
	{
		final Player[] seats;	// null where the player has left
		boolean requested;	// REQUEST_DATA sent

		Game(Player[] seats)
		{
			this.seats = seats;
		}

		// Once every seat present has taken its order, the first of them is asked for the opening data
		void checkReady()
		{
			Player first = null;
			for(Player p : seats)
			{
				if(p != null && !p.ordered)
					return;
				if(first == null)
					first = p;
			}
			if(!requested && first != null)
			{
				requested = true;
				first.send("REQUEST_DATA");
			}
		}
	}

	// A relayed line waiting for its receivers' acknowledgements
	static class Relay
	{
		final Player from;
		final Game game;
		int left;

		Relay(Player from)
		{
			this.from = from;
			this.game = from.game;
		}

		void acked()
		{
			if(--left == 0 && from.game == game)
				from.send("200 SEND_MESSAGE OK");
		}
	}

	static class Player implements Runnable
	{
		final Socket socket;
		String id;	// session ID, null until NEW_CONNECT
		String entry;	// NAME=...&PARAM=...[&...] of LOGIN SESSION
		Game game;
		int seat;
		boolean ordered;
		final ArrayDeque<Relay> acks = new ArrayDeque<>();	// relays sent to this player, not yet acknowledged

		Player(Socket socket)
		{
			this.socket = socket;
		}

		public void run()
		{
			try
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
				send(GREETING);
				String line;
				while((line = in.readLine()) != null)
				{
					line = line.replace("\0", "").trim();	// the client's char buffers may leave NULs in a line
					boolean more;
					synchronized(LOCK)
					{
						more = line.isEmpty() || handle(line);
					}
					if(!more)
						break;
				}
			}
			catch(IOException e)
			{
				// connection lost
			}
			finally
			{
				synchronized(LOCK)
				{
					leave();
					if(id != null && players.get(id) == this)
						players.remove(id);
				}
				close(socket);
			}
		}

		void send(String line)
		{
			try
			{
				OutputStream out = socket.getOutputStream();
				out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			}
			catch(IOException e)
			{
				close(socket);	// the reading thread then sees the end
			}
		}

		// Returns false when the connection is to be closed
		boolean handle(String line)
		{
			if(id == null)
			{
				if(line.startsWith("NEW_CONNECT UUID="))
				{
					id = String.valueOf(++lastId);
					players.put(id, this);
					send("OK ID=" + id);
					send("100 CONNECTED TO LIFEGAME");
				}
				else if(line.startsWith("LOGIN="))
					send(players.containsKey(line.substring(6)) ? "NG exists ID" : "NG error ID");
				else
					send("NG connection");
				return true;
			}
			if(line.startsWith("LOGIN SESSION="))
				login(line);
			else if(line.equals("STATUS"))
				send("200 STATUS " + (game != null ? "PLAYING " + seat : waiting.contains(this) ? "WAITING " + waiting.size() : "READY"));
			else if(line.equals("200 ORDER OK") && game != null)
			{
				ordered = true;
				game.checkReady();
			}
			else if(line.startsWith("SEND_DATA"))
				relay(line);
			else if(line.startsWith("SEND_MESSAGE DATA="))
				relay("SEND_MESSAGE ORDER=" + seat + "&DATA=" + line.substring(18));
			else if(line.startsWith("PLAYER_CHAT "))
			{
				for(Player p : others())
					p.send(line);
				send("200 PLAYER_CHAT OK");
			}
			else if(line.equals("200 SEND_DATA OK") || line.equals("200 SEND_MESSAGE OK"))
			{
				Relay r = acks.poll();
				if(r != null)
					r.acked();
			}
			else if(line.equals("QUIT"))
			{
				leave();
				send("101 CLOSING CONNECTION");
				return false;
			}
			// POLLING, 200 RETIRE OK and anything else need no answer
			return true;
		}

		void login(String line)
		{
			int name = line.indexOf("&NAME=");
			if(name < 0 || line.indexOf("&PARAM=", name) < 0)
			{
				send("NG connection");
				return;
			}
			leave();
			entry = line.substring(name + 1);
			while(entry.endsWith("&"))
				entry = entry.substring(0, entry.length() - 1);	// no further parameters
			waiting.add(this);
			send("200 LOGIN OK");
			sendWaiting();
			if(waiting.size() >= 4)
				match(waitRound);
			else if(waiting.size() == 1)
			{
				int round = waitRound;
				timer.schedule(() -> match(round), matchWait(), TimeUnit.MILLISECONDS);
			}
		}

		List<Player> others()
		{
			List<Player> list = new ArrayList<>();
			if(game != null)
				for(Player p : game.seats)
					if(p != null && p != this)
						list.add(p);
			return list;
		}

		void relay(String line)
		{
			Relay r = new Relay(this);
			r.left = 1;	// held until every receiver has the line
			for(Player p : others())
			{
				r.left++;
				p.acks.add(r);
				p.send(line);
			}
			r.acked();
		}

		// Leaves the waiting players or the game; in a game, the others play on with this seat retired
		void leave()
		{
			if(waiting.remove(this))
			{
				if(waiting.isEmpty())
					waitRound++;
				else
					sendWaiting();
			}
			Game g = game;
			if(g == null)
				return;
			game = null;
			g.seats[seat - 1] = null;
			for(Player p : g.seats)
				if(p != null)
					p.send("RETIRE " + seat);
			while(!acks.isEmpty())
				acks.poll().acked();
			g.checkReady();
		}
	}
}
