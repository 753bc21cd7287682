package com.caltarex.radius.utils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Objects that need to write themselves to the dbase via an opened DataOutput
 * stream or read themselves from the dbase via an opened DataInput stream
 * should implement this interface.
 */
public interface DbaseSerializable {

	/**
	 * Implementors must implement this method in order to be able to write themselves to the
	 * database.
	 * @param out The opened DataOutput stream to which the object must write itself to the database
	 * @exception IOException An exception occured while writing to the database
	 */
	public void writeToDbase(DataOutput out) throws IOException;

	/**
	 * Implementors must implement this method in order to be able to read themselves from the database.
	 * The serialized object (stored into the database by the writeToDbase method)
	 * should by re-built and filled with the information retrieved from the given DataInput stream.
	 * @param in The opened DataInput stream from which the object must read itself from the database
	 * @exception IOException An exception occured while reading from the database
	 */
	public void readFromDbase(DataInput in) throws IOException;

}
