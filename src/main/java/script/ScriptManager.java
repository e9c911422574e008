/*
 * Loads the script header file into static tables and drives trigger dispatch. load reads
 * variables, strings, argument type tables, groups and stage headers; loadStages then reads rule
 * bodies from either one combined file or one file per stage. dispatch finds the first stage whose
 * trigger matches and runs its rules through the executor set by setExecutor. If that run stops
 * early, the stage stays pending and runPending continues it.
 */
package script;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import com.ScriptExecutor;

import util.DrawUtil;

public final class ScriptManager
{
	public static int[] variables;

	public static String[] strings;

	/**
	 * One table per Condition kind, each row indexed by key and listing the value type of every
	 * argument; a row's length is the arity that dispatch checks.
	 */
	public static byte[][] triggerArgTypes;

	public static byte[][] conditionArgTypes;

	public static byte[][] commandArgTypes;

	public static GroupTable table;

	private static ScriptStage[] stages;

	/**
	 * When true each stage's rules sit in their own file; when false all stages share one file and
	 * stageSizes is read.
	 */
	public static boolean perStageFiles;

	/**
	 * Byte length of each stage's rules in the combined file, used to skip stages that are not
	 * requested.
	 */
	private static int[] stageSizes;

	private static ScriptExecutor executor;

	/**
	 * Stage whose rules were triggered but have not finished; null when none.
	 */
	private static ScriptStage pending;

	static
	{
		variables = null;
		strings = null;
		triggerArgTypes = null;
		conditionArgTypes = null;
		commandArgTypes = null;
		table = null;
		stages = null;
		perStageFiles = false;
		stageSizes = null;
		executor = null;
		pending = null;
	}

	private ScriptManager()
	{
	}

	/**
	 * Reads a short row count, then for each row a short length followed by that many bytes.
	 */
	private static byte[][] readByteTable(DataInputStream stream) throws Exception
	{
		int rowCount;
		int colCount;
		int i;
		int j;
		rowCount = stream.readShort();
		byte[][] table = new byte[rowCount][];
		for (i = 0; i < rowCount; ++i)
		{
			colCount = stream.readShort();
			table[i] = new byte[colCount];
			for (j = 0; j < colCount; ++j)
				table[i][j] = stream.readByte();
		}
		return table;
	}

	// Always reports false, whether or not loading succeeded
	public static final boolean load()
	{
		String fileName = "/res/script/script.bin";
		DataInputStream stream = null;
		try
		{
			int rowCount;
			stream = DrawUtil.openResource(fileName);
			rowCount = stream.readShort();
			variables = new int[rowCount];
			for (int i2 = 0; i2 < rowCount; ++i2)
				variables[i2] = stream.readInt();
			rowCount = stream.readShort();
			strings = new String[rowCount];
			for (int i2 = 0; i2 < rowCount; ++i2)
				strings[i2] = stream.readUTF();
			triggerArgTypes = readByteTable(stream);
			conditionArgTypes = readByteTable(stream);
			commandArgTypes = readByteTable(stream);
			table = new GroupTable();
			table.load(stream);
			perStageFiles = stream.readBoolean();
			// Ids restart at 0 so each stage's id equals its index in stages, which loadStages
			// compares against requested ids.
			ScriptStage.nextId = 0;
			rowCount = stream.readShort();
			stages = new ScriptStage[rowCount];
			for (int i2 = 0; i2 < rowCount; ++i2)
			{
				stages[i2] = new ScriptStage();
				stages[i2].load(stream);
			}
			// Stage sizes follow the headers only in the combined-file layout.
			if (!perStageFiles)
			{
				stageSizes = new int[rowCount];
				for (int i2 = 0; i2 < rowCount; ++i2)
					stageSizes[i2] = stream.readInt();
			}
			return false;
		}
		catch (Exception ex)
		{
			return false;
		}
		finally
		{
			if (stream != null)
				try
				{
					stream.close();
				}
				catch (IOException ex)
				{
				}
		}
	}

	/**
	 * Loads rules for the stages listed in stageIds, or for every stage when stageIds is null;
	 * requireActive also drops inactive stages. Stages are visited in index order because the
	 * combined file stores them back to back. Example: with stageIds {2}, stages 0 and 1 are
	 * skipped by their sizes and stage 2 is read. Any read error ends loading silently.
	 */
	public static final void loadStages(byte[] stageIds, boolean requireActive)
	{
		int i;
		String locale;
		String fileName;
		if (stages == null)
			return;
		locale = "te";
		DataInputStream stream = null;
		try
		{
			// In per-stage mode no stream is opened here; each stage opens its own file inside
			// loadRules.
			if (!perStageFiles)
			{
				fileName = "/res/script/" + locale + "_all.bin";
				stream = DrawUtil.openResource(fileName);
			}
			for (i = 0; i < stages.length; ++i)
			{
				boolean shouldLoad = true;
				if (stageIds != null)
				{
					boolean found = false;
					for (int k = 0; k < stageIds.length; ++k)
					{
						if (stageIds[k] != i)
							continue;
						found = true;
						break;
					}
					if (!found)
						shouldLoad = false;
				}
				if ((shouldLoad) && (requireActive))
				{
					if (!stages[i].active)
						shouldLoad = false;
				}
				if (perStageFiles)
				{
					if (shouldLoad)
						stages[i].loadRules(stream);
					continue;
				}
				if (shouldLoad)
				{
					stages[i].loadRules(stream);
					continue;
				}
				// Stages share one file, so unwanted ones are skipped over
				stream.skipBytes(stageSizes[i]);
			}
		}
		catch (Exception ex)
		{
		}
		finally
		{
			if (stream != null)
				try
				{
					stream.close();
				}
				catch (IOException ex)
				{
				}
		}
	}

	public static final void setExecutor(ScriptExecutor executor)
	{
		ScriptManager.executor = executor;
	}

	/**
	 * Returns false while the pending stage is still unfinished, and true once it finishes or when
	 * nothing is pending or no executor is set.
	 */
	public static final boolean runPending()
	{
		if ((executor != null) && (pending != null))
		{
			if (!pending.runRules(executor))
				return false;
			pending = null;
		}
		return true;
	}

	/**
	 * Returns true only when the argument count fits the trigger's type row and some stage
	 * matched; the first matching stage in index order becomes pending and runs at once. If no
	 * stage matches, a stage still pending from earlier is run again here.
	 */
	public static final boolean dispatch(int triggerId, Vector inputArgs)
	{
		boolean matched = false;
		if ((inputArgs != null) && (triggerId >= 0) && (triggerId < triggerArgTypes.length) && (triggerArgTypes[triggerId].length == inputArgs.size()))
		{
			for (int i = 0; i < stages.length; ++i)
			{
				ScriptStage stage = stages[i];
				if (stage.tryTrigger(executor, triggerId, inputArgs))
				{
					pending = stage;
					matched = true;
					break;
				}
			}
			if (pending != null)
				pending.runRules(executor);
			return matched;
		}
		return false;
	}

	/**
	 * Returns the row for index from the table of the given kind, or null for any other kind or an
	 * index out of range.
	 */
	static final byte[] lookupArgTypes(byte conditionType, short index)
	{
		byte[][] data = null;
		switch (conditionType)
		{
		case 0:
			data = triggerArgTypes;
			break;
		case 1:
			data = conditionArgTypes;
			break;
		case 2:
			data = commandArgTypes;
			break;
		}
		if ((data != null) && (index >= 0) && (index < data.length))
			return data[index];
		return null;
	}

	/**
	 * Appends one value per type byte: types 0, 2, 3 and 4 read an int boxed as Integer, type 1
	 * reads a UTF string, any other byte reads and appends nothing. A null list, stream or types
	 * does nothing.
	 */
	public static final void readValues(Vector list, DataInputStream stream, byte[] types) throws Exception
	{
		if ((list == null) || (stream == null) || (types == null))
			return;
		int i = 0;
		Object value = null;
		for (i = 0; i < types.length; ++i)
		{
			value = null;
			switch (types[i])
			{
			case 0:
			case 2:
			case 3:
			case 4:
				int intValue = stream.readInt();
				value = new Integer(intValue);
				list.addElement(value);
				break;

			case 1:
				value = stream.readUTF();
				list.addElement(value);
				break;
			}
		}
	}
}
