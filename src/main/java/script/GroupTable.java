/*
 * Reads a short count, then that many groups back to back; each group consumes its own types and
 * items before the next one begins.
 */
package script;

import java.io.DataInputStream;

public final class GroupTable
{
	private ScriptGroup[] groups;

	public GroupTable()
	{
		this.groups = null;
	}

	public final void load(DataInputStream stream) throws Exception
	{
		this.groups = new ScriptGroup[stream.readShort()];
		for (int i = 0; i < this.groups.length; ++i)
		{
			this.groups[i] = new ScriptGroup();
			this.groups[i].load(stream);
		}
	}
}
