/*
 * Persists several kinds of arrays as one serialized record in a single static record store.
 * Callers open the store and either queue arrays with the add methods and call save, or call load
 * and read arrays back in insertion order through the next methods; close resets everything. The
 * record holds six sections in fixed order, bytes, shorts, ints, longs, strings and booleans, each
 * an int row count followed by rows written as an int length and their elements.
 */
package util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStorage
{
	/**
	 * Only one store is open at a time; open refuses while this is set.
	 */
	private static RecordStore store;

	private static byte[][] bytes;

	private static short[][] shorts;

	private static int[][] ints;

	private static long[][] longs;

	private static String[][] strings;

	private static boolean[][] bools;

	/**
	 * Read positions for the next methods; each advances by one per call and only close resets it.
	 */
	private static int byteCursor;

	private static int intCursor;

	private static int boolCursor;

	/**
	 * Returns true only when the store opened and already holds records, letting the caller choose
	 * between load and a fresh start. Returns false if a store is already open or opening fails.
	 */
	public static final boolean open(String storeName)
	{
		if (store != null)
			return false;
		try
		{
			store = RecordStore.openRecordStore(storeName, true);
			return store.getNumRecords() != 0;
		}
		catch (RecordStoreFullException ex)
		{
		}
		catch (RecordStoreNotFoundException ex)
		{
		}
		catch (RecordStoreException ex)
		{
		}
		return false;
	}

	/**
	 * Grows the array by one slot per call, copying the old row references, so rows keep insertion
	 * order; the given row is stored by reference.
	 */
	public static final void addBytes(byte[] newRecord)
	{
		if (bytes == null)
		{
			bytes = new byte[1][];
			bytes[0] = newRecord;
			return;
		}
		byte[][] expanded = new byte[bytes.length + 1][];
		for (int i = 0; i < bytes.length; ++i)
			expanded[i] = bytes[i];
		expanded[bytes.length] = newRecord;
		bytes = expanded;
	}

	public static final void addInts(int[] newRecord)
	{
		if (ints == null)
		{
			ints = new int[1][];
			ints[0] = newRecord;
			return;
		}
		int[][] expanded = new int[ints.length + 1][];
		for (int i = 0; i < ints.length; ++i)
			expanded[i] = ints[i];
		expanded[ints.length] = newRecord;
		ints = expanded;
	}

	public static final void addBooleans(boolean[] newRecord)
	{
		if (bools == null)
		{
			bools = new boolean[1][];
			bools[0] = newRecord;
			return;
		}
		boolean[][] expanded = new boolean[bools.length + 1][];
		for (int i = 0; i < bools.length; ++i)
			expanded[i] = bools[i];
		expanded[bools.length] = newRecord;
		bools = expanded;
	}

	/**
	 * Serializes all six sections into memory first, then writes the whole blob as one record. A
	 * null table writes a count of 0 and a null row writes length 0.
	 */
	public static final void save()
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] data = null;
		DataOutputStream out = new DataOutputStream(buffer);
		try
		{
			int k;
			int i;
			if (bytes == null)
			{
				out.writeInt(0);
			}
			else
			{
				out.writeInt(bytes.length);
				for (i = 0; i < bytes.length; ++i)
				{
					if (bytes[i] == null)
					{
						out.writeInt(0);
					}
					else
					{
						out.writeInt(bytes[i].length);
						for (k = 0; k < bytes[i].length; ++k)
							out.writeByte(bytes[i][k]);
					}
				}
			}
			if (shorts == null)
			{
				out.writeInt(0);
			}
			else
			{
				out.writeInt(shorts.length);
				for (i = 0; i < shorts.length; ++i)
				{
					if (shorts[i] == null)
					{
						out.writeInt(0);
					}
					else
					{
						out.writeInt(shorts[i].length);
						for (k = 0; k < shorts[i].length; ++k)
							out.writeShort(shorts[i][k]);
					}
				}
			}
			if (ints == null)
			{
				out.writeInt(0);
			}
			else
			{
				out.writeInt(ints.length);
				for (i = 0; i < ints.length; ++i)
				{
					if (ints[i] == null)
					{
						out.writeInt(0);
					}
					else
					{
						out.writeInt(ints[i].length);
						for (k = 0; k < ints[i].length; ++k)
							out.writeInt(ints[i][k]);
					}
				}
			}
			if (longs == null)
			{
				out.writeInt(0);
			}
			else
			{
				out.writeInt(longs.length);
				for (i = 0; i < longs.length; ++i)
				{
					if (longs[i] == null)
					{
						out.writeInt(0);
					}
					else
					{
						out.writeInt(longs[i].length);
						for (k = 0; k < longs[i].length; ++k)
							out.writeLong(longs[i][k]);
					}
				}
			}
			if (strings == null)
			{
				out.writeInt(0);
			}
			else
			{
				out.writeInt(strings.length);
				for (i = 0; i < strings.length; ++i)
				{
					if (strings[i] == null)
					{
						out.writeInt(0);
					}
					else
					{
						out.writeInt(strings[i].length);
						for (k = 0; k < strings[i].length; ++k)
							if (strings[i][k] == null)
							{
								// Null strings are written as a marker string that load turns back
								// into null.
								out.writeUTF("utf null");
							}
							else
							{
								out.writeUTF(strings[i][k]);
							}
					}
				}
			}
			if (bools == null)
			{
				out.writeInt(0);
			}
			else
			{
				out.writeInt(bools.length);
				for (i = 0; i < bools.length; ++i)
				{
					if (bools[i] == null)
					{
						out.writeInt(0);
					}
					else
					{
						out.writeInt(bools[i].length);
						for (k = 0; k < bools[i].length; ++k)
							out.writeBoolean(bools[i][k]);
					}
				}
			}
			data = buffer.toByteArray();
			// An empty store receives the blob as its first record; later saves overwrite record 1
			// in place.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
		}
		catch (Exception ex)
		{
		}
		try
		{
			buffer.close();
			out.close();
		}
		catch (IOException ex)
		{
		}
	}

	/**
	 * Rebuilds each section in the order save wrote them. A count of 0 leaves that table as it
	 * was, and a row of length 0 stays null, so empty rows come back as null. An IOException
	 * partway leaves earlier sections loaded and later ones unchanged.
	 */
	public static final void load()
	{
		byte[] data = null;
		try
		{
			data = store.getRecord(1);
		}
		catch (RecordStoreNotOpenException ex)
		{
		}
		catch (InvalidRecordIDException ex)
		{
		}
		catch (RecordStoreException ex)
		{
		}
		ByteArrayInputStream buffer = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(buffer);
		try
		{
			int i;
			int length;
			int j;
			int k;
			length = in.readInt();
			if (length > 0)
			{
				bytes = new byte[length][];
				for (i = 0; i < bytes.length; ++i)
				{
					j = in.readInt();
					if (j > 0)
					{
						bytes[i] = new byte[j];
						for (k = 0; k < bytes[i].length; ++k)
							bytes[i][k] = in.readByte();
					}
				}
			}
			length = in.readInt();
			if (length > 0)
			{
				shorts = new short[length][];
				for (i = 0; i < shorts.length; ++i)
				{
					j = in.readInt();
					if (j > 0)
					{
						shorts[i] = new short[j];
						for (k = 0; k < shorts[i].length; ++k)
							shorts[i][k] = in.readShort();
					}
				}
			}
			length = in.readInt();
			if (length > 0)
			{
				ints = new int[length][];
				for (i = 0; i < ints.length; ++i)
				{
					j = in.readInt();
					if (j > 0)
					{
						ints[i] = new int[j];
						for (k = 0; k < ints[i].length; ++k)
							ints[i][k] = in.readInt();
					}
				}
			}
			length = in.readInt();
			if (length > 0)
			{
				longs = new long[length][];
				for (i = 0; i < longs.length; ++i)
				{
					j = in.readInt();
					if (j > 0)
					{
						longs[i] = new long[j];
						for (k = 0; k < longs[i].length; ++k)
							longs[i][k] = in.readLong();
					}
				}
			}
			length = in.readInt();
			if (length > 0)
			{
				strings = new String[length][];
				for (i = 0; i < strings.length; ++i)
				{
					j = in.readInt();
					if (j > 0)
					{
						strings[i] = new String[j];
						for (k = 0; k < strings[i].length; ++k)
						{
							strings[i][k] = in.readUTF();
							if (strings[i][k].equals("utf null"))
								strings[i][k] = null;
						}
					}
				}
			}
			length = in.readInt();
			if (length > 0)
			{
				bools = new boolean[length][];
				for (i = 0; i < bools.length; ++i)
				{
					j = in.readInt();
					if (j > 0)
					{
						bools[i] = new boolean[j];
						for (k = 0; k < bools[i].length; ++k)
							bools[i][k] = in.readBoolean();
					}
				}
			}
		}
		catch (IOException ex)
		{
		}
		try
		{
			buffer.close();
			in.close();
		}
		catch (IOException ex)
		{
		}
	}

	/**
	 * Each call returns the next row in insertion or load order; past the last row the array
	 * access throws.
	 */
	public static final byte[] nextBytes()
	{
		return bytes[byteCursor++];
	}

	public static final int[] nextInts()
	{
		return ints[intCursor++];
	}

	public static final boolean[] nextBooleans()
	{
		return bools[boolCursor++];
	}

	/**
	 * Cursors and tables are reset even if closing the store throws.
	 */
	public static final void close()
	{
		try
		{
			store.closeRecordStore();
			store = null;
		}
		catch (RecordStoreNotOpenException ex)
		{
		}
		catch (RecordStoreException ex)
		{
		}
		byteCursor = 0;
		intCursor = 0;
		boolCursor = 0;
		bytes = null;
		shorts = null;
		ints = null;
		longs = null;
		strings = null;
		bools = null;
	}

	static
	{
		store = null;
		byteCursor = 0;
		intCursor = 0;
		boolCursor = 0;
	}
}
