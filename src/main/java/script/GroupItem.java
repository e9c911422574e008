/*
 * Reads one row of values for a group, using the parent group's type list as the layout, so the
 * group's types must be loaded first.
 */
package script;

import java.io.DataInputStream;
import java.util.Vector;

public final class GroupItem
{
	ScriptGroup group;

	private Vector values;

	public GroupItem(ScriptGroup parentGroup)
	{
		this.values = null;
		this.group = parentGroup;
	}

	public final void load(DataInputStream stream) throws Exception
	{
		this.values = new Vector();
		ScriptManager.readValues(this.values, stream, this.group.valueTypes);
	}
}
