package ru.vellevan.bfm.model.pad;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import ru.vellevan.bfm.fragment.pad.PadDocumentListFragment;

/**
 * One tablet column: items added while their weights fit its cells (the orientation's cells
 * count), then the free cells are spread over the items.
 */
public class ColumnOfDocuments {

	private final int cellsCount = PadDocumentListFragment.getCellsCount();
	private final List<ColumnItem> items = new ArrayList<ColumnItem>();
	private int usedCells;
	private boolean full;
	private boolean first;
	private String rubricTitle;

	/**
	 * @return 1 when the item was added and cells are left, 0 when it was added and the column is
	 * now full, -1 when it did not fit and was not added; the column then counts as full
	 */
	public int addItem(ColumnItem item) {
		if (usedCells + item.getWeight() > cellsCount) {
			full = true;
			return -1;
		}
		items.add(item);
		usedCells += item.getWeight();
		if (usedCells == cellsCount) {
			full = true;
			return 0;
		}
		return 1;
	}

	public boolean isFull() {
		return full;
	}

	/**
	 * Gives the free cells one by one to items picked at random, so the items fill the column.
	 */
	public void expandOnFreeSpace(Random random) {
		for (; usedCells < cellsCount; usedCells++) {
			ColumnItem item = items.get(random.nextInt(items.size()));
			item.setWeight(item.getWeight() + 1);
		}
	}

	public List<ColumnItem> getItems() {
		return items;
	}

	public boolean isFirst() {
		return first;
	}

	public void setFirst(boolean first) {
		this.first = first;
	}

	public String getRubricTitle() {
		return rubricTitle;
	}

	public void setRubricTitle(String rubricTitle) {
		this.rubricTitle = rubricTitle;
	}
}
