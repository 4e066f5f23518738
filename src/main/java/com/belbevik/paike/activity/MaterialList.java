package com.belbevik.paike.activity;

import com.belbevik.paike.bean.FileBean;
import com.belbevik.paike.data.Globle;

import java.util.ArrayList;
import java.util.Collection;

/**
 * adds AddButtonFiller at the end while real file number less than upload limit
 * 
 * */
class MaterialList extends ArrayList<FileBean> {
	class AddButtonFiller extends FileBean {
	}

	/**
	 * One marker per list. Every override locates it by contains and remove on this same instance.
	 */
	private AddButtonFiller tail = new AddButtonFiller();

	public MaterialList() {
		super();
		super.add(tail);
	}

	/**
	 * A collection of MAX_FILES or more entries is kept whole and gets no marker.
	 */
	public MaterialList(Collection<? extends FileBean> c) {
		if (c != null)
			super.addAll(c);
		if (this.size() < Globle.MAX_FILES)
			super.add(tail);
	}

	@Override
	public boolean add(FileBean e) {
		// Once the list is full the marker is gone, so it is put back before the insert and the
		// trim below removes it again.
		if (!super.contains(tail))
			super.add(tail);
		// Inserts just before the marker. If the list is already full, the trim drops both the new
		// entry and the marker, and false is returned.
		super.add(size() - 1, e);
		boolean result = size() - 1 <= Globle.MAX_FILES;
		if (super.size() > Globle.MAX_FILES)
			super.removeRange(Globle.MAX_FILES, super.size());
		return result;
	}

	@Override
	public boolean addAll(Collection<? extends FileBean> c) {
		if (!this.contains(tail))
			super.add(tail);
		boolean result = super.addAll(size() - 1, c);
		if (super.size() > Globle.MAX_FILES)
			super.removeRange(Globle.MAX_FILES, super.size());
		return result;
	}

	@Override
	public FileBean remove(int index) {
		FileBean result = super.remove(index);
		// Whatever was removed, even the marker itself, the marker is appended again at the end.
		if (!super.contains(tail))
			super.add(tail);
		return result;
	}

	@Override
	public boolean remove(Object o) {
		boolean result = super.remove(o);
		// Removing the marker by object leaves it out. It only returns through a later add, remove
		// or clear.
		if (!tail.equals(o) && !super.contains(tail))
			super.add(tail);
		return result;
	}

	@Override
	public void clear() {
		super.clear();
		if (!super.contains(tail)) {
			super.add(tail);
		}
	}

	public int getEntityCount() {
		return contains(tail) ? size() - 1 : size();
	}

	/**
	 * Returns a shallow copy of the list without the marker, for callers that need real files
	 * only.
	 */
	public ArrayList<FileBean> getEntityList() {
		@SuppressWarnings("unchecked")
		ArrayList<FileBean> clone = (ArrayList<FileBean>) this.clone();
		clone.remove(tail);
		return clone;
	}
}
