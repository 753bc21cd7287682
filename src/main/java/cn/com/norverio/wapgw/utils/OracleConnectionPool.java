package cn.com.norverio.wapgw.utils;

import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;

/**
 * A small pool of JDBC connections to the Oracle database, built from the
 * {@code wapgw.oracle.*} parameters. Connections come from {@link DriverManager}; closing one
 * that {@link #getConnection()} gave returns it to the pool. When the pool is full, a caller
 * waits up to the login timeout for a connection to come back.
 */
public final class OracleConnectionPool
{
	private static volatile OracleConnectionPool current;

	private final String url;
	private final String uid;
	private final String pwd;
	private final int loginTimeout;
	private final int queryTimeout;
	private final int max;
	private final ArrayDeque<Connection> idle = new ArrayDeque<>();
	private int open;
	private boolean closed;

	private OracleConnectionPool(String url, String uid, String pwd, int loginTimeout, int queryTimeout, int max)
	{
		this.url = url;
		this.uid = uid;
		this.pwd = pwd;
		this.loginTimeout = loginTimeout;
		this.queryTimeout = queryTimeout;
		this.max = max;
	}

	/**
	 * Builds a new pool holding {@code wapgw.oracle.connection.minlimit} open connections and
	 * puts it in place of the previous one, whose connections are closed once given back.
	 */
	public static void init(Config c) throws ConfigException
	{
		String url = c.getString("wapgw.oracle.jdbc.url", null);
		if (url == null)
			throw new ConfigException("wapgw.oracle.jdbc.url is not set", null);
		OracleConnectionPool pool = null;
		try {
			int min = Integer.parseInt(c.getString("wapgw.oracle.connection.minlimit", "1"));
			pool = new OracleConnectionPool(url, c.getString("wapgw.oracle.jdbc.uid", null),
				c.getString("wapgw.oracle.jdbc.pwd", null),
				Integer.parseInt(c.getString("wapgw.oracle.login.timeout", "5")),
				Integer.parseInt(c.getString("wapgw.oracle.query.timeout", "5")),
				Integer.parseInt(c.getString("wapgw.oracle.connection.maxlimit", "10")));
			DriverManager.setLoginTimeout(pool.loginTimeout);
			synchronized (pool) {
				for (int i = 0; i < min; i++)
					pool.idle.add(pool.connect());
			}
		} catch (NumberFormatException | SQLException e) {
			if (pool != null)
				pool.shutdown();
			throw new ConfigException("cannot build the Oracle connection pool: " + e.getMessage(), e);
		}
		OracleConnectionPool old;
		synchronized (OracleConnectionPool.class) {
			old = current;
			current = pool;
		}
		if (old != null)
			old.shutdown();
	}

	/**
	 * A connection of the pool; its close() gives it back.
	 */
	public static Connection getConnection() throws SQLException
	{
		OracleConnectionPool pool = current;
		if (pool == null)
			throw new SQLException("the Oracle connection pool is not initialised");
		return pool.take();
	}

	/**
	 * The query timeout in seconds ({@code wapgw.oracle.query.timeout}).
	 */
	public static int getQueryTimeout()
	{
		OracleConnectionPool pool = current;
		return pool == null ? 0 : pool.queryTimeout;
	}

	/**
	 * Opens a connection and counts it; the caller holds this pool's lock.
	 */
	private Connection connect() throws SQLException
	{
		Connection real = DriverManager.getConnection(url, uid, pwd);
		open++;
		return real;
	}

	private Connection take() throws SQLException
	{
		Connection real;
		synchronized (this) {
			long end = System.currentTimeMillis() + loginTimeout * 1000L;
			while (idle.isEmpty() && open >= max) {
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					throw new SQLException("no free connection in the Oracle connection pool");
				try {
					wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new SQLException("interrupted while waiting for a connection", e);
				}
			}
			real = idle.isEmpty() ? connect() : idle.poll();
		}
		return wrap(real);
	}

	/**
	 * A proxy for real whose first close() gives real back to the pool; later ones do nothing.
	 */
	private Connection wrap(Connection real)
	{
		boolean[] given = { false };
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
			(proxy, method, args) -> {
				if (method.getName().equals("close") && method.getParameterCount() == 0) {
					if (!given[0]) {
						given[0] = true;
						give(real);
					}
					return null;
				}
				try {
					return method.invoke(real, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			});
	}

	private void give(Connection real) throws SQLException
	{
		synchronized (this) {
			if (!closed) {
				idle.push(real);
				notify();
				return;
			}
			open--;
		}
		real.close();
	}

	/**
	 * Closes the idle connections; those in use are closed when given back.
	 */
	private void shutdown()
	{
		synchronized (this) {
			closed = true;
			for (Connection real : idle) {
				try {
					real.close();
				} catch (SQLException e) {
					// the connection is dropped either way
				}
			}
			open -= idle.size();
			idle.clear();
		}
	}
}
