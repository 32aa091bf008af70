package com.garvarel.watchdog;

/**
 * One alarm ring: a raw resource (inraw) or a media file (path), at its index in the ring list.
 */
public class RingInfo {
	private int Id;
	private boolean Inraw;
	private String Title;
	private String Path;
	private int Index;

	public int getId() {
		return Id;
	}

	public void setId(int id) {
		Id = id;
	}

	public boolean isInraw() {
		return Inraw;
	}

	public void setInraw(boolean inraw) {
		Inraw = inraw;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getPath() {
		return Path;
	}

	public void setPath(String path) {
		Path = path;
	}

	public int getIndex() {
		return Index;
	}

	public void setIndex(int index) {
		Index = index;
	}
}
