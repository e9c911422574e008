/*
 * Holds one decoded animation frame as flat short arrays: parts and overlays hold four-short
 * sprite records per part, cells hold per-cell entries, and order, keys and labels are optional.
 * AnimationSet builds it through create and empties it with clear.
 */
package engine2;

public final class FrameData{
	
	public short[][] parts = null;
	public short[][] overlays = null;
	public short[][] cells = null;
	
	//optional
	public short[] order = null;
	public short[][] keys = null;
	public short[][] labels = null;
	
	private FrameData(short[][] parts, short[][] cells, short[] order, short[][] keys, short[][] labels, short[][] overlays){
		this.parts = parts;
		this.cells = cells;
		this.order = order;
		this.keys = keys;
		this.labels = labels;
		this.overlays = overlays;
	}
	/**
	 * Returns null unless both parts and cells are present.
	 */
	public static final FrameData create(short[][] parts, short[][] cells, short[] order, short[][] keys, short[][] labels, short[][] overlays){
		if(parts == null || cells == null) return null;
		return new FrameData(parts, cells, order, keys, labels, overlays);
	}
	public final void clear(){
		parts = null;
		overlays = null;
		cells = null;
		order = null;
		keys = null;
		labels = null;
	}
}
