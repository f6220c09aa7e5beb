/**
 * Holds a menu entry's key, label and position; the key is lowercased on construction and returned
 * by toString, so string conversion shows the key rather than the label.
 */
public final class MenuItem {

	private String key = "";
	
	private String label = "";
	
	private int index = 0;
	
	public MenuItem() {
		
	}
	
	public MenuItem(String key, String label, int index) {
		this.key = key.toLowerCase();
		this.index = index;
		this.label = label;		
	}
	
	
	public final int getIndex() {
		return index;
	}
	
	public final void setIndex(int index) {
		this.index = index;
	}
	
	public final String getLabel() {
		return label;
	}
	
	public final void setLabel(String label) {
		this.label = label;
	}
	
	public final String toString() {
		return key;
	}
	
}
