/*
 * Holds one script entry, a numeric key plus argument values; the types of those values come from
 * a table chosen by the entry's kind and key.
 */
package script;

import java.io.DataInputStream;
import java.util.Vector;

public final class Condition
{
	public short key;

	public byte kind;

	public Vector args;

	/**
	 * Kind 0, 1 or 2 selects the trigger, condition or command table in lookupArgTypes.
	 */
	public Condition(byte conditionKind)
	{
		this.key = 0;
		this.args = null;
		this.kind = conditionKind;
	}

	/**
	 * If no type row exists for the key, readValues reads nothing and args stays an empty vector.
	 */
	public final void load(DataInputStream stream) throws Exception
	{
		this.key = stream.readShort();
		this.args = new Vector();
		byte[] valueTypes = ScriptManager.lookupArgTypes(this.kind, this.key);
		ScriptManager.readValues(this.args, stream, valueTypes);
	}

	public final void clear()
	{
		if (this.args != null)
		{
			this.args.removeAllElements();
			this.args = null;
		}
	}
}
