package ru.vellevan.bfm.model.pad;

import ru.vellevan.bfm.fragment.pad.PadDocumentListFragment;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.util.DateUtil;

/**
 * One document cell of a tablet column. Its weight is the number of column cells it takes: the
 * minimum for a document with or without an image to start with, more once the column spreads its
 * free cells. An item without a document is an advert.
 */
public class ColumnItem {

	private final Document document;
	private final int originalPosition;
	private int weight;

	public ColumnItem(Document document, int originalPosition) {
		this.document = document;
		this.originalPosition = originalPosition;
		if (isAdvert()) {
			weight = PadDocumentListFragment.getAdvertItemSize();
		} else if (hasMediumImage()) {
			weight = PadDocumentListFragment.getMinSizeForItemWithImage();
		} else {
			weight = PadDocumentListFragment.getMinSizeForRegularItem();
		}
	}

	public Document getDocument() {
		return document;
	}

	/**
	 * Index of the document in the adapter's list.
	 */
	public int getOriginalPosition() {
		return originalPosition;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public boolean isAdvert() {
		return document == null;
	}

	public boolean hasBigImage() {
		return !isAdvert() && document.hasBigImage();
	}

	public boolean hasMediumImage() {
		return !isAdvert() && document.hasMediumImage();
	}

	public String getCItemDate() {
		return DateUtil.formatSmartTime(document.publicationTime);
	}

	public String getCItemTitle() {
		return document.title;
	}

	public String getCItemAnnounce() {
		return document.announceText;
	}

	/**
	 * The document's full text as HTML; empty when the document came without it.
	 */
	public String getCItemText() {
		return document.fullText == null ? "" : document.fullText;
	}
}
