/*
 * Represents a stage: triggers and conditions that decide whether it fires, plus rules loaded on
 * demand and freed after they finish. tryTrigger matches an incoming trigger, checks the stage
 * conditions, loads rules if needed and points the run at the first rule. runRules then runs rules
 * in order and can stop and resume across calls. The run position is static, so one stage run at a
 * time holds it.
 */
package script;

import java.io.DataInputStream;
import java.util.Vector;

import com.ScriptExecutor;

import util.DrawUtil;

public final class ScriptStage
{
	public boolean active;

	public Condition[] triggers;

	public Condition[] conditions;

	public Rule[] rules;

	public short id;

	/**
	 * Assigned in load order and reset by ScriptManager.load, giving each stage the id that names
	 * its per-stage rules file.
	 */
	public static short nextId = 0;

	// Index of the rule currently being run, or -1 when idle
	private static int cursor = -1;

	public ScriptStage()
	{
		this.active = false;
		this.triggers = null;
		this.conditions = null;
		this.rules = null;
		this.id = 0;
	}

	public final void load(DataInputStream stream) throws Exception
	{
		this.id = nextId++;
		this.active = stream.readBoolean();
		int triggerCount = stream.readShort();
		this.triggers = new Condition[triggerCount];
		int i;
		for (i = 0; i < triggerCount; ++i)
		{
			this.triggers[i] = new Condition((byte) 0);
			this.triggers[i].load(stream);
		}
		int conditionCount = stream.readShort();
		this.conditions = new Condition[conditionCount];
		for (i = 0; i < conditionCount; ++i)
		{
			this.conditions[i] = new Condition((byte) 1);
			this.conditions[i].load(stream);
		}
	}

	/**
	 * The passed stream is used only for the combined file; in per-stage mode it is replaced by
	 * the stage's own file, which is closed here, while a shared stream is left for the caller to
	 * close. A read error leaves rules null or partly filled.
	 */
	final void loadRules(DataInputStream stream)
	{
		try
		{
			if (ScriptManager.perStageFiles)
			{
				String fileName = "/res/script/te_" + this.id + ".bin";
				stream = DrawUtil.openResource(fileName);
			}
			int ruleCount = stream.readShort();
			this.rules = new Rule[ruleCount];
			int i;
			for (i = 0; i < ruleCount; ++i)
			{
				this.rules[i] = new Rule();
				this.rules[i].load(stream);
			}
		}
		catch (Exception ex)
		{
		}
		finally
		{
			if ((ScriptManager.perStageFiles) && (stream != null))
				try
				{
					stream.close();
				}
				catch (Exception ex)
				{
				}
		}
	}

	public final void clearRules()
	{
		if (this.rules != null)
		{
			int i;
			for (i = 0; i < this.rules.length; ++i)
			{
				if (this.rules[i] != null)
				{
					this.rules[i].clear();
					this.rules[i] = null;
				}
			}
			this.rules = null;
		}
	}

	/**
	 * Returns false when a rule stops early, keeping cursor on that rule so the next call resumes
	 * it from its saved action. After the last rule finishes, cursor resets and rules are freed,
	 * so the next trigger reloads them. A cursor of -1 or past the end simply reports completion.
	 */
	public final boolean runRules(ScriptExecutor executor)
	{
		if ((cursor < 0) || (this.rules == null) || (cursor >= this.rules.length) || (this.rules[cursor] == null))
		{
			cursor = -1;
			return true;
		}
		if (!this.rules[cursor].run(executor))
			return false;
		++cursor;
		int i;
		for (i = cursor; i < this.rules.length; ++i)
		{
			if ((this.rules[i] != null) && (!this.rules[i].run(executor)))
			{
				cursor = i;
				return false;
			}
		}
		cursor = -1;
		clearRules();
		return true;
	}

	/**
	 * Checks arity, then looks for a trigger with the same key whose arguments all equal the
	 * input. Example: input [5, "a"] matches a trigger holding [5, "a"], since index 0 and the
	 * last index 1 both compare equal; [5, "b"] stops at index 1 and does not match. With no
	 * arguments the key alone decides.
	 */
	public final boolean tryTrigger(ScriptExecutor executor, int triggerId, Vector inputArgs)
	{
		if ((inputArgs == null) || (triggerId < 0) || (triggerId >= ScriptManager.triggerArgTypes.length) || (inputArgs.size() != ScriptManager.triggerArgTypes[triggerId].length))
			return false;
		boolean matched = false;
		int i;
		for (i = 0; i < this.triggers.length; ++i)
		{
			Condition trigger = this.triggers[i];
			if ((trigger.key == triggerId) && (trigger.args != null) && (trigger.args.size() == inputArgs.size()))
			{
				if (inputArgs.size() == 0)
				{
					matched = true;
					break;
				}
				// Matches only when every argument is equal
				for (int argIndex = 0; argIndex < inputArgs.size() && trigger.args.elementAt(argIndex).equals(inputArgs.elementAt(argIndex)); ++argIndex)
				{
					if (argIndex == inputArgs.size() - 1)
						matched = true;
				}
				if (matched)
					break;
			}
		}
		if (!matched)
			return false;
		if (!checkAll(executor, this.conditions))
			return false;
		// Rules freed after an earlier run are reloaded for this stage only, ignoring its active
		// flag.
		if (this.rules == null)
		{
			ScriptManager.loadStages(new byte[]
			{
				(byte) this.id },
			false);
		}
		// Setting 0 arms runRules; since cursor is static, this replaces any other stage's
		// unfinished position.
		cursor = 0;
		return true;
	}

	/**
	 * An empty list passes; the scan stops at the first condition the executor rejects.
	 */
	public static final boolean checkAll(ScriptExecutor executor, Condition[] conditions)
	{
		int i;
		for (i = 0; i < conditions.length; ++i)
		{
			Condition condition = conditions[i];
			if (!executor.checkCondition(condition.key, condition.args))
				return false;
		}
		return true;
	}
}
