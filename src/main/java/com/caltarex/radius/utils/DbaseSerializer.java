package com.caltarex.radius.utils;

import com.caltarex.dbase.api.DbaseException;
import com.caltarex.dbase.api.DbaseLib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A utility class that performs serialization into and deserialization from the
 * shared database through the native client API. The server (host, port) and
 * the client id should be passed as constructor parameters. The application is
 * responsible for choosing the database server to which it wants to connect.
 */
public class DbaseSerializer {

	public static class Data implements DbaseSerializable {
		String data;

		public Data() {
		}

		public Data(String data) {
			this.data = data;
		}

		public void writeToDbase(DataOutput out) throws IOException {
			out.writeUTF(data);
		}

		public void readFromDbase(DataInput in) throws IOException {
			data = in.readUTF();
		}

		public String toString() {
			return data;
		}

	}

	/**
	 * Main method to test this class.
	 * 
	 * @param args
	 *            dbhost, dbport, dbid, maxIdleTime, key and value
	 * @throws Exception
	 */
	static public void main(String[] args) throws Exception {
		if (args.length == 0 || args.length != 6) {
			System.out
					.println("usage: java DbaseSerializer <dbhost> <dbport> <dbid> <maxIdleTime> <key> <value>");
			System.exit(1);
		}
		DbaseSerializer serializer = new DbaseSerializer(args[0], Integer
				.parseInt(args[1]), Integer.parseInt(args[2]), Integer
				.parseInt(args[3]), true, true);
		try {
			String key = args[4];
			String value = args[5];
			System.out.print("deserializing ... ");
			Data data = (Data) serializer.deserialize(key,
					"com.caltarex.radius.utils.DbaseSerializer$Data");
			System.out.println(data);
			System.out.println("serializing ...");
			serializer.serialize(key, new Data(value));
			System.out.println("done");
		} finally {
			serializer.close();
		}
	}

	private DbaseLib dbase;
	private String addr;
	private int port;
	private int id;
	private boolean notThreadSafe;
	private int maxAge;
	private boolean retryOnConnectErrors;

	/**
	 * Creates an instance of this helper to access a given shared database. The
	 * created instance will reconnect and retry an operation once when a
	 * connection-related error occurs.
	 * 
	 * @param addr
	 *            The ip address of the machine where the shared database
	 *            instance lives.
	 * @param port
	 *            The port of the shared database
	 * @param id
	 *            The id of the database client
	 * @param maxAge
	 *            The idle timeout (in seconds) after which stored objects should
	 *            be removed from the shared database.
	 * @param threadSafe
	 *            A flag that tells if the database layer user may access the
	 *            same serializer instance from different threads
	 * @exception DbaseException
	 *                Error while connecting to the shared database
	 * @exception IOException
	 *                Something went wrong while connecting to the shared
	 *                database
	 */
	public DbaseSerializer(String addr, int port, int id, int maxAge,
			boolean threadSafe) throws DbaseException, IOException {
		this(addr, port, id, maxAge, threadSafe, true);
	}

	/**
	 * Creates an instance of this helper to access a given shared database.
	 * 
	 * @param addr
	 *            The ip address of the machine where the shared database
	 *            instance lives.
	 * @param port
	 *            The port of the shared database
	 * @param id
	 *            The id of the database client
	 * @param maxAge
	 *            The idle timeout (in seconds) after which stored objects should
	 *            be removed from the shared database.
	 * @param threadSafe
	 *            A flag that tells if the database layer user may access the
	 *            same serializer instance from different threads
	 * @param retryOnConnectErrors
	 *            If set to true, the instance will reconnect and retry an
	 *            operation once when a connection-related error occurs.
	 * @exception DbaseException
	 *                Error while connecting to the shared database
	 * @exception IOException
	 *                Something went wrong while connecting to the shared
	 *                database
	 */
	public DbaseSerializer(String addr, int port, int id, int maxAge,
			boolean threadSafe, boolean retryOnConnectErrors)
			throws DbaseException, IOException {
		this.addr = addr;
		this.port = port;
		this.id = id;
		this.maxAge = maxAge;
		this.retryOnConnectErrors = retryOnConnectErrors;
		setThreadSafe(threadSafe);
		this.dbase = new DbaseLib(this.id);
		this.dbase.connect(this.addr, this.port);
	}

	/**
	 * Writes an object to the shared database, or removes the key when the
	 * object is null.
	 * 
	 * @param key
	 *            object identifier
	 * @param serializable
	 *            The object to be stored in the shared database
	 */
	public void serialize(String key, Object serializable) throws IOException,
			DbaseException {
		serialize(key.getBytes(), serializable);
	}

	/**
	 * Writes an object to the shared database, or removes the key when the
	 * object is null.
	 * 
	 * @param key
	 *            object identifier
	 * @param serializable
	 *            The object to be stored in the shared database
	 */
	public void serialize(byte[] key, Object serializable) throws IOException,
			DbaseException {
		writeToDatabase(key, serializable);
	}

	/**
	 * Reads a java-serialized object from the shared database.
	 * 
	 * @param key
	 *            object identifier
	 * @return the retrieved serializable object
	 */
	public Object deserialize(String key) throws IOException, DbaseException {
		if (key == null) {
			throw new NullPointerException();
		}
		return deserialize(key.getBytes());
	}

	/**
	 * Reads a java-serialized object from the shared database.
	 * 
	 * @param key
	 *            object identifier
	 * @return the retrieved serializable object
	 */
	public Object deserialize(byte[] key) throws IOException, DbaseException {
		return readFromDatabase(key, null);
	}

	/**
	 * Reads a serializable object from the shared database. The
	 * DbaseSerializable#readFromDbase(DataInput) method is called on the
	 * created instance, in order to let the object read itself.
	 * 
	 * @param key
	 *            object identifier
	 * @param className
	 *            the serializable object class
	 * @return the retrieved serializable object
	 */
	public Object deserialize(String key, String className)
			throws IOException, DbaseException {
		if (key == null) {
			throw new NullPointerException();
		}
		return deserialize(key.getBytes(), className);
	}

	/**
	 * Reads a serializable object from the shared database. The
	 * DbaseSerializable#readFromDbase(DataInput) method is called on the
	 * created instance, in order to let the object read itself.
	 * 
	 * @param key
	 *            object identifier
	 * @param className
	 *            the serializable object class
	 * @return the retrieved serializable object
	 */
	public Object deserialize(byte[] key, String className) throws IOException,
			DbaseException {
		return readFromDatabase(key, className);
	}

	/**
	 * Refreshes an object stored in the shared database.
	 * 
	 * @param key
	 *            object identifier
	 * @return A boolean telling if the object is still present in the database
	 */
	public boolean keepAlive(byte[] key) throws DbaseException {
		int retried = 0;
		while (true) {
			try {
				if (notThreadSafe) {
					this.dbase.keepAlive(key);
				} else {
					// thread-safe: one single instance to be shared
					synchronized (this) {
						this.dbase.keepAlive(key);
					}
				}
				return true;
			} catch (DbaseException e) {
				// -13: object not found
				if (e.getStatus() == -13) {
					return false;
				}
				// also retry on connection errors
				if (retried == 0 && mayRetry(e)) {
					retried = 1;
					continue;
				}
				throw e;
			}
		}
	}

	/**
	 * Refreshes an object stored in the shared database.
	 * 
	 * @param key
	 *            object identifier
	 * @return A boolean telling if the object is still present in the database
	 */
	public boolean keepAlive(String key) throws DbaseException {
		return keepAlive(key.getBytes());
	}

	/**
	 * Returns the database server address.
	 * 
	 * @return the database server address
	 */
	public String getDbaseAddress() {
		return this.addr;
	}

	/**
	 * Returns the database server port.
	 * 
	 * @return the database server port
	 */
	public int getDbasePort() {
		return this.port;
	}

	/**
	 * Returns the database client id.
	 * 
	 * @return the database client id
	 */
	public int getDbaseId() {
		return this.id;
	}

	/**
	 * Sets whether the instance is used in a thread-safe environment. When
	 * thread-safe, calls to the dbase client layer are done in a synchronized
	 * block.
	 * 
	 * @param threadSafe
	 *            set to true if the instance is used in a multi-thread
	 *            environment
	 */
	public void setThreadSafe(boolean threadSafe) {
		this.notThreadSafe = !threadSafe;
	}

	/**
	 * Tells whether this instance is used in a thread-safe environment.
	 * 
	 * @return a boolean telling if the instance is used in a multi-thread
	 *         environment
	 */
	public boolean isThreadSafe() {
		return !this.notThreadSafe;
	}

	/**
	 * Returns the database max age.
	 * 
	 * @return the max age (in seconds) after which stored objects should be
	 *         removed from the shared database.
	 */
	public int getMaxAge() {
		return maxAge;
	}

	/**
	 * Sets the database max age.
	 * 
	 * @param maxAge
	 *            The max age (in seconds) after which stored objects should be
	 *            removed from the shared database.
	 */
	public void setMaxAge(int maxAge) {
		this.maxAge = maxAge;
	}

	/**
	 * Disconnects from the shared database. Resources allocated at
	 * connection time are freed by using
	 * com.caltarex.dbase.api.DbaseLib#disconnect().
	 * 
	 */
	public void close() {
		try {
			if (this.dbase == null) {
				return;
			}
			if (this.notThreadSafe) {
				this.dbase.disconnect();
			} else {
				synchronized (this) {
					this.dbase.disconnect();
				}
			}
		} catch (Throwable t) {
		} finally {
			this.dbase = null;
		}
	}

	// *************************************************
	// helpers

	private void writeToDatabase(byte[] key, Object object) throws IOException,
			DbaseException {
		if (key == null) {
			throw new NullPointerException();
		}
		int retried = 0;
		while (true) {
			try {
				if (object != null) {
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					if (object instanceof DbaseSerializable) {
						DbaseSerializable out = (DbaseSerializable) object;
						out.writeToDbase(new DataOutputStream(buffer));
					} else {
						ObjectOutputStream out = new ObjectOutputStream(buffer);
						out.writeObject(object);
						out.flush();
					}
					byte[] value = buffer.toByteArray();
					if (this.notThreadSafe) {
						this.dbase.forceUpdate(key, value, this.maxAge);
					} else {
						// thread-safe: one single instance to share
						synchronized (this) {
							if (this.dbase != null) {
								this.dbase.forceUpdate(key, value, this.maxAge);
							}
						}
					}
				} else {
					try {
						if (this.notThreadSafe) {
							this.dbase.remove(key);
						} else {
							// thread-safe: one single instance to share
							synchronized (this) {
								this.dbase.remove(key);
							}
						}
					} catch (DbaseException e) {
						// -13: object not found
						if (e.getStatus() == -13) {
							return;
						}
						throw e;
					}
				}
				return;
			} catch (DbaseException e) {
				if (retried == 0 && mayRetry(e)) {
					retried = 1;
					continue;
				}
				throw e;
			}
		}
	}

	private Object readFromDatabase(byte[] key, String className)
			throws IOException, DbaseException {
		if (key == null) {
			throw new NullPointerException();
		}
		int retried = 0;
		while (true) {
			try {
				byte[] value;
				Object o = null;
				if (this.notThreadSafe) {
					value = this.dbase.get(key);
				} else {
					// thread-safe: one single instance to share
					synchronized (this) {
						value = this.dbase.get(key);
					}
				}
				ByteArrayInputStream buffer = new ByteArrayInputStream(value);
				if (className == null) {
					// java-native serialization
					o = new ObjectInputStream(buffer).readObject();
				} else {
					try {
						DbaseSerializable object = (DbaseSerializable) Class
								.forName(className).newInstance();
						object.readFromDbase(new DataInputStream(buffer));
						o = object;
					} catch (ClassNotFoundException e) {
						throw new IOException(
								"Could not deserialize class "
										+ className
										+ " from database: " + e.toString());
					} catch (InstantiationException e) {
						throw new IOException(
								"Could not deserialize class "
										+ className
										+ " from database: " + e.toString());
					} catch (IllegalArgumentException e) {
						throw new IOException(
								"Could not deserialize class "
										+ className
										+ " from database: " + e.toString());
					}
				}
				return o;
			} catch (DbaseException e) {
				// -13: object not found
				if (e.getStatus() == -13) {
					return null;
				}
				if (retried == 0 && mayRetry(e)) {
					retried = 1;
					continue;
				}
				throw e;
			} catch (IOException e) {
				throw e;
			} catch (Throwable t) {
				throw new IOException("Could not deserialize object from database: "
						+ t.toString());
			}
		}
	}

	private boolean mayRetry(DbaseException e) throws DbaseException {
		boolean retry = false;
		int status = e.getStatus();
		if (this.retryOnConnectErrors) {
			// connection-related error statuses
			switch (status) {
			case -2:
			case -4:
			case -5:
			case -6: {
				retry = true;
				if (this.notThreadSafe) {
					this.dbase.disconnect();
					this.dbase.connect(this.addr, this.port);
				} else {
					// thread-safe: one single instance to share
					synchronized (this) {
						this.dbase.disconnect();
						this.dbase.connect(this.addr, this.port);
					}
				}
			}
			}
		}
		return retry;
	}
}
