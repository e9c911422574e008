/*
 * Models one script rule: conditions that must all pass before its actions run, both read from the
 * stream in that order. run can stop whenever the executor stops being ready and continue at the
 * same action on a later call.
 */
package script;

import java.io.DataInputStream;

import com.ScriptExecutor;

public final class Rule
{
	public Condition[] conditions;

	public Condition[] actions;

	// Index of the next action to execute, or -1 before the conditions passed
	private short progress;

	public Rule()
	{
		this.conditions = null;
		this.actions = null;
		this.progress = -1;
	}

	public final void load(DataInputStream stream) throws Exception
	{
		this.conditions = new Condition[stream.readShort()];
		int i;
		for (i = 0; i < this.conditions.length; ++i)
		{
			this.conditions[i] = new Condition((byte) 1);
			this.conditions[i].load(stream);
		}
		this.actions = new Condition[stream.readShort()];
		for (i = 0; i < this.actions.length; ++i)
		{
			this.actions[i] = new Condition((byte) 2);
			this.actions[i].load(stream);
		}
	}

	public final void clear()
	{
		int i;
		if (this.conditions != null)
		{
			for (i = 0; i < this.conditions.length; ++i)
			{
				this.conditions[i].clear();
				this.conditions[i] = null;
			}
			this.conditions = null;
		}
		if (this.actions != null)
		{
			for (i = 0; i < this.actions.length; ++i)
			{
				this.actions[i].clear();
				this.actions[i] = null;
			}
			this.actions = null;
		}
	}

	/**
	 * Returns false when the executor is not ready, either before starting or after an action,
	 * meaning the rule must be run again later. Returns true when a condition fails or every
	 * action has run. Example: with three actions and the executor busy after the second, progress
	 * is 2 and the next call runs only the third.
	 */
	public final boolean run(ScriptExecutor executor)
	{
		short i;
		if (!executor.isReady())
			return false;
		if (this.progress < 0)
		{
			for (i = 0; i < this.conditions.length; ++i)
			{
				Condition condition = this.conditions[i];
				if (!executor.checkCondition(condition.key, condition.args))
					return true;
			}
			// Set only once every condition passes, so conditions are not checked again when
			// resuming mid-action.
			this.progress = 0;
		}
		for (i = this.progress; i < this.actions.length; ++i)
		{
			Condition action = this.actions[i];
			executor.executeCommand(action.key, action.args);
			++this.progress;
			if (!executor.isReady())
				return false;
		}
		// Reset so the next run checks the conditions again.
		this.progress = -1;
		return true;
	}
}
