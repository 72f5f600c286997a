package ru.vellevan.bfm.task.requests;

import java.util.Set;

import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.model.Document;

/**
 * Asks for a page of documents with their full text, stories and images, so lists and detail
 * pages can be shown from the stored rows. Made by the Builder; filterID -1 means no filter.
 */
public class DocumentsRequest extends Request {
	public boolean announceText = true;
	public boolean video;
	public int extremeDocumentID;
	public int filterID = Document.MAIN_FILTER_ID;
	public DocumentDAO.DocumentParentType documentType;
	public boolean includeImages = true;
	public String query = "";
	public int page = 1;
	public boolean story = true;
	public int limit = 40;
	public boolean fullText = true;
	public boolean putLastUpdateDate;
	public Set<Integer> documentIDs;

	private DocumentsRequest() {
		super("getDocuments");
	}

	public static class Builder {
		private final DocumentsRequest request = new DocumentsRequest();

		/**
		 * The newest documents of a filter; sends the filter's last update date when one is stored.
		 */
		public Builder full(int filterID, DocumentDAO.DocumentParentType type) {
			request.filterID = filterID;
			request.documentType = type;
			request.putLastUpdateDate = true;
			return this;
		}

		/**
		 * The next page of a filter: documents older than extremeID.
		 */
		public Builder continuous(int extremeID, int filterID, DocumentDAO.DocumentParentType type) {
			request.extremeDocumentID = extremeID;
			request.filterID = filterID;
			request.documentType = type;
			return this;
		}

		/**
		 * Exactly the documents with these ids.
		 */
		public Builder range(Set<Integer> documentIDs) {
			request.documentIDs = documentIDs;
			request.limit = documentIDs.size();
			return this;
		}

		/**
		 * The newest documents of one blog, without the last update date.
		 */
		public Builder blog(int blogID, DocumentDAO.DocumentParentType type) {
			request.filterID = blogID;
			request.documentType = type;
			return this;
		}

		public Builder search(String query) {
			request.query = query;
			return this;
		}

		public DocumentsRequest build() {
			return request;
		}
	}
}
