/*
 * Answers sine and cosine by indexing a per-degree table supplied through setTable, after folding
 * any angle into 0 to 359.
 */
package util;

public final class TrigTable
{
	private static int[] table;

	static
	{
		table = new int[360];
	}

	public static final void setTable(int[] newTable)
	{
		table = newTable;
	}

	public static final int sin(int angle)
	{
		int normalized = normalize(angle);
		return table[normalized];
	}

	public static final int cos(int angle)
	{
		int normalized = normalize(angle);
		// Cosine reuses the sine table shifted by 90 degrees: cos(0) reads table[90], cos(300)
		// reads (300 + 450) % 360 = table[30].
		int index = (normalized + 360 + 90) % 360;
		return table[index];
	}

	/**
	 * Example: -30 gives m = 390, then (360 - 30) % 360 = 330; -360 gives 0; 725 gives 5.
	 */
	public static final int normalize(int angle)
	{
		if (angle < 0)
		{
			int m = 360 - angle;
			angle = (360 - m % 360) % 360;
		}
		else if (angle >= 360)
		{
			angle %= 360;
		}
		return angle;
	}
}
