/*
 * Reads a group's value-type list and then its items, each item decoding one row with those types;
 * the types come first because every GroupItem reads them while loading.
 */
package script;

import java.io.DataInputStream;
import java.util.Vector;

final class ScriptGroup
{
	public byte[] valueTypes = null;

	public Vector items = null;

	public ScriptGroup()
	{
	}

	public final void load(DataInputStream stream) throws Exception
	{
		this.valueTypes = new byte[stream.readShort()];
		int i;
		for (i = 0; i < this.valueTypes.length; ++i)
			this.valueTypes[i] = stream.readByte();
		int itemCount = stream.readShort();
		this.items = new Vector();
		for (i = 0; i < itemCount; ++i)
		{
			GroupItem item = new GroupItem(this);
			item.load(stream);
			this.items.addElement(item);
		}
	}
}
